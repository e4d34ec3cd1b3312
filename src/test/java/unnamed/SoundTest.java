package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import sound.mmapi_single.SoundSingle;

/** The menu music in the menus once the sound is switched on, the ride music in a ride, its fade on pause, and the sound option;
 * a sound without fade-in back at its volume after a pause. */
public class SoundTest {
	private static Object sound(BikeMissionCanvas game, String name) throws Exception {
		return Emulator.get(game.sound, name);
	}

	@Test
	public void musicFollowsTheMenusTheRideAndTheSoundOption() throws Exception {
		final BikeMissionCanvas game = Emulator.start("");
		Emulator.toMainMenu(game);

		Emulator.choose(game, 18 | 9 << 10, 9);
		// The first press switches the sound off. Option 4 is then 0 and the player is muted.
		Emulator.press(Emulator.FIRE);
		assertEquals(0, game.getOption(4));
		assertEquals(true, sound(game, "muted"));
		assertEquals(false, sound(game, "playing"));
		Emulator.press(Emulator.FIRE);
		assertEquals(1, game.getOption(4));
		// Sound 1 is the menu music.
		Emulator.waitFor("the menu music", () -> sound(game, "soundIndex").equals(1) && sound(game, "playing").equals(true));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(game, 6);

		Emulator.toTutorialBriefing(game);
		Emulator.choose(game, 26, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the ride", () -> game.gameState == 9);
		// Sound 2 is the ride music.
		Emulator.waitFor("the ride music", () -> sound(game, "soundIndex").equals(2) && sound(game, "playing").equals(true));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("the pause", () -> game.gameState == 11);
		assertEquals(true, sound(game, "paused"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the ride again", () -> game.gameState == 9 && sound(game, "paused").equals(false));

		// a sound with no fade-in (the title tune) comes back at its own volume after a pause has faded it out
		Emulator.hold(true);
		SoundSingle title = new SoundSingle();
		title.startTrack(118);
		title.playNow(0);
		title.pause();
		// Eleven updates are enough for the pause to fade the volume to 0.
		for (int i = 0; i < 11; i++)
			title.update();
		assertEquals(0, Emulator.get(title, "appliedVolume"));
		title.play(0);
		// The volume comes back to the one table 118 gives the track, at row 0, column 4.
		assertEquals(ResourceManager.getValueAt(118, 0, 4), Emulator.get(title, "appliedVolume"));
		title.release();
	}
}
