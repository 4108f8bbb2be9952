package agent.internal;

import agent.ontology.AgentID;

/**
 * The Market's Account.
 * <p>
 * The Market's accounts has an extremely large amount of money and each type
 * has an ever unending supply for all intermidiate agent system purposes.
 */
public class MarketAccount implements Account {

    /**
     * The market never runs short. Every getter returns these maximum values whatever trades
     * happen, because every setter and incrementer below discards its argument.
     */
    private static final double DEFAULT_MONEY = Double.MAX_VALUE;

    private static final int DEFAULT_PLA = Integer.MAX_VALUE;
    private static final int DEFAULT_GOL = Integer.MAX_VALUE;
    private static final int DEFAULT_SIL = Integer.MAX_VALUE;

    /** The Account holder ID */
    private AgentID mHolderID;

    /**
     * Construct the Market Account
     */
    public MarketAccount () {
    }

    /**
     * Construct the Market Account with required parameters
     * 
     * @param holder The Holder
     */
    public MarketAccount (AgentID holder) {
        mHolderID = holder;
    }

    @Override
    public AgentID getHolder () {
        return mHolderID;
    }

    @Override
    public void setHolder (AgentID holder) {
        mHolderID = holder;
    }

    @Override
    public double getMoney () {
        return DEFAULT_MONEY;
    }

    /**
     * Discarded, so getMoney keeps returning Double.MAX_VALUE.
     */
    @Override
    public void setMoney (double money) {
    }

    @Override
    public void incMoney (double moneyInc) {
    }

    @Override
    public int getPlatinumQuantity () {
        // Integer.MAX_VALUE, so a caller adding any positive amount to this result wraps to a
        // negative int.
        return DEFAULT_PLA;
    }

    @Override
    public void setPlatinumQuantity (int platinumQuan) {
    }

    @Override
    public void incPlatinumQuantity (int platinumInc) {
    }

    @Override
    public int getGoldQuantity () {
        return DEFAULT_GOL;
    }

    @Override
    public void setGoldQuantity (int goldQuan) {
    }

    @Override
    public void incGoldQuantity (int goldInc) {
    }

    @Override
    public int getSilverQuantity () {
        return DEFAULT_SIL;
    }

    @Override
    public void setSilverQuantity (int silverQuan) {
    }

    @Override
    public void incSilverQuantity (int silverInc) {
    }

}
