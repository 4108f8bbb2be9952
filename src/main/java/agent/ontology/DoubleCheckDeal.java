package agent.ontology;

import jade.content.AgentAction;

/**
 * Class DoubleCheckDeal carries the id of a <code>Deal</code> to be double checked.
 *
 */
public class DoubleCheckDeal implements AgentAction {
    
    /**
     * Carried in the deal-id slot, so getDealId/setDealId must keep that name for encoding.
     */
    private String mDealId;
    
    public DoubleCheckDeal() {
        
    }
    
    /**
     * 
     * @param dealId The id of the <code>Deal</code>.
     */
    public DoubleCheckDeal(String dealId) {
        this.mDealId = dealId;
    }

    public String getDealId() {
        return mDealId;
    }

    public void setDealId(String id) {
        this.mDealId = id;
    }
    
}
