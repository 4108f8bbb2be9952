/*
 * Holds one agent's money and its platinum, gold and silver unit counts. It serves both as the
 * internal Account type and as the CURRENT_ACCOUNT predicate exchanged in messages. A holder-based
 * constructor sets the starting amounts, and the inc methods then move them by signed deltas while
 * the set methods overwrite them.
 */
package agent.ontology;

import agent.internal.Account;

import jade.content.Predicate;

public class CurrentAccount implements Account, Predicate {
	// default values
	private final static double DEFAULT_MONEY = 100000;
	private final static int DEFAULT_PLA = 10;
	private final static int DEFAULT_GOL = 10;
	private final static int DEFAULT_SIL = 10;

	// agent id
	private AgentID mHolderID;
	
	// money account
	private double mMoney;
	
	// metal account
	private int mPlatinumQuantity;
	private int mGoldQuantity;
	private int mSilverQuantity;
	
	/**
	 * Default Constructor
	 */
	public CurrentAccount() {

	}
	
	/**
	 * Starts the holder with 100000 money and 10 of each metal; the no-argument constructor
	 * instead leaves every amount at zero and the holder null, for setters to fill.
	 */
	public CurrentAccount(AgentID holder) {
		mHolderID = holder;
		mMoney = DEFAULT_MONEY;
		mPlatinumQuantity = DEFAULT_PLA;
		mGoldQuantity = DEFAULT_GOL;
		mSilverQuantity = DEFAULT_SIL;
	}
	
	// setter and getter methods ============================================================
	@Override
	public AgentID getHolder() {
		return mHolderID;
	}

	@Override
	public void setHolder(AgentID holder) {
		this.mHolderID = holder;
	}
	
	@Override
	public double getMoney() {
		return mMoney;
	}

	@Override
	public void setMoney(double money) {
		this.mMoney = money;
	}
	
	@Override
	public void incMoney(double moneyInc) {
		this.mMoney += moneyInc;
	}
	
	@Override
	public int getPlatinumQuantity() {
		return mPlatinumQuantity;
	}

	@Override
	public void setPlatinumQuantity(int platinumQuan) {
		this.mPlatinumQuantity = platinumQuan;
	}

	@Override
	public void incPlatinumQuantity(int platinumInc) {
		// Integer add, like the gold and silver versions, matching the ontology's INTEGER quantity
		// slots.
		this.mPlatinumQuantity += platinumInc;
	}
	
	@Override
	public int getGoldQuantity() {
		return mGoldQuantity;
	}

	@Override
	public void setGoldQuantity(int golQuan) {
		this.mGoldQuantity = golQuan;
	}

	@Override
	public void incGoldQuantity(int goldQuantityInc) {
		this.mGoldQuantity += goldQuantityInc;
	}
	
	@Override
	public int getSilverQuantity() {
		return mSilverQuantity;
	}

	@Override
	public void setSilverQuantity(int silverQuan) {
		this.mSilverQuantity = silverQuan;
	}

	@Override
	public void incSilverQuantity(int silverQuantityInc) {
		this.mSilverQuantity += silverQuantityInc;
	}
}
