package agent.ontology;

import jade.content.Concept;

/**
 * Class Metal defines 3 kinds of metal
 *
 */
public class Metal implements Concept {
    
    // Names of the three kinds of metals.
    private static final String PLA = "Platinum";
    private static final String GOL = "Gold";
    private static final String SIL = "Silver";
    
    // 3 Constant Instance of Metal
    public static final Metal PLATINUM = new Metal(PLA);
    public static final Metal GOLD = new Metal(GOL);
    public static final Metal SILVER = new Metal(SIL);
    
    
    private String mMetal;

    /**
     * Empty Constructor.
     */
    public Metal() {
        
    }
    
    /**
     * Generate a Metal with String.
     * @param metal The metal code of the Metal.
     */
    public Metal(String metal) {
        mMetal = metal;
    }
    
    /**
     * Must stay getMetalCode/setMetalCode to match the metal-code slot.
     */
    public String getMetalCode() {
        return mMetal;
    }

    /**
     * Set a metalCode to this metal.
     * @param metalCode The metal code as an identifier 
     */
    public void setMetalCode(String metalCode) {
        this.mMetal = metalCode;
    }
    
    /**
     * Compares codes; throws NullPointerException if m or this code is null.
     */
    public boolean equals(Metal m) {
    	if ( !this.mMetal.equals(m.mMetal) ) return false;
    	return true;
    }
    
    /**
     * Returns a new array on each call, so callers may reorder it; the elements are the shared
     * constants.
     */
    public static Metal[] getList() {
        return new Metal[] { 
            PLATINUM, GOLD, SILVER
        };
    }
    
    @Override
    public String toString() {
        return mMetal;
    }
}
