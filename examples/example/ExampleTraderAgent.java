package example;

import agent.trader.UserAgent;

/**
 * The smallest participant: a trader that a player starts from. JADE creates it by its class
 * name through the public no-argument constructor. UserAgent registers it as a trader and finds
 * the Info, Bank and Broker agents (mInfoService, mBankService, mBrokerService), to which a
 * player's own behaviours send their requests.
 */
public class ExampleTraderAgent extends UserAgent {

	public ExampleTraderAgent() {
		super(5);
	}

	@Override
	protected void setup() {
		super.setup();
		log(5, "Trading with " + mInfoService.getLocalName() + ", " + mBankService.getLocalName()
				+ " and " + mBrokerService.getLocalName());
	}
}
