/*
 * Exercises the Bank agent of the shared test game through test traders, each sending a request
 * and waiting for the reply in its own conversation. account fetches the current account, and
 * settle sends a deal from both sides before waiting for either answer. The tests cover the
 * starting account, a settled deal, deals refused for value or quantity, and the penalties the
 * Bank deducts when a side lacks money or metal, or sends a deal the Broker never agreed, sends it
 * alone or alters it.
 */
package agent.official;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.Game;
import agent.ontology.AgentID;
import agent.ontology.AuctionRequest;
import agent.ontology.CurrentAccount;
import agent.ontology.Deal;
import agent.ontology.GetAccountInfo;
import agent.ontology.Good;
import agent.ontology.Metal;
import agent.ontology.WantTo;
import agent.trader.TestTrader;

import jade.content.onto.basic.Result;
import jade.lang.acl.ACLMessage;

import org.junit.jupiter.api.Test;

class BankAgentTest {

	private static AgentID id(TestTrader trader) {
		return new AgentID(trader.getName());
	}

	private static CurrentAccount account(TestTrader trader) throws Exception {
		ACLMessage reply = trader.request(trader.bank(), new GetAccountInfo());
		assertEquals(ACLMessage.INFORM, reply.getPerformative());
		return (CurrentAccount) trader.content(reply);
	}

	/** Both sides send the deal; returns the seller's and the buyer's replies. */
	private static ACLMessage[] settle(TestTrader seller, TestTrader buyer, Deal deal) throws Exception {
		// Both requests go out before either reply is awaited; waiting for the seller's reply
		// first would hold back the buyer's copy, leaving the Bank with one side of the deal.
		String sold = seller.send(seller.bank(), deal);
		String bought = buyer.send(buyer.bank(), deal);
		return new ACLMessage[] { seller.reply(sold), buyer.reply(bought) };
	}

	@Test
	void aParticipantStartsWithMoneyAndTenOfEachMetal() throws Exception {
		CurrentAccount account = account(Game.trader(0));
		assertEquals(100000, account.getMoney());
		assertEquals(10, account.getPlatinumQuantity());
		assertEquals(10, account.getGoldQuantity());
		assertEquals(10, account.getSilverQuantity());
	}

	@Test
	void aDealSentByBothSidesMovesMoneyAndMetal() throws Exception {
		TestTrader seller = Game.trader(1);
		TestTrader buyer = Game.trader(2);
		ACLMessage[] replies = settle(seller, buyer,
				new Deal("test-both", id(seller), id(buyer), new Good(Metal.GOLD, 2), 1000.5));

		assertEquals(ACLMessage.INFORM, replies[0].getPerformative());
		CurrentAccount sellerAccount = (CurrentAccount) seller.content(replies[0]);
		// Seller: 100000 + 1000.5 = 101000.5 and 10 - 2 = 8 gold; the buyer mirrors it with
		// 98999.5 and 12 gold, while silver stays at 10.
		assertEquals(101000.5, sellerAccount.getMoney());
		assertEquals(8, sellerAccount.getGoldQuantity());
		assertEquals(ACLMessage.INFORM, replies[1].getPerformative());
		CurrentAccount buyerAccount = (CurrentAccount) buyer.content(replies[1]);
		assertEquals(98999.5, buyerAccount.getMoney());
		assertEquals(12, buyerAccount.getGoldQuantity());
		assertEquals(10, buyerAccount.getSilverQuantity());
	}

	@Test
	void aDealOfNoValueOrNoQuantityFails() throws Exception {
		TestTrader trader = Game.trader(1);
		AgentID other = id(Game.trader(2));
		assertEquals(ACLMessage.FAILURE, trader.request(trader.bank(),
				new Deal("test-negative", id(trader), other, new Good(Metal.GOLD, 1), -1)).getPerformative());
		assertEquals(ACLMessage.FAILURE, trader.request(trader.bank(),
				new Deal("test-empty", id(trader), other, new Good(Metal.GOLD, 0), 10)).getPerformative());
	}

