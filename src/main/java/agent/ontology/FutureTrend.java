package agent.ontology;

import jade.content.Predicate;

/**
 * Class <code>FutureTrend</code> records the trend of a <code>Metal</code>.
 *
 */
public class FutureTrend implements Predicate {
    
    /**
     * Encoded as the slots metal and direction, whose values are the nested Metal and Direction
     * concepts.
     */
    private Metal mMetal;
    private Direction mDirection;
    
    /**
     * The empty constructor is used for decoding; fields are then filled through the setters.
     */
    public FutureTrend() {
        
    }
    
    /**
     * 
     * @param metal The <code>Metal</code> this trend is about.
     * @param direction The <code>Direction</code> of this <code>Metal</code>.
     */
    public FutureTrend(Metal metal, Direction direction) {
        this.mMetal = metal;
        this.mDirection = direction;
    }

    public Metal getMetal() {
        return mMetal;
    }

    public void setMetal(Metal metal) {
        this.mMetal = metal;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setDirection(Direction direction) {
        this.mDirection = direction;
    }
    
}
