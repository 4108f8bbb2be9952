package agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.official.ControlAgent;
import agent.trader.TestTrader;

import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.wrapper.AgentContainer;
import jade.wrapper.ControllerException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The one JADE platform of the tests, on this machine only and without MTP, with one game that
 * the Control agent runs for RUN_TIME ms with TRADERS test traders as participants. It starts
 * when a test first needs it; everything the agents print is kept for the tests.
 */
public final class Game {

	public static final int RUN_TIME = 25000;
	public static final int TRADERS = 10;

	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
	private static AgentContainer sContainer;

	private Game() {
	}

	public static synchronized AgentContainer container() throws Exception {
		if (sContainer == null) {
			PrintStream out = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					out.write(b);
					synchronized (OUTPUT) {
						OUTPUT.write(b);
					}
				}
			}, true));
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Profile profile = new ProfileImpl("127.0.0.1", port, null, true);
			profile.setParameter(Profile.LOCAL_HOST, "127.0.0.1");
			profile.setParameter(Profile.NO_MTP, "true");
			profile.setParameter("jade_domain_df_autocleanup", "true");
			Runtime.instance().setCloseVM(false);
			sContainer = Runtime.instance().createMainContainer(profile);

			Object[] args = new Object[2 + TRADERS];
			args[0] = Integer.toString(RUN_TIME);
			args[1] = "7";
			for (int i = 0; i < TRADERS; i++) {
				args[2 + i] = TestTrader.class.getName();
			}
			sContainer.createNewAgent("Control", ControlAgent.class.getName(), args).start();
		}
		return sContainer;
	}

	/** The test trader named <class>.<i> by the Control agent, once it has found the services. */
	public static TestTrader trader(int i) throws Exception {
		container();
		String name = TestTrader.class.getName() + "." + i;
		waitFor(() -> TestTrader.STARTED.containsKey(name), 20000);
		return TestTrader.STARTED.get(name);
	}

	public static String output() {
		synchronized (OUTPUT) {
			return OUTPUT.toString();
		}
	}

	public static void waitFor(BooleanSupplier condition, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "in time");
	}

	/** Whether the agent has left the platform. */
	public static boolean gone(String name) {
		try {
			sContainer.getAgent(name);
			return false;
		} catch (ControllerException e) {
			return true;
		}
	}
}
