package agent.internal;

import agent.AbstractAgent;
import agent.ontology.Metal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The market pricing engine.
 * <p>
 * This class incorperates other agent classes, therefore agents are
 * responsible for initialising, updating and otherwise performing
 * the PricingEngine's tasks correctly.
 */
public class PricingEngine {

    private static final double INITIAL_PLA_PRICE = 1000;
    private static final double INITIAL_GOL_PRICE = 600;
    private static final double INITIAL_SIL_PRICE = 100;

    private static final double MAX_PLA_PRICE = 1200;
    private static final double MAX_GOL_PRICE = 750;
    private static final double MAX_SIL_PRICE = 200;
    
    private static final double MIN_PLA_PRICE = 800;
    private static final double MIN_GOL_PRICE = 450;
    private static final double MIN_SIL_PRICE = 50;

    private static final double MAX_PLA_RATE = 5;
    private static final double MIN_PLA_RATE = 2;
    private static final double MAX_GOL_RATE = 3;
    private static final double MIN_GOL_RATE = 1;
    private static final double MAX_SIL_RATE = 1.5;
    private static final double MIN_SIL_RATE = 0.5;

    private static final double PLA_FLUCT_SIZE = 2;
    private static final double GOL_FLUCT_SIZE = 1;
    private static final double SIL_FLUCT_SIZE = 0.5;

    /**
     * Each fill adds this many trends per metal, and the library is refilled only after
     * forcastNewTrend has drawn every one.
     */
    private static final int NO_OF_EACH_TREND_TYPE = 20;

    // TODO CONSTANT? MUST be updated when tick changes
    public static final int PRICING_PERIOD = 50;

    public static final int FORCAST_PERIOD = 2500;

    /**
     * Announce timeouts are 1 to 5 pricing periods (50 to 250), and apply timeouts add a further 1
     * to 15 periods. A library trend is therefore announced at least one update before it applies.
     * Example: nextInt results 1 and 3 give announce 100 and apply 100 + 200 = 300.
     */
    private static final int MAX_ANNNOUNCE_TIMEOUT = 5;
    private static final int MAX_APPLY_TIMEOUT = 15;

    /** The PricingEngine's Random Utility for Prices */
    private Random mPriceRandom;
    
    /** The PricingEngine's Random Utility for Trends */
    private Random mTrendRandom;

    /** The Trend Engine Library */
    private final List<InternalTrend> mTrendLibrary = new LinkedList<InternalTrend>();

    /** The Trend Engine Active Trend */
    private final List<InternalTrend> mActiveTrend = new LinkedList<InternalTrend>();

    private double mCurrentPlaPrice;
    private double mCurrentGolPrice;
    private double mCurrentSilPrice;

    private double mCurrentPlaCorePrice;
    private double mCurrentGolCorePrice;
    private double mCurrentSilCorePrice;

    private double mCurrentPlaTrend;
    private double mCurrentGolTrend;
    private double mCurrentSilTrend;

    private final AbstractAgent mAgent;

    /**
     * Construct the Pricing Engine with required parameters
     * 
     * @param agent The Agent using the Engine
     */
    public PricingEngine (AbstractAgent agent) {
        mAgent = agent;

        mCurrentPlaPrice = INITIAL_PLA_PRICE;
        mCurrentGolPrice = INITIAL_GOL_PRICE;
        mCurrentSilPrice = INITIAL_SIL_PRICE;

        mCurrentPlaCorePrice = INITIAL_PLA_PRICE;
        mCurrentGolCorePrice = INITIAL_GOL_PRICE;
        mCurrentSilCorePrice = INITIAL_SIL_PRICE;

        mCurrentPlaTrend = 0;
        mCurrentGolTrend = 0;
        mCurrentSilTrend = 0;

        // Only the price generator exists until setSeed runs. initialiseTrendLibrary and
        // forcastNewTrend draw from mTrendRandom, so setSeed must be called first.
        mPriceRandom = new Random(0);

    }

