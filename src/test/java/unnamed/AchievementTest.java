package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A ride to the finish counts in the statistics and reaches the first goal, shown by its banner and both lists. */
public class AchievementTest {
	@Test
	public void aFinishedRideRaisesItsStatisticAndReachesAGoal() throws Exception {
		BikeMissionCanvas game = Emulator.start("");
		Emulator.toMainMenu(game);
		Emulator.toTutorialBriefing(game);
		Emulator.press(Emulator.FIRE);
		// Fire on the briefing starts the ride; the wait ends once gameState is 9, the state the
		// ride runs in.
		Emulator.waitFor("the ride", () -> game.gameState == 9);

		// goal 0, a finished mission (statistic 7 at 1), flashes its name on the ride screen
		Emulator.waitFor("the goal's banner", 60, () -> game.evaluateCondition(14));
		GuiElement banner = game.rootItem.findByComponentId(72);
		assertEquals(220, banner.getTextResource());
		Emulator.waitForScreen(game, 15);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);
		Emulator.choose(game, 39, 6);

		// Action 18 with a screen number shifted up ten bits opens that screen: 18 | 10 << 10 is
		// 10258 and leads to screen 10.
		Emulator.choose(game, 18 | 10 << 10, 10);
		GuiElement rows = game.rootItem.findByComponentId(35);
		assertEquals(26, rows.getChildCount()); // the 28 statistics but the 2 hidden ones
		assertEquals(167, rows.getChild(7).getChild(0).getTextResource());
		assertEquals("1", FontSupport.getText(rows.getChild(7).getChild(1).getTextResource()));
		// The right soft key goes back to the main menu, screen 6, where the next choice starts.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(game, 6);

		// 18 | 11 << 10 is 11282, which opens screen 11, the list of goals.
		Emulator.choose(game, 18 | 11 << 10, 11);
		rows = game.rootItem.findByComponentId(35);
		assertEquals(FontSupport.getText(148), FontSupport.getText(rows.getChild(0).getChild(1).getTextResource()));
		assertEquals("0/10", FontSupport.getText(rows.getChild(7).getChild(1).getTextResource())); // 10 tricks
		assertEquals(FontSupport.getText(155), FontSupport.getText(rows.getChild(23).getChild(1).getTextResource()));
		// the focused goal shows its detail box, which goes with the focus
		assertNotNull(rows.getChild(0).findByComponentId(20));
		Emulator.press(Emulator.DOWN);
		assertNull(rows.getChild(0).findByComponentId(20));
		assertNotNull(rows.getChild(1).findByComponentId(20));
	}
}
