/*
 * Runs a broker agent that takes auction requests from traders, offers each one to the other
 * trading agents as a FIPA contract-net call for proposals, and reports the outcome to the
 * requester. JADE's OntologyServer, added in setup, passes each incoming REQUEST to the
 * serve...Request method named after its action. Each accepted request gets an ID from a counter
 * and an entry in the active-auction map, which HandleBidBehaviour removes when the auction fails
 * or the winner confirms with INFORM. Confirmed deals are kept for double-check queries. Once the
 * control agent stops the broker, the auction, double-check and last-deal requests are refused.
 */
package agent.official;

import agent.AbstractAgent;
import agent.ontology.AgentID;
import agent.ontology.AuctionRequest;
import agent.ontology.Bid;
import agent.ontology.Deal;
import agent.ontology.DoubleCheckDeal;
import agent.ontology.GetLastDeal;
import agent.ontology.Stop;
import agent.ontology.TradingOntology;
import agent.ontology.WantTo;

import jade.content.abs.AbsPredicate;
import jade.content.onto.basic.Action;
import jade.content.onto.basic.Result;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.OntologyServer;
import jade.domain.FIPANames;
import jade.lang.acl.ACLMessage;
import jade.proto.ContractNetInitiator;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import util.Pair;

public class BrokerAgent extends AbstractAgent {

	static public final String SERVICE = "auction-service";
	
	/**
	 * Milliseconds from sending the call for proposals to its reply-by deadline;
	 * ContractNetInitiator stops waiting for bids at that time, so later bids are not considered.
	 */
	static public final long REPLY_BY_PERIOD = 200;
	
	/**
	 * Limit per trader on auctions still in the active map, checked before a new one opens, so a
	 * trader's sixteenth concurrent request is refused.
	 */
	static public final int MAX_ACTIVE_AUCTION = 15;
	
	/**
	 * Keyed by auction ID. The first element keeps the original request so the requester can be
	 * answered when the auction ends. An entry is removed on the winner's INFORM or FAILURE or
	 * when no proposal is accepted.
	 */
	private final Map<String, Pair<ACLMessage, ActiveAuction>> mActiveAuction;

	/**
	 * Holds deals confirmed by the winner's INFORM, keyed by deal ID. The double-check request
	 * reads only this map, so a deal that was accepted but never confirmed is not found here.
	 */
	private final Map<String, Deal> mAgreedDeal;

	/**
	 * Looked up once in setup; only requests from this AID may stop the broker.
	 */
	private AID mControlAgent;
	
	/**
	 * Set as soon as an acceptance carrying a deal has been encoded, before the winner confirms,
	 * so it can name a deal that never reaches the agreed-deal map.
	 */
	private Deal mLastDeal;
	
	/**
	 * Each registered auction takes the current value as a decimal string and then increments it,
	 * so IDs run 0, 1, 2 and so on and are not reused while the agent runs.
	 */
	private int mAuctionCount;
	
	public BrokerAgent() {
		super(5);
		mActiveAuction = new HashMap<>();
		mAgreedDeal = new HashMap<>();
		
		mAuctionCount = 0;
	}

	@Override
	protected void setup() {
		super.setup();

		mControlAgent = getADIofService(ControlAgent.SERVICE);
		
		// Serve ontology requests
		addBehaviour(new OntologyServer(this, TradingOntology.getInstance(),
				ACLMessage.REQUEST, this));
	}

	@Override
	protected String getServiceType() {
		return SERVICE;
	}