    /**
     * Set the Random Number Generator Seed
     * 
     * @param seed The seed value
     */
    public void setSeed (long seed) {
        // Both generators get the same seed, so prices and trends repeat for a given seed and call
        // order. Any change to the order or number of draws shifts every later value.
        mPriceRandom = new Random(seed);
        mTrendRandom = new Random(seed);
        // The library is appended to, not cleared, so calling setSeed again adds another batch to
        // any trends still waiting.
        initialiseTrendLibrary();
    }

    private void initialiseTrendLibrary () {
        // Metal.getList() may hold only the three metals handled below. Any other metal throws
        // mid-fill, leaving the trends already added in the library.
        final Metal[] metalList = Metal.getList();
        // Fill the trend Engine Library with predetermined data
        for (int j = 0; j < metalList.length; j++) {
            for (int i = 0; i < NO_OF_EACH_TREND_TYPE; i++) {
                double trend = 0;
                if (metalList[j].equals(Metal.PLATINUM)) {
                    // Draws a rate in [-5, 5), and anything inside (-2, 2) becomes 0, a flat
                    // trend. Example: nextDouble 0.6 gives 0.1 * 10 = 1.0, which is flattened,
                    // while 0.8 gives 3.0, which is kept.
                    trend = (mTrendRandom.nextDouble() - 0.5f)
                            * MAX_PLA_RATE * 2;
                    // TODO reduce this down to = 0?
                    if (trend > -1 * MIN_PLA_RATE && trend < MIN_PLA_RATE) {
                        trend = 0;
                    }
                } else if (metalList[j].equals(Metal.GOLD)) {
                    trend = (mTrendRandom.nextDouble() - 0.5f)
                            * MAX_GOL_RATE * 2;
                    if (trend > -1 * MIN_GOL_RATE && trend < MIN_GOL_RATE) {
                        trend = 0;
                    }
                } else if (metalList[j].equals(Metal.SILVER)) {
                    trend = (mTrendRandom.nextDouble() - 0.5f)
                            * MAX_SIL_RATE * 2;
                    if (trend > -1 * MIN_SIL_RATE && trend < MIN_SIL_RATE) {
                        trend = 0;
                    }
                } else {
                    throw new IllegalStateException(
                            "Unexpected metal: " + metalList[j]);
                }
                final int announceTimeout = (mTrendRandom
                        .nextInt(MAX_ANNNOUNCE_TIMEOUT) + 1) * PRICING_PERIOD;
                final int applyTimeout = announceTimeout
                        + ((mTrendRandom.nextInt(MAX_APPLY_TIMEOUT) + 1) * PRICING_PERIOD);
                mAgent.log(1, "Added new trend to library:\t Metal: "
                        + metalList[j] + "\t Trend: " + trend
                        + "\t Announce Timeout: " + announceTimeout
                        + "\t Apply Timeout: " + applyTimeout);
                final InternalTrend internalTrend = new InternalTrend(
                        metalList[j], trend, announceTimeout, applyTimeout,
                        PRICING_PERIOD);
                mTrendLibrary.add(internalTrend);
            }
        }
    }

    /**
     * Get the current platinum price
     * 
     * @return The current platinum price
     */
    public double getCurrentPlatinumPrice () {
        return mCurrentPlaPrice;
    }

    /**
     * Get the current gold price
     * 
     * @return The current gold price
     */
    public double getCurrentGoldPrice () {
        return mCurrentGolPrice;
    }

    /**
     * Get the current silver price
     * 
     * @return The current silver price
     */
    public double getCurrentSilverPrice () {
        return mCurrentSilPrice;
    }

    /**
     * Forcast a new Trend
     */
    public void forcastNewTrend () {
        // Refill before drawing, because nextInt(0) throws on an empty library.
        if (mTrendLibrary.size() < 1) {
            initialiseTrendLibrary();
        }
        // Get a new and random trend from the Library
        final InternalTrend trend = mTrendLibrary.remove(mTrendRandom
                .nextInt(mTrendLibrary.size()));
        // The new trend is now an 'active' trend
        mActiveTrend.add(trend);
    }

