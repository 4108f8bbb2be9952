/*
 * Market agent that answers calls for proposals from the auction service with a priced bid to buy
 * or sell a metal. Setup reads a random seed, a margin and a demand margin from the agent
 * arguments, then starts three behaviours: a one-shot price request, a price and trend listener,
 * and the contract-net responder. Prices come from the info service, first as the reply to that
 * request and later as pushed INFORMs, which also carry a trend for each metal. The listener
 * writes these fields and the bidding behaviour reads them. When a proposal is accepted, the agent
 * replies INFORM and separately asks the bank to complete the deal.
 */
package agent.trader.market;

import agent.ontology.Bid;
import agent.ontology.CurrentMarketPrice;
import agent.ontology.Deal;
import agent.ontology.Direction;
import agent.ontology.FutureTrend;
import agent.ontology.GetMarketPrice;
import agent.ontology.Metal;
import agent.ontology.WantTo;
import agent.trader.MarketAgent;

import jade.content.abs.AbsPredicate;
import jade.content.onto.basic.Action;
import jade.content.onto.basic.Result;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.SequentialBehaviour;
import jade.domain.FIPAAgentManagement.FailureException;
import jade.domain.FIPAAgentManagement.NotUnderstoodException;
import jade.domain.FIPAAgentManagement.RefuseException;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetResponder;
import jade.proto.SimpleAchieveREInitiator;

import java.util.Random;

import util.Utils;

public class BuyAllSellAllAgent extends MarketAgent {
	/**
	 * Last known unit price per metal. Each stays 0.0 until a MARKET_PRICE message arrives, so any
	 * bid made before then comes out as 0.
	 */
	private double mPlaPrice = 0.0;
	private double mGolPrice = 0.0;
	private double mSilPrice = 0.0;
	/**
	 * Latest trend per metal, null until a TREND message for that metal arrives; a null trend adds
	 * no demand margin.
	 */
	private FutureTrend plaTrend;
	private FutureTrend golTrend;
	private FutureTrend silTrend;
	
	/**
	 * Seeded with 0 by default and replaced in setup by the seed argument, so the bid margins
	 * repeat from run to run.
	 */
	private Random mRandom = new Random(0);
	/**
	 * Percent values parsed as integers from arguments 1 and 2; they are divided by 100 only when
	 * a bid is computed.
	 */
	private double mMargin;
	private double mDemandMargin;
	
	public BuyAllSellAllAgent() {
		super(5);
	}
	