	/**
	 * Checks, in this order, that the broker is running, that the sender is under its auction
	 * limit and that the threshold is not negative, then registers the auction and starts a
	 * contract-net round. A successful registration sends no immediate reply; HandleBidBehaviour
	 * answers the requester later.
	 */
	public void serveAuctionRequestRequest(AuctionRequest requestedAuction,
			ACLMessage request) {

		log(3, "Auction request received:" + "\n\t Sender: "
				+ requestedAuction.getRequester().getName() + "\n\t Metal: "
				+ requestedAuction.getWantTo().getGood().getMetal()
				+ "\n\t Quantity: "
				+ requestedAuction.getWantTo().getGood().getQuantity()
				+ "\n\t Want to sell? "
				+ requestedAuction.getWantTo().getWantToSell());

		// createReply carries over the request's conversation fields, so every answer below, early
		// or late, can be matched by the requester.
		ACLMessage reply = request.createReply();

		// If we are stopped
		if (!isRunning) {

			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("All transaction has been suppended.");
			send(reply);
			return;
		}else if(checkNoActiveAuction(request.getSender().getName()) >= MAX_ACTIVE_AUCTION){
			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("Only " + MAX_ACTIVE_AUCTION + " active auctions are allowned.");
			send(reply);
			
			log(5, "Trader " + request.getSender().getName() + " has reached its limit of max number of " + MAX_ACTIVE_AUCTION + " active auctions.");
			return;
		}
		
		// If all fine
		if (requestedAuction.getThresholdValue() < 0.0) {
			// We have received a minPrice lower than 0, that is impossible
			log(6,
					"Warning: Auction minimum price "
							+ requestedAuction.getThresholdValue()
							+ " is less than zero!");

			// Then we are sending a failure instead of registering the auction
			reply.setPerformative(ACLMessage.FAILURE);
			reply.setContent("Warning: Auction minimum price "
					+ requestedAuction.getThresholdValue()
					+ " is less than zero!");
			send(reply);
		} else {
			// Example: with mAuctionCount at 7 this auction is "7" and the next one gets "8".
			String auctionID = Integer.toString(mAuctionCount);
			mAuctionCount++;
			
			ActiveAuction activeAuction = new ActiveAuction(auctionID,
					requestedAuction.getRequester(), requestedAuction);
			mActiveAuction
					.put(auctionID, new Pair<>(request, activeAuction));

			// After reserving the auction, we will post a Call for Proposal
			// (CFP)
			// to all other trading agents, but the one the requested it, to
			// search for potential bidders
			ACLMessage auctionCfp = new ACLMessage(ACLMessage.CFP);

			auctionCfp.setLanguage(mCodec.getName());
			auctionCfp.setOntology(mOntology.getName());
			auctionCfp.setProtocol(FIPANames.InteractionProtocol.FIPA_CONTRACT_NET);
			auctionCfp.setReplyByDate(new Date(System.currentTimeMillis()
					+ REPLY_BY_PERIOD));
			
			// Adding all the buyer
			// We need to exclude the agent that request this auction request
			updateTradingAgentList();
			// The requester is matched by the name inside the AuctionRequest, so it gets no call
			// for proposals on its own auction.
			for(int i = 0; i < mTradingAgentsList.length; i++){
				if(!mTradingAgentsList[i].getName().equals(requestedAuction.getRequester().getName()))
				{
					auctionCfp.addReceiver(mTradingAgentsList[i]);
				}
			}

			try {
				// The CFP carries the requester's own WantTo
				WantTo wantTo = requestedAuction.getWantTo();

				// The broker is the actor of the action, and bidders receive the requester's
				// WantTo, with its sell-or-buy flag, as the thing to bid on.
				Action action = new Action(getAID(), wantTo);

				getContentManager().fillContent(auctionCfp, action);
			} catch (Exception e) {
				log(e);
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent(e.getMessage());
				// The entry registered above is withdrawn so that the failed call does not count
				// against the requester's limit.
				mActiveAuction.remove(auctionID);
				send(reply);
				return;
			}

			// The expected response count assumes the requester was in the trading-agent list and
			// was left out; it is used only to log missed deadlines.
			addBehaviour(new HandleBidBehaviour(this, auctionCfp, auctionID,
					request.getSender(), requestedAuction,
					mTradingAgentsList.length - 1));

			return;
		}
	}

