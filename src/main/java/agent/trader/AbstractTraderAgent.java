/*
 * Base for trader agents. On setup it runs the parent setup first. It then looks up and keeps the
 * agent IDs of the info, bank and auction services for subclasses to use.
 */
package agent.trader;

import agent.AbstractAgent;

import jade.core.AID;

public abstract class AbstractTraderAgent extends AbstractAgent{
	protected AID mInfoService;
	protected AID mBankService;
	protected AID mBrokerService;


	public AbstractTraderAgent(int logLevel) {
		super(logLevel);
	}
	
	
	protected void setup() {
		super.setup();
		
		mInfoService = getADIofService("info-service");
		mBankService = getADIofService("bank-service");
		mBrokerService = getADIofService("auction-service");
	}


}
