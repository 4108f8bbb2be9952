/*
 * Runs a JADE bank agent that holds each trader's money and metal stocks and settles deals that
 * both parties must confirm. Every deal is expected twice, once from the buyer and once from the
 * seller. The first copy waits in mHalfDealsMap. A matching second copy makes the money and metal
 * move. A mismatch, or no second copy within WAIT_BEFORE_CHECK_PERIOD, sends the deal to the
 * broker agent for a double check that decides who pays PENALTY. Accounts are created from
 * directory searches only during the first CREATING_ACCOUNT_PERIOD after setup. A Stop request
 * from the control agent suspends all further transactions and returns the current accounts.
 */
package agent.official;

import agent.AbstractAgent;
import agent.internal.Account;
import agent.internal.MarketAccount;
import agent.ontology.AgentID;
import agent.ontology.CurrentAccount;
import agent.ontology.Deal;
import agent.ontology.DoubleCheckDeal;
import agent.ontology.GetAccountInfo;
import agent.ontology.Good;
import agent.ontology.Metal;
import agent.ontology.Stop;
import agent.ontology.TradingOntology;

import jade.content.abs.AbsPredicate;
import jade.content.onto.BasicOntology;
import jade.content.onto.basic.Action;
import jade.content.onto.basic.Result;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.OntologyServer;
import jade.core.behaviours.SequentialBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;
import jade.domain.FIPANames;
import jade.lang.acl.ACLMessage;
import jade.proto.SimpleAchieveREInitiator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.Pair;
import util.Utils;

/**
 * Requests reach the serve methods below through the OntologyServer added in setup. The map fields
 * are used from those methods and from the behaviours added to this same agent, so they are always
 * touched on the agent's own thread.
 */
public class BankAgent extends AbstractAgent {
	/**
	 * Returned from getServiceType as the type under which this bank is described.
	 */
	public static final String SERVICE = "bank-service";
	/**
	 * Length of the account-creation window in milliseconds: 5 * 1000 = 5000 ms after setup.
	 */
	public static final long CREATING_ACCOUNT_PERIOD = 5 * 1000;
	/**
	 * Milliseconds that a first deal copy may wait for its counterpart before CheckHalfDeal hands
	 * it to the broker check.
	 */
	public static final long WAIT_BEFORE_CHECK_PERIOD = 100;
	/**
	 * Keyed by full agent name. Entries are only added, never removed, so balances survive later
	 * discovery passes.
	 */
	private final Map<String, Account> mAccountsInfo = new HashMap<>();
	/**
	 * Stays true until the setup waker fires. While it is true, every deal or account-info request
	 * first runs a new discovery pass.
	 */
	private boolean isCreatingAccount;
	/**
	 * Maps a deal id to the first request and deal received for it. The entry leaves when the
	 * matching second copy arrives, when a mismatching copy arrives, or when CheckHalfDeal fires.
	 */
	private final Map<String, Pair<ACLMessage, Deal>> mHalfDealsMap = new HashMap<>();
	/**
	 * Deal ids that are already resolved. A copy that arrives for an id in here is answered "too
	 * late" instead of opening a new half deal.
	 */
	private final Map<String, Deal> mDoneDealsMap = new HashMap<>();
	private AID mBrokerService;
	private AID mControlService;
	protected AID[] mUserAgentsList;
	protected AID[] mMarketAgentsList;

	/**
	 * Amount taken from an account's money for a failed or wrong deal. Nothing checks the balance
	 * first, so money can go negative.
	 */
	public static final double PENALTY = 5000;

	public BankAgent() {
		super(3);
		isCreatingAccount = true;
	}

	@Override
	protected String getServiceType() {
		return SERVICE;
	}