	protected void setup(){
		super.setup();
		Object[] args = getArguments();
		
		// Needs at least three arguments: seed, margin percent and demand margin percent. With
		// fewer, the agent deletes itself and adds no behaviours. A non-numeric argument makes
		// parseLong or parseInt throw NumberFormatException out of setup.
		if (args != null && args.length > 2) {
			long seed = Long.parseLong((String) args[0]);
			mRandom = new Random(seed);
			log(3, "Agent run with random seed "+seed);
			mMargin = Integer.parseInt((String) args[1]);
			mDemandMargin = Integer.parseInt((String) args[2]);
			log(3, "Agent run with margin " + mMargin + " percents." +
					"Agent run with demand margin " + mDemandMargin + " percents.");
			
			// Codec and ontology are registered before any behaviour is added, because every
			// behaviour below fills or extracts ontology content.
			mManager.registerLanguage(mCodec);
			mManager.registerOntology(mOntology);
			
			addBehaviour(new RequestMarketPriceBehaviour(this));
			addBehaviour(new UpdateMarketPriceListener());
			
			// bidding
			MessageTemplate senderMt = MessageTemplate.MatchSender(mBrokerService);
			MessageTemplate cfpMt = MessageTemplate.MatchPerformative(ACLMessage.CFP);
			MessageTemplate acceptMt = MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL);
			MessageTemplate rejectMt = MessageTemplate.MatchPerformative(ACLMessage.REJECT_PROPOSAL);
			// Only CFP, ACCEPT_PROPOSAL and REJECT_PROPOSAL messages sent by the auction service
			// reach the responder; everything else stays in the queue for the other behaviours.
			MessageTemplate mt = MessageTemplate.and(senderMt, MessageTemplate.or(cfpMt, MessageTemplate.or(acceptMt, rejectMt)));
			addBehaviour(new BiddingBehaviour(this, mt));
		} else {
			System.out.println("No margin specified");
			this.doDelete();
		}
	}
	
	/**
	 * Sends one REQUEST carrying a GetMarketPrice action to the info service. The reply is handled
	 * by the single sub-behaviour added in onStart.
	 */
	class RequestMarketPriceBehaviour extends SequentialBehaviour {
		public RequestMarketPriceBehaviour(Agent myAgent) {
			super(myAgent);
		}
		
		public void onStart() {
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mInfoService);
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			
			// If filling the content throws, no sub-behaviour is added, so the sequence has
			// nothing to run and no request is sent.
			try {
				GetMarketPrice gmp = new GetMarketPrice();

				Action action = new Action(mInfoService, gmp);
				getContentManager().fillContent(request, action);
				addSubBehaviour(new HandleInformMarketPriceBehaviour(myAgent, request));
				
			} catch (Exception e) { log(e); }
		}
	}
	
	/**
	 * Handles the info service's reply to the price request. An inform with MARKET_PRICE
	 * overwrites all three prices; a failure or refuse is only logged.
	 */
	class HandleInformMarketPriceBehaviour extends SimpleAchieveREInitiator {

		public HandleInformMarketPriceBehaviour(Agent myAgent, ACLMessage queryMsg) {
			super(myAgent, queryMsg);
			queryMsg.setProtocol("fipa-request");
		}
		
		protected void handleInform(ACLMessage msg) {
			try {
				// Content is decoded abstractly first so that the predicate type name can be
				// checked before converting it to a concrete class; any other type is logged and
				// ignored.
				AbsPredicate cs = (AbsPredicate) myAgent.getContentManager().extractAbsContent(msg);
				if (cs.getTypeName().equals("MARKET_PRICE")) {
					CurrentMarketPrice cmp = (CurrentMarketPrice) mOntology.toObject(cs);
					mPlaPrice = cmp.getPlatinumPrice();
					mGolPrice = cmp.getGoldPrice();
					mSilPrice = cmp.getSilverPrice();
					log(3, "Current market price obtainted:\t\tPlatinum Price: "+mPlaPrice+"\tGold Price: "+ mGolPrice+"\tSilver Price: "+ mSilPrice);
				} else {
					log(7, "Unexpected response from "+msg.getSender().getName());
				}
			} catch (Exception e) {
				log(e);
			}
		}
		
		protected void handleFailure(ACLMessage msg) {
			log(3, "Get market price action has been a failure because: "+msg.getContent());
		}
		
		protected void handleRefuse(ACLMessage msg) {
			log(3, "Get market price action has been a rejected because: "+msg.getContent());
		}
	}
	
	/**
	 * Cyclic listener for INFORMs from the info service. MARKET_PRICE replaces all three prices;
	 * TREND replaces only the trend of the metal it names.
	 */
	private class UpdateMarketPriceListener extends CyclicBehaviour {

		public void action() {
			// Inform(att cs(marketPrices |) updateMarketPrice)
			MessageTemplate mt = MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.INFORM),
					MessageTemplate.MatchSender(mInfoService));
			// Non-blocking receive. When nothing matches, block() suspends this behaviour until a
			// new message arrives, so the cycle does not spin.
			ACLMessage msg = myAgent.receive(mt);
			if (msg != null) {
				try {
					
					AbsPredicate cs = (AbsPredicate) myAgent.getContentManager().extractAbsContent(msg);
					if (cs.getTypeName().equals("MARKET_PRICE")) {
						CurrentMarketPrice cmp = (CurrentMarketPrice) mOntology.toObject(cs);
						mPlaPrice = cmp.getPlatinumPrice();
						mGolPrice = cmp.getGoldPrice();
						mSilPrice = cmp.getSilverPrice();
						log(3, "Current market price obtainted:\t\tPlatinum Price: "+mPlaPrice+"\tGold Price: "+ mGolPrice+"\tSilver Price: "+ mSilPrice);
					} else if (cs.getTypeName().equals("TREND")){
						// carica trend
						
						FutureTrend trend = (FutureTrend) mOntology.toObject(cs);
						// Three independent checks: a trend for any other metal is logged but
						// stored nowhere.
						if (trend.getMetal().equals(Metal.PLATINUM)) plaTrend = trend;
						if (trend.getMetal().equals(Metal.GOLD)) golTrend = trend;
						if (trend.getMetal().equals(Metal.SILVER)) silTrend = trend;
						log(3, "Future market Trend obtainted:\t\tMetal: "+trend.getMetal()+"\tDirection: "+trend.getDirection());
					} else {
						log(7, "Unexpected response from "+msg.getSender().getName());
					}
				} catch (Exception e) {
					log(e);
				}
			} else {
				block();
			}
		}		
	
	}
	
	/**
	 * Added once per accepted deal. It sends the bank a REQUEST whose action is the Deal itself.
	 */
	class RequestToCompleteADealBehaviour extends SequentialBehaviour {
		private final Deal mDeal;

		
		public RequestToCompleteADealBehaviour(Agent myAgent, Deal deal) {
			super(myAgent);
			mDeal = deal;
		}
		
		public void onStart() {
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mBankService);
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			
			try {
				Action actExpr = new Action(mBankService, mDeal);
				getContentManager().fillContent(request, actExpr);
				addSubBehaviour(new HandleInformCompleteADealBehaviour(myAgent, request));
				
			} catch (Exception e) { log(e); }
		}
	}
	
	/**
	 * Handles the bank's reply to the deal request. All three outcomes are only logged and leave
	 * the agent's state unchanged.
	 */
	class HandleInformCompleteADealBehaviour extends SimpleAchieveREInitiator {

		public HandleInformCompleteADealBehaviour(Agent myAgent, ACLMessage queryMsg) {
			super(myAgent, queryMsg);
			queryMsg.setProtocol("fipa-request");
		}
		
		protected void handleInform(ACLMessage msg) {
			log(3, "Complete a deal action has been completed: "+msg.getContent());
		}
		
		protected void handleFailure(ACLMessage msg) {
			log(3, "Complete a deal action has been a failure because: "+msg.getContent());
		}
		
		protected void handleRefuse(ACLMessage msg) {
			log(3, "Complete a deal action has been a rejected because: "+msg.getContent());
		}
	}
	
	
	/**
	 * Contract-net responder limited by the template built in setup. It answers each CFP with a
	 * PROPOSE carrying a Bid, and on acceptance informs the broker and starts the bank request.
	 */
	class BiddingBehaviour extends ContractNetResponder {
		
		public BiddingBehaviour(Agent myAgent, MessageTemplate mt) {
			super(myAgent, mt);
		}
		
		protected ACLMessage handleCfp(ACLMessage cfp) throws NotUnderstoodException, RefuseException {
			log(3, "CFP received from "+cfp.getSender().getName());
			
			ACLMessage propose = cfp.createReply();
			propose.setPerformative(ACLMessage.PROPOSE);
			propose.setLanguage(mCodec.getName());
			propose.setOntology(mOntology.getName());
			
			try {
				Action action = (Action) myAgent.getContentManager().extractContent(cfp);
				// A CFP whose action is not WantTo is refused. The RefuseException thrown here is
				// caught by the catch below and rethrown as a new RefuseException with the same
				// message.
				if (!(action.getAction() instanceof WantTo)) {
					log(7, "Unexpected response from "+cfp.getSender().getName());
					throw new RefuseException("Unexpected response from "+cfp.getSender().getName());
				}
				
				WantTo wantTo = (WantTo) action.getAction();
				log(3, 
						"Want to:\n\t Sell: "+wantTo.getWantToSell()+
						"\n\t Metal: "+wantTo.getGood().getMetal().getMetalCode()+
						"\n\t Quantity: "+wantTo.getGood().getQuantity());
				
				// Margin for complete transaction
				double marketMargin = 0.0;
				// marketMargin is a random fraction in [0, mMargin/100). It is negative when the
				// client sells, so the agent pays less, and positive when the client buys, so the
				// agent charges more. Example: mMargin 10 and nextDouble 0.4 give -0.04 or +0.04.
				if (wantTo.getWantToSell()) {
					// Decrease for buy
					marketMargin = -mRandom.nextDouble()*(mMargin/100);
				} else {
					// Increase for sell
					marketMargin = mRandom.nextDouble()*(mMargin/100);
				}
				
				// Margin for future market trend
				double demandMargin = 0.0;
				// demandMargin is nonzero only when the trend matches the side: an UP trend with a
				// buying client adds mDemandMargin/100, and a DOWN trend with a selling client
				// subtracts it. Every other combination, and a null trend, leaves it 0.
				double proposedBid = 0.0;
				if (wantTo.getGood().getMetal().equals(Metal.PLATINUM)){
					if (plaTrend != null) {
						// if future trend is UP and the client wants to buy, increase by the demand margin
						if (plaTrend.getDirection().equals(Direction.UP) && !wantTo.getWantToSell()) {
							demandMargin = mDemandMargin/100;
						} else if (plaTrend.getDirection().equals(Direction.DOWN) && wantTo.getWantToSell()) {
							// else if trend is DOWN and the client wants to sell, decrease by the demand margin
							demandMargin = -mDemandMargin/100;
						}
					}
					
				// Example: price 100, marketMargin 0.04, demandMargin 0.05 and quantity 3 give 100
				// * 1.09 * 3 = 327.
				proposedBid = mPlaPrice * (1+marketMargin+demandMargin) * wantTo.getGood().getQuantity();
				
				} else if (wantTo.getGood().getMetal().equals(Metal.GOLD)){
					if (golTrend != null) {
						// if future trend is UP and the client wants to buy, increase by the demand margin
						if (golTrend.getDirection().equals(Direction.UP) && !wantTo.getWantToSell()) {
							demandMargin = mDemandMargin/100;
						} else if (golTrend.getDirection().equals(Direction.DOWN) && wantTo.getWantToSell()) {
							// else if trend is DOWN and the client wants to sell, decrease by the demand margin
							demandMargin = -mDemandMargin/100;
						}
					}
					
				proposedBid = mGolPrice * (1+marketMargin+demandMargin) * wantTo.getGood().getQuantity();
				
				} else if (wantTo.getGood().getMetal().equals(Metal.SILVER)){
					if (silTrend != null) {
						// if future trend is UP and the client wants to buy, increase by the demand margin
						if (silTrend.getDirection().equals(Direction.UP) && !wantTo.getWantToSell()) {
							demandMargin = mDemandMargin/100;
						} else if (silTrend.getDirection().equals(Direction.DOWN) && wantTo.getWantToSell()) {
							// else if trend is DOWN and the client wants to sell, decrease by the demand margin
							demandMargin = -mDemandMargin/100;
						}
					}
					
				proposedBid = mSilPrice * (1+marketMargin+demandMargin) * wantTo.getGood().getQuantity();
				} else {
					// An unknown metal leaves proposedBid at 0, and that zero bid is still
					// proposed below.
					log(7, "Warning: Invalid metalcode");
				}
				
				
				
				// The log wording is from the agent's side ("buy" when the client sells). With
				// quantity 0, proposedBid is 0, so the unit price is a double 0/0 and prints NaN
				// instead of throwing.
				log(3, "Proposing "+Utils.formatMoney(proposedBid)+" to "+
						(wantTo.getWantToSell() ? "buy" : "sell")+
						":\t Metal: "+wantTo.getGood().getMetal().getMetalCode()+
						"\t Quantity: "+wantTo.getGood().getQuantity()+
						"\t Unit Price: "+Utils.formatMoney((proposedBid/wantTo.getGood().getQuantity())));
				Bid bid = new Bid(proposedBid);
				getContentManager().fillContent(propose, bid);
				
				return propose;				
			} catch (Exception e) {
				log(e);
				log(7, "Unexpected response from "+cfp.getSender().getName());
				// Any failure, including the explicit refusal above, reaches the initiator as a
				// REFUSE that carries the exception message.
				throw new RefuseException(e.getMessage());
			}
		}
		
		
		/**
		 * Expects the accept content to be a Result wrapping a Deal. Any other content, or any
		 * exception, is answered with a FAILURE reply instead of a thrown FailureException.
		 */
		protected ACLMessage handleAcceptProposal(ACLMessage cfp, ACLMessage propose, ACLMessage accept)
				throws FailureException {
			
			log(3, "Proposal accepted");
			
			ACLMessage inform = accept.createReply();
			
			try {
				AbsPredicate absResult = (AbsPredicate) myAgent.getContentManager().extractAbsContent(accept);
				// The abstract type name is checked before toObject so that content other than a
				// Result is turned into a FAILURE reply rather than a cast error.
				if (absResult.getTypeName().equals("result")) {
					Result result = (Result) mOntology.toObject(absResult);
					if (result.getValue() instanceof Deal) {
						Deal deal = (Deal) result.getValue();

						log(3, 
								"Deal agreed:\n\t DealId: "+deal.getDealId()+
								"\n\t Seller: "+deal.getSeller().getName()+
								"\n\t Buyer: "+deal.getBuyer().getName()+
								"\n\t Metal: "+deal.getGood().getMetal().getMetalCode()+
								"\n\t Quantity: "+deal.getGood().getQuantity()+
								"\n\t Value: "+deal.getValue());
						
						inform.setPerformative(ACLMessage.INFORM);
						
						// ask the bank to complete the deal
						addBehaviour(new RequestToCompleteADealBehaviour(myAgent, deal));
					} else {
						log(7, "Unexpected response from "+accept.getSender().getName());
						inform.setPerformative(ACLMessage.FAILURE);
						inform.setContent("Unexpected response from "+accept.getSender().getName());
					}
				} else {
					log(7, "Unexpected response from "+accept.getSender().getName());
					inform.setPerformative(ACLMessage.FAILURE);
					inform.setContent("Unexpected response from "+accept.getSender().getName());
				}
				
			} catch (Exception e) {
				
				log(e);
				inform.setPerformative(ACLMessage.FAILURE);
				inform.setContent(e.getMessage());
			}
			
			return inform;
		}
		
		
		/**
		 * A rejection is only logged; nothing from the proposal is kept.
		 */
		protected void handleRejectProposal(ACLMessage cfp, ACLMessage propose, ACLMessage reject) {
			log(3, "Proposal rejected");
		}
		
	}
}
