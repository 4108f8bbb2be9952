/*
 * Describes one trade as an agent action: an id, the seller, the buyer, the good moved and its
 * value. The ontology declares these as the deal-id, seller, buyer, good and value slots. The
 * empty constructor plus setters lets a decoded message be rebuilt field by field.
 */
package agent.ontology;

import jade.content.AgentAction;

public class Deal implements AgentAction {
    
    private String mDealId;
    private AgentID mSeller;
    private AgentID mBuyer;
    private Good mGood;
    private double mValue;
    
    public Deal() {
        
    }
    
    public Deal(String dealId, AgentID seller, AgentID buyer, Good good, double value) {
        this.mDealId = dealId;
        this.mSeller = seller;
        this.mBuyer = buyer;
        this.mGood = good;
        this.mValue = value;
    }

    public String getDealId() {
        return mDealId;
    }

    public void setDealId(String id) {
        this.mDealId = id;
    }

    public AgentID getSeller() {
        return mSeller;
    }

    public AgentID getBuyer() {
        return mBuyer;
    }

    public Good getGood() {
        return mGood;
    }

    public double getValue() {
        return mValue;
    }

    public void setSeller(AgentID seller) {
        this.mSeller = seller;
    }

    public void setBuyer(AgentID buyer) {
        this.mBuyer = buyer;
    }

    public void setValue(double value) {
        this.mValue = value;
    }

    public void setGood(Good mGood) {
        this.mGood = mGood;
    }
    
    /**
     * Field-wise comparison. Because the fields are declared as AgentID and Good, the calls
     * resolve to their equals overloads, so names, metal codes and quantities must match and value
     * must be exactly equal as a double. A null field on this side raises NullPointerException.
     */
    public boolean equals(Deal d) {
    	if ( !this.mDealId.equals(d.mDealId) ) return false;
    	if ( !this.mSeller.equals(d.mSeller) ) return false;
    	if ( !this.mBuyer.equals(d.mBuyer) ) return false;
    	if ( !this.mGood.equals(d.mGood) ) return false;
    	if ( this.mValue != d.mValue ) return false;
    	
    	return true;
    }
    
}
