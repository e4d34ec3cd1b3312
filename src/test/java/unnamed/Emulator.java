package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/** Starts core.Tinlet in a headless MicroEmulator in this JVM, and types keys on its canvas. */
final class Emulator {
	/**
	 * Navigation and soft keys are negative codes; digit and star keys are passed as their
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static BikeMissionCanvas start(String extraProperties) throws Exception {
		// extraProperties is appended as it stands, so each of its lines must end in \n.
		File jad = File.createTempFile("BikeMission", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: BikeMission,,core.Tinlet\nMIDlet-Name: BikeMission\nMIDlet-Vendor: BikeMission\n"
				+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ extraProperties);
		w.close();
		// The MIDlet is loaded by the system class loader, the one these tests run on, so
		// GameApp.instance read here is the running game's.
		Headless.main(new String[] { "--appclassloader", "system", "core.Tinlet", "--propertiesjad", jad.getPath() });
		// The game sets the instance and its midlet as it starts, so both are polled.
		waitFor("the game", () -> GameApp.instance != null && GameApp.instance.midlet != null);
		return (BikeMissionCanvas) GameApp.instance;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		waitFor(what, 20, c);
	}

	static Canvas canvas() {
		return (Canvas) Display.getDisplay(GameApp.instance.midlet).getCurrent();
	}

	static void key(String method, int keyCode) throws Exception {
		// keyPressed and keyReleased are protected in Canvas, so they are called through
		// reflection on the shown canvas.
		Method m = Canvas.class.getDeclaredMethod(method, int.class);
		m.setAccessible(true);
		m.invoke(canvas(), keyCode);
	}

	/** Waits until the game shows the given screen and has finished entering it. */
	static void waitForScreen(BaseScreen game, int screen) throws Exception {
		// Entered means no screen pending (-1) and the transition at rest (0); 150 ms more pass
		// before any key is sent.
		waitFor("screen " + screen, () -> game.currentIndex == screen && get(game, "pendingIndex").equals(-1)
				&& get(game, "transitionDirection").equals(0));
		Thread.sleep(150);
	}

	/** From the start through the sound question (first answer: on) and the splashes to the main menu. */
	static void toMainMenu(BikeMissionCanvas game) throws Exception {
		waitForScreen(game, 4);
		press(FIRE);
		waitFor("the splash", () -> game.currentIndex == 1);
		press(SOFT_LEFT);
		waitForScreen(game, 6);
	}

	/** Moves the menu's focus down to the item with the given click action. */
	static void focusItem(BikeMissionCanvas game, int action) throws Exception {
		// At most 16 steps down; if the action is not reached by then, the assert fails.
		for (int i = 0; i < 16 && ((GuiElement) get(game, "focusedItem")).getClickAction() != action; i++)
			press(DOWN);
		assertEquals(action, ((GuiElement) get(game, "focusedItem")).getClickAction());
	}

	/** Moves the focus to the item with the given click action, chooses it and waits for the screen it leads to. */
	static void choose(BikeMissionCanvas game, int action, int screen) throws Exception {
		focusItem(game, action);
		press(FIRE);
		waitForScreen(game, screen);
	}

	/** From the main menu to the briefing of the tutorial's first mission, past its hint card. */
	static void toTutorialBriefing(BikeMissionCanvas game) throws Exception {
		choose(game, 18 | 18 << 10, 18);
		press(FIRE);
		waitForScreen(game, 29);
		press(SOFT_LEFT);
		waitForScreen(game, 13);
	}

	/** Presses and releases a key, then lets the game see it for a few frames. */
	static void press(int keyCode) throws Exception {
		key("keyPressed", keyCode);
		// Each press takes 320 ms: 120 ms between press and release, then 200 ms after.
		Thread.sleep(120);
		key("keyReleased", keyCode);
		Thread.sleep(200);
	}

	/** Waits up to the given seconds for the condition: 20 s by default, longer for a ride to the finish. */
	static void waitFor(String what, int seconds, Condition c) throws Exception {
		// 1000L makes the product a long: 20 s is 20000 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Finds a private field of the object, declared in its class or a super class, and opens it. */
	private static java.lang.reflect.Field declared(Object o, String name) throws Exception {
		// Walks up from the object's own class; the loop ends by returning the field or by
		// rethrowing once no super class is left.
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** Reads a private field of the object, declared in its class or a super class. */
	static Object get(Object o, String name) throws Exception {
		return declared(o, name).get(o);
	}
	/**
	 * Holds the game's frame loop (true) or lets it run on (false). A test calls into the game only while it is held:
	 * the table reads (ResourceManager.getValueAt) share one cache, which two threads at once would corrupt.
	 */
	static void hold(boolean on) throws Exception {
		GameApp game = GameApp.instance;
		if (!on) {
			game.resume();
			return;
		}
		// Setting paused is not enough: the loop counts as held only once its thread is WAITING,
		// so no frame is part-way through a table read.
		game.paused = true;
		Thread loop = (Thread) get(game, "thread");
		waitFor("the held loop", () -> loop.getState() == Thread.State.WAITING);
	}

	/** Sets a private field of the object, declared in its class or a super class. */
	static void set(Object o, String name, Object value) throws Exception {
		declared(o, name).set(o, value);
	}
	/** Calls a private method of the object, found by its name and argument count in its class or a super class. */
	static Object call(Object o, String name, Object... args) throws Exception {
		// The first method with the name and argument count wins, subclass before super class;
		// overloads with the same count are not told apart.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
	}
}
