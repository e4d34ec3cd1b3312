package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet creates the game, shows its canvas, gives it the screen's size and its keys. */
public class StartTest {
	@Test
	public void startsTheGameOnItsCanvasWithSizeAndKeys() throws Exception {
		Game game = Emulator.start("");
		// The class is checked by name.
		assertEquals("game2d.Game2d", game.getClass().getName());
		Emulator.waitFor("the canvas", () -> Emulator.canvas() instanceof CanvasImpl);
		Emulator.waitFor("the size", () -> game.viewWidth > 0);
		assertEquals(Emulator.canvas().getWidth(), game.viewWidth);
		assertEquals(Emulator.canvas().getHeight(), game.viewHeight);

		Emulator.key("keyPressed", Emulator.FIRE);
		// 0x20 is Fire's bit in heldKeys, the bit the key table binds Fire to.
		assertEquals(0x20, game.heldKeys & 0x20);
	}
}
