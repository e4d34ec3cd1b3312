package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The menu music in the menus once the sound is switched on, the ride music in a ride, its fade on pause, and the sound option. */
public class SoundTest {
	private static Object sound(BikeMissionCanvas game, String name) throws Exception {
		return Emulator.get(game.sound, name);
	}

	@Test
	public void musicFollowsTheMenusTheRideAndTheSoundOption() throws Exception {
		final BikeMissionCanvas game = Emulator.start("");
		Emulator.toMainMenu(game);

		Emulator.choose(game, 18 | 9 << 10, 9);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, game.getOption(4));
		assertEquals(true, sound(game, "muted"));
		assertEquals(false, sound(game, "playing"));
		Emulator.press(Emulator.FIRE);
		assertEquals(1, game.getOption(4));
		Emulator.waitFor("the menu music", () -> sound(game, "soundIndex").equals(1) && sound(game, "playing").equals(true));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(game, 6);

		Emulator.toTutorialBriefing(game);
		Emulator.choose(game, 26, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the ride", () -> game.gameState == 9);
		Emulator.waitFor("the ride music", () -> sound(game, "soundIndex").equals(2) && sound(game, "playing").equals(true));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the pause", () -> game.gameState == 11);
		assertEquals(true, sound(game, "paused"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the ride again", () -> game.gameState == 9 && sound(game, "paused").equals(false));
	}
}