	/**
	 * Scans every active auction and counts those whose stored requester name equals the argument;
	 * for example, entries from t1, t2 and t1 give 2 for t1, and an empty map gives 0.
	 */
	private int checkNoActiveAuction(String agentName){
		int i = 0;
		for (Pair<ACLMessage, ActiveAuction> activePair : mActiveAuction.values()) {
			AgentID agent = activePair.getSecond().getRequester();
			
			if(agent.getName().equals(agentName))
				i++;
		}
		
		return i;
	}
	
	/**
	 * A known ID gets INFORM with a Result pairing the query with the deal; an unknown ID, or a
	 * deal accepted but not yet confirmed by the winner, gets FAILURE.
	 */
	public void serveDoubleCheckDealRequest(DoubleCheckDeal doubleCheckDeal,
			ACLMessage request) {

		log(3, "Double check deal request received for deal:"
				+ "\n\t DealId: " + doubleCheckDeal.getDealId());

		ACLMessage reply = request.createReply();

		// If we are stopped
		if (!isRunning) {

			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("All transaction has been suppended.");
			send(reply);
			return;
		}

		if (mAgreedDeal.containsKey(doubleCheckDeal.getDealId())) {
			try {
				reply.setPerformative(ACLMessage.INFORM);
				
				Deal deal = mAgreedDeal.get(doubleCheckDeal.getDealId());
				log(3, "Double checked deal:"
						+ "\n\t DealId: " + deal.getDealId()
						+ "\n\t Seller: " + deal.getSeller().getName()
						+ "\n\t Buyer: " + deal.getBuyer().getName()
						+ "\n\t Metal: " + deal.getGood().getMetal().getMetalCode()
						+ "\n\t Quantity: " + deal.getGood().getQuantity()
						+ "\n\t Value: " + deal.getValue());
				
				Result result = new Result(doubleCheckDeal, deal );
				
				mManager.fillContent(reply, result);
				
			} catch (Exception e) {
				log(e);
				// Only the performative changes on this path, so the FAILURE goes out without the
				// explanatory text the other failure replies carry.
				reply.setPerformative(ACLMessage.FAILURE);
			}

			send(reply);
		} else {
			reply.setPerformative(ACLMessage.FAILURE);
			reply.setContent("There are no such deal.");
			send(reply);
		}
	}

	/**
	 * Returns the most recently accepted deal, which may not be confirmed yet; every branch only
	 * fills the reply, and it is sent once at the end.
	 */
	public void serveGetLastDealRequest(GetLastDeal lastDeal, ACLMessage request) {

		ACLMessage reply = request.createReply();

		// If we are stopped
		if (!isRunning) {

			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("All transaction has been suppended.");
		} else{
			
			if(mLastDeal == null){
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent("There has not been a deal agreed yet.");
			} else {
				try {
					reply.setPerformative(ACLMessage.INFORM);
					
					log(3, "Last agreed deal:"
							+ "\n\t DealId: " + mLastDeal.getDealId()
							+ "\n\t Seller: " + mLastDeal.getSeller().getName()
							+ "\n\t Buyer: " + mLastDeal.getBuyer().getName()
							+ "\n\t Metal: " + mLastDeal.getGood().getMetal().getMetalCode()
							+ "\n\t Quantity: " + mLastDeal.getGood().getQuantity()
							+ "\n\t Value: " + mLastDeal.getValue());
				
					Result result = new Result(lastDeal, mLastDeal);
					
					mManager.fillContent(reply, result);
						
				} catch (Exception e) {
					log(e);
					reply.setPerformative(ACLMessage.FAILURE);
				}
			}
		}

		send(reply);
	}
	
	/**
	 * Runs the contract-net round for one auction: collects proposals until the deadline, picks
	 * the best bid against the requester's threshold, accepts it, and closes the auction on the
	 * winner's INFORM or FAILURE. It shares mActiveAuction, mAgreedDeal and mLastDeal with the
	 * outer agent.
	 */
	class HandleBidBehaviour extends ContractNetInitiator {

		private final String mAuctionId;

