package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** J1-J6: loading, the sound question and the splashes lead to the main menu, whose items open their screens. */
public class MenuTest {
	@Test
	public void startsToTheMainMenuAndOpensItsScreens() throws Exception {
		BikeMissionCanvas game = Emulator.start("");
		Emulator.waitForScreen(game, 4);
		assertTrue(ResourceManager.isBootstrapped());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the splash", () -> game.currentIndex == 1);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 6);
		assertEquals(8, game.gameState);

		Object first = Emulator.field(game, "focusedItem");
		Emulator.press(Emulator.DOWN);
		assertNotSame(first, Emulator.field(game, "focusedItem"));
		Emulator.press(Emulator.UP);
		assertSame(first, Emulator.field(game, "focusedItem"));

		// Down to statistics: the tricks and the two lists come after the open mission group
		int[] screens = { 32, 10, 11, 9, 26, 30 };
		for (int i = 0; i < screens.length; i++) {
			Emulator.press(Emulator.DOWN);
			Object item = Emulator.field(game, "focusedItem");
			Emulator.press(Emulator.FIRE);
			Emulator.waitForScreen(game, screens[i]);
			Emulator.press(Emulator.SOFT_RIGHT);
			Emulator.waitForScreen(game, 6);
			assertSame(item, Emulator.field(game, "focusedItem"));
		}
	}
}
