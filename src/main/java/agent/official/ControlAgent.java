package agent.official;

import agent.AbstractAgent;
import agent.ontology.CurrentAccount;
import agent.ontology.CurrentMarketPrice;
import agent.ontology.Stop;

import jade.content.abs.AbsPredicate;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.OneShotBehaviour;
import jade.core.behaviours.ParallelBehaviour;
import jade.core.behaviours.SequentialBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.lang.acl.ACLMessage;
import jade.proto.SimpleAchieveREInitiator;
import jade.wrapper.AgentController;
import jade.wrapper.PlatformController;

import java.util.Iterator;
import java.util.List;

import util.Utils;

/**
 * This is main agent to create and end others game agents.
 * <br />
 * Normally, ControlAgent accept parameters as following:
 * <ol>
 * <li>The first parameter is the time that this agent run the game.</li>
 * <li>The second parameter is the seed passed to the Info agent.</li>
 * <li>The third parameter and the paremeters after is name of trading
 * agents</li>
 * </ol>
 * 
 * @see agent.AbstractAgent
 */
public class ControlAgent extends AbstractAgent {

	public static final String SERVICE = "control-service";
	protected AID mInfoService;
	protected AID mBankService;
	protected AID mBrokerService;
	private AgentController mBank;
	private AgentController mInfo;
	private AgentController mBroker;
	private AgentController[] mTraders;
	private AgentController[] mBASATraders;
	private AgentController[] mRandomTraders;
	private PlatformController container;
	private boolean gotFinalPrice = false;
	private double mFinalPlaPrice;
	private double mFinalGolPrice;
	private double mFinalSilPrice;
	private boolean gotFinalAccountList = false;
	private List<CurrentAccount> mFinalAccountList;

	/**
	 * Constructor of this class
	 */
	public ControlAgent() {
		super(5);
	}

	@Override
	protected String getServiceType() {
		return SERVICE;
	}

