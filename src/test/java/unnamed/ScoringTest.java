package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Rider, on a rider of its own: tricks, flips, wheelies, banking on landing, nitro and a crash. */
public class ScoringTest {
	private static Track ground;

	@BeforeClass
	public static void start() throws Exception {
		BikeMissionCanvas game = Emulator.start("");
		Emulator.toMainMenu(game);
		Emulator.choose(game, 18 | 19 << 10, 19);
		Emulator.press(Emulator.FIRE); // mission 5's briefing: its course is set up, flat for its first 240 px
		Emulator.waitForScreen(game, 13);
		// The game is held for the whole class, so only these tests move the Racers; release()
		// lets it go.
		Emulator.hold(true);
		ground = (Track) Emulator.get(game, "courseTrack");
	}

	@AfterClass
	public static void release() throws Exception {
		Emulator.hold(false);
	}

	/** The slowest bike settled on the ground at x 100 px, in a mission that scores everything. */
	private static Racer rider() {
		Racer r = new Racer(0, 0, 0);
		// 102400 is 100 px in Q10.
		r.start(102400, ground);
		// -1 sets every mode flag, so every kind of score counts.
		r.setModeFlags(-1);
		// Five ticks let the bike settle on the ground.
		for (int i = 0; i < 5; i++)
			r.update(ground);
		return r;
	}

	/** Lifts the rider 2000 px, where it stays in the air long enough for a few tricks. */
	private static void lift(Racer r) {
		// 2048000 is 2000 * 1024. It is negative because y grows downward.
		r.body.move(0, -2048000);
		r.update(ground);
	}

	private static String line(Rider r) {
		// The lines form a ring of 3, and the newest is at (start + count - 1) % 3. For example,
		// start 2 and count 2 give 0.
		return new String(r.getLines()[(r.getLineStart() + r.getLineCount() - 1) % 3]);
	}

	/** One tick in the air with the given trick key (Rider.handleTrickInput's inputs). */
	private static void air(Racer r, int input) {
		r.handleTrickInput(input);
		r.update(ground);
	}

	@Test
	public void aGroupOpensInTheAirAndADirectionPicksItsTrick() {
		Racer r = rider();
		lift(r);
		assertTrue(r.isInAir());
		air(r, 64); // Up: group 1 needs a full nitro bar
		assertFalse(r.isChoosingTrick());
		air(r, 1024); // Fire: group 0, time slows down while choosing
		assertTrue(r.isChoosingTrick());
		assertEquals(716, r.getTimeStep());
		air(r, 256); // Left: trick 0
		assertFalse(r.isChoosingTrick());
		// Trick 0 is worth 7000.
		assertEquals(7000, r.getLevelScore());
		assertEquals(FontSupport.getText(340), line(r));
		assertEquals(1, r.getState());

		// This waits until the trick's state 1 ends, at most 30 ticks.
		for (int i = 0; i < 30 && r.getState() == 1; i++)
			air(r, 0);
		air(r, 1024);
		air(r, 256); // the same trick again scores half
		// 7000 + 3500 = 10500.
		assertEquals(10500, r.getLevelScore());
		for (int i = 0; i < 30 && r.getState() == 1; i++)
			air(r, 0);
		air(r, 1024);
		air(r, 64); // Up: trick 2 is locked at first
		assertEquals(10500, r.getLevelScore());
		air(r, 1024);
		for (int i = 0; i < 30; i++)
			air(r, 0); // a group closes when nothing is picked in 30 ticks
		assertFalse(r.isChoosingTrick());

		r.nitro = 1024; // a full nitro bar, which group 1 costs
		air(r, 64);
		air(r, 256);
		// The group 1 trick is worth 15000.
		assertEquals(10500 + 15000, r.getLevelScore());
		assertEquals(0, r.nitro);

		r.finish(); // landing banks the combo and fills the meter by the tricks' worth
		assertEquals(25500, r.getTotalScore());
		assertEquals(0, r.getLevelScore());
		assertEquals(512 + 256 + 768, r.nitro);
	}

	/** Turns the bike by the given eighths of a turn, sampling its direction after each, as a tick in the air does. */
	private static void turn(Racer r, int eighths) {
		for (int i = 0; i < eighths; i++) {
			// 724 / 1024 is about 0.707, the cosine and sine of 45 degrees, so each call turns an
			// eighth.
			r.body.rotate(new Point(724, 724));
			r.sampleFlipDirection();
		}
		// updateScoring only counts the turn as a flip while the bike is in the air.
		r.inAir = true;
		r.updateScoring();
	}

	@Test
	public void aFullTurnInTheAirIsAFlip() {
		Racer r = rider();
		r.armFlip(); // on take-off
		turn(r, 4);
		assertEquals(0, r.flipCount);
		turn(r, 4);
		assertEquals(1, r.flipCount);
		assertEquals(2500, r.getLevelScore());
		assertEquals(FontSupport.getText(322), line(r));

		r.setModeFlags(4); // a flip mission counts the flips
		turn(r, 8);
		// In a flip mission the second flip adds 1, not 2500.
		assertEquals(2501, r.getLevelScore());
		assertEquals(FontSupport.getText(323), line(r));
	}

	@Test
	public void aWheelieScoresByItsLength() {
		Racer r = rider();
		Point rear = new Point();
		r.body.getInterpolatedPos(5, rear);
		// scoreWindow marks where the wheelie began, this far behind the rear wheel. 50 << 6 is
		// 3200, about 3 px.
		r.scoreWindow = rear.x - (50 << 6); // on the rear wheel for 3 px: too short
		r.updateScoring();
		assertEquals(0, r.getLevelScore());
		r.scoreWindow = rear.x - (1024 << 6); // 64 px
		r.updateScoring();
		assertEquals(100, r.getLevelScore());
		assertEquals(FontSupport.getText(321), line(r));
	}

	@Test
	public void nitroSpendsABarAndACrashLosesTheCombo() {
		Racer r = rider();
		r.nitro = 2048;
		// 0x20 << 8 is 8192. Each boost costs one bar of 1024, so 2048 becomes 1024.
		r.applyTilt(0x20 << 8); // Right
		assertEquals(1024, r.nitro);
		assertTrue(r.isBoosting());
		r.applyTilt(0x20 << 8); // held: no second bar while the boost lasts
		assertEquals(1024, r.nitro);

		lift(r);
		air(r, 1024);
		air(r, 256);
		assertEquals(7000, r.getLevelScore());
		r.crash();
		assertTrue(r.isCrashed());
		// A crash drops the combo and the whole nitro meter, so finish() banks nothing.
		assertEquals(0, r.getLevelScore());
		assertEquals(0, r.nitro);
		r.finish();
		assertEquals(0, r.getTotalScore());
	}
}