    /**
     * Update the active Trend, skipping the wait where broadcast has taken
     * place.
     * <p>
     * The InternalTrend is a class dedicated to the agent's internal engine
     * and indicates to the agent which trends can be broadcast and when.
     * 
     * @return The List of announcing Trends that can be broadcast by an agent
     *         if deemed necessary
     */
    public List<InternalTrend> updateTrend () {
        // A trend lands here on the one update where its announce timeout reaches 0. The list is
        // empty when none does.
        final List<InternalTrend> announcingTrend = new LinkedList<InternalTrend>();
        // For each active trend
        final Iterator<InternalTrend> i = mActiveTrend.iterator();
        while (i.hasNext()) {
            final InternalTrend trend = i.next();
            // Count down the trend timeouts
            trend.tick();
            // Check if the trend can be announced
            if (trend.canAnnounce()) {
                // Extract the metal
                if (trend.getMetal().equals(Metal.PLATINUM)) {
                    // A flat trend reaching its announce point while the metal's current trend is
                    // also flat gets a random rate from the full range, with no flattening band.
                    // It is drawn from mPriceRandom, so it also shifts later price noise.
                    if (mCurrentPlaTrend == 0 && trend.getTrend() == 0) {
                        trend.setTrend((mPriceRandom.nextDouble() - 0.5f)
                                * MAX_PLA_RATE * 2);
                    }
                } else if (trend.getMetal().equals(Metal.GOLD)) {
                    if (mCurrentGolTrend == 0 && trend.getTrend() == 0) {
                        trend.setTrend((mPriceRandom.nextDouble() - 0.5f)
                                * MAX_GOL_RATE * 2);
                    }
                } else if (trend.getMetal().equals(Metal.SILVER)) {
                    if (mCurrentSilTrend == 0 && trend.getTrend() == 0) {
                        trend.setTrend((mPriceRandom.nextDouble() - 0.5f)
                                * MAX_SIL_RATE * 2);
                    }
                } else {
                    throw new IllegalStateException(
                            "Unexpected metal: " + trend.getMetal());
                }
                // Add the trend to the list of trends to be broadcast
                announcingTrend.add(trend);
            }
            // Check if the trend can be applied to the active trend
            if (trend.canApply()) {
                // Remove this trend from the active list and set the current
                // price trend if required
                i.remove();
                // Applying replaces the metal's current trend rather than adding to it. When
                // several trends for one metal apply in the same call, the one later in the active
                // list wins.
                if (trend.getMetal().equals(Metal.PLATINUM)) {
                    mCurrentPlaTrend = trend.getTrend();
                } else if (trend.getMetal().equals(Metal.GOLD)) {
                    mCurrentGolTrend = trend.getTrend();
                } else if (trend.getMetal().equals(Metal.SILVER)) {
                    mCurrentSilTrend = trend.getTrend();
                } else {
                    throw new IllegalStateException(
                            "Unexpected metal: " + trend.getMetal());
                }
            }
        }
        return announcingTrend;
    }

