/*
 * Runs a market-making trading agent that quotes prices for metals and also starts random trades
 * of its own. A recurring ticker asks the information service for prices, and a listener stores
 * the price and trend replies in fields that the other behaviours share. A quarter-second after
 * each price request, the agent picks a random side, metal and quantity and asks the broker to run
 * an auction. It answers the broker's calls for proposals with a price built from the stored
 * market price, a seeded random margin and the latest trend. Every agreed deal, whether won in its
 * own auction or accepted as a bidder, is passed to the bank service for settlement.
 */
package agent.trader.market;

import agent.ontology.AgentID;
import agent.ontology.AuctionRequest;
import agent.ontology.Bid;
import agent.ontology.CurrentMarketPrice;
import agent.ontology.Deal;
import agent.ontology.Direction;
import agent.ontology.FutureTrend;
import agent.ontology.GetMarketPrice;
import agent.ontology.Good;
import agent.ontology.Metal;
import agent.ontology.WantTo;
import agent.trader.MarketAgent;

import jade.content.abs.AbsPredicate;
import jade.content.onto.basic.Action;
import jade.content.onto.basic.Result;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.OneShotBehaviour;
import jade.core.behaviours.SequentialBehaviour;
import jade.core.behaviours.TickerBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.domain.FIPAAgentManagement.FailureException;
import jade.domain.FIPAAgentManagement.NotUnderstoodException;
import jade.domain.FIPAAgentManagement.RefuseException;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.proto.ContractNetResponder;
import jade.proto.SimpleAchieveREInitiator;

import java.util.Random;

import util.Utils;