	@Test
	void aBuyerShortOfMoneyOrASellerShortOfMetalPaysThePenalty() throws Exception {
		TestTrader poor = Game.trader(3);
		TestTrader seller = Game.trader(4);
		// The buyer holds 100000 and cannot pay 200000; in the second deal the seller holds 10
		// silver and cannot deliver 11.
		for (ACLMessage reply : settle(seller, poor,
				new Deal("test-money", id(seller), id(poor), new Good(Metal.PLATINUM, 1), 200000))) {
			assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		}
		for (ACLMessage reply : settle(seller, poor,
				new Deal("test-metal", id(seller), id(poor), new Good(Metal.SILVER, 11), 10))) {
			assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		}
		// Each side pays one penalty, for its own shortfall only, and no metal moves in either
		// failed deal.
		CurrentAccount buyerAccount = account(poor);
		assertEquals(100000 - BankAgent.PENALTY, buyerAccount.getMoney());
		assertEquals(10, buyerAccount.getPlatinumQuantity());
		assertEquals(10, buyerAccount.getSilverQuantity());
		CurrentAccount sellerAccount = account(seller);
		assertEquals(100000 - BankAgent.PENALTY, sellerAccount.getMoney());
		assertEquals(10, sellerAccount.getPlatinumQuantity());
		assertEquals(10, sellerAccount.getSilverQuantity());
	}

	@Test
	void aDealTheBrokerNeverAgreedCostsItsSenderThePenalty() throws Exception {
		TestTrader trader = Game.trader(5);
		// The Broker never issued this deal id, so the Bank fails it and charges the trader that
		// sent it.
		ACLMessage reply = trader.request(trader.bank(),
				new Deal("test-half", id(trader), id(Game.trader(0)), new Good(Metal.SILVER, 1), 100));
		assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		assertEquals(100000 - BankAgent.PENALTY, account(trader).getMoney());
	}

	@Test
	void aDealThatOnlyOneSideSendsCostsTheOtherSideThePenalty() throws Exception {
		TestTrader trader = Game.trader(7);
		ACLMessage result = BrokerAgentTest.buyFromTheLastTrader(trader, ACLMessage.INFORM);
		assertEquals(ACLMessage.INFORM, result.getPerformative());
		Deal deal = (Deal) ((Result) trader.content(result)).getValue();
		assertEquals(TestTrader.BID, deal.getValue());

		// The last test trader only answers the Broker's accept and never sends the deal to the
		// Bank, so this lone copy fails and the penalty falls on that trader; the check allows any
		// further charges from other tests in the shared game.
		ACLMessage reply = trader.request(trader.bank(), deal);
		assertEquals(ACLMessage.FAILURE, reply.getPerformative());
		assertEquals("The other side did not complete the deal. Penalty has been deducted from it.", reply.getContent());
		assertTrue(account(Game.trader(Game.TRADERS - 1)).getMoney() <= 100000 - BankAgent.PENALTY);
	}

	@Test
	void anAlteredDealCostsItsSenderThePenalty() throws Exception {
		TestTrader trader = Game.trader(6);
		ACLMessage result = trader.request(trader.broker(),
				new AuctionRequest(id(trader), new WantTo(true, new Good(Metal.SILVER, 1)), 0));
		assertEquals(ACLMessage.INFORM, result.getPerformative());
		Deal deal = (Deal) ((Result) trader.content(result)).getValue();
		// Raising the value by 1 makes this copy differ from the deal the Broker confirmed.
		deal.setValue(deal.getValue() + 1);

		// The other side may send the deal first or last; the penalty follows the Broker's answer.
		assertEquals(ACLMessage.FAILURE, trader.request(trader.bank(), deal).getPerformative());
		CurrentAccount account = account(trader);
		// Polls up to 50 times at 100 ms, about 5 s, for the penalty to show.
		for (int i = 0; i < 50 && account.getMoney() != 100000 - BankAgent.PENALTY; i++) {
			Thread.sleep(100);
			account = account(trader);
		}
		assertEquals(100000 - BankAgent.PENALTY, account.getMoney());
		assertEquals(10, account.getSilverQuantity());
	}
}
