/*
 * Checks that ontology objects survive encoding and decoding with the SL codec, and how a trend's
 * sign maps to a Direction.
 */
package agent.ontology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jade.content.ContentManager;
import jade.content.ContentElement;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.lang.acl.ACLMessage;

import org.junit.jupiter.api.Test;

class OntologyTest {

	/**
	 * A fresh ContentManager with the SL codec and TradingOntology fills an INFORM with the
	 * content and extracts it again, so the result is a decoded copy rather than the object passed
	 * in.
	 */
	private static ContentElement roundTrip(ContentElement content) throws Exception {
		ContentManager manager = new ContentManager();
		SLCodec codec = new SLCodec();
		manager.registerLanguage(codec);
		manager.registerOntology(TradingOntology.getInstance());
		ACLMessage msg = new ACLMessage(ACLMessage.INFORM);
		msg.setLanguage(codec.getName());
		msg.setOntology(TradingOntology.NAME);
		manager.fillContent(msg, content);
		return manager.extractContent(msg);
	}

	@Test
	void aDealAnAccountAndATrendSurviveTheSlCodec() throws Exception {
		Deal deal = new Deal("7", new AgentID("seller"), new AgentID("buyer"), new Good(Metal.GOLD, 3), 1792.25);
		// The Deal is wrapped in an Action with an actor, as SL content takes an agent action.
		Action action = (Action) roundTrip(new Action(new AID("Bank@test", AID.ISGUID), deal));
		assertTrue(deal.equals((Deal) action.getAction()));

		CurrentAccount account = new CurrentAccount(new AgentID("holder"));
		account.incMoney(-0.5);
		account.incSilverQuantity(4);
		CurrentAccount decoded = (CurrentAccount) roundTrip(account);
		assertTrue(decoded.getHolder().equals("holder"));
		// A new account starts at 100000 money and 10 of each metal, so it decodes as 99999.5
		// money and 10 + 4 = 14 silver.
		assertEquals(99999.5, decoded.getMoney());
		assertEquals(10, decoded.getPlatinumQuantity());
		assertEquals(10, decoded.getGoldQuantity());
		assertEquals(14, decoded.getSilverQuantity());

		FutureTrend trend = (FutureTrend) roundTrip(new FutureTrend(Metal.SILVER, Direction.DOWN));
		assertTrue(trend.getMetal().equals(Metal.SILVER));
		assertTrue(trend.getDirection().equals(Direction.DOWN));
	}

	@Test
	void aTrendsSignGivesItsDirection() {
		assertSame(Direction.UP, Direction.getDirection(0.5));
		assertSame(Direction.DOWN, Direction.getDirection(-2));
		assertSame(Direction.STABLE, Direction.getDirection(0));
	}
}
