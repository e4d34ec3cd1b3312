package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Missions ridden by keys from the main menu, one to its medal, one into a crash. */
public class RideTest {
	private static BikeMissionCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start("");
		Emulator.toMainMenu(game);
	}

	/** Opens the main menu's mission group whose screen is given, and returns its list of mission items. */
	private static GuiElement group(int screen) throws Exception {
		// The click action is 18 with the screen from bit 10 up, as the menu items carry it.
		Emulator.choose(game, 18 | screen << 10, screen);
		return game.rootItem.findByComponentId(22);
	}

	private static Object icon(GuiElement list, int item) throws Exception {
		return Emulator.get(list.getChild(item).getChild(0), "imageRes");
	}

	/** From the mission's briefing, Start: the ride begins under the player's control. */
	private static Rider ride() throws Exception {
		Emulator.waitForScreen(game, 13);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the ride", () -> game.gameState == 9);
		return game.playerRider;
	}

	@Test
	public void aTutorialMissionRiddenToTheFinishWinsItsMedal() throws Exception {
		Emulator.toTutorialBriefing(game);
		Rider rider = ride();
		int x = rider.body.getCenter().x;
		Thread.sleep(1000);
		// Positions are Q10 (1024 per pixel), so the bike must have moved more than 20 px in the
		// second.
		assertTrue("the bike drives by itself", rider.body.getCenter().x > x + 20 * 1024);

		Emulator.press(Emulator.SOFT_RIGHT); // pause
		Emulator.waitForScreen(game, 17);
		assertEquals(11, game.gameState);
		// While paused, the tick count must stay the same over 300 ms.
		int ticks = rider.getRideTicks();
		Thread.sleep(300);
		assertEquals(ticks, rider.getRideTicks());
		Emulator.press(Emulator.SOFT_RIGHT); // resume
		Emulator.waitFor("the ride", () -> game.gameState == 9);

		// The course is ridden to its end with no key pressed, so this wait is given a limit of
		// 60.
		Emulator.waitFor("the results", 60, () -> game.currentIndex == 15);
		assertTrue(rider.getRideTicks() <= 568); // gold: at most 568 ticks
		assertEquals(3, game.missionResult);
		// The records hold seven ints per mission, and slot 1 is the medal. Index 1 is the first
		// mission's medal.
		assertEquals(3, ((int[]) Emulator.get(game, "missionRecords"))[1]);
		Emulator.waitForScreen(game, 15);
		assertEquals(153, game.rootItem.findByComponentId(67).getTextResource());

		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);
		Emulator.focusItem(game, 45); // back to the mission list: the mission shows its gold medal
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 18);
		GuiElement list = game.rootItem.findByComponentId(22);
		// Pack 0 frame 3 is the gold medal icon, and frame 0 is an open mission with no medal.
		assertEquals(ResourceManager.packIndex(0, 3), icon(list, 0));
		assertEquals(ResourceManager.packIndex(0, 0), icon(list, 1));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(game, 6);
	}

	@Test
	public void leaningBackTooLongCrashes() throws Exception {
		GuiElement list = group(19);
		assertEquals(ResourceManager.packIndex(0, 0), icon(list, 0)); // mission 5: open, no medal yet
		assertEquals(ResourceManager.packIndex(0, 4), icon(list, 3)); // mission 8: locked
		Emulator.press(Emulator.FIRE);
		Rider rider = ride();
		Emulator.key("keyPressed", Emulator.UP);
		// Rider state 2 is the crash.
		Emulator.waitFor("the crash", () -> rider.getState() == 2);
		// The key is released so that it is not still held when later tests run.
		Emulator.key("keyReleased", Emulator.UP);
		assertEquals(1, ((int[]) Emulator.get(game, "missionRecords"))[5 * 7 + 5]); // crashes in mission 5

		Emulator.hold(true); // the phone hides the game: it pauses
		Emulator.call(Emulator.canvas(), "hideNotify");
		Emulator.hold(false);
		Emulator.waitForScreen(game, 17);
		assertEquals(11, game.gameState);
		// This leaves the pause for screen 6, where the other tests also end.
		Emulator.choose(game, 39, 6);
	}
}
