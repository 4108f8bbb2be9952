/*
 * Drives PricingEngine directly, without the platform, through the calls the Info agent makes each
 * tick: an occasional forcastNewTrend, then updateTrend, which returns the trends announced on
 * that tick, then updateCurrentPrice. The tests check that one seed fixes the whole price path,
 * that a trend is announced before it moves a price and then moves it by its value each tick, that
 * prices outside their ranges come back, and the tick timing of one InternalTrend.
 */
package agent.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agent.official.InfoAgent;
import agent.ontology.Metal;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PricingEngineTest {

	private static PricingEngine seeded(long seed) {
		// The seed is set before any tick, so two engines seeded alike draw the same values
		// throughout.
		PricingEngine engine = new PricingEngine(new InfoAgent());
		engine.setSeed(seed);
		return engine;
	}

	/** One 50 ms tick as the Info agent runs it: a forecast every 2.5 s, then trends and prices. */
	private static List<InternalTrend> tick(PricingEngine engine, int tick) {
		// With 50 ms ticks and a 2.5 s forecast period, as the comment above gives them, the
		// product divides evenly on ticks 50, 100, 150 and so on: a forecast every fiftieth tick.
		if (tick * PricingEngine.PRICING_PERIOD % PricingEngine.FORCAST_PERIOD == 0) {
			engine.forcastNewTrend();
		}
		List<InternalTrend> announced = engine.updateTrend();
		engine.updateCurrentPrice();
		return announced;
	}

	private static double[] prices(PricingEngine engine) {
		return new double[] { engine.getCurrentPlatinumPrice(), engine.getCurrentGoldPrice(),
				engine.getCurrentSilverPrice() };
	}

	@Test
	void theSameSeedGivesTheSamePrices() {
		PricingEngine first = seeded(42);
		PricingEngine second = seeded(42);
		for (int t = 1; t <= 500; t++) {
			tick(first, t);
			tick(second, t);
			assertEquals(List.of(prices(first)[0], prices(first)[1], prices(first)[2]),
					List.of(prices(second)[0], prices(second)[1], prices(second)[2]), "tick " + t);
		}
	}

	@Test
	void aTrendIsAnnouncedBeforeItMovesThePrice() {
		PricingEngine engine = seeded(11);
		engine.forcastNewTrend();
		List<InternalTrend> announced = new ArrayList<>();
		int ticks = 0;
		while (announced.isEmpty()) {
			announced = engine.updateTrend();
			engine.updateCurrentPrice();
			assertTrue(++ticks <= 5, "announced within five ticks");
		}
		InternalTrend trend = announced.get(0);
		int metal = List.of(Metal.getList()).indexOf(trend.getMetal());
		// Starting price and allowed noise per metal, indexed in the order of Metal.getList().
		double start = new double[] { 1000, 600, 100 }[metal];
		double noise = new double[] { 1, 0.5, 0.25 }[metal];
		assertNotEquals(0.0, trend.getTrend());

		// Ticks from announcement to application; an mApplyTimeout of 500 would give 10, the first
		// 9 of which must announce nothing and leave the price near its start.
		int untilApplied = trend.mApplyTimeout / PricingEngine.PRICING_PERIOD;
		assertTrue(untilApplied > 0, "applied after it is announced");
		for (int t = 1; t < untilApplied; t++) {
			assertTrue(engine.updateTrend().isEmpty());
			engine.updateCurrentPrice();
			assertEquals(start, prices(engine)[metal], noise, "not applied yet");
		}
		for (int t = 1; t <= 20; t++) {
			engine.updateTrend();
			engine.updateCurrentPrice();
			assertEquals(start + t * trend.getTrend(), prices(engine)[metal], noise, "applied " + t);
		}
	}

	@Test
	void aPriceThatLeavesItsRangeIsPulledBack() {
		double[] min = { 800, 450, 50 };
		double[] max = { 1200, 750, 200 };
		PricingEngine engine = seeded(3);
		int[] outside = new int[3];
		boolean[] left = new boolean[3];
		// The counter of consecutive ticks outside the range resets on each tick back inside and
		// may reach at most five; left proves each price did hit a bound, so the pull-back was
		// exercised.
		for (int t = 1; t <= 20000; t++) {
			tick(engine, t);
			double[] prices = prices(engine);
			for (int m = 0; m < 3; m++) {
				if (prices[m] < min[m] || prices[m] > max[m]) {
					left[m] = true;
					assertTrue(++outside[m] <= 5, "metal " + m + " back in range at tick " + t);
				} else {
					outside[m] = 0;
				}
			}
		}
		assertTrue(left[0] && left[1] && left[2], "every price reached a bound");
	}

	@Test
	void anInternalTrendFiresOnOneTickOnly() {
		// The checks place the announcement on the second tick and the application on the third,
		// as 100 and 150 reached in steps of 50; each holds for one tick only.
		InternalTrend trend = new InternalTrend(Metal.GOLD, 1.5, 100, 150, 50);
		trend.tick();
		assertFalse(trend.canAnnounce());
		trend.tick();
		assertTrue(trend.canAnnounce());
		assertFalse(trend.canApply());
		trend.tick();
		assertFalse(trend.canAnnounce());
		assertTrue(trend.canApply());
		trend.tick();
		assertFalse(trend.canApply());
	}
}
