/*
 * Checks the end of the shared game from what its agents printed: the run time Control announces,
 * Info's final prices, each participant's final account and the winner Control names, and that the
 * officials then leave. A second test starts an extra Control with too few arguments and expects
 * it to leave.
 */
package agent.official;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import util.Utils;

/**
 * Runs last: it waits for the end of the game that the other tests play in.
 */
@Order(Integer.MAX_VALUE)
class GameTest {

	/**
	 * Matches a printed number with a sign or exponent, such as 1192.09 or 1.5E3.
	 */
	private static final String NUMBER = "([-0-9.E]+)";

	@Test
	void theGameEndsWithEveryAccountAndTheWinnerAtInfosFinalPrices() throws Exception {
		Game.container();
		// Waits up to RUN_TIME + 60000 = 85000 ms for the winner line.
		Game.waitFor(() -> Game.output().contains("The winner is"), Game.RUN_TIME + 60000);
		String output = Game.output();
		assertTrue(output.contains("Control: Game will run for " + Game.RUN_TIME + " ms."));

		Matcher prices = Pattern.compile("Info: Final market price:\tPlatinum Price:\t" + NUMBER
				+ "\tGold Price:\t" + NUMBER + "\tSilver Price:\t" + NUMBER).matcher(output);
		assertTrue(prices.find(), "final prices");
		double platinum = Double.parseDouble(prices.group(1));
		double gold = Double.parseDouble(prices.group(2));
		double silver = Double.parseDouble(prices.group(3));

		Matcher accounts = Pattern.compile("Control: (\\S+) with total asset of (\\S+)\n\t Final Account:\t Money: "
				+ NUMBER + "\t Platinum Quantity: (\\d+)\t Gold Quantity: (\\d+)\t Silver Quantity: (\\d+)")
				.matcher(output);
		List<String> names = new ArrayList<>();
		String winner = null;
		double best = -1;
		double bestCash = -1;
		while (accounts.find()) {
			double money = Double.parseDouble(accounts.group(3));
			// Total at Info's final prices; for example 100000 money and 10 of each metal at 1000,
			// 600 and 100 gives 117000.00, which must equal the printed total.
			double total = money + Integer.parseInt(accounts.group(4)) * platinum
					+ Integer.parseInt(accounts.group(5)) * gold + Integer.parseInt(accounts.group(6)) * silver;
			assertEquals(Utils.formatMoney(total), accounts.group(2), accounts.group(1));
			names.add(accounts.group(1));
			// The highest total wins and a tie goes to more money, the rule the printed winner is
			// checked against.
			if (total > best || (total == best && money > bestCash)) {
				winner = accounts.group(1);
				best = total;
				bestCash = money;
			}
		}
		assertEquals(Game.TRADERS, names.size(), "one account a participant");
		assertTrue(output.contains("Control: The winner is " + winner + " with the total asset of "
				+ Utils.formatMoney(best)), "winner " + winner);
		Game.waitFor(() -> Game.gone("Control") && Game.gone("Bank") && Game.gone("Broker") && Game.gone("Info"),
				10000);
	}

	@Test
	void withoutARunTimeAndParticipantsControlLeaves() throws Exception {
		// Only a run time and a log level, no trader class names, so Control has no participants.
		Game.container().createNewAgent("LoneControl", ControlAgent.class.getName(), new Object[] { "1000", "7" })
				.start();
		Game.waitFor(() -> Game.gone("LoneControl"), 10000);
		assertTrue(Game.output().contains("LoneControl: Need to specify run time and user agent to start"));
	}
}