	protected void setup() {
		super.setup();

		// The broker address is the receiver of every double-check request. The control address is
		// the only sender whose Stop request is obeyed.
		mBrokerService = getADIofService(BrokerAgent.SERVICE);
		mControlService = getADIofService(ControlAgent.SERVICE);

		// The JADE OntologyServer takes REQUEST messages whose content is an action of
		// TradingOntology and calls the matching serve<Action>Request method on this agent, such
		// as serveDealRequest.
		addBehaviour(new OntologyServer(this, TradingOntology.getInstance(), ACLMessage.REQUEST, this));

		// At the end of the window one last discovery pass runs. Only then is the flag cleared,
		// because updateBankAccount does nothing once isCreatingAccount is false.
		addBehaviour(new WakerBehaviour(this, CREATING_ACCOUNT_PERIOD) {
			@Override
			protected void onWake() {
				updateBankAccount();
				isCreatingAccount = false;
			}
		});
	}

	/**
	 * Refreshes the agent lists and adds an account for each newly found agent without touching
	 * existing accounts. User agents are handled first, so an agent listed under both services
	 * gets a CurrentAccount rather than a MarketAccount.
	 */
	private void updateBankAccount() {
		if (isCreatingAccount) {
			updateTradingAgentList();
			updateUserAgentList();
			updateMarketAgentList();

			for (int i = 0; i < mUserAgentsList.length; ++i) {
				if (!mAccountsInfo.containsKey(mUserAgentsList[i].getName())) {
					mAccountsInfo.put(mUserAgentsList[i].getName(), new CurrentAccount(new AgentID(mUserAgentsList[i].getName())));
				}
			}
			for (int i = 0; i < mMarketAgentsList.length; ++i) {
				if (!mAccountsInfo.containsKey(mMarketAgentsList[i].getName())) {
					mAccountsInfo.put(mMarketAgentsList[i].getName(), new MarketAccount(new AgentID(mMarketAgentsList[i].getName())));
				}
			}
		}
	}

	/**
	 * Searches the directory for "trading-service" agents and replaces the whole user list. If the
	 * search throws, the exception is logged and the previous array is kept.
	 */
	protected void updateUserAgentList() {
		DFAgentDescription template = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType("trading-service");
		template.addServices(sd);
		try {
			DFAgentDescription[] result = DFService.search(this, template);
			mUserAgentsList = new AID[result.length];
			for (int i = 0; i < result.length; ++i) {
				mUserAgentsList[i] = result[i].getName();
			}
		} catch (FIPAException fe) {
			log(fe);
		}
	}

	/**
	 * Same search for "market-service" agents. The agents found here are the ones given a
	 * MarketAccount.
	 */
	protected void updateMarketAgentList() {
		DFAgentDescription template = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType("market-service");
		template.addServices(sd);
		try {
			DFAgentDescription[] result = DFService.search(this, template);
			mMarketAgentsList = new AID[result.length];
			for (int i = 0; i < result.length; ++i) {
				mMarketAgentsList[i] = result[i].getName();
			}
		} catch (FIPAException fe) {
			log(fe);
		}
	}

