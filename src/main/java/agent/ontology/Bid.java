/*
 * Wraps one bid amount as a predicate whose single value slot the ontology declares as FLOAT.
 */
package agent.ontology;

import jade.content.Predicate;

public class Bid implements Predicate {
	private double mValue;
	
	public Bid() {
		
	}
	
	public Bid(double bid) {
		mValue = bid;
	}
	
	
	// setter & getter
	public double getValue() {
		return mValue;
	}

	public void setValue(double mBid) {
		this.mValue = mBid;
	}
	
}
