package agent.official;

import agent.AbstractAgent;
import agent.internal.InternalTrend;
import agent.internal.PricingEngine;
import agent.ontology.CurrentMarketPrice;
import agent.ontology.Direction;
import agent.ontology.FutureTrend;
import agent.ontology.GetMarketPrice;
import agent.ontology.Metal;
import agent.ontology.Stop;
import agent.ontology.TradingOntology;

import jade.core.AID;
import jade.core.behaviours.OntologyServer;
import jade.core.behaviours.TickerBehaviour;
import jade.core.behaviours.WakerBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.Date;
import java.util.List;

/**
 * This is Info platform agent.
 * <br />
 * The InfoAgent is managing the market price.
 * <br />
 * At the beginning of the game, InfoAgent is in a creating period. During the
 * creatinp period, InfoAgent keeps its list of trading agents updated. The
 * InfoAgent periodically updates the market price and trends and broadcasts
 * them to all registed trading agents in the game.
 * 
 * @see agent.AbstractAgent
 */
public class InfoAgent extends AbstractAgent {

	public static final String SERVICE = "info-service";
	/**
	 * Engine managing market price
	 */
	private final PricingEngine mEngine = new PricingEngine(this);
	/**
	 * Period of updating market price to all traders Milliseconds
	 */
	private static final int UPDATE_MESSAGE_PRERIOD = 500;
	private AID mControlAgent;
	/**
	 * definition of start-up period the value implies 5 seconds time window
	 * during  application start-up, e.g. brokers' registration, agents'
	 * registration
	 */
	public static final long CREATING_PERIOD = 5000;
	/**
	 * flag used to indicate if it is start up period returns true if it is
	 * during start-up period
	 */
	private boolean isCreatingPeriod = true;

	/**
	 * Constructor of this class
	 */
	public InfoAgent() {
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
		// The seed defaults to the current time. No argument or an argument of "0" keeps that
		// default, and any other value is used as the seed.
		long seed = new Date().getTime();
		if (args != null && args.length > 0) {
			// initialize the seed for random number generator
			long randomSeed = Long.parseLong((String) args[0]);
			if (randomSeed != 0) {
				seed = randomSeed;
			}
		}
		mEngine.setSeed(seed);

		// Looked up once at setup and used only to authorize Stop requests.
		mControlAgent = getADIofService(ControlAgent.SERVICE);

		mManager.registerLanguage(mCodec);
		mManager.registerOntology(mOntology);

		addBehaviour(new WakerBehaviour(this, 36) {
			protected void onWake() {
				updateTradingAgentList();
			}
		});
		// At the end of the startup period, update the agent list a last time
		// and leave the creating period
		addBehaviour(new WakerBehaviour(this, CREATING_PERIOD) {
			protected void onWake() {
				updateAgentList();
				isCreatingPeriod = false;
			}
		});

		// Ticks every 50 ms, so getTickCount() * 50 is the elapsed time. A trend is forecast every
		// 50th tick (2500 ms) and prices are broadcast every 10th tick (500 ms). The broadcast
		// comes before this tick's price update, so it carries the price from the previous tick.
		addBehaviour(new TickerBehaviour(this, PricingEngine.PRICING_PERIOD) {
			@Override
			protected void onTick() {
				// Forecast new trend every 2500 ms
				if (getTickCount() * PricingEngine.PRICING_PERIOD % PricingEngine.FORCAST_PERIOD == 0) {
					forecastNewTrend();
				}
				// Update all current market price to traders
				if (getTickCount() * PricingEngine.PRICING_PERIOD % UPDATE_MESSAGE_PRERIOD == 0) {
					updatePriceToOutside();
				}
				updateNewTrend();
				updateCurrentPrice();
			}

		});

		// OntologyServer hands each REQUEST to a method named serve<Concept>Request on this agent.
		// serveGetMarketPriceRequest and serveStopRequest must keep these names.
		addBehaviour(new OntologyServer(this, TradingOntology.getInstance(),
				ACLMessage.REQUEST, this));

	}

	/**
	 * update current list of agents
	 */
	private void updateAgentList() {
		// The agent list is only refreshed during the creating period
		if (isCreatingPeriod) {
			updateTradingAgentList();
		}
	}

	/**
	 * Serve agent request on getting market price
	 * 
	 * @param gmp get market price message
	 * @param request message requesting
	 */
	public void serveGetMarketPriceRequest(GetMarketPrice gmp,
			ACLMessage request) {
		ACLMessage reply = request.createReply();
		// Once stopped, price requests are refused.
		if (isRunning) {
			// Requests during the creating period also refresh the trader list.
			updateAgentList();
			
			try {
				reply.setPerformative(ACLMessage.INFORM);
				log(2,
						new StringBuilder("Current market price:")
								.append("\tPlatinum Price:\t")
								.append(mEngine.getCurrentPlatinumPrice())
								.append("\tGold Price:\t")
								.append(mEngine.getCurrentGoldPrice())
								.append("\tSilver Price:\t")
								.append(mEngine.getCurrentSilverPrice())
								.toString());
				CurrentMarketPrice cmp = new CurrentMarketPrice(
						mEngine.getCurrentPlatinumPrice(),
						mEngine.getCurrentGoldPrice(),
						mEngine.getCurrentSilverPrice());
				mManager.fillContent(reply, cmp);
			} catch (Exception e) {
				log(e);
				reply.setPerformative(ACLMessage.FAILURE);
			}
		} else {
			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent("All transaction has been suppended.");
		}
		send(reply);
	}

