package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Loading, the sound question and the splashes lead to the main menu, whose items open their screens. */
public class MenuTest {
	@Test
	public void startsToTheMainMenuAndOpensItsScreens() throws Exception {
		BikeMissionCanvas game = Emulator.start("");
		Emulator.waitForScreen(game, 4);
		// Tables are loaded by the time the sound question, screen 4, is entered.
		assertTrue(ResourceManager.isBootstrapped());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the splash", () -> game.currentIndex == 1);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 6);
		assertEquals(8, game.gameState);

		// Down and then up returns to the very same item object.
		Object first = Emulator.get(game, "focusedItem");
		Emulator.press(Emulator.DOWN);
		assertNotSame(first, Emulator.get(game, "focusedItem"));
		Emulator.press(Emulator.UP);
		assertSame(first, Emulator.get(game, "focusedItem"));

		// Fire opens each item's screen, and the back soft key returns to the same item
		java.util.Set<Integer> opened = new java.util.HashSet<Integer>();
		// Back returns focus to the item just opened, so each DOWN moves on to the next of 14
		// items.
		for (int i = 0; i < 14; i++) {
			int item = ((GuiElement) Emulator.get(game, "focusedItem")).getClickAction();
			Emulator.press(Emulator.FIRE);
			// The screen number is taken as soon as it changes, before the screen has finished
			// entering.
			Emulator.waitFor("a screen", () -> game.currentIndex != 6);
			opened.add(game.currentIndex);
			Emulator.waitForScreen(game, game.currentIndex);
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitForScreen(game, 6);
			assertEquals(item, ((GuiElement) Emulator.get(game, "focusedItem")).getClickAction());
			Emulator.press(Emulator.DOWN);
		}
		for (int screen : new int[] { 18, 19, 32, 10, 11, 9, 26, 30, 31 })
			assertTrue("screen " + screen + " in " + opened, opened.contains(screen));
		assertFalse("more games without a link", opened.contains(7) || opened.contains(8));
		assertEquals("Version 1.0.0", FontSupport.getText(100)); // about: the MIDlet-Version
		assertEquals("15000", FontSupport.getText(296)); // help: the points of an up trick
	}
}