	@Override
	protected void setup() {
		super.setup();
		Object[] args = getArguments();
		// Needs a run time, a seed and at least one user agent class name; otherwise the agent
		// deletes itself.
		if (args != null && args.length > 2) {
			// Set time to run the game. The time must be larger than 500ms
			int runTime = Integer.parseInt((String) args[0]);
			// Run time is raised to at least 500 ms.
			if (runTime < 500) {
				runTime = 500;
			}
			log(5, "Game will run for " + runTime + " ms.");

			// Get the class name of all user agents
			String[] userAgents = new String[args.length - 2];
			// User agent class names start at the third argument.
			for (int i = 2; i < args.length; i++) {
				userAgents[i - 2] = (String) args[i];
			}
			Object[] infoArgs = new Object[] { args[1] };

			// Create all game platform/agents from the parameters supplied
			container = this.getContainerController();
			try {
				// Launching: Broker Agent
				String brokerName = "Broker";
				mBroker = container.createNewAgent(brokerName,
						"agent.official.BrokerAgent",
						null);
				mBroker.start();

				// Launching: Bank Agent
				String bankName = "Bank";
				mBank = container.createNewAgent(bankName,
						"agent.official.BankAgent",
						null);
				mBank.start();

				// Launching: Info Agent
				String infoName = "Info";
				mInfo = container.createNewAgent(infoName,
						"agent.official.InfoAgent",
						infoArgs);
				mInfo.start();

				// One counter numbers user and environment traders together. Two user agents
				// become "<name>.0" and "<name>.1", and the two environment traders continue with
				// 2 and 3.
				int traderCount = 0;
				// Launching: UserTrader Agent (NOT THE PLATFORM!!!)
				ParallelBehaviour creatingBehaviour = new ParallelBehaviour(
						this,
						ParallelBehaviour.WHEN_ALL);
				int nTrader = userAgents.length;
				mTraders = new AgentController[nTrader];
				for (int i = 0; i < nTrader; i++) {
					String traderName = new StringBuilder(
							cutAgentName(userAgents[i])).append(".")
							.append(traderCount).toString();
					creatingBehaviour.addSubBehaviour(new CreateUserAgent(
							traderName, userAgents[i], i));
					traderCount++;
				}

				addBehaviour(creatingBehaviour);

				// Launching: buy &sell all Trader Agent (NOT THE PLATFORM!!!)
				int nBuyAllSellAllTrader = 1;
				mBASATraders = new AgentController[nBuyAllSellAllTrader];
				for (int i = 0; i < mBASATraders.length; i++) {
					String traderName = new StringBuilder("EnviromentTrader").append(traderCount).toString();
					// For i = 0 the first argument is "0"; for i = 1 it would be "1000".
					Object[] BASAargs = {Integer.toString(i * 1000),"1","3"};
					mBASATraders[i] = container.createNewAgent(traderName,"agent.trader.market.BuyAllSellAllAgent", BASAargs);
					mBASATraders[i].start();
					traderCount++;
				}
				
				// Launching: random Trader Agent (NOT THE PLATFORM!!!)
				int nRandomTrader = 1;
				mRandomTraders = new AgentController[nRandomTrader];
				for (int i = 0; i < mRandomTraders.length; i++) {
					String traderName = new StringBuilder("EnviromentTrader").append(traderCount).toString();
					Object[] Randomargs = {Integer.toString(i * 1000),"2","4"};
					mRandomTraders[i] = container.createNewAgent(traderName,"agent.trader.market.RandomMarketAgent", Randomargs);
					mRandomTraders[i].start();
					traderCount++;
				}
			} catch (Exception e) {
				log(e);
			}

			mManager.registerLanguage(mCodec);
			mManager.registerOntology(mOntology);
			// Waiting util all other agents registred with DF
			addBehaviour(new WakerBehaviour(this, 50) {
				protected void onWake() {
					// Looking for all platform agents.
					mInfoService = getADIofService(InfoAgent.SERVICE);
					mBankService = getADIofService(BankAgent.SERVICE);
					mBrokerService = getADIofService(BrokerAgent.SERVICE);
					// Looking for all trading agents.
					updateTradingAgentList();
				}
			});
			// After the run time, the stop sequence starts.
			addBehaviour(new WakerBehaviour(this, runTime) {
				protected void onWake() {
					addBehaviour(new StopBehaviour());
				}
			});

		} else {
			log(7, "Need to specify run time and user agent to start");
			doDelete();
		}
	}

	/**
	 * This class creating user agents
	 */
	class CreateUserAgent extends OneShotBehaviour {

		/**
		 * Slot of mTraders that this behaviour fills.
		 */
		private final int i;
		private final String traderName;
		private final String userAgent;

		/**
		 * Constructor
		 * @param traderName name of the trading agents
		 * @param userAgent type of the trading agents
		 * @param i count of the trading agents
		 */
		public CreateUserAgent(String traderName, String userAgent, int i) {
			this.i = i;
			this.traderName = traderName;
			this.userAgent = userAgent;
		}

		@Override
		public void action() {
			// Create trading agents
			try {
				mTraders[i] = container.createNewAgent(traderName, userAgent,
						null);
				mTraders[i].start();
			} catch (Exception e) {
				log(e);
			}
		}
	}

	/**
	 * This class commands all other agents to stop their function
	 */
	class StopBehaviour extends CyclicBehaviour {

		private int mStep = 0;

