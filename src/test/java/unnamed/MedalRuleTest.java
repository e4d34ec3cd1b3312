package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BikeMissionCanvas.evaluateResult gives the medal by the mission kind's rule and table 106's goals. */
public class MedalRuleTest {
	private static BikeMissionCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start("");
		Emulator.toMainMenu(game);
		// Held for the whole class, since evaluateResult and getValueAt read tables that the frame
		// loop also reads.
		Emulator.hold(true);
	}

	@AfterClass
	public static void release() throws Exception {
		Emulator.hold(false);
	}

	/** The medal for a ride of the mission that took the given ticks, scored the given total, did the given tricks. */
	private static int medal(int mission, int ticks, int total, int... tricks) throws Exception {
		Racer rider = new Racer(0, 0, 0);
		rider.rideTicks = ticks;
		Emulator.set(rider, "totalScore", total);
		for (int trick : tricks)
			((int[]) Emulator.get(rider, "lastScores"))[trick]++;
		game.currentMission = mission;
		// missionKind comes from column 0 of the mission's row in table 106 and picks the rule
		// evaluateResult applies.
		Emulator.set(game, "missionKind", ResourceManager.getValueAt(106, mission, 0));
		Emulator.call(game, "evaluateResult", -1, rider);
		return game.missionResult;
	}

	@Test
	public void timeMissionsNeedTheTicksAtOrUnderTheGoal() throws Exception {
		// mission 5: gold 889, silver 1101, bronze 1439 ticks
		assertEquals(3, medal(5, 889, 0));
		// One tick over gold (890) gives silver; 1440 is one tick over bronze's 1439, so no medal.
		assertEquals(2, medal(5, 890, 0));
		assertEquals(1, medal(5, 1439, 0));
		assertEquals(0, medal(5, 1440, 0));
	}

	@Test
	public void scoreMissionsNeedTheTotalAtOrOverTheGoal() throws Exception {
		// mission 6 (score): 36000, 21500, 9000 points; mission 11 (flips): 2, 1, 1 flips
		assertEquals(3, medal(6, 5000, 36000));
		// 21499, one point short of silver, still earns bronze.
		assertEquals(1, medal(6, 5000, 21499));
		assertEquals(0, medal(6, 5000, 8999));
		// A total of 1 meets both silver's and bronze's 1, and the higher medal is given.
		assertEquals(2, medal(11, 5000, 1));
	}

	@Test
	public void trickMissionsNeedTheScoreAndTheTricks() throws Exception {
		// mission 8: gold 11000 points with tricks 0 and 1, silver 7000 with 0 and 1, bronze 7000 with trick 0
		assertEquals(3, medal(8, 5000, 11000, 0, 1));
		assertEquals(2, medal(8, 5000, 7000, 0, 1));
		// 11000 points with only trick 0 is held to bronze; without trick 0 there is no medal at
		// all.
		assertEquals(1, medal(8, 5000, 11000, 0));
		assertEquals(0, medal(8, 5000, 11000, 1));
	}
}
