/*
 * Trader agent whose getServiceType returns "market-service"; its setup only defers to the
 * inherited one.
 */
package agent.trader;

public class MarketAgent extends AbstractTraderAgent {
	public static final String SERVICE = "market-service";

	
	public MarketAgent(int logLevel) {
		super(logLevel);
	}
	
	@Override
	protected String getServiceType() {
		return SERVICE;
	}
	
	protected void setup() {
		super.setup();
	}
}
