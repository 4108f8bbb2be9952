/*
 * Records one auction the broker has opened: its ID, the requester and the original request.
 */
package agent.official;

import agent.ontology.AgentID;
import agent.ontology.AuctionRequest;

import jade.core.AID;

public class ActiveAuction {

	private String mAuctionID;
	private AgentID mRequester;
	private AuctionRequest mAuctionRequest;
	private AID mMaxBidder;
	private double mMaxBid;

	public ActiveAuction() {
	}

	public ActiveAuction(String auctionID, AgentID requester,
			AuctionRequest auctionRequest) {
		this.mAuctionID = auctionID;
		this.mRequester = requester;
		this.mAuctionRequest = auctionRequest;
		this.mMaxBidder = null;
		this.mMaxBid = -1;
	}

	/**
	 * The broker reads this to count how many of a trader's auctions are still open.
	 */
	public AgentID getRequester() {
		return mRequester;
	}
}
