/*
 * Labels a metal's trend with a string code. Three shared constants cover up, down and stable, and
 * getDirection maps a numeric trend onto them by its sign.
 */
package agent.ontology;

import jade.content.Concept;

/**
 * Class Direction describe the trend of <code>Metal</code> in the market.
 *
 */
public class Direction implements Concept {
    
    private static final String U = "Up";
    private static final String D = "Down";
    private static final String S = "Stable";
    
    public static final Direction UP = new Direction(U);
    public static final Direction DOWN = new Direction(D);
    public static final Direction STABLE = new Direction(S);
    
    private String mDirection;
    
    public Direction() {
        
    }
    
    /**
     * Generate a Direction with String.
     * @param direction The direction code of Metal.
     */
    public Direction(String direction) {
        mDirection = direction;
    }

    public String getDirectionCode() {
        return mDirection;
    }

    public void setDirectionCode(String directionCode) {
        this.mDirection = directionCode;
    }
    
    /**
     * Compares codes only, so a decoded Direction equals the matching constant even though it is a
     * separate object.
     */
    public boolean equals(Direction d) {
    	if ( !this.mDirection.equals(d.mDirection) ) return false;
    	return true;
    }
    
    /**
     * Picks by sign: 0.5 gives UP, -0.2 gives DOWN, and 0 or -0.0 gives STABLE. NaN fails all
     * three tests and reaches the exception.
     */
    public static Direction getDirection(double trend) {
        if (trend == 0) return STABLE;
        if (trend > 0) return UP;
        if (trend < 0) return DOWN;
        throw new IllegalStateException("Unexpected value trend: " + trend);
    }
    
    @Override
    public String toString() {
        // Returns the bare code, or null for a default-constructed instance.
        return mDirection;
    }
}