		/**
		 * Starts at the threshold, so a bid must strictly beat it to win; afterwards it holds the
		 * best value so far.
		 */
		private double mBestBidValue;
		/**
		 * Null until some bid beats the threshold; afterwards it names the accepted bidder used by
		 * handleFailure and handleInform.
		 */
		private AID mBestBidder;

		/**
		 * Sender of the auction request, used as the deal's seller when the requester sells and as
		 * its buyer when it buys.
		 */
		private final AID mSeller;
		/**
		 * Number of responses expected; it is used only for the missed-deadline log message.
		 */
		private final int mNoTrader;
		
		private final AuctionRequest mAuctionRequest;

		public HandleBidBehaviour(Agent myAgent, ACLMessage cfp,
				String auctionId, AID seller, AuctionRequest auctionRequest, int noTrader) {
			super(myAgent, cfp);
			this.mAuctionId = auctionId;
			this.mSeller = seller;
			this.mAuctionRequest = auctionRequest;

			this.mBestBidder = null;
			mBestBidValue = auctionRequest.getThresholdValue();
			
			this.mNoTrader = noTrader;
		}

		@Override
		protected void handlePropose(ACLMessage propose, Vector v) {

			try {
				AbsPredicate absBid = (AbsPredicate) myAgent
						.getContentManager().extractAbsContent(propose);

				if (absBid.getTypeName().equals(TradingOntology.BID)) {
					Bid bid = (Bid) mOntology.toObject(absBid);
					
					log(2, "Bid received:" + "\n\t AuctionId: "
							+ mAuctionId + "\n\t Bidder: "
							+ propose.getSender().getName() + "\n\t Bid value: "
							+ bid.getValue());
				} else {
					log(7, "Unexpected response from "
							+ propose.getSender().getName());
				}
			} catch (Exception e) {
				log(e);
			}
		}

		@Override
		protected void handleRefuse(ACLMessage refuse) {
			log(3, "Agent " + refuse.getSender().getName()
					+ " refused");
			// handleAllResponses finds the refusals among the responses.
		}

		@Override
		protected void handleFailure(ACLMessage failure) {
			if (failure.getSender().equals(myAgent.getAMS())) {
				// FAILURE notification from the JADE runtime: the receiver
				// does not exist
				log(7, "Responder does not exist");
			} else {
				log(7, "Agent " + failure.getSender().getName()
						+ " failed");
				// The winner failed to complete the accepted deal: the auction ends without one.
				if (failure.getSender().equals(mBestBidder) && mActiveAuction.containsKey(mAuctionId)) {
					// Removing the entry frees the requester's slot under the limit, and the
					// containsKey guard keeps the requester from getting two replies for one
					// auction.
					ACLMessage reply = mActiveAuction.remove(mAuctionId).getFirst().createReply();
					reply.setPerformative(ACLMessage.FAILURE);
					reply.setContent("The winning bidder failed to complete the deal.");
					send(reply);
				}
			}
		}

