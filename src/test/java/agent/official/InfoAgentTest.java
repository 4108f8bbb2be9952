/*
 * Exercises the Info agent of the shared game: a price request answered with current prices, the
 * prices and trends it sends each trader unasked, a second Info started without arguments, and the
 * refusal of a Stop from a trader.
 */
package agent.official;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.Game;
import agent.ontology.CurrentMarketPrice;
import agent.ontology.GetMarketPrice;
import agent.ontology.Stop;
import agent.trader.TestTrader;

import jade.core.AID;
import jade.lang.acl.ACLMessage;
import jade.wrapper.AgentController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class InfoAgentTest {

	@Test
	void aPriceRequestIsAnsweredWithTheMarketPrice() throws Exception {
		TestTrader trader = Game.trader(0);
		ACLMessage reply = trader.request(trader.info(), new GetMarketPrice());
		assertEquals(ACLMessage.INFORM, reply.getPerformative());
		CurrentMarketPrice price = (CurrentMarketPrice) trader.content(reply);
		// The bounds are the metals' ranges of 800 to 1200, 450 to 750 and 50 to 200 widened by
		// 10, 5 and 5.
		assertTrue(price.getPlatinumPrice() >= 790 && price.getPlatinumPrice() <= 1210, "platinum");
		assertTrue(price.getGoldPrice() >= 445 && price.getGoldPrice() <= 755, "gold");
		assertTrue(price.getSilverPrice() >= 45 && price.getSilverPrice() <= 205, "silver");
	}

	@Test
	void everyTraderIsSentPricesAndTrends() throws Exception {
		// The first and last trader each poll their mFromInfo queue for up to 10 s until both a
		// CurrentMarketPrice and a FutureTrend arrive, told apart by the content's class name.
		for (TestTrader trader : new TestTrader[] { Game.trader(0), Game.trader(Game.TRADERS - 1) }) {
			Set<String> kinds = new HashSet<>();
			long end = System.currentTimeMillis() + 10000;
			while (kinds.size() < 2 && System.currentTimeMillis() < end) {
				ACLMessage msg = trader.mFromInfo.poll(1, TimeUnit.SECONDS);
				if (msg != null) {
					kinds.add(trader.content(msg).getClass().getSimpleName());
				}
			}
			assertEquals(Set.of("CurrentMarketPrice", "FutureTrend"), kinds, trader.getLocalName());
		}
	}

	@Test
	void anInfoAgentStartedWithoutArgumentsAnswersPrices() throws Exception {
		TestTrader trader = Game.trader(0);
		AgentController controller = Game.container().createNewAgent("Info2", InfoAgent.class.getName(), null);
		controller.start();
		try {
			ACLMessage reply = trader.request(new AID("Info2@" + Game.container().getPlatformName(), AID.ISGUID),
					new GetMarketPrice());
			assertEquals(ACLMessage.INFORM, reply.getPerformative());
			assertTrue(trader.content(reply) instanceof CurrentMarketPrice);
		} finally {
			controller.kill();
		}
	}

	@Test
	void onlyControlMayStopTheGame() throws Exception {
		TestTrader trader = Game.trader(0);
		for (AID official : new AID[] { trader.info(), trader.bank(), trader.broker() }) {
			// Every official refuses a Stop from a trader, and Info still answers afterwards, so
			// the game went on.
			assertEquals(ACLMessage.REFUSE, trader.request(official, new Stop()).getPerformative(),
					official.getLocalName());
		}
		assertEquals(ACLMessage.INFORM, trader.request(trader.info(), new GetMarketPrice()).getPerformative());
	}
}
