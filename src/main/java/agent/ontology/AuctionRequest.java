/*
 * Carries an auction request: who asks, whether they want to sell or buy which good, and a
 * threshold price. The ontology declares these as the requester, want-to and threshold-value
 * slots. Unlike the other actions, it extends the library's Action class.
 */
package agent.ontology;

import jade.content.onto.basic.Action;

public class AuctionRequest extends Action {
    private AgentID mRequester;
    private WantTo mWantTo;
	private double mThresHoldValue;
    
    public AuctionRequest() {
        
    }
    
    /**
     * The threshold is a plain double, so zero is a valid value rather than meaning unset.
     */
    public AuctionRequest(AgentID requester, WantTo wantTo, double thresHoldValue) {
        this.mRequester = requester;
        this.mWantTo = wantTo;
        this.mThresHoldValue = thresHoldValue;
    }

    public AgentID getRequester() {
        return this.mRequester;
    }

    public void setRequester(AgentID requester) {
        this.mRequester = requester;
    }

    public WantTo getWantTo() {
        return this.mWantTo;
    }

    public void setWantTo(WantTo mWantTo) {
        this.mWantTo = mWantTo;
    }

    /**
     * The accessor pair is spelled ThresholdValue while the field is mThresHoldValue.
     */
    public double getThresholdValue() {
        return this.mThresHoldValue;
    }

    public void setThresholdValue(double mMinimumValue) {
        this.mThresHoldValue = mMinimumValue;
    }
    
}