public class RandomMarketAgent
    extends		MarketAgent
{
	/**
	 * Unseeded generator, used only to choose the side, metal, quantity and threshold of the
	 * agent's own auctions.
	 */
	private static final Random		RANDOM = new Random();

	/**
	 * Latest per-unit prices from the information service; each stays 0.0 until the first
	 * MARKET_PRICE reply, so early auction thresholds and bids come out as zero.
	 */
	private double		mPlaPrice = 0.0;
	private double		mGolPrice = 0.0;
	private double		mSilPrice = 0.0;
	
	private double		mMoney;
	private int			mPlaQuan;
	private int			mGolQuan;
	private int			mSilQuan;
	/**
	 * Most recent trend seen for each metal; a null field means no trend has arrived yet, and then
	 * the bid gets no demand adjustment.
	 */
	private FutureTrend plaTrend;
	private FutureTrend golTrend;
	private FutureTrend silTrend;
	
	/**
	 * Generator for the bidding margin; it is seeded, so a given seed and sequence of calls for
	 * proposals give the same margins on every run.
	 */
	private Random		mRandom;
	/**
	 * Both margins are percentages read as whole numbers from the start-up arguments, for example
	 * 10 meaning 10 percent.
	 */
	private double		mMargin;
	private double		mDemandMargin;
	

	public RandomMarketAgent()
	{
		super(5);
		// Fixed seed 0 until setup replaces it with the seed argument.
		mRandom = new Random(0L);
	}

	protected void setup()
	{
		super.setup();

		Object[] args = getArguments();
		// At least three string arguments are needed, in the order seed, margin and demand margin;
		// with fewer the agent deletes itself. A non-numeric value makes the parse calls throw.
		if (args != null && args.length > 2)
		{
			long seed = Long.parseLong((String) args[0]);
			mRandom = new Random(seed);
			log(3, "Agent run with random seed " + seed);
			
			mMargin = Integer.parseInt((String) args[1]);
			mDemandMargin = Integer.parseInt((String) args[2]);
			log(3, "Agent run with margin " + mMargin + " percents." +
					"Agent run with demand margin " + mDemandMargin + " percents.");

			mManager.registerLanguage(mCodec);
			mManager.registerOntology(mOntology);
			
			// Register the language and the ontology to be used in
			// this agent
			mManager.registerLanguage(mCodec);
			mManager.registerOntology(mOntology);

			// The first price request goes out straight away, so prices can be known before the
			// first tick.
			addBehaviour(new RequestMarketPriceBehaviour(this));
			addBehaviour(new UpdateMarketInfoListener());
			
			// Add the behavior serving queries from broker agent
			MessageTemplate senderMt = MessageTemplate.MatchSender(mBrokerService);
			MessageTemplate cfpMt = MessageTemplate.MatchPerformative(ACLMessage.CFP);
			MessageTemplate acceptMt = MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL);
			MessageTemplate rejectMt = MessageTemplate.MatchPerformative(ACLMessage.REJECT_PROPOSAL);
			// Only CFP, ACCEPT_PROPOSAL and REJECT_PROPOSAL messages from the broker reach the
			// contract-net responder; every other message is left for the other listeners.
			MessageTemplate mt = MessageTemplate.and(senderMt,
						MessageTemplate.or(cfpMt, MessageTemplate.or(acceptMt, rejectMt)));
			
			addBehaviour(new BiddingBehaviour(this, mt));
			
			// Every 500 ms the agent refreshes prices, then waits 250 ms before choosing an
			// auction, which gives the price reply time to update the fields the threshold reads.
			// The wait is only a delay, so a slow reply means the older price is used.
			addBehaviour(new TickerBehaviour(this, 500L)
			{
				protected void onTick()
				{
					addBehaviour(new RequestMarketPriceBehaviour(myAgent));
					
					addBehaviour(new WakerBehaviour(myAgent, 250L)
					{
						protected void onWake()
						{
							// Decide whether to buy or sell
							boolean wantToSell = RANDOM.nextBoolean();
							
							// Decide what to buy
							Metal metal = null;
							double threshold = 0.0;
							// Each metal is chosen with equal chance: 0 is platinum, 1 is gold and
							// 2 is silver.
							int mr = RANDOM.nextInt(3);
							
							if (mr == 0)
							{
								metal = Metal.PLATINUM;
								threshold = mPlaPrice;
							}
							else if (mr == 1)
							{
								metal = Metal.GOLD;
								threshold = mGolPrice;
							}
							else
							{
								metal = Metal.SILVER;
								threshold = mSilPrice;
							}
							
							// The quantity is between 1 and 20 units inclusive.
							int quantity = RANDOM.nextInt(20) + 1;
							
							// The threshold is a total value for the whole quantity, not a unit
							// price. A seller lowers it and a buyer raises it by up to the demand
							// margin. For example, a price of 100, quantity 10, demand margin 20
							// and a draw of 0.5 give 100 × 0.9 × 10 = 900 when selling and 1100
							// when buying.
							if (wantToSell)
								threshold *= (1 - RANDOM.nextDouble() * (mDemandMargin / 100)) * quantity;
							else
								threshold *= (1 + RANDOM.nextDouble() * (mDemandMargin / 100)) * quantity;
							
							AuctionRequest auction = new AuctionRequest(new AgentID(getAID().getName()),
									new WantTo(wantToSell, new Good(metal, quantity)), threshold);
							
							// The auction request runs in its own behaviour, so several auctions
							// can be in progress at once.
							addBehaviour(new RequestAuctionBehaviour(myAgent, auction));
						}
					});
				}
			});
		}
		else
		{
			System.out.println("No margin specified");
			doDelete();
		}
	}
	
	/**
	 * Sends a single REQUEST with a GetMarketPrice action to the information service and does not
	 * wait for the answer; UpdateMarketInfoListener handles the reply.
	 */
	class RequestMarketPriceBehaviour extends OneShotBehaviour
	{
		public RequestMarketPriceBehaviour(Agent a)
		{
			super(a);
		}
		
		public void action()
		{
			// Prepare the query to be sent to the Information agent
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mInfoService);
			
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			
			try
			{
				// Fill the content
				GetMarketPrice gmp = new GetMarketPrice();
				Action action = new Action(mInfoService, gmp);
				
				getContentManager().fillContent(request, action);
				
				// Send the query to the Information agent
				send(request);
			}
			catch (Exception e)
			{
				// If encoding or sending fails, the error is only logged and this round of prices
				// is skipped.
				log(e);
			}
		}
	}

	/**
	 * Takes INFORM messages from the information service one at a time and updates the shared
	 * price and trend fields.
	 */
	private class UpdateMarketInfoListener
		extends CyclicBehaviour
	{
		public void action()
		{
			// Check content of messages from the information agent
			MessageTemplate mt = MessageTemplate.and(
					MessageTemplate.MatchPerformative(ACLMessage.INFORM),
					MessageTemplate.MatchSender(mInfoService));
			
			ACLMessage msg = myAgent.receive(mt);
			
			if (msg != null)
			{
				try
				{
					// Extract the content
					AbsPredicate cs = (AbsPredicate)
						myAgent.getContentManager().extractAbsContent(msg);
					
					// The reply kind is chosen from the predicate's type name. Prices replace all
					// three fields at once, while a trend replaces only the field for its own
					// metal.
					if (cs.getTypeName().equals("MARKET_PRICE"))
					{
						CurrentMarketPrice cmp = (CurrentMarketPrice)
							mOntology.toObject(cs);
						
						mPlaPrice = cmp.getPlatinumPrice();
						mGolPrice = cmp.getGoldPrice();
						mSilPrice = cmp.getSilverPrice();
						
						log(3, "Current market price obtainted:\t\t" +
								"Platinum Price: " + mPlaPrice + "\t" +
								"Gold Price: " + mGolPrice + "\t" +
								"Silver Price: " + mSilPrice);

					}
					else if (cs.getTypeName().equals("TREND"))
					{
						FutureTrend trend = (FutureTrend)
							mOntology.toObject(cs);
						
						if (trend.getMetal().equals(Metal.PLATINUM))
						{
							plaTrend = trend;
						}
						if (trend.getMetal().equals(Metal.GOLD))
						{
							golTrend = trend;
						}
						if (trend.getMetal().equals(Metal.SILVER))
						{
							silTrend = trend;
						}
						
						log(3, "Future market Trend obtainted:\t\t" +
								"Metal: " + trend.getMetal() + "\t" +
								"Direction: " + trend.getDirection());
					}
					else
					{
						log(7, "Unexpected response from " +
								msg.getSender().getName());
					}
				}
				catch (Exception e)
				{
					log(e);
				}
			}
			else
			{
				// With no matching message queued, the behaviour is suspended until a new message
				// arrives rather than polling.
				block();
			}
		}
	}
	
	/**
	 * Sends an agreed deal to the bank as a request action. The request is built in onStart, and
	 * the behaviour's only step is the request-protocol child added there.
	 */
	class RequestToCompleteADealBehaviour
		extends SequentialBehaviour
	{
		private final Deal		mDeal;

		public RequestToCompleteADealBehaviour(Agent a, Deal deal)
		{
			super(a);
			
			mDeal = deal;
		}

		public void onStart()
		{
			// Prepare the query to be sent to the Bank agent
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mBankService);
			
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			
			try
			{
				// Fill the content
				Action actExpr = new Action(mBankService, mDeal);
				getContentManager().fillContent(request, actExpr);
				
				addSubBehaviour(new HandleInformCompleteADealBehaviour(myAgent, request));
			}
			catch (Exception e)
			{
				// If the content cannot be encoded, no child is added, so the sequence ends
				// without contacting the bank.
				log(e);
			}
		}
	}
	
	/**
	 * The three handlers below only log how the bank answered the settlement request.
	 */
	class HandleInformCompleteADealBehaviour
		extends SimpleAchieveREInitiator
	{
		public HandleInformCompleteADealBehaviour(Agent a, ACLMessage queryMsg)
		{
			super(a, queryMsg);
			
			queryMsg.setProtocol("fipa-request");
		}
		
		protected void handleInform(ACLMessage msg)
		{
			log(3, "Complete a deal action has been completed: " + msg.getContent());
		}
		
		protected void handleFailure(ACLMessage msg)
		{
			log(3, "Complete a deal action has been a failure because: " + msg.getContent());
		}
		
		protected void handleRefuse(ACLMessage msg)
		{
			log(3, "Complete a deal action has been a rejected because: " + msg.getContent());
		}
	}
	

	/**
	 * Asks the broker to run an auction for the given request. The broker's answer is handled by
	 * HandleCompletedAuctionBehaviour, which runs as this sequence's only step.
	 */
	class RequestAuctionBehaviour
		extends SequentialBehaviour
	{
		private final AuctionRequest	mAuctionRequest;

		public RequestAuctionBehaviour(Agent a, AuctionRequest auctionRequest)
		{
			super(a);
			
			mAuctionRequest = auctionRequest;
		}

		public void onStart()
		{
			// Prepare the query to be sent to the Broker agent
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mBrokerService);
			
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			
			try
			{
				// Fill the content
				Action actExpr = new Action(mBrokerService, mAuctionRequest);
				getContentManager().fillContent(request, actExpr);
				
				log(3, "Request Auction:\n" +
						"\t Sell: " + mAuctionRequest.getWantTo().getWantToSell() + "\n" +
						"\t Metal: " + mAuctionRequest.getWantTo().getGood().getMetal().getMetalCode() + "\n" +
						"\t Quantity: " + mAuctionRequest.getWantTo().getGood().getQuantity()+ "\n" +
						"\t Threshold: " + mAuctionRequest.getThresholdValue());
				
				addSubBehaviour(new HandleCompletedAuctionBehaviour(myAgent, request));
			}
			catch (Exception e)
			{
				log(e);
			}
		}
	}
	
	/**
	 * Handles the broker's final answer to an auction this agent started. An INFORM holding a
	 * result with a Deal starts settlement with the bank; any other content is logged as
	 * unexpected.
	 */
	class HandleCompletedAuctionBehaviour
		extends SimpleAchieveREInitiator
	{
		public HandleCompletedAuctionBehaviour(Agent a, ACLMessage queryMsg)
		{
			super(a, queryMsg);
			
			queryMsg.setProtocol("fipa-request");
		}
		
		protected void handleInform(ACLMessage msg)
		{
			try
			{
				AbsPredicate absResult = (AbsPredicate)
					myAgent.getContentManager().extractAbsContent(msg);
				
				if (absResult.getTypeName().equals("result"))
				{
					// The predicate is converted to a Result through the ontology so that the
					// value inside it can be checked for its type.
					Result result = (Result) mOntology.toObject(absResult);
					
					if (result.getValue() instanceof Deal)
					{
						Deal deal = (Deal) result.getValue();
						
						log(3, "Deal agreed:\n" +
								"\t DealId: " + deal.getDealId() + "\n" +
								"\t Seller: " + deal.getSeller().getName() + "\n" +
								"\t Buyer: " + deal.getBuyer().getName() + "\n" +
								"\t Metal: " + deal.getGood().getMetal().getMetalCode()+ "\n" +
								"\t Quantity: " + deal.getGood().getQuantity()+ "\n" +
								"\t Value: " + deal.getValue());
						
						// Request to complete a deal
						addBehaviour(new RequestToCompleteADealBehaviour(myAgent, deal));
					}
					else
					{
						log(7, "Unexpected response from " + msg.getSender().getName());
					}
				}
				else
				{
					log(7, "Unexpected response from " + msg.getSender().getName());
				}
			}
			catch (Exception e)
			{
				log(e);
			}
		}
		
		protected void handleFailure(ACLMessage msg)
		{
			log(3, "Complete an auction action has been a failure because: " + msg.getContent());
		}
		
		protected void handleRefuse(ACLMessage msg)
		{
			log(3, "Complete an auction action has been a rejected because: " + msg.getContent());
		}
	}

	/**
	 * Quotes prices to the broker's contract-net calls for proposals and sends accepted deals on
	 * to the bank.
	 */
	class BiddingBehaviour
		extends ContractNetResponder
	{
		public BiddingBehaviour(Agent a, MessageTemplate mt)
		{
			super(a, mt);
		}
		
		protected ACLMessage handleCfp(ACLMessage cfp) throws NotUnderstoodException, RefuseException
		{
			log(3, "CFP received from " + cfp.getSender().getName());

			// Calculate propose to send back
			ACLMessage propose = cfp.createReply();
			propose.setPerformative(ACLMessage.PROPOSE);
			propose.setLanguage(mCodec.getName());
            propose.setOntology(mOntology.getName());
            
			try
			{
				// Get the decision made
				Action action = (Action) myAgent.getContentManager().extractContent(cfp);
				
				if (!(action.getAction() instanceof WantTo))
				{
					log(7, "Unexpected response from " + cfp.getSender().getName());
					throw new RefuseException("Unexpected response from " + cfp.getSender().getName());
				}
				
				WantTo wantTo = (WantTo) action.getAction();
				
				log(3, "Want to:\n" +
						"\t Sell: " + wantTo.getWantToSell() + "\n" +
						"\t Metal: " + wantTo.getGood().getMetal().getMetalCode() + "\n" +
						"\t Quantity: " + wantTo.getGood().getQuantity());
				
				// Random market margin, plus a demand margin from the futures trend
				double marketMargin = 0.0;
				// The side is seen from the counterpart. When it wants to sell, this agent is
				// buying and shades the price down; when it wants to buy, the price goes up. For
				// example, a margin of 10 and a draw of 0.4 give −0.04 for a seller and +0.04 for
				// a buyer.
				if (wantTo.getWantToSell())
					marketMargin = -mRandom.nextDouble() * (mMargin / 100f);
				else
					marketMargin = mRandom.nextDouble() * (mMargin / 100f);
				
				double proposedBid = 0.0, demandMargin = 0.0;
				
				if (wantTo.getGood().getMetal().equals(Metal.PLATINUM))
				{
					// consider market price trend
					if (plaTrend != null)
					{
						// The demand margin is added only when the trend favours the quote:
						// +margin when the price is rising and the counterpart buys, −margin when
						// it is falling and the counterpart sells. Any other pairing leaves it at
						// 0.
						if (plaTrend.getDirection().equals(Direction.UP) && !wantTo.getWantToSell())
						{	// if it is going UP, we will want to sell for more. Must be interested in selling
							demandMargin = mDemandMargin / 100f;
						}
						else if (plaTrend.getDirection().equals(Direction.DOWN) && wantTo.getWantToSell())
						{	// otherwise, if going DOWN, buy for less
							demandMargin = -mDemandMargin / 100f;
						}
					}
					// Calculate the bid
					proposedBid = mPlaPrice * ( 1 + marketMargin + demandMargin )
									* wantTo.getGood().getQuantity();
				}
				else if (wantTo.getGood().getMetal().equals(Metal.GOLD))
				{
					// consider market price trend
					if (golTrend != null)
					{
						if (golTrend.getDirection().equals(Direction.UP) && !wantTo.getWantToSell())
						{
							demandMargin = mDemandMargin / 100f;
						}
						else if (golTrend.getDirection().equals(Direction.DOWN) && wantTo.getWantToSell())
						{
							demandMargin = -mDemandMargin / 100f;
						}
					}
					// Calculate the bid
					proposedBid = mGolPrice * ( 1 + marketMargin + demandMargin )
									* wantTo.getGood().getQuantity();
				}
				else if (wantTo.getGood().getMetal().equals(Metal.SILVER))
				{
					// consider market price trend
					if (silTrend != null)
					{
						if (silTrend.getDirection().equals(Direction.UP) && !wantTo.getWantToSell())
						{
							demandMargin = mDemandMargin / 100f;
						}
						else if (silTrend.getDirection().equals(Direction.DOWN) && wantTo.getWantToSell())
						{
							demandMargin = -mDemandMargin / 100f;
						}
					}
					// Calculate the bid
					proposedBid = mSilPrice * ( 1 + marketMargin + demandMargin )
									* wantTo.getGood().getQuantity();
				}
				else
				{
					// An unrecognised metal leaves the proposed bid at 0.0, and that zero is still
					// sent as a proposal.
					log(7, "Warning: Invalid metalcode");
				}
				
				// The word is reversed from the counterpart's side: a counterpart that wants to
				// sell means this agent proposes to buy. The unit price is the total bid divided
				// by the quantity.
				log(3, "Proposing " + Utils.formatMoney(proposedBid) + " to " +
						(wantTo.getWantToSell() ? "buy" : "sell") + ":" +
						"\t Metal: " + wantTo.getGood().getMetal().getMetalCode() + "\t " +
						"Quantity: " + wantTo.getGood().getQuantity() + "\t " +
						"Unit Price: " + Utils.formatMoney(proposedBid /
								wantTo.getGood().getQuantity()));
				
				Bid bid = new Bid(proposedBid);
				
				getContentManager().fillContent(propose, bid);
				
				return propose;
			}
			catch (Exception e)
			{
				// Every failure, including the refusal thrown above for a non-WantTo action, ends
				// up here and is sent back as a new RefuseException with the same message.
				log(e);
				
				log(7, "Unexpected response from " + cfp.getSender().getName());
				throw new RefuseException(e.getMessage());
			}
		}
		
		/**
		 * The accept message must hold a result wrapping a Deal. Then the reply is an INFORM with
		 * no content and settlement with the bank starts; otherwise the reply is a FAILURE
		 * carrying a text reason.
		 */
		protected ACLMessage handleAcceptProposal(ACLMessage cfp, ACLMessage propose, ACLMessage accept) throws FailureException
		{
			log(3, "Proposal accepted");
			
			ACLMessage inform = accept.createReply();
			
			try
			{
				AbsPredicate absResult = (AbsPredicate)
					myAgent.getContentManager().extractAbsContent(accept);
				
				if (absResult.getTypeName().equals("result"))
				{
					Result result = (Result) mOntology.toObject(absResult);
					
					if (result.getValue() instanceof Deal)
					{
						Deal deal = (Deal) result.getValue();
						
						log(3, "Deal agreed:\n" +
								"\t DealId: " + deal.getDealId() + "\n" +
								"\t Seller: " + deal.getSeller().getName() + "\n" +
								"\t Buyer: " + deal.getBuyer().getName() + "\n" +
								"\t Metal: " + deal.getGood().getMetal().getMetalCode()+ "\n" +
								"\t Quantity: " + deal.getGood().getQuantity()+ "\n" +
								"\t Value: " + deal.getValue());
						
						// Inform
						inform.setPerformative(ACLMessage.INFORM);
						
						// Request to complete a deal
						addBehaviour(new RequestToCompleteADealBehaviour(myAgent, deal));
					}
					else
					{
						log(7, "Unexpected response from " + accept.getSender().getName());
						
						inform.setPerformative(ACLMessage.FAILURE);
						inform.setContent("Unexpected response from " + accept.getSender().getName());
					}
				}
				else
				{
					log(7, "Unexpected response from " + accept.getSender().getName());
					
					inform.setPerformative(ACLMessage.FAILURE);
					inform.setContent("Unexpected response from " + accept.getSender().getName());
				}
			}
			catch (Exception e)
			{
				// Decoding errors are not thrown on; they become a FAILURE reply whose content is
				// the exception message.
				log(e);
				
				inform.setPerformative(ACLMessage.FAILURE);
				inform.setContent(e.getMessage());
			}
			
			return inform;
		}
		
		/**
		 * A rejected proposal needs no action beyond logging, since nothing was committed when the
		 * bid was sent.
		 */
		protected void handleRejectProposal(ACLMessage cfp, ACLMessage propose, ACLMessage reject)
		{
			log(3, "Proposal rejected");
		}
	}
}
