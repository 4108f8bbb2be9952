package util;

import java.util.Locale;

public class Utils {

	/**
	 * The amount with two decimals, such as 1192.09.
	 */
	public static String formatMoney(double money) {
		return String.format(Locale.ROOT, "%.2f", money);
	}
}
