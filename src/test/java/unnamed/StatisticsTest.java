/*
 * Checks that addStat follows each statistic's mode: stat 5 accumulates (2+3 on top of its start
 * value), stat 21 keeps the larger value (700 over 300), and stat 1 is overwritten (9 then 4
 * leaves 4).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The statistics' accumulate modes (table 93 col 1) and the goal condition 18 that reads them. */
public class StatisticsTest {
	private static void addStat(int stat, int value) throws Exception {
		Emulator.call(GameApp.instance, "addStat", stat, value);
	}
	private static int stat(int stat) {
		return ResourceManager.getValueAt(93, stat, 4);
	}

	@Test
	public void statisticsAddKeepTheMaximumOrSetAndGoalsReadThem() throws Exception {
		BikeMissionCanvas game = Emulator.start("");
		Emulator.waitForScreen(game, 4);
		int tricks = stat(5);
		addStat(5, 2);
		addStat(5, 3);
		assertEquals(tricks + 5, stat(5));

		addStat(21, 700);
		addStat(21, 300);
		assertEquals(700, stat(21));

		addStat(1, 9);
		addStat(1, 4);
		assertEquals(4, stat(1));

		// The condition packs type 18, stat 21 shifted by 10 and threshold 700 shifted by 21;
		// stored 700 passes at 700 but not at 701.
		assertTrue(game.evaluateCondition(18 | 21 << 10 | 700 << 21));
		assertFalse(game.evaluateCondition(18 | 21 << 10 | 701 << 21));
	}
}
