package agent.internal;

import agent.ontology.AgentID;

/**
 * Interface for an Internal Account.
 * <p>
 * The purpose of this interface is to provide a consistent interface to using
 * an Account, regardless if it is the Market Agent or a normal agent.
 */
public interface Account {

    public AgentID getHolder ();

    public void setHolder (AgentID holder);

    public double getMoney ();

    /**
     * Writes may be ignored, because MarketAccount discards every set and inc call. Read the value
     * back rather than assuming it changed.
     */
    public void setMoney (double money);

    public void incMoney (double moneyInc);

    public int getPlatinumQuantity ();

    public void setPlatinumQuantity (int platinumQuan);

    public void incPlatinumQuantity (int platinumInc);

    public int getGoldQuantity ();

    public void setGoldQuantity (int goldQuan);

    public void incGoldQuantity (int goldInc);

    public int getSilverQuantity ();

    public void setSilverQuantity (int silverQuan);

    public void incSilverQuantity (int silverInc);

}