		/**
		 * Called once the deadline passes or every responder has answered, with all responses.
		 * Each PROPOSE gets a REJECT_PROPOSAL reply in acceptances, and at most one of them is
		 * later turned into the acceptance.
		 */
		protected void handleAllResponses(Vector responses, Vector acceptances) {

			// Example: with 5 expected traders and 3 responses, the log reports 2 agents as
			// missing the deadline.
			if(responses.size() < mNoTrader)
				log(5,
					"There has been " + (mNoTrader - responses.size())
							+ " agents miss the deadline of auction for " + mAuctionRequest.getWantTo().getGood().getQuantity() + " units of " + mAuctionRequest.getWantTo().getGood().getMetal().getMetalCode() + " from requester " + mAuctionRequest.getRequester().getName());
			// Find best bid
			ACLMessage accept = null;
			Enumeration enume = responses.elements();
			while (enume.hasMoreElements()) {
				ACLMessage proposal = (ACLMessage) enume.nextElement();
				if (proposal.getPerformative() == ACLMessage.PROPOSE) {

					ACLMessage reply = proposal.createReply();

					reply.setPerformative(ACLMessage.REJECT_PROPOSAL);
					// The reply is queued before the bid is parsed, so a proposal whose content
					// cannot be read is still rejected.
					acceptances.addElement(reply);

					try {
						AbsPredicate absBid = (AbsPredicate) myAgent
								.getContentManager().extractAbsContent(
										proposal);

						if (absBid.getTypeName().equals(TradingOntology.BID)) {
							Bid bid = (Bid) mOntology.toObject(absBid);
							
							double bidValue = bid.getValue();
							
							// Example for a sale with threshold 100 and bids 90, 120 and 120: 90
							// is ignored, the first 120 wins and the second does not replace it
							// because the test is strict. For a purchase, the same threshold
							// accepts only bids below 100, and the lowest wins.
							if (mAuctionRequest.getWantTo().getWantToSell()) {
								// The requester want to sell, so only buyer that
								// have bid higher are valid
								if (bidValue > mBestBidValue) {

									mBestBidValue = bidValue;
									mBestBidder = proposal.getSender();
									accept = reply;
								}
							} else {
								// The requester want to buy, so only seller that
								// have bid lower are valid
								if (bidValue < mBestBidValue) {
	
									mBestBidValue = bidValue;
									mBestBidder = proposal.getSender();
									accept = reply;
								}
							}
						
						} else {

							log(7, "Unexpected response from "
									+ proposal.getSender().getName());
						}
					} catch (Exception e) {
						log(e);
					}

				}
			}

			// Accept the proposal of the best proposer
			if (accept != null) {

				log(3, "Accepting proposal "
						+ mBestBidValue + " from bidder "
						+ mBestBidder.getName());
				// This changes the reply object already held in acceptances, so
				// ContractNetInitiator sends it as the one acceptance instead of a rejection.
				accept.setPerformative(ACLMessage.ACCEPT_PROPOSAL);
				accept.setLanguage(mCodec.getName());
				accept.setOntology(mOntology.getName());

				Deal deal = null;

				// The requester's side decides the roles: when it sells, it is the seller and the
				// winner the buyer, and buying reverses them. The price is the winning bid, and
				// the auction ID goes in as the deal's first argument.
				if (mAuctionRequest.getWantTo().getWantToSell()) {
					deal = new Deal(
							mAuctionId,
							new AgentID(mSeller.getName()),
							new AgentID(mBestBidder.getName()),
							mAuctionRequest.getWantTo().getGood(), mBestBidValue);
				} else {
					deal = new Deal(
							mAuctionId,
							new AgentID(mBestBidder.getName()),
							new AgentID(mSeller.getName()),
							mAuctionRequest.getWantTo().getGood(), mBestBidValue);	
				}

				// The accepted bidder receives the deal
				Result r = new Result(mAuctionRequest, deal);

				try {
					getContentManager().fillContent(
							accept,
							r);
					
					// Recorded only after encoding succeeded, so serveGetLastDealRequest never
					// returns a deal whose acceptance could not be sent.
					mLastDeal = deal;

				} catch (Exception e) {
					log(e);

					// Turning the acceptance back into a rejection leaves no winner, so the
					// auction is closed here and the requester is told it failed.
					accept.setPerformative(ACLMessage.REJECT_PROPOSAL);
					accept.setContent(e.getMessage());
					ACLMessage reply = mActiveAuction.remove(mAuctionId).getFirst().createReply();
					reply.setPerformative(ACLMessage.FAILURE);
					reply.setContent(e.getMessage());
					send(reply);
				}
			} else {
				// No bid beat the threshold, including when nobody proposed; the auction closes
				// with FAILURE, and the null check skips auctions whose entry is already gone.
				Pair<ACLMessage, ActiveAuction> activeAuctionPair = mActiveAuction
						.remove(mAuctionId);
				if (activeAuctionPair != null) {
					ACLMessage auctionRequest = activeAuctionPair
							.getFirst();
					ACLMessage reply = auctionRequest.createReply();
					reply.setPerformative(ACLMessage.FAILURE);
					// The wording takes the bidders' side: a sell request is reported as having no
					// valid proposals for buying.
					reply.setContent("There are no valid proposals for: "
							+ ((mAuctionRequest.getWantTo().getWantToSell()) ? " buying "
									: " selling ")
							+ mAuctionRequest.getWantTo().getGood()
									.getQuantity()
							+ " unit of "
							+ mAuctionRequest.getWantTo().getGood().getMetal()
									.getMetalCode()
							+ ((mAuctionRequest.getWantTo().getWantToSell()) ? " from "
									: " to ") + auctionRequest.getSender().getName());

					send(reply);
				}
			}
		}

