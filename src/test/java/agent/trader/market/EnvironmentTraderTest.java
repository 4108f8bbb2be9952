/*
 * Runs market agents inside a live game: one test buys gold by auction and checks the seller and
 * price against the info service's gold price. The other starts each market agent type without
 * margins and expects a log warning and the agent's exit.
 */
package agent.trader.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.Game;
import agent.ontology.AgentID;
import agent.ontology.AuctionRequest;
import agent.ontology.CurrentMarketPrice;
import agent.ontology.Deal;
import agent.ontology.GetMarketPrice;
import agent.ontology.Good;
import agent.ontology.Metal;
import agent.ontology.WantTo;
import agent.trader.TestTrader;

import jade.content.onto.basic.Result;
import jade.lang.acl.ACLMessage;

import org.junit.jupiter.api.Test;

class EnvironmentTraderTest {

	@Test
	void anEnvironmentTraderBidsTheMarketValueOfWhatIsWanted() throws Exception {
		TestTrader trader = Game.trader(9);
		// Reads the gold price before the auction so that the deal's value can be checked against
		// three units of it.
		double gold = ((CurrentMarketPrice) trader.content(trader.request(trader.info(), new GetMarketPrice())))
				.getGoldPrice();
		ACLMessage reply = trader.request(trader.broker(), new AuctionRequest(new AgentID(trader.getName()),
				new WantTo(false, new Good(Metal.GOLD, 3)), 1e12));
		assertEquals(ACLMessage.INFORM, reply.getPerformative());
		Deal deal = (Deal) ((Result) trader.content(reply)).getValue();
		assertTrue(deal.getSeller().getName().startsWith("EnviromentTrader"), deal.getSeller().getName());
		assertTrue(deal.getBuyer().equals(trader.getName()));
		// The price the bidder knows is at most 500 ms old, plus its margins of a few percent.
		assertTrue(deal.getValue() > 3 * gold * 0.9 && deal.getValue() < 3 * gold * 1.15,
				deal.getValue() + " for 3 gold at " + gold);
	}

	@Test
	void withoutMarginsAnEnvironmentTraderLeaves() throws Exception {
		for (Class<?> type : new Class<?>[] { BuyAllSellAllAgent.class, RandomMarketAgent.class }) {
			Game.trader(0);
			// Splitting with limit -1 keeps trailing empty pieces, so the piece count is the
			// number of warnings plus one; two warnings give three pieces.
			int before = Game.output().split("No margin specified", -1).length;
			String name = "Lone" + type.getSimpleName();
			Game.container().createNewAgent(name, type.getName(), null).start();
			// Waits, with a limit of 10000, until the agent is gone, so exactly one new warning
			// should follow.
			Game.waitFor(() -> Game.gone(name), 10000);
			assertEquals(before + 1, Game.output().split("No margin specified", -1).length, name);
		}
	}
}