	/**
	 * Each deal id moves through these states: new, half (one copy stored), then done. Example:
	 * the buyer sends deal D and it is stored with a 100 ms check. If the seller sends an equal D
	 * within that time, the deal settles. If the seller sends a different D, both copies go to the
	 * broker check. If the seller's copy comes after the check fired, D is already done and the
	 * seller is told it is too late.
	 */
	public void serveDealRequest(Deal requestedDeal, ACLMessage request) {
		updateBankAccount();
		ACLMessage reply = request.createReply();
		if (isRunning == false) {
			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("All transaction has been suppended.");
			send(reply);
		} else if (requestedDeal.getValue() < 0 || requestedDeal.getGood().getQuantity() <= 0) {
			log(ACLMessage.FAILURE, "Warning: Deal " + requestedDeal.getDealId() + " is not valid!");
			reply.setPerformative(ACLMessage.FAILURE);
			reply.setContent("Warning: Deal " + requestedDeal.getDealId() + " is not valid!");
			send(reply);
		} else {
			// Accounts are found by the names inside the deal, not by the sender of the request.
			Account buyerAccount = mAccountsInfo.get(requestedDeal.getBuyer().getName());
			Account sellerAccount = mAccountsInfo.get(requestedDeal.getSeller().getName());
			if (buyerAccount == null) {
				log(ACLMessage.FAILURE, "Warning: Account of " + requestedDeal.getBuyer().getName() + " is missing!");
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent("Warning: Account of " + requestedDeal.getBuyer().getName() + " is missing!");
				send(reply);
			} else if (sellerAccount == null) {
				log(ACLMessage.FAILURE, "Warning: Account of " + requestedDeal.getSeller().getName() + " is missing!");
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent("Warning: Account of " + requestedDeal.getSeller().getName() + " is missing!");
				send(reply);
			} else if (!mHalfDealsMap.containsKey(requestedDeal.getDealId())) {
				if (!mDoneDealsMap.containsKey(requestedDeal.getDealId())) {
					mHalfDealsMap.put(requestedDeal.getDealId(), new Pair<ACLMessage, Deal>(request, requestedDeal));
					// The "after" arguments are null, so a timeout check knows that only one side
					// ever spoke.
					addBehaviour(new CheckHalfDeal(this, WAIT_BEFORE_CHECK_PERIOD, request, requestedDeal, null, null));
				} else {
					reply.setPerformative(ACLMessage.FAILURE);
					reply.setContent("Trying to complete a deal too late. Penalty has been deducted.");
					send(reply);
				}
			} else if (!requestedDeal.equals(mHalfDealsMap.get(requestedDeal.getDealId()).getSecond())) {
				Pair<ACLMessage, Deal> halfDealPair = mHalfDealsMap.remove(requestedDeal.getDealId());
				Deal requestedDealBefore = halfDealPair.getSecond();
				ACLMessage requestBefore = halfDealPair.getFirst();
				mDoneDealsMap.put(requestedDeal.getDealId(), requestedDeal);
				log(ACLMessage.FAILURE, "Warning: Deal " + requestedDeal.getDealId() + " is not valid!");

				addBehaviour(new DoubleCheckWithBrokerBehaviour(this, requestBefore, requestedDealBefore, request, requestedDeal));
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent("Warning: Deal " + requestedDeal.getDealId() + " is not valid!");
				send(reply);
			} else {
				// Both copies are equal here, so settlement uses the stored first copy and its
				// accounts.
				Pair<ACLMessage, Deal> halfDeal = mHalfDealsMap.remove(requestedDeal.getDealId());
				Deal completedDeal = halfDeal.getSecond();
				buyerAccount = mAccountsInfo.get(completedDeal.getBuyer().getName());
				sellerAccount = mAccountsInfo.get(completedDeal.getSeller().getName());
				// The id is marked done before settlement, so a third copy of the same deal is
				// refused as too late even when this settlement fails.
				mDoneDealsMap.put(requestedDeal.getDealId(), requestedDeal);
				if (buyerAccount != null && sellerAccount != null) {
					// The buyer's funds are checked before the seller's goods. Example: money 3000
					// and deal value 4000 means no transfer, and the buyer drops to 3000 - 5000 =
					// -2000.
					if (buyerAccount.getMoney() < completedDeal.getValue()) {
						buyerAccount.incMoney(-PENALTY);

						log(3, sellerAccount.getHolder().getName() + " fail to sell " + completedDeal.getGood().getQuantity() + " unit of " + completedDeal.getGood().getMetal().getMetalCode() +
								" to " + buyerAccount.getHolder().getName() + " because the buyer does not have enough money to complete the deal.");

						if (buyerAccount instanceof CurrentAccount) {
							log(3, buyerAccount.getHolder().getName() + " Account:" +
									"\t Money: " + buyerAccount.getMoney() +
									"\t Platinum Quantity: " + buyerAccount.getPlatinumQuantity() +
									"\t Gold Quantity: " + buyerAccount.getGoldQuantity() +
									"\t Silver Quantity: " + buyerAccount.getSilverQuantity());
						}

						ACLMessage msgToSeller = null;
						ACLMessage msgToBuyer = null;
						// The current request is the second copy. If the buyer sent it, the fresh
						// reply goes to the buyer and a reply built from the stored first request
						// goes to the seller; otherwise the roles swap. The same routing repeats
						// in the two branches below.
						if (request.getSender().getName().equals(completedDeal.getBuyer().getName())) {
							msgToBuyer = reply;
							msgToSeller = halfDeal.getFirst().createReply();
						} else {
							msgToBuyer = halfDeal.getFirst().createReply();
							msgToSeller = reply;
						}

						msgToSeller.setPerformative(ACLMessage.FAILURE);
						msgToSeller.setContent("Buyer does not have enough money to complete the deal.");
						send(msgToSeller);

						msgToBuyer.setPerformative(ACLMessage.FAILURE);
						msgToBuyer.setContent("Your account does not have enough money to complete the deal.");
						send(msgToBuyer);
					} else if ((completedDeal.getGood().getMetal().equals(Metal.PLATINUM) && sellerAccount.getPlatinumQuantity() < completedDeal.getGood().getQuantity()) ||
							(completedDeal.getGood().getMetal().equals(Metal.GOLD) && sellerAccount.getGoldQuantity() < completedDeal.getGood().getQuantity()) ||
							(completedDeal.getGood().getMetal().equals(Metal.SILVER) && sellerAccount.getSilverQuantity() < completedDeal.getGood().getQuantity())) {
						// Only the seller is penalized. Neither money nor goods move.
						sellerAccount.incMoney(-PENALTY);
						log(3,
								sellerAccount.getHolder().getName() + " fail to sell " + completedDeal.getGood().getQuantity() + " unit of " + completedDeal.getGood().getMetal().getMetalCode() +
										" to " + buyerAccount.getHolder().getName() + " because the seller does not have enough good to complete the deal.");

						if (sellerAccount instanceof CurrentAccount) {
							log(3, sellerAccount.getHolder().getName() + " Account:" +
									"\t Money: " + sellerAccount.getMoney() +
									"\t Platinum Quantity: " + sellerAccount.getPlatinumQuantity() +
									"\t Gold Quantity: " + sellerAccount.getGoldQuantity() +
									"\t Silver Quantity: " + sellerAccount.getSilverQuantity());
						}

						ACLMessage msgToSeller = null;
						ACLMessage msgToBuyer = null;
						if (request.getSender().getName().equals(completedDeal.getBuyer().getName())) {
							msgToBuyer = reply;
							msgToSeller = halfDeal.getFirst().createReply();
						} else {
							msgToBuyer = halfDeal.getFirst().createReply();
							msgToSeller = reply;
						}

						msgToSeller.setPerformative(ACLMessage.FAILURE);
						msgToSeller.setContent("Your account not have enough good to complete the deal.");
						send(msgToSeller);

						msgToBuyer.setPerformative(ACLMessage.FAILURE);
						msgToBuyer.setContent("Seller does not have enough good to complete the deal.");
						send(msgToBuyer);
					} else {
						// Example: 3 gold for 600 takes 600 from the buyer and gives it to the
						// seller, then adds 3 gold to the buyer and removes 3 gold from the
						// seller.
						buyerAccount.incMoney(-completedDeal.getValue());
						sellerAccount.incMoney(completedDeal.getValue());
						Good exchangeGood = completedDeal.getGood();
						if (exchangeGood.getMetal().equals(Metal.PLATINUM)) {
							buyerAccount.incPlatinumQuantity(exchangeGood.getQuantity());
							sellerAccount.incPlatinumQuantity(-exchangeGood.getQuantity());
						} else if (exchangeGood.getMetal().equals(Metal.GOLD)) {
							buyerAccount.incGoldQuantity(exchangeGood.getQuantity());
							sellerAccount.incGoldQuantity(-exchangeGood.getQuantity());
						} else if (exchangeGood.getMetal().equals(Metal.SILVER)) {
							buyerAccount.incSilverQuantity(exchangeGood.getQuantity());
							sellerAccount.incSilverQuantity(-exchangeGood.getQuantity());
						} else {
							log(7, "Warning: metal is not recognized: " + exchangeGood.getMetal() + " !");
						}

						// The unit price is value divided by quantity, so 600 for 3 units logs 200
						// per unit.
						log(3, sellerAccount.getHolder().getName() + " sell " + exchangeGood.getQuantity() + " unit of " + exchangeGood.getMetal().getMetalCode() +
								" to " + buyerAccount.getHolder().getName() + " for " + Utils.formatMoney(completedDeal.getValue()) + ", each unit for " +
								Utils.formatMoney(completedDeal.getValue() / exchangeGood.getQuantity()));

						if (buyerAccount instanceof CurrentAccount) {
							log(3, buyerAccount.getHolder().getName() + " Account:" +
									"\t Money: " + Utils.formatMoney(buyerAccount.getMoney()) +
									"\t Platinum Quantity: " + buyerAccount.getPlatinumQuantity() +
									"\t Gold Quantity: " + buyerAccount.getGoldQuantity() +
									"\t Silver Quantity: " + buyerAccount.getSilverQuantity());
						}
						if (sellerAccount instanceof CurrentAccount) {
							log(3, sellerAccount.getHolder().getName() + " Account:" +
									"\t Money: " + Utils.formatMoney(sellerAccount.getMoney()) +
									"\t Platinum Quantity: " + sellerAccount.getPlatinumQuantity() +
									"\t Gold Quantity: " + sellerAccount.getGoldQuantity() +
									"\t Silver Quantity: " + sellerAccount.getSilverQuantity());
						}


						ACLMessage msgToSeller = null;
						ACLMessage msgToBuyer = null;
						if (request.getSender().getName().equals(completedDeal.getBuyer().getName())) {
							msgToBuyer = reply;
							msgToSeller = halfDeal.getFirst().createReply();
						} else {
							msgToBuyer = halfDeal.getFirst().createReply();
							msgToSeller = reply;
						}

						// A holder of a CurrentAccount gets its updated account as ontology
						// content. Any other account type gets the plain text "Sold", the buyer
						// included. If encoding fails, the reply turns into a FAILURE that carries
						// the exception message.
						if (sellerAccount instanceof CurrentAccount) {
							msgToSeller.setPerformative(ACLMessage.INFORM);
							msgToSeller.setLanguage(mCodec.getName());
							msgToSeller.setOntology(mOntology.getName());
							try {
								mManager.fillContent(msgToSeller, (CurrentAccount) sellerAccount);
							} catch (Exception e) {
								log(e);
								msgToSeller.setPerformative(ACLMessage.FAILURE);
								msgToSeller.setContent(e.getMessage());
							}
							send(msgToSeller);
						} else {
							msgToSeller.setPerformative(ACLMessage.INFORM);
							msgToSeller.setContent("Sold");
							send(msgToSeller);
						}
						if (buyerAccount instanceof CurrentAccount) {
							msgToBuyer.setPerformative(ACLMessage.INFORM);
							msgToBuyer.setLanguage(mCodec.getName());
							msgToBuyer.setOntology(mOntology.getName());
							try {
								mManager.fillContent(msgToBuyer, (CurrentAccount) buyerAccount);
							} catch (Exception e) {
								log(e);
								msgToBuyer.setPerformative(ACLMessage.FAILURE);
								msgToBuyer.setContent(e.getMessage());
							}
							send(msgToBuyer);
						} else {
							msgToBuyer.setPerformative(ACLMessage.INFORM);
							msgToBuyer.setContent("Sold");
							send(msgToBuyer);
						}
					}

				}
			}
		}
	}