		@Override
		public void action() {
			// Steps 0 to 2 each run once. After step 2 the agent is being deleted, and the default
			// branch does nothing.
			switch (mStep) {
			case 0: {
				// Order all agents to stop
				addBehaviour(new RequestStopBehaviour(myAgent, mBankService));
				// Uses the trader list from the last refresh, done by the 50 ms waker in setup.
				for (int i = 0; i < mTradingAgentsList.length; i++) {
					addBehaviour(new RequestStopBehaviour(myAgent,
							mTradingAgentsList[i]));
				}
				addBehaviour(new RequestStopBehaviour(myAgent, mBrokerService));
				addBehaviour(new RequestStopBehaviour(myAgent, mInfoService));
				mStep++;
			}
				break;
			// Informs from Bank and Info arrive through HandleInformStopBehaviour on this same
			// agent, which sets the two flags. block(500) wakes this step on a new message or
			// after 500 ms, so the winner is computed only once both final values are in.
			case 1: {
				// Wait till all final status of game are obtainted. If this is no
				// condition to wait, problems will be occured.
				if (gotFinalAccountList && gotFinalPrice) {
					// Find and print the winner
					String winnerName = null;
					double winnerCash = -1;
					double winnerTotalAsset = -1;
					int winnerPlatinum = -1;
					int winnerGold = -1;
					int winnerSilver = -1;
					for (Iterator<CurrentAccount> iterator = mFinalAccountList
							.iterator(); iterator.hasNext();) {
						CurrentAccount account = iterator.next();
						// Holdings are valued at the final Info prices. For example, money 100
						// plus 2 platinum at 50 and 1 gold at 30 gives 100 + 100 + 30 = 230.
						double totalAsset = account.getMoney()
								+ account.getPlatinumQuantity()
								* mFinalPlaPrice + account.getGoldQuantity()
								* mFinalGolPrice + account.getSilverQuantity()
								* mFinalSilPrice;

						log(5,
								new StringBuilder(account.getHolder().getName())
										.append(" with total asset of ")
										.append(Utils.formatMoney(totalAsset))
										.append("\n\t Final Account:")
										.append("\t Money: ")
										.append(account.getMoney())
										.append("\t Platinum Quantity: ")
										.append(account.getPlatinumQuantity())
										.append("\t Gold Quantity: ")
										.append(account.getGoldQuantity())
										.append("\t Silver Quantity: ")
										.append(account.getSilverQuantity())
										.toString());
						// The highest total asset wins, and an equal total goes to the account
						// holding more cash. Starting from -1 lets the first account win unless
						// its total is negative. With an empty list winnerName stays null.
						if (totalAsset > winnerTotalAsset) {
							winnerName = account.getHolder().getName();
							winnerTotalAsset = totalAsset;
							winnerCash = account.getMoney();
							winnerPlatinum = account.getPlatinumQuantity();
							winnerGold = account.getGoldQuantity();
							winnerSilver = account.getSilverQuantity();
						} else if (totalAsset == winnerTotalAsset
								&& account.getMoney() > winnerCash) {
							winnerName = account.getHolder().getName();
							winnerTotalAsset = totalAsset;
							winnerCash = account.getMoney();
							winnerPlatinum = account.getPlatinumQuantity();
							winnerGold = account.getGoldQuantity();
							winnerSilver = account.getSilverQuantity();
						}
					}

					log(5,
							new StringBuilder("The winner is ")
									.append(winnerName)
									.append(" with the total asset of ")
									.append(Utils.formatMoney(winnerTotalAsset))
									.append("\n\t Winner Account:")
									.append("\n\t Money: ").append(winnerCash)
									.append("\n\t Platinum Quantity: ")
									.append(winnerPlatinum)
									.append("\n\t Gold Quantity: ")
									.append(winnerGold)
									.append("\n\t Silver Quantity: ")
									.append(winnerSilver).toString());
					
					mStep++;
				} else {
					block(500);
				}
			}
				break;
			// A failing kill, of an agent that has ended or was never created, skips only that agent.
			case 2: {
				// Kill all agents
				try {
					for (int i = 0; i < mTraders.length; i++) {
						kill(mTraders[i]);
					}					
					for (int i = 0; i < mBASATraders.length; i++) {
						kill(mBASATraders[i]);
					}
					for (int i = 0; i < mRandomTraders.length; i++) {
						kill(mRandomTraders[i]);
					}
					kill(mBroker);
					kill(mInfo);
					kill(mBank);
				} catch (Exception e) {
					e.printStackTrace();
				}
				myAgent.doDelete();
				mStep++;
			}
				break;
			default:
				break;
			}
		}

	}

