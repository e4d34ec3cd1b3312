package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The packer's output read back through ResourceManager, and the text and key rules that rest on it. */
public class ResourceDataTest {
	private static BikeMissionCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Emulator.start("");
		// Every test here reads from ResourceManager, so the boot pack must be loaded before any
		// of them runs.
		Emulator.waitFor("res.bin", () -> ResourceManager.isBootstrapped());
	}

	@Test
	public void readsEachKindOfResource() {
		// the boot pack /g0.bin: the menu configuration names the component tables
		assertEquals(71, ResourceManager.getValue(123, 3));
		// an int table: the key table binds Fire to the fire key bit, Up to the up bit
		assertEquals(3, ResourceManager.getWidth(113));
		// Shift binds tighter than |, so this is 7 | (0x20 << 10), which is 7 + 32768 = 32775:
		// action 7 with the key bit from bit 10 up.
		assertEquals(7 | 0x20 << 10, game.findKeyAction(-5));
		assertEquals(7 | 0x2 << 10, game.findKeyAction(-1));
		// short tables: quarter sine and arc tangent
		assertEquals(1024, FixedMath.sin(256));
		assertEquals(128, ResourceManager.getShorts(26)[16]);
		// a byte table: the HUD strokes are grid points 0..8
		byte[] strokes = ResourceManager.getBytes(9);
		// Only the first 248 entries are checked, so the table may be longer.
		assertTrue(strokes.length >= 248);
		for (int i = 0; i < 248; i++)
			assertTrue(strokes[i] >= 0 && strokes[i] <= 8);
		// an image in the pack, and one from its own /r{id}.bin
		assertEquals(14, ResourceManager.getImage(84).getHeight());
		// Resource 83 is not loaded yet, so the next call must fetch it from its own file.
		assertFalse(ResourceManager.isLoaded(83));
		assertEquals(16, ResourceManager.getImage(83).getWidth());
		// a strip of frames in their own colours: the bike stat circle full (frame 0, y 0) and empty (frame 1, y 8)
		int[] full = new int[1], empty = new int[1];
		// Each call reads one pixel, at x 0 and either y 0 or y 8.
		ResourceManager.getImage(14).getRGB(full, 0, 1, 0, 0, 1, 1);
		ResourceManager.getImage(14).getRGB(empty, 0, 1, 0, 8, 1, 1);
		assertNotEquals(full[0], empty[0]);
	}

	@Test
	public void textsTakeArgumentsLinksAndBreakIntoLines() {
		assertTrue(FontSupport.getText(327).indexOf("xx") >= 0);
		FontSupport.setArgument(0, "9.9");
		FontSupport.linkText(152, 100);
		assertTrue(FontSupport.getText(152).indexOf("9.9") >= 0);
		assertEquals("1:01.23", FontSupport.formatTime(61230));
		assertEquals("12,345", FontSupport.formatNumber(12345));

		short[] lines = FontSupport.wrapText(450, 0, 60);
		assertTrue(lines[0] > 1);
		assertEquals(0, lines[1]);
		assertTrue(FontSupport.wrapWidth(450, lines, 0) <= 60);
		assertEquals(lines[0] * FontSupport.getFontHeight(0), FontSupport.heightOf(lines, 0));
	}
}
