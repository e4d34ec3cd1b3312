/*
 * Plays mission 5 to gold, restarts the MIDlet on the same record stores and checks that the
 * medal, stars and unlock remain; then covers reset progress, star rewards, reading shorter saved
 * records, and the options store. The tests run in name order and share the static game, so each
 * depends on the screen and stored state the one before left: b_ switches sound off and leaves the
 * options focused on reset progress, and e_ relies on both. restart() stops the running instance,
 * zeroes two ResourceManager statics and starts the MIDlet anew before rebinding game, while
 * write() replaces one store slot with a single raw record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Results of a won mission, its stars and unlock kept over a restart; reset progress; the options store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	/**
	 * Shared by every test in order; restart() replaces it with the new instance, so it must not
	 * be cached elsewhere.
	 */
	private static BikeMissionCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start("");
		Emulator.toMainMenu(game);
	}

	@Test
	public void a_aWonMedalItsStarsAndUnlockAreThereAfterARestart() throws Exception {
		// mission 5, first of group 1, is won with gold when no key is pressed
		Emulator.choose(game, 18 | 19 << 10, 19);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 13);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 5);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the results", 90, () -> game.currentIndex == 15);
		Emulator.waitForScreen(game, 15);
		GuiElement root = game.rootItem;
		assertEquals(153, root.findByComponentId(67).getTextResource());
		assertTrue(game.evaluateCondition(29 | 3 << 10));
		assertEquals(3, root.findByComponentId(63).getChildCount());
		assertEquals(1, root.findByComponentId(65).getChildCount());
		// Text 29 names the mission that the gold opened, the fourth of this group.
		assertEquals("New mission: Beginner-4", FontSupport.getText(29));
		assertTrue(FontSupport.getText(152).startsWith(FontSupport.getText(84)));
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForScreen(game, 34);

		// Records hold seven ints per mission with slot 1 the medal, so mission 5's gold sits at 5
		// * 7 + 1 = 36.
		restart();
		assertEquals(3, ((int[]) Emulator.get(game, "missionRecords"))[5 * 7 + 1]);
		// One gold is worth three stars here, starting from none.
		assertEquals(3, Emulator.get(game, "starCount"));
		Emulator.choose(game, 18 | 19 << 10, 19);
		GuiElement list = game.rootItem.findByComponentId(22);
		// The gold icon comes from int table 68 at index 3 * 3 + 1 = 10.
		assertEquals(ResourceManager.getInts(68)[3 * 3 + 1], Emulator.get(list.getChild(0).getChild(0), "imageRes"));
		// List item 3 is mission 8: its click action carries 8 above the low ten bits, and it is
		// now enabled while item 4 stays locked.
		assertEquals(28 | 8 << 10, list.getChild(3).getClickAction());
		assertTrue(list.getChild(3).isEnabled());
		assertFalse(list.getChild(4).isEnabled());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForScreen(game, 6);
	}

	@Test
	public void b_resetClearsProgressAndRecordsButKeepsTheOptions() throws Exception {
		Emulator.choose(game, 18 | 9 << 10, 9);
		// Sound off here is what b_ checks as option 4 and e_ finds in the stored options.
		Emulator.press(Emulator.FIRE); // sound off
		Emulator.choose(game, 18 | 28 << 10, 28);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 9);
		assertEquals(0, ((int[]) Emulator.get(game, "missionRecords"))[5 * 7 + 1]);
		assertEquals(0, Emulator.get(game, "starCount"));
		Emulator.hold(true);
		assertFalse(game.evaluateCondition(21 | 8 << 10));
		Emulator.hold(false);
		// Slots 1 and 2 (progress and highscores, as d_ writes them) are deleted, while slot 0,
		// the options, stays.
		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		String[] names = ResourceManager.getRmsNames();
		assertFalse(stores.contains(names[1]) || stores.contains(names[2]));
		assertTrue(stores.contains(names[0]));
		assertEquals(0, game.getOption(4));
	}

	@Test
	public void c_starsUnlockEachRewardTheyReach() throws Exception {
		Emulator.hold(true);
		// 1 + 3 = 4 stars passes the thresholds at 2 and 4, so two panels are queued.
		Emulator.set(game, "starCount", 1);
		Emulator.call(game, "addStars", 3);
		Vector<?> panels = (Vector<?>) Emulator.get(game, "unlockedMissionPanels");
		assertEquals(2, panels.size()); // missions 8 and 9 at 2 and 4 stars, the stars counted from 1
		assertEquals(1, ((GuiElement) panels.elementAt(0)).findByComponentId(73).getChildCount());
		assertEquals(2, ((GuiElement) panels.elementAt(1)).findByComponentId(73).getChildCount());
		assertTrue(game.evaluateCondition(21 | 9 << 10));
		assertFalse(game.evaluateCondition(21 | 10 << 10));

		// 25 + 1 = 26 reaches bike 1's threshold exactly.
		Emulator.set(game, "starCount", 25);
		Emulator.call(game, "addStars", 1);
		assertTrue(game.evaluateCondition(23 | 1 << 10)); // bike 1 at 26 stars
		// 16 + 3 = 19 passes trick 5's 18 but not trick 3's.
		Emulator.set(game, "starCount", 16);
		Emulator.call(game, "addStars", 3);
		assertTrue(game.isTrickUnlocked(5)); // trick 5 at 18
		assertFalse(game.isTrickUnlocked(3));
		// 117 + 3 = 120 reaches no mission panel, so the list stays null.
		Emulator.set(game, "starCount", 117);
		Emulator.call(game, "addStars", 3);
		assertNull(Emulator.get(game, "unlockedMissionPanels"));
		// A large negative addition stops the count at 0.
		Emulator.call(game, "addStars", -200);
		assertEquals(0, Emulator.get(game, "starCount"));
		Emulator.hold(false);
	}

	@Test
	public void d_recordsOfAnOlderBuildAreReadAsFarAsTheyFit() throws Exception {
		Emulator.hold(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// An older highscores record: a 40-mission count, then 40 * 7 ints with only index 22,
		// mission 3's medal, set to 2.
		out.writeShort(40); // 40 missions
		for (int i = 0; i < 40 * 7; i++)
			out.writeInt(i == 3 * 7 + 1 ? 2 : 0);
		write(2, bytes.toByteArray());
		Emulator.call(game, "readHighscores");
		assertEquals(2, ((int[]) Emulator.get(game, "missionRecords"))[3 * 7 + 1]);

		bytes.reset();
		// Progress record: trick bits (bit 2), bike bits (bit 1), then a star count of 7, as
		// checked below.
		out.writeInt(1 << 2);
		out.writeInt(1 << 1);
		out.writeInt(7);
		// A counted block of statistics, which the reader skips by its count.
		out.writeShort(20); // 20 statistics: skipped
		for (int i = 0; i < 20; i++)
			out.writeInt(99);
		out.writeShort(24);
		for (int i = 0; i < 24; i++)
			out.writeByte(i == 0 ? 5 : 0);
		write(1, bytes.toByteArray());
		Emulator.call(game, "readProgress");
		assertTrue(game.isTrickUnlocked(2) && game.evaluateCondition(23 | 1 << 10));
		assertEquals(7, Emulator.get(game, "starCount"));
		assertEquals(0, ResourceManager.getValueAt(93, 5, 4));
		assertEquals(5, ResourceManager.getValueAt(109, 0, 5));
		Emulator.hold(false);
	}

	@Test
	public void e_theOptionsAreKeptInTheirStoreAndTheTurnedViewAfterARestart() throws Exception {
		// Focus is still where b_ left it in the options.
		Emulator.press(Emulator.UP); // b_ left the options on reset progress; above it, the orientation
		assertEquals(24 | 7 << 10, ((GuiElement) Emulator.get(game, "focusedItem")).getClickAction());
		Emulator.press(Emulator.FIRE); // turn the screen
		// Turned, the view's width becomes the canvas height.
		assertEquals(Emulator.canvas().getHeight(), game.getViewWidth());
		assertEquals("Screen: rotated", FontSupport.getText(54));
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(game, 3);
		Emulator.press(Emulator.FIRE); // English, the one language
		Emulator.waitForScreen(game, 9);
		Emulator.press(Emulator.SOFT_RIGHT); // leaving the options saves them
		Emulator.waitForScreen(game, 6);
		RecordStore store = RecordStore.openRecordStore("BIKEMISSION_opt", false);
		// The options store's record is eight ints; indices 4, 6 and 7 are checked.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
		store.closeRecordStore();
		int[] options = new int[8];
		for (int i = 0; i < 8; i++)
			options[i] = in.readInt();
		assertEquals(0, options[4]); // sound, switched off in b_
		assertEquals(0, options[6]);
		assertEquals(1, options[7]);

		restart(); // the sound question turns the view as the options say
		assertEquals(Emulator.canvas().getHeight(), game.getViewWidth());
		assertEquals(1, game.getOption(7));
	}

	/** Ends the game and starts it anew on the same record stores, up to its main menu. */
	private static void restart() throws Exception {
		// The instance clears GameApp.instance when it ends, which the wait relies on before a new
		// one starts.
		GameApp.instance.stop();
		Emulator.waitFor("the end", () -> GameApp.instance == null);
		for (String name : new String[] { "rmsLoaded", "addedCount" }) { // a new VM has read no store nor made an image yet
			Field field = ResourceManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Emulator.waitFor("the new game", () -> GameApp.instance != null && GameApp.instance.midlet != null);
		game = (BikeMissionCanvas) GameApp.instance;
		Emulator.toMainMenu(game);
	}

	private static void write(int slot, byte[] record) throws Exception {
		// Deleting first leaves the store holding just this one record.
		ResourceManager.deleteRms(slot);
		RecordStore store = RecordStore.openRecordStore(ResourceManager.getRmsNames()[slot], true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
	}
}
