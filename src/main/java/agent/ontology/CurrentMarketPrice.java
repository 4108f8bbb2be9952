/*
 * Reports the current price of each of the three metals as one predicate, with one double per
 * metal matching the platinum-price, gold-price and silver-price FLOAT slots.
 */
package agent.ontology;

import jade.content.Predicate;

public class CurrentMarketPrice implements Predicate {
	private double mPlaPrice, mGolPrice, mSilPrice;
	
	public CurrentMarketPrice() {
        
    }
    
    /**
     * Arguments run platinum, gold, silver, the same order as the fields and slots.
     */
    public CurrentMarketPrice(double plaPrice, double golPrice, double silPrice) {
        this.mPlaPrice = plaPrice;
        this.mGolPrice = golPrice;
        this.mSilPrice = silPrice;
    }
    public void setPlatinumPrice(double plaPrice) {
    	this.mPlaPrice = plaPrice;
    }
    
    public double getPlatinumPrice() {
    	return mPlaPrice;
    }
    
    public void setGoldPrice(double golPrice) {
    	this.mGolPrice = golPrice;
    }
    
    public double getGoldPrice() {
    	return mGolPrice;
    }
    
    public void setSilverPrice(double silPrice) {
    	this.mSilPrice = silPrice;
    }
    
    public double getSilverPrice() {
    	return mSilPrice;
    }
}