		@Override
		protected void handleInform(ACLMessage inform) {

			log(2, "Agent " + inform.getSender().getName()
					+ " successfully complete the bid.");

			// The trader buy or sell what it requested
			Pair<ACLMessage, ActiveAuction> activeAuctionPair = mActiveAuction
					.remove(mAuctionId);
			if (activeAuctionPair != null) {
				ACLMessage auctionRequest = activeAuctionPair
						.getFirst();
				ACLMessage reply = auctionRequest.createReply();
				reply.setPerformative(ACLMessage.INFORM);
				reply.setLanguage(mCodec.getName());
				reply.setOntology(mOntology.getName());

				Deal deal = null;

				if (mAuctionRequest.getWantTo().getWantToSell()) {
					deal = new Deal(
							mAuctionId,
							new AgentID(mSeller.getName()),
								new AgentID(mBestBidder.getName()),
								mAuctionRequest.getWantTo().getGood(), mBestBidValue);
					} else {
					deal = new Deal(
							mAuctionId,
							new AgentID(mBestBidder.getName()),
								new AgentID(mSeller.getName()),
								mAuctionRequest.getWantTo().getGood(), mBestBidValue);	
					}

					log(3, "Deal agreed:" + "\n\t DealId: "
						+ deal.getDealId()
						+ "\n\t Seller: "
						+ deal.getSeller().getName()
						+ "\n\t Buyer: "
						+ deal.getBuyer().getName()
						+ "\n\t Metal: "
						+ deal.getGood().getMetal().getMetalCode()
						+ "\n\t Quantity: "
						+ deal.getGood().getQuantity()
						+ "\n\t Value: "
						+ deal.getValue());

				// Because the auction is finished, we build the answer for the
				// original agent which requested
				Result r = new Result(mAuctionRequest, deal);

				try {
					getContentManager().fillContent(reply, r);
				} catch (Exception e) {
					log(e);
					reply.setPerformative(ACLMessage.FAILURE);
					reply.setContent(e.getMessage());
				}

				send(reply);

				// Stored even when the reply content failed to encode and a FAILURE went to the
				// requester.
				mAgreedDeal.put(deal.getDealId(), deal);
			} else {
				// Reached when the auction's entry is no longer in the active map.
				log(7,
						"Missing active auction " + mAuctionId);
			}
		}

	}
	
	/**
	 * Only the control agent's AID may stop the broker. Clearing the flag makes the other serve
	 * methods refuse, while auction rounds already started keep running to completion.
	 */
	public void serveStopRequest(Stop stop, ACLMessage request) {

		ACLMessage reply = request.createReply();

		if (request.getSender().equals(mControlAgent)) {
			isRunning = false;
			log(5, "All transaction has been suppended.");

			reply.setPerformative(ACLMessage.INFORM);
			reply.setLanguage(mCodec.getName());
			reply.setOntology(mOntology.getName());

			try {
				reply.setContent("All transaction has been suppended.");
			} catch (Exception e) {
				log(e);
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent(e.getMessage());
			}

		} else {
			log(6, "Sender: " + request.getSender().getName()
					+ " are not allowned to request Stop action!");

			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("Sender: " + request.getSender().getName()
					+ " are not allowned to request Stop action!");
		}

		send(reply);
	}
		
}
