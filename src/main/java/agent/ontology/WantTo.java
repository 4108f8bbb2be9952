/*
 * States whether an agent wants to sell or buy and which good, as a boolean want-to-sell slot and
 * a nested GOOD concept.
 */
package agent.ontology;

import jade.content.Concept;

public class WantTo implements Concept {
    /**
     * A default-constructed instance leaves this false.
     */
    private boolean mWantToSell;
    private Good mGood;
    
    public WantTo() {
        
    }
    
    public WantTo(boolean wantToSell, Good good) {
        mWantToSell = wantToSell;
        mGood = good;
    }

    public Good getGood() {
        return mGood;
    }

    public void setGood(Good mGood) {
        this.mGood = mGood;
    }

    public boolean getWantToSell() {
        return mWantToSell;
    }

    public void setWantToSell(boolean mWantToSell) {
        this.mWantToSell = mWantToSell;
    }
    
}