	/**
	 * Fires after the timeout. If the first copy is still pending, its counterpart never came, so
	 * the id is closed and the broker is asked to check the single copy.
	 */
	class CheckHalfDeal extends WakerBehaviour {
		private final Deal mDealBefore;
		private final Deal mDealAfter;
		private final ACLMessage mRequestBefore;
		private final ACLMessage mRequestAfter;

		public CheckHalfDeal(Agent myAgent, long timeout, ACLMessage requestBefore, Deal dealBefore, ACLMessage requestAfter, Deal dealAfter) {
			super(myAgent, timeout);
			mDealBefore = dealBefore;
			mDealAfter = dealAfter;
			mRequestBefore = requestBefore;
			mRequestAfter = requestAfter;
		}

		@Override
		protected void onWake() {
			// When the second copy already arrived, serveDealRequest has removed the id from the
			// map, so waking up does nothing.
			if (mHalfDealsMap.containsKey(mDealBefore.getDealId())) {
				addBehaviour(new DoubleCheckWithBrokerBehaviour(myAgent, mRequestBefore, mDealBefore, mRequestAfter, mDealAfter));
				mHalfDealsMap.remove(mDealBefore.getDealId());
				mDoneDealsMap.put(mDealBefore.getDealId(), mDealBefore);
			}
		}
	}

