/*
 * Checks that a trader from the shared game finds the info, bank and broker services under those
 * local names.
 */
package agent.trader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import agent.Game;

import org.junit.jupiter.api.Test;

class UserAgentTest {

	@Test
	void aParticipantFindsInfoBankAndBroker() throws Exception {
		TestTrader trader = Game.trader(0);
		assertEquals("Info", trader.mInfoService.getLocalName());
		assertEquals("Bank", trader.mBankService.getLocalName());
		assertEquals("Broker", trader.mBrokerService.getLocalName());
	}
}
