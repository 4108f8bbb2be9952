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
		return new AuctionRequest(new AgentID(trader.getName()), new WantTo(true, new Good(metal, quantity)), threshold);
	}

	@Test
	void anAuctionToSellEndsInADealWithABidderThatTheBrokerConfirms() throws Exception {
		TestTrader trader = Game.trader(7);
		ACLMessage reply = trader.request(trader.broker(), selling(trader, Metal.SILVER, 2, 1));
		assertEquals(ACLMessage.INFORM, reply.getPerformative());
		Deal deal = (Deal) ((Result) trader.content(reply)).getValue();
		assertTrue(deal.getSeller().equals(trader.getName()));
		assertTrue(deal.getBuyer().getName().startsWith("EnviromentTrader"), deal.getBuyer().getName());
		assertTrue(deal.getGood().equals(new Good(Metal.SILVER, 2)));
		assertTrue(deal.getValue() > 1);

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
		ACLMessage reply = trader.request(trader.broker(), selling(trader, Metal.GOLD, 1, 1e12));
		assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		assertTrue(reply.getContent().startsWith("There are no valid proposals"), reply.getContent());
	}

	/** A Broker of its own, that no trader bids to and that has agreed no deal yet. */
	@Test
	void aNewBrokerKnowsNoDealAndKeepsFifteenAuctionsOpenATrader() throws Exception {
		TestTrader trader = Game.trader(8);
		AgentController controller = Game.container().createNewAgent("Broker2", BrokerAgent.class.getName(), null);
		controller.start();
		AID broker = new AID("Broker2@" + Game.container().getPlatformName(), AID.ISGUID);
		try {
			ACLMessage last = trader.request(broker, new GetLastDeal());
			assertEquals(ACLMessage.FAILURE, last.getPerformative());
			ACLMessage checked = trader.request(broker, new DoubleCheckDeal("0"));
			assertEquals(ACLMessage.FAILURE, checked.getPerformative());
			assertEquals("There are no such deal.", checked.getContent());

			List<String> auctions = new ArrayList<>();
			for (int i = 0; i <= BrokerAgent.MAX_ACTIVE_AUCTION; i++) {
				auctions.add(trader.send(broker, selling(trader, Metal.PLATINUM, 1, 1)));
			}
			int refused = 0;
			int failed = 0;
			for (String auction : auctions) {
				int performative = trader.reply(auction).getPerformative();
				refused += performative == ACLMessage.REFUSE ? 1 : 0;
				failed += performative == ACLMessage.FAILURE ? 1 : 0;
			}
			assertEquals(1, refused);
			assertEquals(BrokerAgent.MAX_ACTIVE_AUCTION, failed);
		} finally {
			controller.kill();
		}
	}
}