	/**
	 * Serve control agent request on stopping the game
	 * 
	 * @param stop stop message
	 * @param request message requesting
	 */
	public void serveStopRequest(Stop stop, ACLMessage request) {
		ACLMessage reply = request.createReply();
		// Only the control agent may stop the market. Clearing isRunning first halts later price
		// and trend updates, so the prices in this reply are the final ones the control agent
		// values accounts with.
		if (request.getSender().equals(mControlAgent)) {
			isRunning = false;
			try {
				reply.setPerformative(ACLMessage.INFORM);
				log(5,
						new StringBuilder("Final market price:")
								.append("\tPlatinum Price:\t")
								.append(mEngine.getCurrentPlatinumPrice())
								.append("\tGold Price:\t")
								.append(mEngine.getCurrentGoldPrice())
								.append("\tSilver Price:\t")
								.append(mEngine.getCurrentSilverPrice())
								.toString());
				CurrentMarketPrice cmp = new CurrentMarketPrice(
						mEngine.getCurrentPlatinumPrice(),
						mEngine.getCurrentGoldPrice(),
						mEngine.getCurrentSilverPrice());
				mManager.fillContent(reply, cmp);
			} catch (Exception e) {
				log(e);
				reply.setPerformative(ACLMessage.FAILURE);
				reply.setContent(e.getMessage());
			}
		} else {
			log(6,
					new StringBuilder("Sender: ")
							.append(request.getSender().getName())
							.append(" are not allowned to request Stop action!")
							.toString());
			reply.setPerformative(ACLMessage.REFUSE);
			reply.setContent(new StringBuilder("Sender: ")
					.append(request.getSender().getName())
					.append(" are not allowned to request Stop action!")
					.toString());
		}
		send(reply);
	}

	/**
	 * Forecast new trend
	 */
	private void forecastNewTrend() {
		if (isRunning) {
			mEngine.forcastNewTrend();
		}
	}

	/**
	 * Update new trend
	 */
	private void updateNewTrend() {
		if (isRunning) {
			List<InternalTrend> announcingTrends = mEngine.updateTrend();
			for (InternalTrend trend : announcingTrends) {
				log(5,
						new StringBuilder("Focasted trend: ")
								.append(trend.getMetal().getMetalCode())
								.append(" ").append(trend.getTrend())
								.append(".").toString());
				updateTrendToOutside(trend.getMetal(), trend.getTrend());
			}
		}
	}

	/**
	 * Broadcast metal foreseen trend to all agents
	 * 
	 * @param metal metal being focused on
	 * @param trend foreseen market trend
	 */
	private void updateTrendToOutside(Metal metal, double trend) {
		if (isRunning) {
			try {
				ACLMessage update = new ACLMessage(ACLMessage.INFORM);
				for (int i = 0; i < mTradingAgentsList.length; i++) {
					update.addReceiver(mTradingAgentsList[i]);
				}
				update.setLanguage(mCodec.getName());
				update.setOntology(mOntology.getName());
				Direction direction = Direction.getDirection(trend);
				FutureTrend currentTrend = new FutureTrend(metal, direction);
				mManager.fillContent(update, currentTrend);
				send(update);
			} catch (Exception e) {
				log(e);
			}
		}
	}

	/**
	 * Update current metal price
	 */
	private void updateCurrentPrice() {
		if (isRunning) {
			mEngine.updateCurrentPrice();
			log(3,
					new StringBuilder("Current market price:")
							.append("\tPlatinum Price:\t")
							.append(mEngine.getCurrentPlatinumPrice())
							.append("\tGold Price:\t")
							.append(mEngine.getCurrentGoldPrice())
							.append("\tSilver Price:\t")
							.append(mEngine.getCurrentSilverPrice()).toString());
		}
	}

	/**
	 * Broadcast updated matel price to all agents
	 */
	private void updatePriceToOutside() {
		if (isRunning) {
			updateAgentList();

			try {
				// A single message carries the price to every trader in the current list.
				ACLMessage update = new ACLMessage(ACLMessage.INFORM);
				for (int i = 0; i < mTradingAgentsList.length; i++) {
					update.addReceiver(mTradingAgentsList[i]);
				}
				update.setLanguage(mCodec.getName());
				update.setOntology(mOntology.getName());
				CurrentMarketPrice cmp = new CurrentMarketPrice(
						mEngine.getCurrentPlatinumPrice(),
						mEngine.getCurrentGoldPrice(),
						mEngine.getCurrentSilverPrice());
				mManager.fillContent(update, cmp);
				log(5,
						new StringBuilder("Current market price:")
								.append("\tPlatinum Price:\t")
								.append(mEngine.getCurrentPlatinumPrice())
								.append("\tGold Price:\t")
								.append(mEngine.getCurrentGoldPrice())
								.append("\tSilver Price:\t")
								.append(mEngine.getCurrentSilverPrice())
								.toString());
				send(update);
			} catch (Exception e) {
				log(e);
			}
		}
	}

}