	/**
	 * Builds a REQUEST whose content is a DoubleCheckDeal action for the deal id, sent to the
	 * broker. It then runs the request protocol as its only child. If filling the content throws,
	 * no child is added and neither side gets a penalty or a reply.
	 */
	class DoubleCheckWithBrokerBehaviour extends SequentialBehaviour {
		private final Deal mDealBefore;
		private final Deal mDealAfter;
		private final ACLMessage mRequestBefore;
		private final ACLMessage mRequestAfter;

		public DoubleCheckWithBrokerBehaviour(Agent myAgent, ACLMessage requestBefore, Deal dealBefore, ACLMessage requestAfter, Deal dealAfter) {
			super(myAgent);
			mDealBefore = dealBefore;
			mDealAfter = dealAfter;
			mRequestBefore = requestBefore;
			mRequestAfter = requestAfter;
		}

		public void onStart() {
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mBrokerService);
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			try {
				// The id of the first copy is used. In the mismatch case both copies carry the
				// same id anyway.
				Action actExpr = new Action(mBrokerService, new DoubleCheckDeal(mDealBefore.getDealId()));
				getContentManager().fillContent(request, actExpr);
				addSubBehaviour(new HandleInformDoubleCheckWithBrokerBehaviour(myAgent, request, mRequestBefore, mDealBefore, mRequestAfter, mDealAfter));
			} catch (Exception e) {
				log(e);
			}
		}
	}

	/**
	 * Sends the double-check query as a FIPA request and compares the broker's deal with the
	 * copies the traders sent, in order to charge the penalty.
	 */
	class HandleInformDoubleCheckWithBrokerBehaviour extends SimpleAchieveREInitiator {
		private final Deal mDealBefore;
		private final Deal mDealAfter;
		private final ACLMessage mRequestBefore;
		private final ACLMessage mRequestAfter;

		public HandleInformDoubleCheckWithBrokerBehaviour(Agent myAgent, ACLMessage queryMsg, ACLMessage requestBefore, Deal dealBefore, ACLMessage requestAfter, Deal dealAfter) {
			super(myAgent, queryMsg);
			queryMsg.setProtocol(FIPANames.InteractionProtocol.FIPA_REQUEST);
			mDealBefore = dealBefore;
			mDealAfter = dealAfter;
			mRequestBefore = requestBefore;
			mRequestAfter = requestAfter;
		}

		@Override
		protected void handleInform(ACLMessage msg) {
			try {
				// The broker's answer must be a Result predicate that wraps a Deal. Anything else
				// is logged and ignored.
				AbsPredicate absResult = (AbsPredicate) myAgent.getContentManager().extractAbsContent(msg);
				if (absResult.getTypeName().equals(BasicOntology.RESULT)) {
					Result result = (Result) mOntology.toObject(absResult);
					if (result.getValue() instanceof Deal) {
						Deal confirmedDeal = (Deal) result.getValue();
						log(2, "Double checked deal:"
								+ "\t DealId: " + confirmedDeal.getDealId()
								+ "\t Seller: " + confirmedDeal.getSeller().getName()
								+ "\t Buyer: " + confirmedDeal.getBuyer().getName()
								+ "\t Metal: " + confirmedDeal.getGood().getMetal().getMetalCode()
								+ "\t Quantity: " + confirmedDeal.getGood().getQuantity()
								+ "\t Value: " + confirmedDeal.getValue()
						);
						// The second copy is judged first. If it differs from the broker's deal,
						// its sender pays. Otherwise, in the mismatch case the first copy must be
						// the wrong one, because the two copies differ. In the timeout case (after
						// is null), a correct first copy means the silent counterpart pays.
						if (mDealAfter != null && !mDealAfter.equals(confirmedDeal)) {
							Account account = mAccountsInfo.get(mRequestAfter.getSender().getName());
							account.incMoney(-PENALTY);
							log(3, account.getHolder().getName() + " has been deduct a penalty for not complete the deal correctly");
							if (account instanceof CurrentAccount) {
								log(3, account.getHolder().getName() + " Account:" +
										"\t Money: " + account.getMoney() +
										"\t Platinum Quantity: " + account.getPlatinumQuantity() +
										"\t Gold Quantity: " + account.getGoldQuantity() +
										"\t Silver Quantity: " + account.getSilverQuantity());
							}
							ACLMessage reply = mRequestAfter.createReply();
							reply.setPerformative(ACLMessage.FAILURE);
							reply.setContent("Deal has been modified. Penalty has been deducted.");
							send(reply);
						} else {
							if (!mDealBefore.equals(confirmedDeal)) {
								Account account = mAccountsInfo.get(mRequestBefore.getSender().getName());
								account.incMoney(-PENALTY);
								log(3, account.getHolder().getName() + " has been deduct a penalty for not complete the deal correctly");
								if (account instanceof CurrentAccount) {
									log(3, account.getHolder().getName() + " Account:" +
											"\t Money: " + account.getMoney() +
											"\t Platinum Quantity: " + account.getPlatinumQuantity() +
											"\t Gold Quantity: " + account.getGoldQuantity() +
											"\t Silver Quantity: " + account.getSilverQuantity());
								}
								ACLMessage reply = mRequestBefore.createReply();
								reply.setPerformative(ACLMessage.FAILURE);
								reply.setContent("Deal has been modified. Penalty has been deducted.");
								send(reply);
							} else if (mDealAfter == null) {
								Account account = null;
								if (mRequestBefore.getSender().getName().equals(confirmedDeal.getBuyer().getName())) {
									//The buyer sent the earlier request, so the seller is penalized.
									account = mAccountsInfo.get(confirmedDeal.getSeller().getName());
								} else {
									//Otherwise the buyer is penalized.
									account = mAccountsInfo.get(confirmedDeal.getBuyer().getName());
								}
								account.incMoney(-PENALTY);
								log(3, account.getHolder().getName() + " has been deduct a penalty for not complete the deal correctly");
								if (account instanceof CurrentAccount) {
									log(3, account.getHolder().getName() + " Account:" +
											"\t Money: " + account.getMoney() +
											"\t Platinum Quantity: " + account.getPlatinumQuantity() +
											"\t Gold Quantity: " + account.getGoldQuantity() +
											"\t Silver Quantity: " + account.getSilverQuantity());
								}
								ACLMessage reply = mRequestBefore.createReply();
								reply.setPerformative(ACLMessage.FAILURE);
								reply.setContent("The other side did not complete the deal. Penalty has been deducted from it.");
								send(reply);
							}
						}
					} else {
						log(7, "Unexpected response from " + msg.getSender().getName());
					}
				} else {
					log(7, "Unexpected response from " + msg.getSender().getName());
				}
			} catch (Exception e) {
				log(e);
			}
		}

		@Override
		protected void handleFailure(ACLMessage msg) {
			log(3, "Complete a deal action has been a failure because: " + msg.getContent());
			Account account = mAccountsInfo.get(mRequestBefore.getSender().getName());
			account.incMoney(-PENALTY);
			log(3, account.getHolder().getName() + " Account:" +
					"\t Money: " + account.getMoney() +
					"\t Platinum Quantity: " + account.getPlatinumQuantity() +
					"\t Gold Quantity: " + account.getGoldQuantity() +
					"\t Silver Quantity: " + account.getSilverQuantity());
			ACLMessage reply = mRequestBefore.createReply();
			reply.setPerformative(ACLMessage.FAILURE);
			reply.setContent("Deal has been modified. Penalty has been deducted.");
			send(reply);
		}

		@Override
		protected void handleRefuse(ACLMessage msg) {
			log(3, "Complete a deal action has been a rejected because: " + msg.getContent());
		}
	}

	/**
	 * Replies with the sender's own account, found by the sender's name. Every branch fills the
	 * same reply, which is sent once at the end.
	 */
	public void serveGetAccountInfoRequest(GetAccountInfo getAccountInfo, ACLMessage request) {
		updateBankAccount();
		ACLMessage reply = request.createReply();
		if (isRunning == false) {
			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("All transaction has been suppended.");
		} else {
			Account account = mAccountsInfo.get(request.getSender().getName());
			if (account != null) {
				log(2, account.getHolder().getName() + " Account:" +
						"\n\t Money: " + account.getMoney() +
						"\n\t Platinum Quantity: " + account.getPlatinumQuantity() +
						"\n\t Gold Quantity: " + account.getGoldQuantity() +
						"\n\t Silver Quantity: " + account.getSilverQuantity());
				if (account instanceof CurrentAccount) {
					reply.setPerformative(ACLMessage.INFORM);
					reply.setLanguage(mCodec.getName());
					reply.setOntology(mOntology.getName());
					try {
						mManager.fillContent(reply, (CurrentAccount) account);
					} catch (Exception e) {
						log(e);
						reply.setPerformative(ACLMessage.FAILURE);
						reply.setContent(e.getMessage());
					}
				} else {
					// Accounts that are not CurrentAccount get the plain text "Sold" instead of
					// their contents.
					reply.setPerformative(ACLMessage.INFORM);
					reply.setContent("Sold");
				}
			} else {
				log(ACLMessage.FAILURE, "Account for sender: " + request.getSender().getName() + " is missing!");
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent("Account for sender: " + request.getSender().getName() + " is missing!");
			}
		}
		send(reply);
	}

	public void serveStopRequest(Stop stop, ACLMessage request) {
		ACLMessage reply = request.createReply();
		// The check compares the full AID with the one looked up in setup, so any other sender is
		// refused.
		if (request.getSender().equals(mControlService)) {
			// Clearing the inherited running flag makes later deal and account-info requests get
			// REFUSE. This branch does not check the flag, so a repeated Stop answers again.
			isRunning = false;
			Collection<Account> accountList = mAccountsInfo.values();
			Iterator<Account> ite = accountList.iterator();
			// Only CurrentAccount instances go into the snapshot, so market accounts are left out.
			List<CurrentAccount> accounts = new ArrayList<>();
			while (ite.hasNext()) {
				Account account = ite.next();
				if (account instanceof CurrentAccount) {
					accounts.add((CurrentAccount) account);
				}
			}
			AccountList aList = new AccountList(accounts);
			log(5, "All transaction has been suppended.");
			reply.setPerformative(ACLMessage.INFORM);
			reply.setLanguage(mCodec.getName());
			reply.setOntology(mOntology.getName());
			try {
				// The list is sent as a Java-serialized content object, even though the language
				// and ontology fields are set as well.
				reply.setContentObject(aList);
			} catch (Exception e) {
				log(e);
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent(e.getMessage());
			}
		} else {
			log(ACLMessage.FAILURE, "Sender: " + request.getSender().getName() + " are not allowned to request Stop action!");
			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("Sender: " + request.getSender().getName() + " are not allowned to request Stop action!");
		}
		send(reply);
	}
}
