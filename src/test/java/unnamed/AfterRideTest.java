package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The after-ride choices, a ride without player input, and a failed mission's results. */
public class AfterRideTest {
	/**
	 * A field, so that ride() works on the same game as the test.
	 */
	private BikeMissionCanvas game;

	@Test
	public void afterRideChoicesLeadWhereTheySay() throws Exception {
		game = Emulator.start("");
		Emulator.toMainMenu(game);
		Emulator.choose(game, 18 | 19 << 10, 19);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 13);
		game.handleAction(3 | 2 << 10); // debug cheat 2: a mission ends at once with bronze (1 star)
		ride();

		// watch a ride: mission 5 once more without player input; it is left through the pause menu
		Emulator.choose(game, 29, 25);
		assertEquals(10, game.gameState);
		// Table 93 holds six ints a statistic, so 14 * 6 + 4 = 88 reads slot 4 of statistic 14's
		// row.
		assertEquals(1, ResourceManager.getInts(93)[14 * 6 + 4]); // statistic 14: rides watched
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(game, 17);
		Emulator.choose(game, 38, 13);
		ride();

		Emulator.choose(game, 32, 13); // next mission
		// Next mission after mission 5 sets the pending mission to 6.
		assertEquals(6, Emulator.get(game, "pendingMission"));
		ride();
		Emulator.choose(game, 38, 13); // retry
		assertEquals(6, Emulator.get(game, "pendingMission"));
		ride();
		Emulator.choose(game, 45, 19); // the mission list
		// Three steps down from the list's focused entry reach mission 8, as the check below
		// shows.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 13);
		assertEquals(8, Emulator.get(game, "pendingMission"));

		// mission 8 needs trick 0 for bronze: without keys it fails, and shows that trick as missing
		game.handleAction(4 | 2 << 10);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 5);
		Emulator.press(Emulator.FIRE);
		// A ride without keys goes all the way to its end, so it gets 90 s rather than the default
		// 20; screen 15 is the results.
		Emulator.waitFor("the results", 90, () -> game.currentIndex == 15);
		Emulator.waitForScreen(game, 15);
		GuiElement box = game.rootItem.findByComponentId(68);
		assertEquals(154, game.rootItem.findByComponentId(67).getTextResource());
		assertEquals(85, box.findByComponentId(70).getTextResource());
		assertEquals(1, box.findByComponentId(50).getChildCount());
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);
		// The loop is held while evaluateCondition runs, because table reads share one cache with
		// the frame loop.
		Emulator.hold(true);
		assertFalse(game.evaluateCondition(24)); // mission 9 is locked: no next mission
		Emulator.hold(false);
		Emulator.choose(game, 39, 6); // main menu
		assertEquals(8, game.gameState);
	}

	/** Starts the ride from the briefing, and goes on from the results to the after-ride menu. */
	private void ride() throws Exception {
		// Relies on cheat 2 ending each mission at once; a full ride would outrun waitForScreen's
		// 20 s.
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 15);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);
	}
}
