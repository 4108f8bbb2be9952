package agent.trader;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import agent.ontology.Bid;

import jade.content.AgentAction;
import jade.content.ContentElement;
import jade.content.onto.basic.Action;
import jade.core.AID;
import jade.core.behaviours.CyclicBehaviour;
import jade.core.behaviours.OneShotBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A participant for the tests: it sends the requests a player's trader sends, on behalf of the
 * test, and keeps the replies to them. It answers nothing itself but the calls for bids of mBidTo
 * and, with mAnswerAccept set, the acceptance of its bid.
 */
public class TestTrader extends UserAgent {

	/** The started test traders by local name. */
	public static final Map<String, TestTrader> STARTED = new ConcurrentHashMap<>();

	private final Map<String, BlockingQueue<ACLMessage>> mReplies = new ConcurrentHashMap<>();
	private final AtomicInteger mConversations = new AtomicInteger();

	/** A broker whose calls for bids this trader answers with a bid of BID, and then leaves. */
	public volatile AID mBidTo;
	public static final double BID = 2;

	/** The performative it answers an accepted bid with, such as INFORM; none while negative. */
	public volatile int mAnswerAccept = -1;

	/** What Info sends every trader unasked: prices and trends. */
	public final BlockingQueue<ACLMessage> mFromInfo = new LinkedBlockingQueue<>();

	public TestTrader() {
		super(7);
	}

	@Override
	protected void setup() {
		super.setup();
		addBehaviour(new CyclicBehaviour(this) {
			@Override
			public void action() {
				ACLMessage msg = receive();
				if (msg == null) {
					block();
				} else if (msg.getConversationId() != null && mReplies.containsKey(msg.getConversationId())) {
					mReplies.get(msg.getConversationId()).add(msg);
				} else if (msg.getSender().equals(mInfoService)) {
					mFromInfo.add(msg);
				} else if (msg.getPerformative() == ACLMessage.CFP && msg.getSender().equals(mBidTo)) {
					ACLMessage propose = msg.createReply();
					propose.setPerformative(ACLMessage.PROPOSE);
					try {
						mManager.fillContent(propose, new Bid(BID));
						send(propose);
					} catch (Exception e) {
						log(e);
					}
				} else if (msg.getPerformative() == ACLMessage.ACCEPT_PROPOSAL && mAnswerAccept >= 0) {
					ACLMessage answer = msg.createReply();
					answer.setPerformative(mAnswerAccept);
					send(answer);
				}
			}
		});
		STARTED.put(getLocalName(), this);
	}

	public AID info() {
		return mInfoService;
	}

	public AID bank() {
		return mBankService;
	}

	public AID broker() {
		return mBrokerService;
	}

	/** Sends the action to the receiver as a request and returns the conversation it opens. */
	public String send(AID receiver, AgentAction action) throws Exception {
		return send(receiver, List.of(action)).get(0);
	}

	/** Sends the actions to the receiver at once, one request each, and returns their conversations. */
	public List<String> send(AID receiver, List<? extends AgentAction> actions) throws Exception {
		List<ACLMessage> requests = new ArrayList<>();
		List<String> conversations = new ArrayList<>();
		for (AgentAction action : actions) {
			ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
			request.addReceiver(receiver);
			request.setLanguage(mCodec.getName());
			request.setOntology(mOntology.getName());
			mManager.fillContent(request, new Action(receiver, action));
			String conversation = getLocalName() + "-" + mConversations.incrementAndGet();
			request.setConversationId(conversation);
			mReplies.put(conversation, new LinkedBlockingQueue<>());
			requests.add(request);
			conversations.add(conversation);
		}
		addBehaviour(new OneShotBehaviour(this) {
			@Override
			public void action() {
				requests.forEach(request -> send(request));
			}
		});
		return conversations;
	}

	/** The next reply in the conversation, waiting up to ten seconds. */
	public ACLMessage reply(String conversation) throws InterruptedException {
		ACLMessage reply = mReplies.get(conversation).poll(10, TimeUnit.SECONDS);
		assertNotNull(reply, "reply in " + conversation);
		return reply;
	}

	public ACLMessage request(AID receiver, AgentAction action) throws Exception {
		return reply(send(receiver, action));
	}

	public ContentElement content(ACLMessage msg) throws Exception {
		return mManager.extractContent(msg);
	}
}