	private void kill(AgentController agent) {
		try {
			agent.kill();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order one agent to stop
	 */
	@SuppressWarnings("serial")
	class RequestStopBehaviour extends SequentialBehaviour {

		AID mService;

		/**
		 * Constructor
		 * @param myAgent agent requests to stop other agent
		 * @param service other agent is stopped
		 */
		public RequestStopBehaviour(Agent myAgent, AID service) {
			super(myAgent);
			mService = service;
		}

		@Override
		public void onStart() {
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(mService);
			request.setOntology(mOntology.getName());
			request.setLanguage(mCodec.getName());
			try {
				// Requested confirmation FIPA-request: Agree Inform
				Stop stop = new Stop();
				Action action = new Action(mService, stop);
				myAgent.getContentManager().fillContent(request, action);
				// The request is sent only by this sub-behaviour. If filling the content fails,
				// none is added and no stop request goes out to this service.
				addSubBehaviour(new HandleInformStopBehaviour(myAgent, request));
			} catch (Exception e) {
				log(e);
			}
		}
	}

	/**
	 * Handle the final status of agents
	 */
	@SuppressWarnings("serial")
	class HandleInformStopBehaviour extends SimpleAchieveREInitiator {

		/**
		 * Constructor
		 * @param myAgent agent gets message
		 * @param queryMsg request message sent
		 */
		public HandleInformStopBehaviour(Agent myAgent, ACLMessage queryMsg) {
			super(myAgent, queryMsg);
			queryMsg.setProtocol("fipa-request");
		}

		@Override
		protected void handleInform(ACLMessage msg) {
			try {
				// If get final account list
				if (msg.getSender().equals(mBankService)) {
					// The Bank replies with a serialized Java object, while Info replies with
					// ontology content decoded through the content manager.
					AccountList accountList = (AccountList) msg
							.getContentObject();
					mFinalAccountList = accountList.getAccounts();
					gotFinalAccountList = true;
					log(2, "Final account list obtainted");
				}
				// If get final market price
				else if (msg.getSender().equals(mInfoService)) {
					AbsPredicate cs = (AbsPredicate)getContentManager().extractAbsContent(msg);
					CurrentMarketPrice cmp = (CurrentMarketPrice) mOntology
							.toObject(cs);
					mFinalPlaPrice = cmp.getPlatinumPrice();
					mFinalGolPrice = cmp.getGoldPrice();
					mFinalSilPrice = cmp.getSilverPrice();
					gotFinalPrice = true;
					log(2, new StringBuilder(
							"Final market price obtainted:\t")
							.append("\tPlatinum Price: ").append(mFinalPlaPrice)
							.append("\tGold Price: ").append(mFinalGolPrice)
							.append("\tSilver Price: ").append(mFinalSilPrice)
							.toString());
				} else if (msg.getSender().equals(mBrokerService)) {
					// nothing to do
				} else {
					// Trader replies are accepted silently. Only senders outside the known
					// services and traders are logged.
					boolean isTraderAgent = false;
					for (int i = 0; i < mTradingAgentsList.length; i++) {
						if (msg.getSender().equals(mTradingAgentsList[i])) {
							isTraderAgent = true;
						}
					}
					if (!isTraderAgent) {
						log(7,
								new StringBuilder(
										"Unexpected response from ")
										.append(msg.getSender().getName())
										.toString());
					}
				}

			} catch (Exception e) {
				log(e);
			}
		}
	}

	/**
	 * This function is used to support for the multi-machines solution,
	 * meaning user agents can launched from different machines. The jade agent names will
	 * then be intepreted as <name>.<machineIPaddress>, since Jade uses IP
	 * address to differentiate agents. But the agent names shall be short,
	 * as any extra information regarding machines is not required. That's why the 
	 * function is developed to curt agent names to length of the IP address extension
	 * @param originalName agent name as supplied
	 * @return string, which is agent name without IP address extension
	 */
	private String cutAgentName(String originalName) {
		// Splits on a literal dot and keeps only the last three parts, so "a.b.c.d" becomes
		// "b.c.d". A name with three parts or fewer is returned as is.
		String delimiter = "\\.";
		String[] temp = originalName.split(delimiter);
		if (temp.length > 3) {
			return new StringBuilder(temp[temp.length - 3]).append(".") // NAME
					.append(temp[temp.length - 2]).append(".") // START OF IP
					.append(temp[temp.length - 1]).toString();
		} else {
			return originalName;
		}
	}

}
