package agent.ontology;

import jade.content.AgentAction;

/**
 * Class GetMarketPrice is to request the current market price.
 *
 */
public class GetMarketPrice implements AgentAction {

	/**
	 * A slotless request; the GET_MARKET_PRICE action name alone forms the message.
	 */
	public GetMarketPrice() {
		
	}
    
    
}
