/*
 * Exercises the Broker agent of the shared game: auctions to sell and to buy, their failures, the
 * checks on agreed deals and the cap on open auctions. An auction is opened by an AuctionRequest,
 * and the Broker's one reply, INFORM with a Result holding the Deal, or FAILURE or REFUSE with a
 * text, is read from that request's conversation. buyFromTheLastTrader is also used by
 * BankAgentTest.
 */
package agent.official;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.Game;
import agent.ontology.AgentID;
import agent.ontology.AuctionRequest;
import agent.ontology.Deal;
import agent.ontology.DoubleCheckDeal;
import agent.ontology.GetLastDeal;
import agent.ontology.Good;
import agent.ontology.Metal;
import agent.ontology.WantTo;
import agent.trader.TestTrader;

import jade.content.onto.basic.Result;
import jade.core.AID;
import jade.lang.acl.ACLMessage;
import jade.wrapper.AgentController;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BrokerAgentTest {

	private static AuctionRequest selling(TestTrader trader, Metal metal, int quantity, double threshold) {
		// A WantTo of true marks a sale, against the false of the purchase below.
		return new AuctionRequest(new AgentID(trader.getName()), new WantTo(true, new Good(metal, quantity)), threshold);
	}

	/**
	 * The trader asks the Broker to buy 1 gold; the last test trader wins with its bid of BID and
	 * answers the accept with the performative. Returns the Broker's answer to the trader.
	 */
	static ACLMessage buyFromTheLastTrader(TestTrader trader, int answer) throws Exception {
		TestTrader bidder = Game.trader(Game.TRADERS - 1);
		// Both fields are set before the request goes out, so the bidder answers this auction's
		// call for bids and accept; mBidTo is cleared in finally so it bids in no later auction.
		bidder.mAnswerAccept = answer;
		bidder.mBidTo = trader.broker();
		try {
			return trader.request(trader.broker(),
					new AuctionRequest(new AgentID(trader.getName()), new WantTo(false, new Good(Metal.GOLD, 1)), 1e6));
		} finally {
			bidder.mBidTo = null;
		}
	}

	@Test
	void anAuctionToSellEndsInADealWithABidderThatTheBrokerConfirms() throws Exception {
		TestTrader trader = Game.trader(7);
		ACLMessage reply = trader.request(trader.broker(), selling(trader, Metal.SILVER, 2, 1));
		assertEquals(ACLMessage.INFORM, reply.getPerformative());
		Deal deal = (Deal) ((Result) trader.content(reply)).getValue();
		assertTrue(deal.getSeller().equals(trader.getName()));
		// The winner is an environment trader, recognised by its name prefix, and paid more than
		// the threshold of 1.
		assertTrue(deal.getBuyer().getName().startsWith("EnviromentTrader"), deal.getBuyer().getName());
		assertTrue(deal.getGood().equals(new Good(Metal.SILVER, 2)));
		assertTrue(deal.getValue() > 1);

		// DoubleCheckDeal with the deal id must return an equal deal, and GetLastDeal then has a
		// deal to give.
		ACLMessage checked = trader.request(trader.broker(), new DoubleCheckDeal(deal.getDealId()));
		assertEquals(ACLMessage.INFORM, checked.getPerformative());
		assertTrue(deal.equals((Deal) ((Result) trader.content(checked)).getValue()));

		ACLMessage last = trader.request(trader.broker(), new GetLastDeal());
		assertEquals(ACLMessage.INFORM, last.getPerformative());
		assertTrue(((Result) trader.content(last)).getValue() instanceof Deal);
	}

	@Test
	void anAuctionWithANegativeThresholdOrNoBidBeatingItFails() throws Exception {
		TestTrader trader = Game.trader(7);
		assertEquals(ACLMessage.FAILURE,
				trader.request(trader.broker(), selling(trader, Metal.GOLD, 1, -1)).getPerformative());
		// A threshold of 1e12 is beyond any bid, so no proposal is valid.
		ACLMessage reply = trader.request(trader.broker(), selling(trader, Metal.GOLD, 1, 1e12));
		assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		assertTrue(reply.getContent().startsWith("There are no valid proposals"), reply.getContent());
	}

	@Test
	void anAuctionWhoseWinnerFailsToCompleteTheDealFails() throws Exception {
		ACLMessage reply = buyFromTheLastTrader(Game.trader(7), ACLMessage.FAILURE);
		assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		assertEquals("The winning bidder failed to complete the deal.", reply.getContent());
	}

	/** A Broker of its own, that has agreed no deal yet and whose one bidder never confirms a deal. */
	@Test
	void aNewBrokerKnowsNoDealAndKeepsFifteenAuctionsOpenATrader() throws Exception {
		TestTrader trader = Game.trader(8);
		// A second Broker in the test container, addressed by an AID built from its local name and
		// the platform name.
		AgentController controller = Game.container().createNewAgent("Broker2", BrokerAgent.class.getName(), null);
		controller.start();
		AID broker = new AID("Broker2@" + Game.container().getPlatformName(), AID.ISGUID);
		try {
			ACLMessage last = trader.request(broker, new GetLastDeal());
			assertEquals(ACLMessage.FAILURE, last.getPerformative());
			ACLMessage checked = trader.request(broker, new DoubleCheckDeal("0"));
			assertEquals(ACLMessage.FAILURE, checked.getPerformative());
			assertEquals("There are no such deal.", checked.getContent());

			Game.trader(0).mBidTo = broker;
			List<AuctionRequest> requests = new ArrayList<>();
			// MAX_ACTIVE_AUCTION + 1 sales go out at once with a threshold of BID / 2 = 1, which
			// trader 0's bid of 2 beats; as that bidder never answers an accept, the first
			// MAX_ACTIVE_AUCTION auctions stay open and the last one is refused.
			for (int i = 0; i <= BrokerAgent.MAX_ACTIVE_AUCTION; i++) {
				requests.add(selling(trader, Metal.PLATINUM, 1, TestTrader.BID / 2));
			}
			List<String> auctions = trader.send(broker, requests);
			ACLMessage refused = trader.reply(auctions.get(BrokerAgent.MAX_ACTIVE_AUCTION));
			assertEquals(ACLMessage.REFUSE, refused.getPerformative());
			assertEquals("Only 15 active auctions are allowned.", refused.getContent());
		} finally {
			// The extra Broker is removed even when an assertion fails.
			controller.kill();
		}
	}
}
