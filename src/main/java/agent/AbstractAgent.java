package agent;

import agent.ontology.TradingOntology;

import jade.content.ContentManager;
import jade.content.lang.Codec;
import jade.content.lang.sl.SLCodec;
import jade.content.onto.Ontology;
import jade.core.AID;
import jade.core.Agent;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

/**
 * Base of every agent of the game: registers the agent's service with the directory facilitator,
 * finds the other agents there and readies the SL codec and the trading ontology.
 */
public abstract class AbstractAgent extends Agent {

	protected final Codec mCodec = new SLCodec();
	protected final Ontology mOntology = TradingOntology.getInstance();
	protected ContentManager mManager;

	/**
	 * True until a Stop from the Control agent.
	 */
	protected boolean isRunning = true;

	/**
	 * Every registered trader: participants and environment traders.
	 */
	protected AID[] mTradingAgentsList = new AID[0];

	private final int mLogLevel;

	/**
	 * @param logLevel messages below this level (1 to 7) are not printed
	 */
	public AbstractAgent(int logLevel) {
		mLogLevel = logLevel;
	}

	/**
	 * The service type this agent is registered under.
	 */
	protected abstract String getServiceType();

	@Override
	protected void setup() {
		mManager = getContentManager();
		mManager.registerLanguage(mCodec);
		mManager.registerOntology(mOntology);

		DFAgentDescription dfd = new DFAgentDescription();
		dfd.setName(getAID());
		ServiceDescription sd = new ServiceDescription();
		sd.setType(getServiceType());
		sd.setName(getLocalName());
		dfd.addServices(sd);
		try {
			DFService.register(this, dfd);
		} catch (FIPAException fe) {
			log(fe);
		}
	}

	/**
	 * The agents registered under the service type, in the order the directory gives them.
	 */
	private AID[] searchService(String type) throws FIPAException {
		DFAgentDescription[] result = DFService.search(this, serviceTemplate(type));
		AID[] agents = new AID[result.length];
		for (int i = 0; i < result.length; i++) {
			agents[i] = result[i].getName();
		}
		return agents;
	}

	private static DFAgentDescription serviceTemplate(String type) {
		DFAgentDescription template = new DFAgentDescription();
		ServiceDescription sd = new ServiceDescription();
		sd.setType(type);
		template.addServices(sd);
		return template;
	}

	/**
	 * The agent registered under the service type. Waits until one has registered, since the
	 * agents of a game are started one after another.
	 */
	protected AID getADIofService(String type) {
		try {
			DFAgentDescription[] result = null;
			while (result == null || result.length == 0) {
				result = DFService.searchUntilFound(this, getDefaultDF(), serviceTemplate(type), null, 1000);
			}
			return result[0].getName();
		} catch (FIPAException fe) {
			log(fe);
			return null;
		}
	}

	/**
	 * Refreshes mTradingAgentsList with every participant and environment trader registered.
	 */
	protected void updateTradingAgentList() {
		try {
			AID[] users = searchService("trading-service");
			AID[] markets = searchService("market-service");
			AID[] traders = new AID[users.length + markets.length];
			System.arraycopy(users, 0, traders, 0, users.length);
			System.arraycopy(markets, 0, traders, users.length, markets.length);
			mTradingAgentsList = traders;
		} catch (FIPAException fe) {
			log(fe);
		}
	}

	/**
	 * Prints the message when its level is at or above this agent's log level.
	 */
	public void log(int level, String message) {
		if (level >= mLogLevel) {
			System.out.println(getLocalName() + ": " + message);
		}
	}

	public void log(Exception e) {
		System.err.println(getLocalName() + ": " + e);
		e.printStackTrace();
	}
}
