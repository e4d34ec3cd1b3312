package core.canvas.midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.CanvasImpl;
import unnamed.Game;

/**
 * The MIDP 2.0 canvas: gives the game its size, its graphics and its keys.
 */
public class CanvasMIDP20Game extends GameCanvas implements CanvasImpl {
	/** Key codes of the left and right soft keys on most phones and in MicroEmulator */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Game game;

	/** The game draws here; turned a quarter on the screen when its view is turned */
	private Image buffer;

	public CanvasMIDP20Game() {
		// false lets key events reach keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
	}

	public void setGame(Game game) {
		this.game = game;
		game.sizeChanged(getWidth(), getHeight());
	}

	public Graphics obtainGraphics() {
		// The buffer is square with the longer side, so the view fits whether it is turned or not.
		// A new one is made on every call.
		int side = Math.max(getWidth(), getHeight());
		buffer = Image.createImage(side, side);
		return buffer.getGraphics();
	}

	public void flushGraphics() {
		Graphics g = getGraphics();
		// A view as wide as the screen is copied straight. Any other width is drawn turned a
		// quarter.
		if (game.viewWidth == getWidth())
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(buffer, 0, 0, game.viewWidth, game.viewHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
		super.flushGraphics();
	}

	protected void sizeChanged(int w, int h) {
		if (game != null)
			game.sizeChanged(w, h);
	}

	protected void keyPressed(int keyCode) {
		if (game == null)
			return;
		// Each soft key is first offered to queueAction. Only keys it does not take are handled at
		// once.
		if (game.queueAction(keyCode, SOFT_LEFT, 0x40000) || game.queueAction(keyCode, SOFT_RIGHT, 0x280000))
			return;
		game.handleAction(game.findKeyAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		if (game == null)
			return;
		int action = game.findKeyAction(keyCode);
		// Only actions with op 7 react to release: they are sent again as op 8 with the same
		// parameter bits.
		if ((action & Game.OPMASK) == 7)
			game.handleAction(8 | (action & ~Game.OPMASK));
	}

	protected void hideNotify() {
		if (game != null)
			game.onPause();
	}

	protected void showNotify() {
		if (game != null)
			game.onResume();
	}
}
