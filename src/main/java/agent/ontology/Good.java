/*
 * Pairs a metal with a unit count, the GOOD concept that deals and want-to requests carry.
 */
package agent.ontology;

import jade.content.Concept;

public class Good implements Concept {

	private Metal mMetal;
	private int mQuantity;
		
	public Good() {
		
	}
	
	public Good(Metal metal, int quantity) {
		mMetal = metal;
		mQuantity = quantity;
	}
	
	// setter & getter 
	public Metal getMetal() {
		return mMetal;
	}

	public int getQuantity() {
		return mQuantity;
	}

	public void setMetal(Metal metal) {
		this.mMetal = metal;
	}

	public void setQuantity(int quantity) {
		this.mQuantity = quantity;
	}
	
	/**
	 * Equal when metal codes match through Metal.equals and quantities agree; a null metal here
	 * raises NullPointerException.
	 */
	public boolean equals(Good g) {
		if ( !this.mMetal.equals(g.mMetal) ) return false;
		if ( this.mQuantity != g.mQuantity ) return false;
		
		return true;
	}

}
