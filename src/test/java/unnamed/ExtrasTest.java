package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The more-games link, the cheat bindings and exit, with a link set in the JAD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
	/**
	 * Static, since the tests run in name order, a_ to e_, on one game, and each starts where the
	 * one before left off.
	 */
	private static BikeMissionCanvas game;
	private static String requested;

	@BeforeClass
	public static void start() throws Exception {
		// With a link in DCHOC-GMG-0, more games (action 58) leads to screen 7; without one,
		// neither 7 nor 8 opens.
		game = Emulator.start("DCHOC-GMG-0: http://localhost/games\n");
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Wraps the running host: platformRequest's URL is recorded, and every call still goes on
		// to the real host.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest"))
							requested = (String) args[0];
						return m.invoke(host, args);
					}
				}));
		Emulator.toMainMenu(game);
	}

	@Test
	public void a_moreGamesOpensTheLinkAfterItsConfirm() throws Exception {
		Emulator.choose(game, 58, 7);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the platform request", () -> requested != null);
		assertEquals("http://localhost/games", requested);
	}

	@Test
	public void b_cheatKeysToggleTheirCheats() throws Exception {
		Emulator.press('1');
		assertTrue(game.isCheatActive(6));
		Emulator.press('1');
		assertFalse(game.isCheatActive(6));
		// Twenty-one presses of * with no release turn cheat 0 on.
		for (int i = 0; i < 21; i++)
			Emulator.key("keyPressed", '*');
		assertTrue(game.isCheatActive(0));
	}

	/** Flag 0 (turned on by the taps above): the ride shows its frame rate on one line and runs to the finish. */
	@Test
	public void c_frameRateFlagRideRunsToTheFinish() throws Exception {
		Emulator.waitForScreen(game, 6);
		Emulator.toTutorialBriefing(game);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 25);
		// Half a second passes before text 318 is read; it holds a number and a bracketed number,
		// such as 25(30).
		Thread.sleep(500);
		assertEquals(318, game.rootItem.findByComponentId(2).getTextResource());
		assertTrue(FontSupport.getText(318).matches("\\d+\\(\\d+\\)"));
		// A ride to the finish takes longer than the default 20 s, so it gets 60 s.
		Emulator.waitFor("the results", 60, () -> game.currentIndex == 15);
		Emulator.waitForScreen(game, 15);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	/**
	 * Key 7 unlocks the bikes and the locked Master group; the bike screen rates bike 0 one circle a stat and bike 3
	 * five, and the bike chosen there is ridden; key 0 finishes the group's first mission with gold.
	 */
	@Test
	public void d_unlockBikeChoiceAndGoldKeys() throws Exception {
		Emulator.waitForScreen(game, 6);
		Emulator.press('7');
		// isBikeUnlocked is private, so it is reached by name through reflection.
		assertTrue((Boolean) Emulator.call(game, "isBikeUnlocked", 1));
		Emulator.choose(game, 18 | 23 << 10, 23);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 13);
		Emulator.choose(game, 18 | 12 << 10, 12);
		assertArrayEquals(new int[] { 1, 1, 1 }, fullCircles());
		// 48 | 3 << 10 is 3120, bike 3's entry on the bike screen.
		Emulator.focusItem(game, 48 | 3 << 10);
		assertArrayEquals(new int[] { 5, 5, 5 }, fullCircles());
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 13);
		assertEquals(3, game.getOption(0));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the ride", () -> game.gameState == 9);
		assertEquals(3, game.playerRider.bikeIndex);
		Emulator.press('0');
		Emulator.waitForScreen(game, 15);
		assertEquals(3, game.missionResult);
		// missionRecords holds seven ints a mission: 41 * 7 + 1 = 288, where 3 marks gold.
		assertEquals(3, ((int[]) Emulator.get(game, "missionRecords"))[41 * 7 + 1]);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	/** The full circles (frame 0 of sprite row 1) on each of the bike screen's three stat rows. */
	private static int[] fullCircles() throws Exception {
		GuiElement rows = game.rootItem.findByComponentId(58);
		int[] full = new int[3];
		for (int i = 0; i < 3; i++)
			for (int k = 0; k < 5; k++)
				if (Emulator.get(rows.getChild(i).findByComponentId(61).getChild(k), "imageRes")
						.equals(ResourceManager.packIndex(1, 0)))
					full[i]++;
		return full;
	}

	@Test
	public void e_exitStoresTheOptionsAndEndsTheMidlet() throws Exception {
		Emulator.waitForScreen(game, 6);
		Emulator.choose(game, 18 | 31 << 10, 31);
		// A lone keyPressed: press() would look up the canvas through GameApp.instance for the
		// release, and that is null once the MIDlet has ended.
		Emulator.key("keyPressed", Emulator.FIRE);
		Emulator.waitFor("the end", () -> GameApp.instance == null);
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("BIKEMISSION_opt"));
	}
}