    /**
     * Update the current price
     */
    public void updateCurrentPrice () {
        // Adjust Platinum
        mCurrentPlaCorePrice += mCurrentPlaTrend;
        // The core price carries the accumulated trend. The reported price adds fresh noise of at
        // most half the fluct size either way, and that noise never feeds back into the core.
        // Example: core 1000, trend 3, nextDouble 0.75 gives core 1003 and price 1003 + 0.25 * 2 =
        // 1003.5.
        mCurrentPlaPrice = mCurrentPlaCorePrice + (mPriceRandom.nextDouble() - 0.5f)
                * PLA_FLUCT_SIZE;
        // Adjust Gold
        mCurrentGolCorePrice += mCurrentGolTrend;
        mCurrentGolPrice = mCurrentGolCorePrice + (mPriceRandom.nextDouble() - 0.5f)
                * GOL_FLUCT_SIZE;
        // Adjust Silver
        mCurrentSilCorePrice += mCurrentSilTrend;
        mCurrentSilPrice = mCurrentSilCorePrice + (mPriceRandom.nextDouble() - 0.5f)
                * SIL_FLUCT_SIZE;
        // Ensure platinum price does not dip below 800
        // Ensure does not go upper 1200 and if so than compensate with negative trend
        if (mCurrentPlaPrice < MIN_PLA_PRICE && mCurrentPlaTrend < 0) {
            // Push back up
            final double trend = Math.abs((mPriceRandom.nextDouble())
                    * (MAX_PLA_RATE - MIN_PLA_RATE) + MIN_PLA_RATE);
            // A correction is queued only while the noisy price is out of range and the current
            // trend still points further out. Its rate lies between MIN_PLA_RATE and MAX_PLA_RATE,
            // 2 to 5, with the sign reversed. With both timeouts equal to one period, the next
            // updateTrend announces and applies it in the same call. Until then, every further
            // call that is still out of range queues another correction.
            final InternalTrend internalTrend = new InternalTrend(
                    Metal.PLATINUM, trend, PRICING_PERIOD, PRICING_PERIOD,
                    PRICING_PERIOD);
            mActiveTrend.add(internalTrend);
        } else if (mCurrentPlaPrice > MAX_PLA_PRICE && mCurrentPlaTrend > 0) {
            // Push back down
            final double trend = -Math.abs((mPriceRandom.nextDouble())
                    * (MAX_PLA_RATE - MIN_PLA_RATE) + MIN_PLA_RATE);
            final InternalTrend internalTrend = new InternalTrend(
                    Metal.PLATINUM, trend, PRICING_PERIOD, PRICING_PERIOD,
                    PRICING_PERIOD);
            mActiveTrend.add(internalTrend);
        }
        // Ensure gold price does not dip below 450 and does not rise above
        // 750
        if (mCurrentGolPrice < MIN_GOL_PRICE && mCurrentGolTrend < 0) {
            // Push back up
            final double trend = Math.abs((mPriceRandom.nextDouble())
                    * (MAX_GOL_RATE - MIN_GOL_RATE) + MIN_GOL_RATE);
            // Same correction rule as platinum, with gold rates 1 to 3.
            final InternalTrend internalTrend = new InternalTrend(Metal.GOLD,
                    trend, PRICING_PERIOD, PRICING_PERIOD, PRICING_PERIOD);
            mActiveTrend.add(internalTrend);
        } else if (mCurrentGolPrice > MAX_GOL_PRICE && mCurrentGolTrend > 0) {
            // Push back down
            final double trend = -Math.abs((mPriceRandom.nextDouble())
                    * (MAX_GOL_RATE - MIN_GOL_RATE) + MIN_GOL_RATE);
            final InternalTrend internalTrend = new InternalTrend(Metal.GOLD,
                    trend, PRICING_PERIOD, PRICING_PERIOD, PRICING_PERIOD);
            mActiveTrend.add(internalTrend);
        }
        // Ensure silver price does not dip below 50 and does not rise above
        // 200
        if (mCurrentSilPrice < MIN_SIL_PRICE && mCurrentSilTrend < 0) {
            // Push back up
            final double trend = Math.abs((mPriceRandom.nextDouble())
                    * (MAX_SIL_RATE - MIN_SIL_RATE) + MIN_SIL_RATE);
            // Same correction rule for silver, with rates 0.5 to 1.5.
            final InternalTrend internalTrend = new InternalTrend(Metal.SILVER,
                    trend, PRICING_PERIOD, PRICING_PERIOD, PRICING_PERIOD);
            mActiveTrend.add(internalTrend);
        } else if (mCurrentSilPrice > MAX_SIL_PRICE && mCurrentSilTrend > 0) {
            // Push back down
            final double trend = -Math.abs((mPriceRandom.nextDouble())
                    * (MAX_SIL_RATE - MIN_SIL_RATE) + MIN_SIL_RATE);
            final InternalTrend internalTrend = new InternalTrend(Metal.SILVER,
                    trend, PRICING_PERIOD, PRICING_PERIOD, PRICING_PERIOD);
            mActiveTrend.add(internalTrend);
        }
    }

}
