/*
 * Trader agent whose getServiceType returns "trading-service"; its setup only defers to the
 * inherited one.
 */
package agent.trader;

public class UserAgent extends AbstractTraderAgent {
	public static final String SERVICE = "trading-service";
	
	public UserAgent(int logLevel) {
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
