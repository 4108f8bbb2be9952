package agent.internal;

import agent.ontology.Metal;

/**
 * Represents an internal trend.
 * <p>
 * TODO should this be a different class?
 */
public class InternalTrend {
    
    /** The metal */
    Metal mMetal;
    
    /** The trend */
    double mTrend;
    
    /** The announcement timeout */
    int mAnnounceTimeout;
    
    /** The apply timeout */
    int mApplyTimeout;
    
    /** The tick */
    int mTick;

    /**
     * Construct the Internal Trend with required parameters
     * 
     * @param metal The {@link Metal}
     * @param trend The trend
     * @param announceTimeout The Announce Timeout
     * @param applyTimeout The apply Timeout
     * @param tick The tick size
     */
    public InternalTrend (Metal metal, double trend, int announceTimeout,
            int applyTimeout, int tick) {
        mMetal = metal;
        mTrend = trend;
        mAnnounceTimeout = announceTimeout;
        mApplyTimeout = applyTimeout;
        mTick = tick;
    }

    /**
     * Iterate the Internal Trend Timeouts
     */
    public void tick () {
        // Each call lowers both timeouts by one tick. They must start as whole multiples of the
        // tick, since the checks below look for exactly 0; a timeout that steps over 0 never
        // fires.
        mAnnounceTimeout -= mTick;
        mApplyTimeout -= mTick;
    }

    /**
     * Check if this trend can be announced
     * 
     * @return true if can be announced, false otherwise
     */
    public boolean canAnnounce () {
        // True only on the one tick where the timeout is exactly 0, because the next tick takes it
        // negative. Example: 150 with tick 50 fires on the third call only.
        if (mAnnounceTimeout == 0) {
            return true;
            // TODO when is when {@link agent.AbstractAgent} should return to '0'?
            // next time 'canAnnounce' is called, or else leave at 0 for canApply?
        }
        return false;
    }

    /**
     * Check if this trend can be applied
     * 
     * @return true if it can be applied, false otherwise
     */
    public boolean canApply () {
        // Same single-tick rule as canAnnounce.
        if (mApplyTimeout == 0) {
            return true;
            // TODO see above candiser, when should it be set to '0' again?
        }
        return false;
    }

    /**
     * Return the {@link Metal}
     * 
     * @return The {@link Metal}
     */
    public Metal getMetal () {
        return mMetal;
    }

    /**
     * Return the Trend
     * 
     * @return the Trend
     */
    public double getTrend () {
        return mTrend;
    }

    /**
     * Set the Trend
     * 
     * @param trend the Trend
     */
    public void setTrend (double trend) {
        mTrend = trend;
    }

}
