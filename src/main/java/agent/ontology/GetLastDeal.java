package agent.ontology;

import jade.content.AgentAction;

/**
 * Class GetLastDeal is to request the last (most recent) deal.
 *
 */
public class GetLastDeal implements AgentAction {
    
    /**
     * A slotless request; the GET_LAST_DEAL action name alone forms the message.
     */
    public GetLastDeal() {
        
    }
    
}
