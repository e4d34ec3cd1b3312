package core;

import javax.microedition.midlet.MIDlet;

import unnamed.BikeMissionCanvas;
import unnamed.GameApp;

/**
 * The MIDlet: creates the game on the first start and hands the host's
 * pause, resume and destroy calls on to it.
 */
public class Tinlet extends MIDlet {
	private static Tinlet instance;

	private GameApp game;

	public Tinlet() {
		instance = this;
	}

	/** The running MIDlet, whose class loader holds the game's data. */
	public static Tinlet getInstance() {
		return instance;
	}

	public static void afterResourceAccess() {
	}

	protected void startApp() {
		if (game == null) {
			game = BikeMissionCanvas.createInstance();
			game.start(this);
		} else {
			game.onResume();
		}
	}

	protected void pauseApp() {
		if (game != null) {
			game.onPause();
			game.paused = true;
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null)
			game.stop();
	}
}
