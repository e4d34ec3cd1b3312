/*
 * Runs a bike game's screens and missions. setState and onRender step through startup (splash
 * timers, language choice) into menu state 8. handleAction turns packed opcode messages from GUI
 * elements into screen changes, sound changes and mission starts, and evaluateCondition answers
 * the conditions those screens test. Progress is kept in several places: star count, bike and
 * trick bitmasks, and seven ints per mission in missionRecords, all read from and written to
 * record stores 1 and 2. Stats live in column 4 of table 93 and reached goals in column 5 of table
 * 109. During a ride, onRender turns accumulated rider time into whole ticks, feeds keys to the
 * player rider, checks the finish line, goals and medals, and drawHud paints stroke-glyph digits
 * and nitro bars. loadMissionState sets pendingMission and the briefing texts, which action
 * handlers read before calling startMission and setupMission.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;


/**
 * createInstance obtains the concrete subclass through GameApp.createObject by class name; that
 * subclass supplies simulate and must have playerRider set before startMission runs.
 */
public abstract class BikeMissionCanvas extends BaseScreen {

	/**
	 * Fixed-point shift: many values here are scaled by 1 << 10 = 1024, so 1024 stands for 1.0 and
	 * 512 for one half.
	 */
	private static final int DIGITS_FRAC = 10;
	/**
	 * Fraction bits of a fixed-point value (1024 - 1); fillTriangle adds it before shifting to
	 * round a coordinate up to the next pixel row.
	 */
	private static final int DIGITS_FRAC_MASK = 1023;
	/**
	 * Size of each digit buffer; toDigits fills from index 8 backwards, so nine decimal digits
	 * fit.
	 */
	private static final int MAX_DIGITS = 9;

	/**
	 * Time at which the splash with sound was shown
	 */
	private long startTime;

	/**
	 * Progress records, seven values per mission:
	 * index 1 holds the medal, index 3 the best result.
	 */
	private int[] missionRecords;

	/**
	 * Fifty empty slots, replaced by readHighscores each time; getMissionData returns a slot as it
	 * stands.
	 */
	private byte[][] missionData;
	/**
	 * Fifty slots allocated by the constructor and returned unchanged by getMissionDescription.
	 */
	private byte[][] missionDescriptions;

	/**
	 * Defines whether we are currently in ride or mission mode
	 */
	private boolean rideMode;

	/**
	 * True when the run was started with costChoice 3; isPlaying is then false.
	 */
	private boolean freeRide;

	/**
	 * Values 1 to 7 are the startup sequence that onRender advances. 8 is menu navigation, 9 a
	 * ride that takes player keys and tricks, 10 a ride that only checks the finish, 11 paused, 13
	 * interrupted by action 33. State 12 saves and then switches straight to 8.
	 */
	public int gameState;

	/**
	 * Recorded by action 40 when condition 5 holds; while it equals gameState, onRender stops
	 * waiting for the startup timers.
	 */
	private int previousScreenState;

	public int trackMinX;

	public int trackMaxX;

	/**
	 * Riders updated every tick; slot 0 holds the player rider
	 */
	public Rider[] ghostRiders;

	/**
	 * Player rider associated with the game.
	 */
	public Rider playerRider;

	/**
	 * Passed to every ghost rider's update each tick and to the rider's render on crossing the
	 * finish.
	 */
	public Track courseTrack;

	public int loadedCourse = -1;

	/**
	 * Start and finish x come from the course's preset table row selected by mission column 7, or
	 * are -1 when the mission has no preset.
	 */
	public int startLineX;

	public int finishLineX;

	/**
	 * Set once checkRiderFinished has evaluated the player's result. It keeps finishMission from
	 * evaluating again and hides the nitro HUD.
	 */
	private boolean missionLoaded;

	/**
	 * Set by finishMission; onRender calls finishMission(-1) only while this is false, so a run
	 * ends once.
	 */
	private boolean missionFinished;

	/**
	 * Number of checkGoals calls still to skip after a goal was reached (90 each time); condition
	 * 14 reports whether it is positive.
	 */
	private int blinkCountdown;

	/**
	 * Goal row, 0 to 23, that the next checkGoals call examines; it wraps to 0 after 23.
	 */
	private int blinkIndex;

	/**
	 * True when mission column 2 (the group) is zero; such missions award no stars and force bike
	 * 0.
	 */
	private boolean isTutorial;

	/**
	 * Trick bits OR'd from mission columns 8 to 10 for tutorial missions; isTrickUnlocked treats
	 * them as unlocked, and setupMission clears them per run.
	 */
	private int bonusFlags;

	/**
	 * Rider time step of the current frame, added to timeAccumulator.
	 */
	private int frameTime2;

	/**
	 * Sub-tick accumulator
	 */
	private int timeAccumulator;

	private int tickCounter;

	public int fastTicks;

	public int slowTicks;

	/**
	 * Number of simulation frames to advance
	 */
	private int tickBudget;

	/**
	 * Index of currently active mission
	 */
	public int currentMission;

	/**
	 * Mission column 12. Screen 29 shows it as a text resource id, and action 49 opens screen 29
	 * when it is non-negative.
	 */
	private int missionTargetTicks;

	/**
	 * Result of last played mission attempt:
	 *  0:	No medal (failed)
	 *  1:	Bronze medal
	 *  2:	Silver medal
	 *  3: 	Gold medal
	 */
	public int missionResult;

	/**
	 * Set by checkBestResult when the run beat the stored best; evaluateResult clears it before
	 * each scored evaluation.
	 */
	private boolean newBestTime;

	/**
	 * True when the stored best result of the pending mission is positive; zero means nothing
	 * stored yet.
	 */
	private boolean hasBestTime;

	/**
	 * Number of stars earned by playing last mission
	 */
	private int starsEarned;

	/**
	 * One bit per trick index 0 to 11; readProgress always sets bits 0, 1, 4 and 8 before OR-ing
	 * the stored mask.
	 */
	private int unlockedTricks;

	/**
	 * Bitflags of bikes unlocked, each bit represents the index of a bike that has been unlocked
	 */
	private int unlockedBikes;

	/**
	 * Collected stars; addStars clamps it at zero, and unlock checks compare it with column 3 of
	 * reward table 107.
	 */
	private int starCount;

	/**
	 * Panels of the rewards unlocked by the last mission
	 */
	private Vector unlockedMissionPanels;

	/**
	 * True when loadMissionState found a reward not yet reached; condition 28 reports it.
	 */
	private boolean hasSkipOption;

	/**
	 * Mission prepared by loadMissionState and started by actions 28, 29 to 31 and 49.
	 */
	private int pendingMission;

	/**
	 * Column 0 (kind) of the pending mission, set in loadMissionState; missionKind holds the same
	 * column for the mission actually started.
	 */
	private int missionType;

	/**
	 * Group of the last entered mission. It starts at -1 so the first action 32 always searches
	 * the menu list.
	 */
	private int lastAccessMission = -1;

	/**
	 * Screen index that action 45 reopens. Action 44 stores the current screen here. Action 32
	 * stores the row index found in the menu list, or -1 when no row matches.
	 */
	private int lastAccessBike;

	/**
	 * Column 0 of the current mission, set by startMission in mission play; it selects the medal
	 * rule in evaluateResult.
	 */
	private int missionKind;

	/**
	 * startMission resets it to -1; while non-negative, isPlaying is false and onRender takes the
	 * tick-based path.
	 */
	public int pendingMissionIndex = -1;

	/**
	 * Copy of highlightedBike made by action 49 and stored as option 0.
	 */
	private int confirmedBike;

	/**
	 * Bike index last passed with action 47; the rating circles are drawn for it.
	 */
	private int highlightedBike;

	/**
	 * Track size and center, derived from the viewport in onSizeChanged.
	 */
	private int trackWidth;
	private int trackHeight;
	public int centerX;
	public int centerY;

	/**
	 * HUD widget boxes: 0 to 2 are the icons at the bottom,
	 * 3 to 6 the sprites left, right, above and below the center.
	 */
	private Rect[] hudWidgets;

	/**
	 * Set to 1 for the three bottom boxes.
	 */
	private int[] hudWidgetFlags;

	/**
	 * Key masks of the three bottom boxes; they are among the key codes onRender consumes for
	 * trick input.
	 */
	private int[] hudWidgetMasks;

	/**
	 * Set when action 29 to 31 arrives while screen 34 is current, so state 12 returns to screen
	 * 34 instead of restarting the mission.
	 */
	private boolean playerChoseFallback;

	/**
	 * Copy of the viewport made in onSizeChanged; HUD and digit layout are measured against it.
	 */
	public Rect trackView;

	/**
	 * State saved when the game is interrupted (action 33), set again on continue (action 34); -1 when none
	 */
	private int queuedScreenState = -1;

	/**
	 * Last sound id passed to playSound; action 34 replays it after an interruption, and -1 means
	 * none yet.
	 */
	private int pendingAction = -1;

	/**
	 * Sound id that openConfirmDialog sets to 2; onTransitionEnd applies it as volume and resets
	 * it to -1.
	 */
	private int deferredAction = -1;

	/**
	 * Set when the game is paused in state 9 or 11 or by action 35, cleared when the confirm
	 * dialog opens. With option 4 equal to 1, it makes action 37 open that dialog.
	 */
	private boolean wantsReplay = false;

	/**
	 * Skips the next transition end (set when the pause screen opens)
	 */
	private boolean skipNextTransitionEnd = false;

	/**
	 * Number of record store names that onLoad builds.
	 */
	private int buttonCount = 4;

	/**
	 * Card text ids indexed by the reward slot in addStars.
	 */
	private int[] cardIds = {29, 30, 31, 32};

	/**
	 * One header text per group of four tricks on screen 32.
	 */
	private static final int[] trickGroupHeaderIds = {33, 34, 35};

	/**
	 * Group name text for a trick, indexed by trick >> 2 (trick 5 gives index 1).
	 */
	private static final int[] trickIds = {302, 298, 299};

	/**
	 * Level text for a trick, indexed by trick & 3 (trick 5 gives index 1).
	 */
	private static final int[] trickLevelIds = {300, 301, 298, 299};

	/**
	 * Reused for the debug text so no buffer is allocated per frame.
	 */
	private StringBuffer scratchBuffer = new StringBuffer();

	/**
	 * Pixel offsets of a 3 by 3 grid of glyph points, index = row * 3 + column, filled by
	 * drawDigits for the size being drawn.
	 */
	private int[] hudXOffsets = new int[9];
	private int[] hudYOffsets = new int[9];
	/**
	 * Set to 255 by a crash event and lowered by 8 per HUD frame; the shake radius is 5 * amount
	 * >> 8, so 255 gives 4 pixels.
	 */
	private int shakeAmount;

	/**
	 * Scratch arrays reused by fillTriangle to sort the three vertices by y.
	 */
	private int[] triangleOrder = new int[3];
	private Point[] triangleVertices = new Point[3];

	/**
	 * Fixed-point glyph size of the main HUD number. 6144 gives grid offsets 0, 3 and 6 pixels and
	 * a 9 pixel advance; onSizeChanged rescales it.
	 */
	private int playfieldSize = 6144;

	/**
	 * Fixed-point glyph size of the level score digits, rescaled like playfieldSize.
	 */
	private int speedometerSize = 4096;

	/**
	 * Total score last shown; a different value starts a new digit roll.
	 */
	private int lastSpeedDigits = 0;

	/**
	 * Level score last converted into cadenceDigits, so conversion happens only on change.
	 */
	private int lastCadence = 0;

	/**
	 * Progress of the digit roll, from 0 up to 1024 in steps of 128 per frame. It starts at 1024
	 * so nothing rolls before the first change.
	 */
	private int scrollOffset = 1024;
	/**
	 * Digits shown before the last change and the current ones, both moved to the front of their
	 * buffers.
	 */
	private char[] previousDigits = new char[MAX_DIGITS];
	private char[] lowerDigits = new char[MAX_DIGITS];
	private int previousUpperLength = 0;
	private int upperLength = 3;
	/**
	 * Level score digits, moved to the front like lowerDigits.
	 */
	private char[] cadenceDigits = new char[MAX_DIGITS];
	private int cadenceLength = 0;
	/**
	 * Colours for rider line digits, chosen by the line's objective index clamped to 0..3.
	 */
	private int[] digitColors = {0xffffff, 0xffff00, 0xffa000, 0xff4000};
	/**
	 * Stroke table loaded from resource 9 by initGame: pairs of grid point indices that drawGlyph
	 * joins with lines.
	 */
	private byte[] glyphStrokes;

	/**
	 * Top y of the nitro bars, centred vertically in the bottom icon row.
	 */
	private int hudTop;

	/**
	 * Stars still missing for the next reward, computed by loadMissionState and drawn as star
	 * icons on the briefing screen.
	 */
	private int remainingStars;

	static {
		int[] unusedDefaults = {-1, -1, -1, -1};
	}

	/**
	 * Called by onRender with 1024 for a full step, or with the leftover tick fraction 0..1023
	 * after the whole ticks have run.
	 */
	protected abstract void simulate(int step);

	/**
	 * Registers configuration resource ids with the base screen and allocates two rider slots,
	 * fifty description slots and the track rectangle.
	 */
	public BikeMissionCanvas() {
		setMenuConfigId(123);
		visualOptsId = 96;
		languageTableId = 116;
		cheatId = 70;
		optionsId = 0;
		ghostRiders = new Rider[2];
		missionDescriptions = new byte[50][];
		trackView = new Rect();
	}

	/**
	 * Recomputes the track geometry first, because layoutHud and layoutSpeedometer both read it.
	 */
	public void onSizeChanged(int w, int h) {
		super.onSizeChanged(w, h);

		trackView.assign(viewport);
		trackWidth = trackView.getWidth();
		trackHeight = trackView.getHeight();
		centerX = trackView.getCenterX();
		centerY = trackView.getCenterY();

		ResourceManager.preload(12);

		layoutHud();

		// The smaller side, relative to 240 pixels, in fixed point. A 320 by 480 screen gives 320
		// * 1024 / 240 = 1365, so playfieldSize becomes 1365 * 6144 >> 10 = 8190.
		int size_frac = (Math.min(w, h) << DIGITS_FRAC) / 240;
		playfieldSize = size_frac * 6144 >> DIGITS_FRAC;
		speedometerSize = size_frac * 4096 >> DIGITS_FRAC;
		// Neither size goes below 4096, four pixels per glyph cell pair, on small screens.
		playfieldSize = Math.max(4096, playfieldSize);
		speedometerSize = Math.max(4096, speedometerSize);

		layoutSpeedometer();
	}

	/**
	 * Layouts the HUD widgets
	 */
	private void layoutHud() {
		// Does nothing until resource 67 is loaded; initGame selects those glyphs and calls this
		// again, so the boxes get built either way.
		if (!ResourceManager.isLoaded(67))
			return;

		// The boxes are allocated once and resized in place on later layout calls.
		if (hudWidgets == null) {
			final int C = 12;
			hudWidgets = new Rect[C];
			hudWidgetFlags = new int[C];
			hudWidgetMasks = new int[C];
			for (int i = 0; i < C; ++i)
				hudWidgets[i] = new Rect();
		}

		final int iconW = ResourceManager.getGlyphWidth(2);
		final int iconH = ResourceManager.getGlyphHeight(2);
		final int barsH = ResourceManager.getGlyphHeight(5);

		{
			Rect track = trackView;

			// The icon row ends at 988/1024 of the track height. For a height of 320 that is 308
			// pixels down, minus the icon height.
			final int y1 = track.top + ((988 * track.getHeight()) >> DIGITS_FRAC) - iconH;

			hudTop = y1 + ((iconH - barsH) >> 1);

			// Layout widgets left to right at the bottom
			final int x1 = track.left + ((200 * track.getWidth()) >> DIGITS_FRAC);
			// The middle box is centred on the track.
			final int x2 = track.getCenterX() - iconW / 2 - 1;
			// This works out to x3 = x2 + (x2 - x1), so the three boxes are evenly spaced. drawHud
			// fits the nitro bars into the two gaps between them.
			final int x3 = x2 + iconW + 1 + (x2 - x1 - iconW - 3) + 2;

			hudWidgets[0].set(x1, y1, iconW, iconH);
			hudWidgets[1].set(x2, y1, iconW, iconH);
			hudWidgets[2].set(x3, y1, iconW, iconH);

			hudWidgetMasks[0] = 2080;
			hudWidgetMasks[1] = 258;
			hudWidgetMasks[2] = 16392;

			hudWidgetFlags[0] = 1;
			hudWidgetFlags[1] = 1;
			hudWidgetFlags[2] = 1;
		}

		{
			Rect track = trackView;

			final int cX = track.getCenterX();
			final int cY = track.top + (track.getHeight() - iconH) / 2;

			// The side boxes sit a quarter of the smaller side away from the centre. The vertical
			// distance is limited by the room above two icon heights at the bottom and capped at
			// the same radius.
			final int maxRadius = Math.min(track.getWidth(), track.getHeight()) / 4;
			int extraRadius = track.bottom - iconH * 2 - cY;
			if (extraRadius > maxRadius) {
				extraRadius = maxRadius;
			}

			int w = ResourceManager.getGlyphWidth(6);
			int h = ResourceManager.getGlyphHeight(6);

			// Boxes 3 to 6 hold the four trick icons drawn by drawTrickIcon while the rider
			// chooses a trick.
			hudWidgets[3].set(0, 0, w, h);
			hudWidgets[3].setCenter(cX - maxRadius, cY);

			hudWidgets[4].set(0, 0, w, h);
			hudWidgets[4].setCenter(cX + maxRadius, cY);

			hudWidgets[5].set(0, 0, w, h);
			hudWidgets[5].setCenter(cX, cY - extraRadius);

			hudWidgets[6].set(0, 0, w, h);
			hudWidgets[6].setCenter(cX, cY + extraRadius);
		}
	}

	protected final void onLoad() {
		// Sets record store names only once. They are built from appInfo[0], with null or "NULL"
		// treated as an empty prefix: index 0 gets "_opt", index 2 "_his", and indexes 1 and 3 the
		// bare prefix.
		if (ResourceManager.getRmsNames() == null) {
			String[] params = new String[buttonCount];

			String s = appInfo[0];
			if ("NULL".equals(s) || s == null) {
				s = "";
			}

			params[0] = s + "_opt";
			params[1] = s + "";
			params[2] = s + "_his";
			params[3] = s + "";
			ResourceManager.setRmsNames(params);
		}
	}

	/**
	 * Resolves the link used by actions 58, 59 and condition 32, then enters state 1, which chains
	 * straight to state 2.
	 */
	public final void onStart() {
		super.onStart();

		GameApp app = GameApp.instance;
		LinkResolver.linkUrl = LinkResolver.resolveLink(app.midlet);

		setState(1);
	}

	/**
	 * When audio is switched on after startup, it restarts the music matching the screen: sound 1
	 * if the current screen returns to screen 6, otherwise sound 0.
	 */
	public final void setAudioOn(boolean active) {
		super.setAudioOn(active);
		if (gameState > 7 && active) {
			if (returnScreens[currentIndex] == 6) {
				playSound(1);
				return;
			}
			playSound(0);
		}
	}

	private void setState(int state) {
		// While the current screen has flag 4, startup states are ignored. Asking for the state
		// already active is also ignored, so cases can chain into the next state without looping.
		if (state <= 7 && currentIndex >= 0 && hasFlag(currentIndex, 4)) {
			return;
		}

		if (state == gameState) {
			return;
		}
		gameState = state;

		switch (state) {
		case 1:
			setState(2);
			return;

		case 2:
			// Opens the first splash and starts timer 0 for 2500 ms; onRender state 3 waits for
			// it.
			openScreen(0, 1);
			startTimer(0, 2500);
			return;

		case 4:
			// Preselects the current language, stored as -1 - languageIndex, before opening the
			// language screen.
			setSelection(3, -1 - languageIndex);
			openScreen(3, 1);
			return;

		case 5:
			openScreen(4, 1);
			return;

		case 6:
			openScreen(1, 1);
			startTimer(0, 2500);
			return;

		case 7:
			openScreen(2, 1);
			// Goal markers written by checkGoals count seconds from this moment.
			startTime = System.currentTimeMillis();
			startTimer(1, 6000);
			return;

		// State 9 swaps sound 1 for sound 2, and state 10 swaps back.
		case 9:
			stopSound(1);
			playSound(2);
			return;

		case 10:
			stopSound(2);
			playSound(1);
			return;

		case 11:
			if (sound != null) {
				sound.pause();
			}
			return;

		case 12:
			// In mission play it saves both stores and shows results screen 15. Screen 34 is made
			// current first, with the old screen as its return, so leaving the results goes
			// through it.
			if (isPlaying()) {
				writeProgress();
				writeHighscores();

				if (34 != currentIndex) {
					returnScreens[34] = (byte) currentIndex;
					saveFocus();
					currentIndex = 34;
					if (rootItem != null)
						rootItem = null;
				}

				showScreen(15);
			} else {
				// Outside mission play it saves progress, then either returns to screen 34 or
				// restarts the same mission in mission mode on screen 13.
				writeProgress();
				if (playerChoseFallback) {
					showScreen(34);
				} else {
					loadMissionState(currentMission);
					startMission(0, currentMission);
					openScreen(13, -1);
				}
			}
			// State 12 never stays active: it switches to menu state 8 as soon as its work is
			// done.
			setState(8);
			return;

		default:
			break;
		}
	}

	public final void handleAction(int message) {
		// A message packs an opcode and a value; param is the value part, and the switch runs on
		// the opcode.
		int param = OpcodeBase.getValue(message);

		switch (OpcodeBase.getOpcode(message)) {

		case 15:
			// After base handling, startup state 5 advances to 6.
			super.handleAction(message);
			if (gameState == 5) {
				setState(6);
				return;
			}
			break;

		case 16:
			super.handleAction(message);
			// After a language choice, it continues startup from state 4, otherwise dispatches
			// action 19.
			setSelection(3, getLanguage());
			if (gameState == 4) {
				setState(5);
				return;
			}
			handleAction(19);
			return;

		case 26: {
			// With option 4 equal to 1 on screen 13, it asks for confirmation first. Otherwise it
			// shows screen 25, and from screen 13 it starts the ride with input (state 9).
			int screen = getCurrentIndex();
			if (getOption(4) == 1 && screen == 13) {
				openConfirmDialog(2);
				return;
			}
			showScreen(25);
			if (screen == 13) {
				setState(9);
				return;
			}
			showScreen(13);
			return;
		}

		case 27:
			showScreen(13);
			return;

		case 28:
			// Loads the mission in param and starts it in mission mode (costChoice 0); tutorial
			// missions show screen 29 before screen 13.
			loadMissionState(param);
			startMission(0, pendingMission);
			if (isTutorial) {
				showScreen(29);
				return;
			}
			showScreen(13);
			return;

		case 29:
		case 30:
		case 31: {
			playerChoseFallback = false;
			// Coming from screen 34, it goes back and remembers that, so state 12 later returns
			// there.
			if (getCurrentIndex() == 34) {
				playerChoseFallback = true;
				goBack();
			}

			// diff is 1 for message 29, 3 for 30 and 2 for 31; in startMission 1 or 2 set rideMode
			// and 3 sets freeRide, so the run is not mission play and uses state 10.
			int diff = 0;
			if (message == 29)
				diff = 1;
			if (message == 31)
				diff = 2;
			if (message == 30)
				diff = 3;

			startMission(diff, pendingMission);
			showScreen(25);
			setState(10);
			addStat(14, 1);
			return;
		}

		case 32: {
			// Finds the following unlocked mission. When its group differs from the last one
			// entered, it searches the menu list for the row whose action is opcode 44 with that
			// group and remembers that row as the screen to return to.
			int next = nextAvailableMission(currentMission);
			int group = ResourceManager.getValueAt(106, next, 2);
			if (group != lastAccessMission) {
				lastAccessMission = group;
				int list = ResourceManager.getValue(menuConfigId, 0);
				int count = ResourceManager.getHeight(list);
				int target = OpcodeBase.pack(44, group);
				int found = -1;
				for (int i = 0; i < count; i++) {
					if (target == ResourceManager.getValueAt(list, i, 3)) {
						found = i;
						break;
					}
				}
				lastAccessBike = found;
				setReturnScreen(lastAccessBike, 18);
			}
			handleAction(OpcodeBase.pack(28, next));
			return;
		}

		case 33:
			// Interruption: shows screen 16 and stores the current state in queuedScreenState,
			// which action 34 restores.
			showScreen(16);
			queuedScreenState = gameState;
			setState(13);
			return;

		case 34: {
			int extras = getPreviousIndex();
			// Without a recorded sound, it picks sound 2 when returning to screen 15 or 34, else
			// sound 1.
			if (pendingAction == -1) {
				if (extras == 15 || extras == 34)
					pendingAction = 2;
				else
					pendingAction = 1;
			}
			setVolume(pendingAction, 118);
			playSound(pendingAction);
			goBack();

			if (queuedScreenState != -1) {
				setState(queuedScreenState);
				queuedScreenState = -1;
				return;
			}
			break;
		}

		case 35:
			// Pause during a ride. It flags the next transition end to be skipped, shows pause
			// screen 17 with screen 25 as its return, and enters state 11.
			pauseSound();
			skipNextTransitionEnd = true;
			wantsReplay = true;
			showScreen(17);
			setReturnScreen(17, 25);
			setState(11);
			handleAction(23);
			return;

		case 36:
			// Once the result of a mission run has been evaluated, the pause goes through action
			// 35; otherwise it only enters state 11 on screen 17.
			if (isPlaying() && missionLoaded) {
				handleAction(35);
				return;
			}
			setState(11);
			showScreen(17);
			return;

		case 37: {
			// Resumes into state 9 in mission play, or state 10 otherwise. With option 4 equal to
			// 1 and a pending replay, mission play asks for confirmation instead.
			int newScreen = isPlaying() ? 9 : 10;
			if (getOption(4) == 1 && wantsReplay && newScreen == 9) {
				openConfirmDialog(2);
				return;
			}

			super.handleAction(19);

			if (getOption(4) != 0) {
				if (newScreen == 9)
					resumeSound(2);
				else
					resumeSound(1);
			}
			setState(newScreen);
			return;
		}

		case 38:
			// Restart: from the pause screen it counts the attempt in stat 8 and in field 4 of the
			// mission record, then reloads and restarts the current mission.
			if (getCurrentIndex() == 17) {
				addStat(8, 1);
				incrementCounter(4, 1);
				if (sound != null)
					sound.stop();
			}

			goBack();
			loadMissionState(currentMission);
			startMission(0, currentMission);
			setState(8);
			showScreen(25);
			showScreen(13);
			return;

		case 39:
			setState(8);
			openScreen(6, -1);
			return;

		case 40:
			// Records the state only when condition 5 holds, so onRender can skip the startup
			// timers.
			if (evaluateCondition(5)) {
				previousScreenState = gameState;
				return;
			}
			break;

		case 41:
			showScreen(26);
			return;

		case 42:
			stopSound(2);
			playSound(1);
			return;

		case 44:
			// Remembers the group and the current screen, and writes the group name from table 36
			// into text 43.
			lastAccessMission = param;
			lastAccessBike = getCurrentIndex();
			FontSupport.setText(43, FontSupport.getText(ResourceManager.getValueAt(36, lastAccessMission, 0)));
			stopSound(2);
			playSound(1);
			return;

		case 45:
			setState(8);
			openScreen(lastAccessBike, -1);
			stopSound(2);
			playSound(1);
			return;

		case 46: {
			// Preselects the saved bike, falling back to bike 0 when it is locked.
			int idx = getOption(0);
			if (!isBikeUnlocked(idx)) {
				idx = 0;
			}
			setSelection(12, idx);
			return;
		}

		case 47: {
			// For each of three bike stats, it scales the highlighted bike's value between the
			// minimum and maximum of the four bikes into 1 to 5 filled circles. With min 10, max
			// 30 and value 20, that is 1 + 4 * 10 / 20 = 3.
			highlightedBike = param;

			if (getCurrentIndex() == 12) {
				GuiElement panel = getRootItem().findByComponentId(58);
				int[] ticker = new int[] { 4, 3, 5 };

				for (int i = 0; i < 3; ++i) {
					GuiElement extraRing = panel.getChild(i);
					int type = ticker[i];

					int maxVal = Integer.MIN_VALUE;
					int minVal = Integer.MAX_VALUE;
					int fullCircles = 0;
					for (int j = 0; j < 4; j++) {
						int val = ResourceManager.getValueAt(103, j, type);
						// This rating uses the square root of column 3 times column 4 instead of
						// the raw column.
						if (type == 3)
							val = FixedMath.sqrt(val * ResourceManager.getValueAt(103, j, 4));

						if (val > maxVal)
							maxVal = val;

						if (val < minVal)
							minVal = val;

						if (j == highlightedBike) {
							fullCircles = val;
						}
					}

					fullCircles = 1 + 4 * (fullCircles - minVal) / (maxVal - minVal);

					GuiElement circles = extraRing.findByComponentId(61);

					int k = 0;
					for (; k < fullCircles; k++)
						circles.getChild(k).setImageResource(ResourceManager.packIndex(1, 0));
					for (; k < 5; k++)
						circles.getChild(k).setImageResource(ResourceManager.packIndex(1, 1));
				}

				handleAction(23);
			}
			return;
		}

		case 48:
			handleAction(OpcodeBase.pack(49, param));
			return;

		case 49:
			// Keeps the highlighted bike as option 0 and starts the pending mission. A
			// non-negative target shows screen 29, otherwise action 26 continues.
			confirmedBike = highlightedBike;
			setOption(0, confirmedBike);
			startMission(0, pendingMission);
			if (missionTargetTicks >= 0) {
				showScreen(29);
				break;
			}
			handleAction(OpcodeBase.pack(26, pendingMission));
			return;

		case 50:
			// Deletes both record stores and reloads, which leaves the defaults of readProgress
			// and empty mission records.
			ResourceManager.deleteRms(1);
			ResourceManager.deleteRms(2);
			setOption(0, 0);
			readProgress();
			readHighscores();
			goBack();
			return;

		case 51:
			return;

		case 52:
			goBack();
			return;

		case 53:
			return;

		case 54: {
			// On focus of goal row item, it adds a description box below the row unless one
			// (component 20) is already there. A goal that is neither marked in column 6 nor
			// reached gets text 257 instead of its own.
			int item = OpcodeBase.getValue(message);
			GuiElement entry = getRootItem().findByComponentId(35).getChild(item);
			if (entry.findByComponentId(20) == null) {
				int unlocked = (ResourceManager.getValueAt(109, item, 6) == 1 ? 1 : 0) | (ResourceManager.getValueAt(109, item, 5) != 0 ? 1 : 0);
				int text = ResourceManager.getValueAt(109, item, 1);
				if (unlocked == 0) {
					text = 257;
				}

				GuiElement box = new GuiElement();
				box.readProperties(71, 20);
				box.setLayout(0);
				box.setAnchor(20);

				GuiElement background = new GuiElement();
				background.readProperties(71, 26);
				background.setAnchor(4);
				background.setPreferredSize(FontSupport.getFontHeight(4), 1);
				background.setPadding(24, 0);
				background.setColor(-7117306);
				background.setOpaque(true);

				GuiElement label = new GuiElement();
				label.readProperties(71, 16);
				label.setAnchor(4);
				label.setPadding(4, 0);
				label.setColor(-11911904);
				label.setOpaque(true);
				label.setTextResource(text);

				box.addChild(background);
				box.addChild(label);
				entry.addChild(box);
				handleAction(23);
			}
			return;
		}

		case 55: {
			// On blur, it removes the description box that action 54 added.
			int item = OpcodeBase.getValue(message);
			GuiElement entry = getRootItem().findByComponentId(35).getChild(item);
			GuiElement box;
			if ((box = entry.findByComponentId(20)) != null) {
				entry.removeChild(box);
			}
			return;
		}

		case 56:
			// Adds the stars sent by evaluateResult, except in tutorial missions.
			if (!isTutorial) {
				addStars(param);
				return;
			}
			break;

		case 57: {
			String[] texts = new String[6];
			texts[0] = FontSupport.getText(-1);
			texts[1] = FontSupport.getText(-1);
			texts[2] = FontSupport.getText(-1);
			texts[3] = FontSupport.getText(-1);
			texts[4] = FontSupport.getText(-1);
			texts[5] = FontSupport.getText(-1);
			FontSupport.getText(-1).toLowerCase();
			IntHashTable.logMoreGames(texts);
			return;
		}

		case 58:
			// A link counts as usable unless it is null, "nolink" or "none"; screen 7 is shown for
			// a usable link and screen 8 otherwise.
			if (LinkResolver.linkUrl != null && !LinkResolver.linkUrl.equals("nolink") && !LinkResolver.linkUrl.equals("none")) {
				showScreen(7);
				return;
			}
			showScreen(8);
			return;

		case 59: {
			String url = LinkResolver.linkUrl;
			if (Game.getInstance().isCheatActive(9)) {
				url = "http://www.google.com";
			}
			openUrl(url);
			return;
		}

		case 60:
			showScreen(30);
			return;

		default:
			super.handleAction(message);
			break;
		}
	}

	public final void playSound(int state) {
		// Remembers the sound id so action 34 can replay it after an interruption.
		this.pendingAction = state;
		super.playSound(state);
	}

	public final void onTransitionEnd(int previousScreen, int direction) {
		// Runs only with option 4 equal to 1. One transition end after action 35 is ignored.
		// Leaving dialog 5 resumes state 9. Reaching dialog 5 from screen 12, 13 or 17 applies the
		// deferred volume and shows screen 25.
		if (getOption(4) == 1) {
			if (skipNextTransitionEnd) {
				skipNextTransitionEnd = false;
			} else if (previousScreen == 5) {
				setState(9);
			} else if (previousScreen == 12 || previousScreen == 13 || previousScreen == 17) {
				if (currentIndex == 5) {
					setVolume(deferredAction, 118);
					deferredAction = -1;
					showScreen(25);
				}
			}
		}

		super.onTransitionEnd(previousScreen, direction);
	}

	private synchronized void openConfirmDialog(int mode) {
		// Clears the replay request and defers sound 2 until the dialog's transition ends.
		wantsReplay = false;
		deferredAction = 2;
		pauseSound();
		showScreen(5);
	}

	private void openUrl(String url) {
		try {
			// Stops the application when the platform accepts the request or the call throws;
			// otherwise it returns to the previous screen.
			if (SoftGraphics.requestPlatform(midlet, url)) {
				stop();
				return;
			}
			goBack();
		} catch (Exception e) {
			stop();
		}
	}

	private void addStars(int amount) {
		// Builds one panel for every reward whose star requirement is reached by the new count but
		// not the old one. Each panel gets as many star icons as stars lie between its requirement
		// and the previous one. From 5 to 12 stars, with rewards at 8 and 12, the panels get 3 and
		// 4 stars.
		unlockedMissionPanels = null;
		int newCount = starCount + amount;
		if (newCount < 0) {
			newCount = 0;
		}
		Log.info("Stars: " + starCount + "->" + newCount);

		int reward;
		// Panels are built only when the count grows and some reward still needs more stars than
		// before.
		if (newCount > starCount && (reward = findFirstMissionWithReward()) >= 0) {
			int slot = 0;
			int required = ResourceManager.getValueAt(107, reward, 3);
			int shownStars = starCount;
			// The loop re-reads the requirement after each step and stops at row 49.
			for (; required <= newCount && reward < 49; required = ResourceManager.getValueAt(107, reward, 3)) {
				if (unlockedMissionPanels == null) {
					unlockedMissionPanels = new Vector();
				}
				int type = -1;
				String name = "";

				int mission = ResourceManager.getValueAt(107, reward, 0);
				if (mission > 0) {
					Log.info("Gained access to mission " + mission);
					int group = ResourceManager.getValueAt(106, mission, 2);
					int stage = ResourceManager.getValueAt(106, mission, 3);
					// Mission 21 is labelled as stage 6 whatever its table row says.
					if (mission == 21) {
						stage = 6;
					}
					type = 5;
					name = FontSupport.getText(ResourceManager.getValueAt(36, group, 0)) + "-" + stage;
				}

				// A reward row may name a mission, a bike and a trick; bikes and tricks are
				// unlocked here, and the last one found decides the card text.
				int bike = ResourceManager.getValueAt(107, reward, 1);
				if (bike > 0) {
					unlockedBikes |= 1 << bike;
					Log.info("Gained access to Bike " + bike);
					int title = ResourceManager.getValueAt(103, bike, 0);
					type = 6;
					name = FontSupport.getText(title);
				}

				int trick = ResourceManager.getValueAt(107, reward, 2);
				if (trick > 0) {
					unlockedTricks |= 1 << trick;
					Log.info("Gained access to Trick " + trick);
					int title = ResourceManager.getValueAt(92, trick, 0);
					type = 7;
					name = FontSupport.getText(title);
				}

				GuiElement panel = new GuiElement();
				panel.readTree(71, 72, 10);
				panel.findByComponentId(52).setTextResource(cardIds[slot]);
				FontSupport.setArgument(type, name);
				FontSupport.linkText(cardIds[slot], type);

				int gained = required - shownStars;
				shownStars += gained;
				GuiElement stars = panel.findByComponentId(73);
				for (int i = 0; i < gained; i++) {
					GuiElement star = new GuiElement();
					star.readProperties(71, 54);
					stars.addChild(star);
				}
				unlockedMissionPanels.addElement(panel);
				slot++;
				if (++reward >= 49) {
					break;
				}
			}
		}
		starCount = newCount;
		// Stat 1 receives the new total.
		addStat(1, starCount);
	}

	/**
	 * @return Index of the first reward needing more stars than collected, or -1
	 */
	private int findFirstMissionWithReward() {
		// Scans the 49 reward rows in order and returns the first whose star requirement (column
		// 3) is above starCount.
		int result = -1;
		for (int i = 0; i < 49; i++) {
			if (ResourceManager.getValueAt(107, i, 3) > starCount) {
				result = i;
				break;
			}
		}
		return result;
	}

	public final void onItemPlace(GuiElement screen, int screenId) {
		// Adjusts screens while they are built: the main menu header, mission briefing element 8,
		// results screen 15, bike selection 12, trick list 32 and tutorial screen 29.
		super.onItemPlace(screen, screenId);

		if (screenId == 6) {
			screen.findByComponentId(8).setPreferredSize(0, FontSupport.getFontHeight(0));
		} else if (screen.getElementId() == 8) {
			GuiElement header = screen.findByComponentId(6);
			GuiElement stars = screen.findByComponentId(44);
			if (!hasBestTime) {
				// Separator 2 is set only when no best result is stored.
				stars.setSeparator(2);
			}
			for (int i = 0; i < remainingStars; i++) {
				GuiElement star = new GuiElement();
				star.readProperties(71, 54);
				stars.addChild(star);
			}
			GuiElement goal = new GuiElement();
			goal.readProperties(71, 52);
			stars.addChild(goal);

			// For trick missions, each medal row's label is replaced by trick icons. Row i reads
			// mask column 10 - i, so row 0 is bronze and row 2 gold, matching evaluateResult.
			if (missionType == 3) {
				GuiElement rows = screen.findByIdAndFlags(48, -1);
				for (int i = 0; i < 3; i++) {
					GuiElement row = rows.getChild(i);
					GuiElement old = row.findByComponentId(52);
					GuiElement icons = buildSpinnerRow(i, -1);
					row.insertChild(old.getChildIndex(), icons);
					row.removeChild(old);
				}
			}

			GuiElement footer;
			if ((footer = screen.findByComponentId(22)) != null) {
				// Lays the screen out once to measure it, then sets spacer 57 to half the free
				// height between header and footer minus 2.
				screen.updateLayout(viewport, this);
				GuiElement goals = screen.findByComponentId(48);
				int space = footer.getBounds().top - header.getBounds().bottom - goals.getBounds().getHeight();
				if (space > 0) {
					screen.findByComponentId(57).setPreferredSize(trackWidth, (space >> 1) - 2);
				}
			}
		} else if (screenId == 15) {
			GuiElement title = screen.findByComponentId(67);
			// Condition 25 means a medal was won. The earned stars and the reward panels from
			// addStars are moved onto the screen, and the panels are then dropped so they appear
			// once.
			if (evaluateCondition(25)) {
				if (starsEarned > 0) {
					GuiElement stars = screen.findByComponentId(63);
					for (int i = 0; i < starsEarned; i++) {
						GuiElement star = new GuiElement();
						star.readProperties(71, 54);
						stars.addChild(star);
					}
					if (unlockedMissionPanels != null) {
						GuiElement rewards = screen.findByComponentId(65);
						for (int i = 0; i < unlockedMissionPanels.size(); i++) {
							rewards.addChild((GuiElement) unlockedMissionPanels.elementAt(i));
						}
						GuiElement more;
						if ((more = screen.findByComponentId(66)) != null) {
							GuiElement element = new GuiElement();
							element.readProperties(71, 44);
							more.addChild(element);
						}
					}
					unlockedMissionPanels = null;
				}
				title.setTextResource(153);
				GuiElement box = screen.findByComponentId(68);
				box.setColor(-1072947132);
				box.setOpaque(true);
			} else {
				GuiElement box = screen.findByComponentId(68);
				title.setTextResource(154);
				box.setColor(-1057030144);
				GuiElement hint = new GuiElement();
				hint.readProperties(71, 70);
				hint.setTextResource(85);
				GuiElement content = box.findByComponentId(71);
				// A failed trick mission also shows icons for the required bronze tricks the rider
				// did not perform.
				if (missionKind == 3) {
					GuiElement icons = buildSpinnerRow(0, missingTricks(playerRider));
					icons.setAnchor(3);
					content.addChild(icons);
					content.setLayout(2);
					content.setAnchor(3);
					content.setPadding(0, 0);
					hint.setAnchor(6);
					hint.setDockFlags(6);
					hint.setPadding(0, 0);
					hint.setPadding(10, 0);
				}
				content.addChild(hint);
				box.setOpaque(true);
			}
		} else if (screenId == 12) {
			GuiElement bar = screen.findByComponentId(58);
			// Adds three stat rows to the bike bar; action 47 fills their circles later.
			int[] ticker = new int[] { 328, 329, 330 };
			for (int i = 0; i < 3; i++) {
				GuiElement itms = new GuiElement();
				itms.readTree(71, 72, 6);
				bar.addChild(itms);
				itms.applyTextResource(ticker[i]);
			}
		} else if (screenId == 32) {
			// Append all unlocked tricks, each group led by a header
			int gridControls = 0;
			int pos = 0;
			// Before trick j it adds every header not yet added whose group starts at or before j
			// (4 * i <= j). Each unlocked trick then gets a row with its group, level, icon frame
			// j and two texts from table 92.
			for (int j = 0; j < 12; j++) {
				if (!isTrickUnlocked(j))
					continue;

				for (int i = 0; i < 3; i++) {
					if (j >= i << 2 && (gridControls & 1 << i) == 0) {
						GuiElement result = new GuiElement();
						result.readProperties(71, 36);
						result.setAnchor(3);
						result.setLayout(2);

						GuiElement slotBg = new GuiElement();
						slotBg.readProperties(71, 30);
						slotBg.setTextResource(trickGroupHeaderIds[i]);
						slotBg.setAnchor(3);
						slotBg.setDockFlags(3);

						result.addChild(slotBg);

						pos = addItem(screen, result, pos);
						gridControls |= 1 << i;
					}
				}

				GuiElement result = new GuiElement();
				result.readProperties(71, 36);
				result.setLayout(2);
				result.setFocusable(true);

				GuiElement slotBg = new GuiElement();
				slotBg.readProperties(71, 26);
				result.addChild(slotBg);

				slotBg = new GuiElement();
				slotBg.readProperties(71, 30);
				slotBg.setTextResource(trickIds[j >> 2]);
				result.addChild(slotBg);

				slotBg = new GuiElement();
				slotBg.readProperties(71, 30);
				slotBg.setAnchor(6);
				slotBg.setTextResource(trickLevelIds[j & 0x3]);
				result.addChild(slotBg);

				slotBg = new GuiElement();
				slotBg.readProperties(71, 27);
				slotBg.setImageResource(ResourceManager.packIndex(10, j));
				result.addChild(slotBg);

				GuiElement subResult = new GuiElement();
				subResult.readProperties(71, 20);
				subResult.setLayout(4);
				subResult.setAnchor(20);

				GuiElement combo = new GuiElement();
				combo.readProperties(71, 30);
				combo.setFontId(4);
				combo.setTextResource(ResourceManager.getValueAt(92, j, 0));
				subResult.addChild(combo);

				combo = new GuiElement();
				combo.readProperties(71, 30);
				combo.setFontId(4);
				combo.setTextResource(ResourceManager.getValueAt(92, j, 1));
				subResult.addChild(combo);

				result.addChild(subResult);

				pos = addItem(screen, result, pos);
			}
		} else if (screenId == 29) {
			screen.findByComponentId(6).setTextResource(303);
			screen.findByComponentId(15).setTextResource(missionTargetTicks);
		}

		// The track counts as wide when width/height exceeds 1540/1024, about 1.5. For 480 by 320
		// the ratio is 1536, which is not wide; for 400 by 240 it is 1706, which is.
		boolean wide = (trackWidth << DIGITS_FRAC) / trackHeight > 1540;

		if (wide && screen.getElementId() == 13) {
			// On wide screens, up to ten component-15 elements of element 13 are limited to three
			// quarters of the track width.
			int width = trackWidth * 3 / 4;
			GuiElement[] cur = new GuiElement[10];
			int count = screen.collectByComponentId(15, cur, 0);
			for (int i = 0; i < count; ++i) {
				cur[i].setPreferredSize(width, 0);
			}
		}
	}

	protected final void onItemAttach(GuiElement list, int table) {
		// Stats list: a row is added for each stat without flag bit 0. Type 6 formats a distance
		// after scaling by 1380/1024 (1024 becomes 1380), type 7 a time, type 8 a number, and
		// other types the raw value.
		if (table == 93) {
			int templateGroup = ResourceManager.getValue(menuConfigId, 3);
			int templateId = ResourceManager.getValue(menuConfigId, 4);
			int size = ResourceManager.getHeight(table);

			int pos = 0;
			for (int i = 0; i < size; ++i) {
				int name = ResourceManager.getValueAt(table, i, 0);
				int value = ResourceManager.getValueAt(table, i, 4);
				int text = ResourceManager.getValueAt(table, i, 3);
				int type = ResourceManager.getValueAt(table, i, 2);
				int flags = ResourceManager.getValueAt(table, i, 5);
				if ((flags & 1) == 0) {
					switch (type) {
					case 6:
						FontSupport.setText(text, FontSupport.formatDistance(value * 1380 >> 10));
						break;

					case 7:
						FontSupport.setText(text, FontSupport.formatTime(value));
						break;

					case 8:
						FontSupport.setText(text, FontSupport.formatNumber(value));
						break;

					default:
						FontSupport.setText(text, String.valueOf(value));
						break;
					}

					GuiElement row = new GuiElement();
					row.readTree(templateGroup, templateId, 34);
					GuiElement label = row.getChild(0);
					GuiElement content = row.getChild(1);

					label.setPadding(8, 0);
					content.setPadding(8, 0);
					label.setTextResource(name);
					content.setTextResource(text);

					pos = addItem(list, row, pos);
				}
			}
			return;
		}

		if (table == 109) {
			int templateGroup = ResourceManager.getValue(menuConfigId, 3);
			int templateId = ResourceManager.getValue(menuConfigId, 4);
			int size = ResourceManager.getHeight(table);

			int pos = 0;
			for (int i = 0; i < size; ++i) {
				int name = ResourceManager.getValueAt(table, i, 0);
				int text = ResourceManager.getValueAt(table, i, 2);
				int condition = ResourceManager.getValueAt(table, i, 3);
				int done = ResourceManager.getValueAt(table, i, 5);

				// Goals list: focus and blur send actions 54 and 55 with the row index packed into
				// the value bits, and those actions add and remove the description box.
				GuiElement row = new GuiElement();
				row.readTree(templateGroup, templateId, 34);
				row.setFocusable(true);
				// Show the goal description while the row is focused
				row.setFocusAction(0x36 | i << OPDATA_BITS);
				row.setBlurAction(0x37 | i << OPDATA_BITS);
				GuiElement label = row.getChild(0);
				GuiElement content = row.getChild(1);

				// Reached goals read text 148 and goals without a condition text 155. Condition
				// opcode 18 shows progress of the stat in its low field towards the target in its
				// high field, the same test evaluateCondition uses.
				if (done != 0) {
					FontSupport.setText(text, FontSupport.getText(148));
				} else if (condition == 0) {
					FontSupport.setText(text, FontSupport.getText(155));
				} else {
					int goal = ResourceManager.getValueAt(table, i, 4);
					if ((goal & OPMASK) == 18) {
						FontSupport.setText(text, FontSupport.formatProgress(ResourceManager.getValueAt(93, OpcodeBase.getLowField(goal), 4), OpcodeBase.getHighField(goal)));
					}
				}

				label.setPadding(8, 0);
				content.setPadding(8, 0);
				label.setTextResource(name);
				content.setTextResource(text);

				pos = addItem(list, row, pos);
			}
			return;
		}

		if (table == 106) {
			// Mission menu: each entry whose click opcode is 28 gets a locked sprite, or the medal
			// sprite from table 68 when unlocked, and a type title when it has no text yet.
			GuiElement panel = list.findByComponentId(22);
			int count = panel.getChildCount();
			for (int i = 0; i < count; ++i) {
				GuiElement element = panel.getChild(i);
				int info = element.getClickAction();

				if ((info & OPMASK) == 28) {
					int mission = info >> OPDATA_BITS;
					int sprite = ResourceManager.packIndex(0, 4);
					if (isMissionUnlocked(mission)) {
						sprite = ResourceManager.getValueAt(68, getMedal(mission), 1);
					}

					GuiElement one;
					if ((one = element.getChild(0)) != null) {
						element.findById(one.getParentId()).setLayout(2);
						one.setImageResource(sprite);
					}

					GuiElement media;
					if ((media = element.getChild(1)).getTextResource() < 0) {
						media.setTextResource(getMissionTypeTitle(mission));
					}
				}
			}
		}
	}

	protected final void onEnterSection(int screenId) {
		// Trick list: after rows get equal height, one tenth of the free width becomes a left
		// spacer and the rest is split as padding. With 100 free pixels that is 10 and 45 on each
		// side.
		if (screenId == 32) {
			GuiElement root = rootItem;
			GuiElement menu = root.findByComponentId(35);
			menu.equalizeRowHeights();
			menu.setAnchor(3);

			int w = menu.getBounds().getWidth();
			int free = viewport.getWidth() - w;
			final int ofs = free / 10;
			final int pad = free - ofs;
			final int panels = menu.getChildCount();
			for (int i = 0; i < panels; i++) {
				final GuiElement panel = menu.getChild(i);
				panel.setPadding(4, 0);
				if (panel.getChildCount() > 3) {
					panel.getChild(0).setPreferredSize(ofs, 1);
					panel.getChild(3).setPadding(pad >> 1, 0);
				}
			}
			root.updateLayout(root.getBounds(), this);
		} else if (screenId == 13 || screenId == 14) {
			// Makes up to three component-50 elements as wide as the widest plus 4 pixels, so they
			// line up.
			GuiElement item = rootItem;
			GuiElement[] subs = new GuiElement[3];
			int count = item.collectByComponentId(50, subs, 0);
			int max = 0;
			for (int i = 0; i < count; ++i) {
				final int w = subs[i].getBounds().getWidth();
				if (w > max) {
					max = w;
				}
			}
			// Add some margin to the right
			max += 4;

			for (int i = 0; i < count; ++i) {
				subs[i].setPreferredSize(max, 0);
			}
			handleAction(23);
		} else if (screenId == 15) {
			final GuiElement root = rootItem;
			// Lays the screen out first so the measured widths below are current.
			root.updateLayout(root.getBounds(), this);

			final GuiElement bar = root.findByComponentId(79);
			if (bar != null) {
				bar.setPreferredSize(viewWidth, bar.getBounds().getHeight());

				final GuiElement child = root.findByComponentId(76);
				if (child != null) {
					final GuiElement icon = child.findByComponentId(77);
					icon.updateLayout(icon.getBounds(), this);
					int lead = 0 + icon.getBounds().getWidth();

					final GuiElement reward = child.findByComponentId(80);
					reward.updateLayout(reward.getBounds(), this);
					lead += reward.getBounds().getWidth();

					// The row is centred by giving spacer 26 a width of (viewWidth - lead) >> 1.
					// Subtraction binds before the shift, so with 240 and 100 the spacer is 70.
					final GuiElement text = root.findByComponentId(78);
					text.updateLayout(text.getBounds(), this);
					lead += FontSupport.getTextWidth(152, text.getFontId());

					// Center the row horizontally
					final int x = viewWidth - lead >> 1;
					final GuiElement spacer = child.findByComponentId(26);
					spacer.setPreferredSize(x, spacer.getBounds().getHeight());
					spacer.updateLayout(spacer.getBounds(), this);
				}
				root.updateLayout(root.getBounds(), this);
			}
		}
	}

	private void updateHighlight(GuiElement layoutRoot, boolean selected) {
		// Menu rows use font 3 when disabled and font 1 when enabled, and switch to font 2 when
		// selected. A selected row also becomes opaque with a selection bar trackWidth / 24 wide
		// (10 pixels at 240).
		switch (layoutRoot.getComponentId()) {
		case 24:
		case 28:
		case 29: {
			final GuiElement background = layoutRoot.getChild(0);
			final GuiElement selectionBar = layoutRoot.findByComponentId(26);

			if (!layoutRoot.isEnabled()) {
				background.setFontId(3);
			} else {
				background.setFontId(1);
			}
			if (selected) {
				if (background.getFontId() == 1) {
					background.setFontId(2);
				}
				layoutRoot.setOpaque(true);
				selectionBar.setPreferredSize(trackWidth / 24, 0);
			} else {
				if (background.getFontId() == 2) {
					background.setFontId(1);
				}
				layoutRoot.setOpaque(false);
				selectionBar.setPreferredSize(0, 0);
			}
			handleAction(23);
			return;
		}
		case 36:
			// Trick rows other than elements 35 and 36 are tinted and turn opaque only while
			// selected.
			if (layoutRoot.getElementId() != 36 && layoutRoot.getElementId() != 35) {
				layoutRoot.setColor(-1334006);
				layoutRoot.setOpaque(selected);
				layoutRoot.setFocusable(true);
			}
			break;
		default:
			break;
		}
	}

	public final void onItemAdded(GuiElement panel) {
		// Every added, released or focused item passes through updateHighlight, so its look
		// follows its focus state.
		super.onItemAdded(panel);
		updateHighlight(panel, false);
	}

	public final void releaseItem(GuiElement panel) {
		super.releaseItem(panel);
		updateHighlight(panel, false);
	}

	public final void setFocus(GuiElement panel) {
		super.setFocus(panel);
		updateHighlight(panel, true);
	}

	public final void refresh() {
		super.refresh();

		// Refreshes language-dependent texts. The version comes from the application property, and
		// texts 295 to 297 get fixed numbers. While paused, the mission title and briefing texts
		// are rebuilt.
		FontSupport.setArgument(0, midlet.getAppProperty("MIDlet-Version"));
		FontSupport.setText(295, String.valueOf(7000));
		FontSupport.setText(296, String.valueOf(15000));
		FontSupport.setText(297, String.valueOf(25000));

		if (gameState == 11) {
			if (isPlaying())
				FontSupport.linkText(150, getMissionTypeTitle(currentMission));

			loadMissionState(currentMission);
		}

		Rider.loadTexts();
	}

	private void finishMission(int medal) {
		// Ends the ride unless the rider is already in state 3, and evaluates only when
		// checkRiderFinished has not done so. The flag is set in every case, so later calls do
		// nothing.
		if (!missionFinished) {
			Rider rider = playerRider;
			if (rider.getState() != 3) {
				rider.endRide();
			}
			if (!missionLoaded) {
				evaluateResult(medal, rider);
			}
		}
		missionFinished = true;
	}

	/**
	 * Determines the medal of the finished run and stores it.
	 *
	 * @param forcedMedal Medal to award, or a negative value to compute it from the rider's run
	 */
	private void evaluateResult(int forcedMedal, Rider rider) {
		boolean scoreBased = false;
		missionResult = 0;
		if (forcedMedal >= 0) {
			missionResult = forcedMedal;
		} else {
			// Mission columns 4, 5 and 6 hold the gold, silver and bronze thresholds. For time
			// kinds fewer ticks win: with 600, 800 and 1000, a ride of 750 ticks earns silver.
			int bronze = ResourceManager.getValueAt(106, currentMission, 6);
			int silver = ResourceManager.getValueAt(106, currentMission, 5);
			int gold = ResourceManager.getValueAt(106, currentMission, 4);
			switch (missionKind) {
			case 0:
			case 1: {
				int ticks = rider.getRideTicks();
				missionResult = ticks <= gold ? 3 : ticks <= silver ? 2 : ticks <= bronze ? 1 : 0;
				break;
			}
			case 2:
			case 4:
			case 5:
				scoreBased = true;
				missionResult = medalForScore(rider, bronze, silver, gold);
				break;
			case 3: {
				scoreBased = true;
				int bronzeTricks = ResourceManager.getValueAt(106, currentMission, 10);
				int silverTricks = ResourceManager.getValueAt(106, currentMission, 9);
				// Each trick medal needs both its score threshold and every trick in its mask
				// (columns 8, 9, 10). It is checked from gold down, and the first medal met wins.
				missionResult = meetsTrickGoal(rider, gold, ResourceManager.getValueAt(106, currentMission, 8)) ? 3
						: meetsTrickGoal(rider, silver, silverTricks) ? 2
						: meetsTrickGoal(rider, bronze, bronzeTricks) ? 1 : 0;
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown mission type!");
			}

			newBestTime = false;
			StringBuffer buffer = new StringBuffer();
			// Score kinds keep the highest result and time kinds the lowest. Text 152 gets an
			// optional new-best prefix followed by the result.
			if (scoreBased) {
				int score = rider.getTotalScore();
				checkBestResult(score, 1, buffer);
				buffer.append(score);
			} else {
				int ticks = rider.getRideTicks();
				checkBestResult(ticks, -1, buffer);
				buffer.append(formatTime(0, ticks));
			}
			FontSupport.setText(152, buffer.toString());

			Log.info("############################");
			Log.info("###   MISSION: " + currentMission);
			Log.info("###   TIME: " + formatTime(0, rider.getRideTicks()));
			Log.info("###   TICKS: " + rider.getRideTicks());
			Log.info("###   SCORE: " + rider.getTotalScore());
			Log.info("############################");
		}

		// Only an improved medal is stored and rewarded. The stars sent with action 56 (0x38) are
		// the difference between the star values in table 68 column 2 for the new and old medal.
		int offset = currentMission * 7;
		int previous = missionRecords[offset + 1];
		int result = missionResult;
		starsEarned = 0;
		if (result > previous) {
			if (!isTutorial) {
				int previousStars = ResourceManager.getValueAt(68, previous, 2);
				starsEarned = ResourceManager.getValueAt(68, result, 2) - previousStars;
				handleAction(0x38 | starsEarned << OPDATA_BITS);
			}
			missionRecords[offset + 1] = missionResult;
		}
		// Stats are updated on every evaluation, improved or not.
		updateStats(missionResult);
	}

	private void updateStats(int medal) {
		// Counts the run by kind, attempt and medal. It then recomputes the completion stats and
		// checks all 24 goals before and after writing them.
		switch (missionKind) {
		case 0:
		case 1:
			addStat(10, 1);
			break;
		case 4:
			addStat(11, 1);
			break;
		case 5:
			addStat(12, 1);
			break;
		default:
			addStat(9, 1);
			break;
		}
		addStat(7, 1);

		if (medal == 0) {
			addStat(15, 1);
		} else if (medal == 1) {
			addStat(16, 1);
		} else if (medal == 2) {
			addStat(17, 1);
		} else if (medal == 3) {
			addStat(18, 1);
		}
		if (newBestTime) {
			addStat(13, 1);
		}

		int medals = 0;
		int offset = 0;
		// A medal is 0 to 3, so 50 missions give at most 150. Stat 2 is the percentage, for
		// example 75 medals give 50.
		for (int i = 0; i < 50; i++) {
			medals += missionRecords[offset + 1];
			offset += 7;
		}
		addStat(2, medals * 100 / 150);

		// blinkIndex is forced to each row in turn. Rows are only checked while blinkCountdown is
		// zero, and a reached goal suspends checking for 90 calls.
		for (int i = 0; i < 24; i++) {
			blinkIndex = i;
			checkGoals();
		}

		int goals = 0;
		for (int i = 0; i < 24; i++) {
			if (ResourceManager.getValueAt(109, i, 5) != 0) {
				goals++;
			}
		}
		// Reached goals count against 23 and are capped at 100 percent.
		addStat(3, Math.min(100, goals * 100 / 23));

		int firstLocked = -1;
		for (int i = 0; i < 49; i++) {
			if (ResourceManager.getValueAt(107, i, 3) > starCount) {
				firstLocked = i;
				break;
			}
		}
		// The reward progress is the index of the first unreached reward, or 49 when all are
		// reached.
		int rewards = firstLocked;
		if (firstLocked < 0) {
			rewards = 49;
		}
		addStat(4, rewards * 100 / 49);

		// The overall stat is out of 49 rewards + 23 goals + 150 medals = 222.
		int total = rewards + goals + medals;
		addStat(0, total * 100 / 222);

		for (int i = 0; i < 24; i++) {
			blinkIndex = i;
			checkGoals();
		}
		blinkIndex = 0;
	}

	/**
	 * Stores the value as best result if it beats the previous one.
	 *
	 * @param direction 1 if higher values are better, -1 if lower values are better
	 */
	private void checkBestResult(int value, int direction, StringBuffer buffer) {
		// A stored 0 means no best yet. Multiplying by direction lets one comparison serve both
		// orders: for times, best 900 and value 850 give -900 < -850, a new best.
		int best = getBestResult(currentMission);
		if (best == 0 || best * direction < value * direction) {
			missionRecords[3 + currentMission * 7] = value;
			newBestTime = true;
		}
		// newBestTime was cleared by evaluateResult, so the prefix appears only for this run's
		// record.
		if (newBestTime) {
			buffer.append(FontSupport.getText(84));
			buffer.append(" ");
		}
	}

	/**
	 * Reaching a threshold exactly counts, because of >=.
	 */
	private static int medalForScore(Rider rider, int bronze, int silver, int gold) {
		int score = rider.getTotalScore();
		if (score >= gold) {
			return 3;
		}
		if (score >= silver) {
			return 2;
		}
		if (score >= bronze) {
			return 1;
		}
		return 0;
	}

	/**
	 * @return Bitmask of the tricks the rider has not performed
	 */
	private static int missingTricks(Rider rider) {
		// Sets a bit for each of the first 12 tricks with a positive saved score.
		int performed = 0;
		int[] counts = rider.getSavedScores();
		for (int i = 0; i < 12; i++) {
			if (counts[i] > 0) {
				performed |= 1 << i;
			}
		}
		// The complement also sets bits 12 to 31, so callers must AND it with a trick mask.
		return ~performed;
	}

	private boolean meetsTrickGoal(Rider rider, int score, int tricks) {
		// A zero trick mask reduces the goal to the score threshold.
		if ((missingTricks(rider) & tricks) != 0) {
			return false;
		}
		if (rider.getTotalScore() < score) {
			return false;
		}
		return true;
	}

	public final boolean isTrickUnlocked(int trick) {
		// Cheat 1 makes every trick count as unlocked.
		int mask = 1 << trick;
		return ((unlockedTricks | bonusFlags) & mask) == mask || isCheatActive(1);
	}

	private void clearKeys() {
		// Consumes every trick key so one press cannot also trigger another choice on the same
		// frame.
		consumeKey(258);
		consumeKey(1040);
		consumeKey(16392);
		consumeKey(4100);
		consumeKey(2080);
	}

	public final void onRender() {
		switch (gameState) {
		case 1:
			// Startup states advance when their timers expire, or at once once action 40 recorded
			// the current state.
			if (previousScreenState == gameState) {
				setState(2);
			}
			break;
		case 2:
			if (!evaluateCondition(5)) {
				handleAction(9);
				break;
			}
			setState(3);
			break;
		case 3:
			// After the first splash it reads saved data in initGame, then shows the language
			// screen when condition 6 holds, or preselects the language and goes to state 5.
			if (!isTimerExpired(0) && previousScreenState != gameState) {
				break;
			}
			initGame();
			if (evaluateCondition(6)) {
				setState(4);
				break;
			}
			setSelection(3, languageIndex);
			setState(5);
			break;
		case 6:
			if (!isTimerExpired(0) && previousScreenState != gameState) {
				break;
			}
			setState(7);
			break;
		case 7:
			if (!isTimerExpired(1) && previousScreenState != gameState) {
				break;
			}
			enterMainMenu();
			break;
		default:
			break;
		}

		// Once the main menu transition is complete (progress 1024), it preloads resources 46, 28
		// and 12.
		if (currentIndex == 6 && transitionProgress >= 1024) {
			ResourceManager.preload(46);
			ResourceManager.preload(28);
			ResourceManager.preload(12);
		}

		if (!isDialogPanel(rootItem)) {
			// Outside rides, with no pending index, the scene advances one full step per frame.
			if (gameState != 9 && gameState != 10 && pendingMissionIndex < 0) {
				simulate(1024);
			} else {
				if (gameState == 9) {
					Rider rider = playerRider;
					int input = 0;
					// Trick keys count only when the rider accepts a trick. Three keys pick inputs
					// 1024, 64 and 128 and clear all trick keys. While choosing, two more keys
					// give 256 and 512.
					if (rider.canDoTrickNow()) {
						if (consumeKey(2080)) {
							input = 1024;
							clearKeys();
						} else if (consumeKey(258)) {
							input = 64;
							clearKeys();
						} else if (consumeKey(16392)) {
							input = 128;
							clearKeys();
						} else if (rider.isChoosingTrick()) {
							if (consumeKey(1040)) {
								input = 256;
							} else if (consumeKey(4100)) {
								input = 512;
							}
						}
					}
					rider.handleTrickInput(input);
				}

				// Rider time accumulates in 1/1024 ticks. With 900 stored and a step of 300, the
				// total 1200 gives one tick and keeps 176. Without a whole tick, the budget stays
				// negative from the last loop and no tick runs.
				frameTime2 = playerRider.getTimeStep();
				timeAccumulator += frameTime2;
				if (timeAccumulator >= 1024) {
					tickBudget = timeAccumulator >> 10;
					timeAccumulator &= 0x3ff;
					frameTime2 = FixedMath.clamp(frameTime2, 1433, 1433);
				}
				simulate(1024);

				// Each tick passes held keys to the rider before it crosses the finish, then
				// updates all rider slots against the track.
				while (--tickBudget >= 0) {
					tickCounter++;
					Rider rider = playerRider;
					if (gameState == 9) {
						if (!checkRiderFinished(rider)) {
							if ((pressedKeys & 0x102) != 0) {
								rider.pressKey(2);
							}
							if (hasDownPressed()) {
								rider.pressKey(4);
							}
							if (hasLeftPressed()) {
								rider.pressKey(16);
							}
							if (hasRightPressed()) {
								rider.pressKey(32);
							}
						}
					} else if (gameState == 10) {
						checkRiderFinished(rider);
					}

					int length = ghostRiders.length;
					for (int i = 0; i < length; i++) {
						Rider ghost;
						if ((ghost = ghostRiders[i]) != null) {
							ghost.update(courseTrack);
						}
					}

					Rider player = playerRider;
					// In mission play the run is finished once, when the player reaches state 3.
					if (!missionFinished && player.getState() == 3 && isPlaying()) {
						finishMission(-1);
					}

					if (gameState == 9) {
						// Event 16 starts the shake and counts a crash; event 8 moves the round
						// score and flips into stats.
						if (player.hasEvent(16)) {
							shakeAmount = 255;
							addStat(6, 1);
							incrementCounter(5, 1);
						}
						if (player.hasEvent(8)) {
							addStat(21, player.takeRoundScore(true));
							addStat(20, player.flipCount);
							addStat(19, player.takeLevelFlips(true));
						}
						if (player.getState() == 2) {
							addStat(22, player.getRemainingTicks());
						}
						if (player.hasPendingInput()) {
							player.wrapHistory();
						}
						// A performed trick is counted in total and by group: tricks 0 to 3 in
						// stat 25, 4 to 7 in stat 26, the rest in stat 27.
						int trick = player.pollTrick();
						if (trick >= 0) {
							addStat(5, 1);
							if (trick < 4) {
								addStat(25, 1);
							} else if (trick < 8) {
								addStat(26, 1);
							} else {
								addStat(27, 1);
							}
						}
					}

					if (gameState == 9 || gameState == 10) {
						if (gameState == 9) {
							// State 9 checks one goal per tick in rotation; state 10 resets the
							// index to 19 each tick, so only goal 19 is checked there.
							checkGoals();
						}
						if (gameState == 10) {
							blinkIndex = 19;
							checkGoals();
						}
						// A rider in state 3 or 4 ends the ride through state 12, which saves and
						// leaves gameState at 8 for the rest of this loop.
						if (player.getState() == 3 || player.getState() == 4) {
							setState(12);
						}
					}
				}

				// Passes the leftover fraction 0..1023 after the whole ticks.
				simulate(timeAccumulator);

				if (isPlaying()) {
					// Cheats 4, 3 and 2 end the mission with gold, silver and bronze.
					if (isCheatActive(4)) {
						finishMission(3);
					} else if (isCheatActive(3)) {
						finishMission(2);
					} else if (isCheatActive(2)) {
						finishMission(1);
					}
				}
			}
		}

		// Display parameters for debugging
		if (isCheatActive(0)) {
			// Shows the speedScale and cpuScale values as "frames(millis)" in text 318.
			int frames = speedScale;
			int millis = cpuScale;

			scratchBuffer.setLength(0);
			scratchBuffer.append(frames);
			scratchBuffer.append('(');
			scratchBuffer.append(millis);
			scratchBuffer.append(')');

			FontSupport.setText(318, scratchBuffer.toString());
		}

		if (isCheatActive(5)) {
			FontSupport.setText(319, String.valueOf(Runtime.getRuntime().freeMemory()));
		}

		super.onRender();
	}

	public final synchronized void onPause() {
		// The confirm dialog pauses through action 35, a ride through action 36, and other menu
		// screens except 16 through interruption action 33.
		if (gameState == 8 && (currentIndex == 5 || previousIndex == 5)) {
			handleAction(35);
		} else if (gameState == 9 || gameState == 10) {
			pauseSound();
			handleAction(36);
		} else if (gameState == 8 && currentIndex != 16) {
			pauseSound();
			handleAction(33);
		}

		// Action 36 may have switched state 9 to 11, so either state marks a pending replay.
		if (gameState == 9 || gameState == 11)
			wantsReplay = true;
	}

	/**
	 * Checks one goal per call and marks it as reached once its condition holds.
	 */
	private void checkGoals() {
		// While blinkCountdown is positive a call only counts down, so after a goal is reached the
		// next 90 calls check nothing.
		if (blinkCountdown > 0) {
			--blinkCountdown;
		} else {
			final int[] records = ResourceManager.getInts(109);
			final int off = blinkIndex * 7;
			// A goal row keeps its condition in column 4 and its reached marker in column 5, where
			// 0 means not reached.
			if (records[off + 5] == 0 && evaluateCondition(records[off + 4])) {
				blinkCountdown = 90;
				// Seconds since the splash was shown
				int offset = (int) ((System.currentTimeMillis() - startTime) / 1000L);
				// The marker is the number of whole seconds since the startup splash.
				ResourceManager.setValue(109, blinkIndex, 5, offset);

				final int message = ResourceManager.getValueAt(109, blinkIndex, 0);

				// Status element 74, when on screen, shows the reached goal's name.
				GuiElement status = rootItem.findByComponentId(74);
				if (status != null) {
					status.applyTextResource(message);
					status.setLayout(4);
				}
			}

			// Moves on to the next goal, wrapping after row 23, so 24 calls check every goal once.
			++blinkIndex;
			if (blinkIndex >= 24) {
				blinkIndex = 0;
			}
		}
	}

	public void destroy() {
		releaseSound();

		// Write trials progress to storage
		writeProgress();
		// Saves progress and mission records before the base shuts down.
		writeHighscores();

		super.destroy();
	}

	public final boolean evaluateCondition(int evaluate) {
		// The opcode sits in the OPMASK bits, and the parameter above OPDATA_BITS.
		int param = evaluate >> OPDATA_BITS;
		switch (evaluate & OPMASK) {
		case 10:
			return gameState > 3;

		case 13:
			// Returning from screen 3 counts only when the game is not paused.
			if (previousIndex == 3 && previousIndex == param) {
				return gameState != 11;
			}
			return previousIndex == param;

		case 14:
			return blinkCountdown > 0;

		case 18:
			// True when the stat named by the low field has reached the value in the high field.
			return ResourceManager.getValueAt(93, OpcodeBase.getLowField(evaluate), 4) >= OpcodeBase.getHighField(evaluate);

		case 19:
			return hasBestTime;

		case 20:
			return isGroupUnlocked(param);

		case 21:
			return isMissionUnlocked(param);

		case 22: {
			// Bike choice is offered only outside tutorials and with at least two unlocked bikes.
			int cc = 0;
			for (int i = 0; i < 4; ++i) {
				if (isBikeUnlocked(i))
					++cc;
			}
			return !isTutorial && cc > 1;
		}

		case 23:
			return isBikeUnlocked(param);

		// Only the directly following mission is checked.
		case 24:
			// Check if the current mission is followed by an unlocked mission
			return nextAvailableMission(currentMission) >= 0;

		case 25:
			return missionResult != 0;

		case 26:
			return missionResult == 0;

		case 27:
			return unlockedMissionPanels != null;

		case 28:
			return hasSkipOption;

		case 29:
			return missionResult == param;

		case 30:
			return getMedal(param) > 0;

		case 31:
			return newBestTime;

		case 32:
			// The link must exist and differ from "none".
			return LinkResolver.linkUrl != null && (LinkResolver.linkUrl == null || !LinkResolver.linkUrl.equals("none"));

		default:
			return super.evaluateCondition(evaluate);
		}
	}

	public final byte[] getMissionData(int index) {
		return this.missionData[index];
	}

	public final byte[] getMissionDescription(int index) {
		return this.missionDescriptions[index];
	}

	/**
	 * Loads the description of a mission.
	 *
	 * @return Description data, or null if the mission has none
	 */
	public static byte[] loadMissionDescription(int missionIndex) {
		// Column 11 names the resource with the description; a negative value means none.
		int missionDescriptionResource = ResourceManager.getValueAt(106, missionIndex, 11);
		if (missionDescriptionResource >= 0) {
			return ResourceManager.getBytes(missionDescriptionResource);
		}
		return null;
	}

	/**
	 * Returns the medal won in the target mission
	 */
	private int getMedal(int mission) {
		// Field 1 of the mission's seven-int record holds the medal, 0 to 3.
		return missionRecords[1 + mission * 7];
	}

	/**
	 * Checks whether the given mission has an unlocked follow-up mission.
	 *
	 * @param currentIndex Mission to query for the next unlocked mission
	 * @return Index of next accessible mission or -1 in case there is no such mission
	 */
	private int nextAvailableMission(int currentIndex) {
		// Only currentIndex + 1 is tried, and nothing past index 49.
		int proceed = currentIndex + 1;

		if (proceed < 50 && isMissionUnlocked(proceed)) {
			return proceed;
		}
		return -1;
	}

	private boolean isMissionUnlocked(int index) {
		// Column 14 names a reward row. A negative value leaves the mission open; otherwise the
		// mission opens once starCount reaches that reward's star requirement, or with cheat 1.
		int linked = ResourceManager.getValueAt(106, index, 14);
		if (linked < 0) {
			return true;
		}

		// Check whether enough stars have been collected for the required reward
		int required = ResourceManager.getValueAt(107, linked, 3);
		final boolean unlocked = starCount >= required;
		final boolean cheat = isCheatActive(1);

		return unlocked || cheat;
	}

	private static void addStat(int parameter, int value) {
		// Column 1 is the stat type: type 3 keeps the larger value, type 4 overwrites, and others
		// add.
		int type = ResourceManager.getValueAt(93, parameter, 1);
		long newValue = ResourceManager.getValueAt(93, parameter, 4);

		switch (type) {
		case 3:
			if (value > newValue) {
				newValue = value;
			}
			break;

		case 4:
			newValue = value;
			break;

		default:
			newValue += value;
			break;
		}

		// Overflow handling
		if (newValue > Integer.MAX_VALUE) {
			newValue = Integer.MAX_VALUE;
		}
		// The sum is built in a long, so adding 100 to 2147483600 is clamped to Integer.MAX_VALUE
		// instead of wrapping.
		ResourceManager.setValue(93, parameter, 4, (int) newValue);
	}

	private void startMission(int costChoice, int missionIndex) {
		// Clears the pending index first, so isPlaying depends only on the mode: costChoice 0 is
		// mission play, 1 or 2 ride mode, 3 free ride.
		pendingMissionIndex = -1;

		rideMode = costChoice == 2 || costChoice == 1;
		freeRide = costChoice == 3;

		// In mission play it records the mission and its kind, links the title and counts a start
		// in field 2 of the mission record.
		if (isPlaying()) {
			this.currentMission = missionIndex;
			missionKind = ResourceManager.getValueAt(106, missionIndex, 0);
			FontSupport.linkText(150, getMissionTypeTitle(currentMission));
			incrementCounter(2, 1);
		}

		int bike = getOption(0);
		int option = getOption(1);
		// Tutorial missions (group 0) always use bike 0.
		if (ResourceManager.getValueAt(106, missionIndex, 2) == 0) {
			bike = 0;
		}

		setupMission(missionIndex, costChoice, bike, option);

		// Kind 4 sets rider mode flags 2 and kind 5 sets 4; other kinds pass -1.
		int type = ResourceManager.getValueAt(106, missionIndex, 0);
		int targetMode = -1;
		if (type == 4)
			targetMode = 2;
		else if (type == 5)
			targetMode = 4;

		playerRider.setModeFlags(targetMode);

		// Mission 6 starts with nitro 2048, which drawHud shows as both bars full.
		if (missionIndex == 6) {
			playerRider.setNitro(2048);
		}
	}

	public void setupMission(int missionIndex, int costChoice, int bike, int option) {
		// Clears per-run state so a restarted mission can finish and be evaluated again.
		blinkCountdown = 0;
		bonusFlags = 0;

		this.missionLoaded = false;
		this.missionFinished = false;

		freeRide = costChoice == 3;

		if (isPlaying()) {
			int groupFilter = 0;
			for (int i = 0; i < 6; i++) {
				if (isGroupUnlocked(i)) {
					groupFilter |= 1 << i;
				}
			}

			isTutorial = ResourceManager.getValueAt(106, missionIndex, 2) == 0;
			// Tutorial runs get the tricks of all three medal masks as bonus unlocks and link
			// texts 136 and 137 from columns 12 and 13.
			if (isTutorial) {
				bonusFlags |= ResourceManager.getValueAt(106, missionIndex, 10);
				bonusFlags |= ResourceManager.getValueAt(106, missionIndex, 9);
				bonusFlags |= ResourceManager.getValueAt(106, missionIndex, 8);

				FontSupport.linkText(136, ResourceManager.getValueAt(106, missionIndex, 12));
				FontSupport.linkText(137, ResourceManager.getValueAt(106, missionIndex, 13));
			}
		}

		// Column 1 picks the course row in table 98, whose column 7 is the preset table. Mission
		// column 7 then picks the preset row holding start and finish x.
		int courseType = ResourceManager.getValueAt(106, missionIndex, 1);
		int obPreset = ResourceManager.getValueAt(106, missionIndex, 7);
		int resId = ResourceManager.getValueAt(98, courseType, 7);
		ResourceManager.preload(resId);
		if (obPreset >= 0) {
			startLineX = ResourceManager.getValueAt(resId, obPreset, 0);
			finishLineX = ResourceManager.getValueAt(resId, obPreset, 1);
		} else {
			startLineX = -1;
			finishLineX = -1;
		}
	}

	/**
	 * @return True if any mission of the given group is unlocked
	 */
	private boolean isGroupUnlocked(int group) {
		// Packs condition 21 (0x15) with each mission index in the group, so isMissionUnlocked
		// decides.
		for (int o = 0; o < 50; ++o) {
			if (group == ResourceManager.getValueAt(106, o, 2)) {
				if (evaluateCondition(0x15 | o << OPDATA_BITS)) {
					return true;
				}
			}
		}
		return false;
	}

	private void incrementCounter(int row, int amount) {
		// Adds one to field row of the current mission's seven-int record.
		int offset = currentMission * 7 + row;
		missionRecords[offset]++;
	}

	private void loadMissionState(int missionIndex) {
		// Prepares the briefing texts: title in 27, the bronze, silver and gold goals in 85 to 87,
		// the best result as argument 8, and the next reward.
		this.pendingMission = missionIndex;
		missionType = ResourceManager.getValueAt(106, missionIndex, 0);
		isTutorial = ResourceManager.getValueAt(106, missionIndex, 2) == 0;
		if (isTutorial)
			FontSupport.linkText(331, ResourceManager.getValueAt(106, missionIndex, 15));

		missionTargetTicks = ResourceManager.getValueAt(106, missionIndex, 12);

		FontSupport.setText(27, FontSupport.getText(getMissionTypeTitle(missionIndex)));

		int timeBronze = ResourceManager.getValueAt(106, missionIndex, 6);
		int timeSilver = ResourceManager.getValueAt(106, missionIndex, 5);
		int timeGold = ResourceManager.getValueAt(106, missionIndex, 4);

		setGoalText(85, missionType, timeBronze);
		setGoalText(86, missionType, timeSilver);
		setGoalText(87, missionType, timeGold);

		int result = getBestResult(missionIndex);
		hasBestTime = result > 0;

		if (hasBestTime) {
			FontSupport.setArgument(8, this.formatTime(missionType, result));
		}

		remainingStars = 0;
		hasSkipOption = false;

		int follow;
		// Outside tutorials, the next unreached reward sets remainingStars. Argument type 2, 3 or
		// 4 (mission, bike, trick) is linked into text 28.
		if (!isTutorial && (follow = findFirstMissionWithReward()) >= 0) {
			remainingStars = ResourceManager.getValueAt(107, follow, 3) - starCount;
			int type = -1;
			String name = "";
			hasSkipOption = true;

			int mission = ResourceManager.getValueAt(107, follow, 0);
			if (mission > 0) {
				int group = ResourceManager.getValueAt(106, mission, 2);
				int stage = ResourceManager.getValueAt(106, mission, 3);
				if (mission == 21) {
					stage = 6;
				}
				type = 2;
				name = FontSupport.getText(ResourceManager.getValueAt(36, group, 0)) + "-" + stage;
			}

			int bike = ResourceManager.getValueAt(107, follow, 1);
			if (bike > 0) {
				int title = ResourceManager.getValueAt(103, bike, 0);
				type = 3;
				name = FontSupport.getText(title);
			}

			int trick = ResourceManager.getValueAt(107, follow, 2);
			if (trick > 0) {
				int title = ResourceManager.getValueAt(92, trick, 0);
				type = 4;
				name = FontSupport.getText(title);
			}

			FontSupport.setArgument(type, name);
			FontSupport.linkText(28, type);
		}
	}

	private GuiElement buildSpinnerRow(int type, int bikes) {
		// type 0 to 2 reads mission column 10, 9 or 8, the bronze, silver and gold trick masks.
		// The mask is ANDed with bikes, so -1 keeps every required trick.
		int available = ResourceManager.getValueAt(106, this.currentMission, 10 - type);
		int on = available & bikes;

		GuiElement listParent = new GuiElement();
		listParent.readProperties(71, 50);

		// Adds one icon (image 10, frame j) per set bit among the first 12; mask 0b101 gives
		// tricks 0 and 2.
		for (int j = 0; j < 12; ++j) {
			if (((on >> j) & 1) != 0) {
				GuiElement ctrl = new GuiElement();
				ctrl.readProperties(71, 55);
				ctrl.setImageResource(ResourceManager.packIndex(10, j));

				listParent.addChild(ctrl);
			}
		}

		return listParent;
	}

	private static int getMissionTypeTitle(int index) {
		// Maps mission kinds 0 to 5 to their title texts; other kinds give -1.
		int type = ResourceManager.getValueAt(106, index, 0);

		switch (type) {
		case 0:
			return 38;

		case 1:
			return 37;

		case 2:
			return 39;

		case 3:
			return 40;

		case 4:
			return 41;

		case 5:
			return 42;

		default:
			return -1;
		}
	}

	private boolean checkRiderFinished(Rider rider) {
		// The rider has crossed when its offset from finishLineX turns negative. The done flag
		// makes this happen once. The player's result is evaluated here in mission play, and true
		// is returned only on the crossing tick.
		if (!rider.done && rider.getOffset(finishLineX) < 0) {
			rider.finish();

			if (isPlaying() && !missionLoaded && rider == this.playerRider) {
				evaluateResult(-1, rider);
				missionLoaded = true;
			}

			rider.render(courseTrack);
			return true;
		}

		return false;
	}

	private int getBestResult(int mission) {
		// Field 3 of the mission record holds the best result, and 0 means none.
		return missionRecords[mission * 7 + 3];
	}

	private String formatTime(int type, int time) {
		// Print times for time-based missions
		if (isTimeBased(type)) {
			// Time kinds count 61440 >> 10 = 60 units per tick, so 50 ticks pass 3000 to
			// FontSupport.formatTime.
			return FontSupport.formatTime(time * 61440 >> DIGITS_FRAC);
		}
		return String.valueOf(time);
	}

	private void setGoalText(int target, int type, int time) {
		// A zero threshold leaves the goal text empty; time goals show their last character as
		// '0'.
		if (time == 0) {
			FontSupport.setText(target, "");
		} else {
			String tmp = formatTime(type, time);
			if (isTimeBased(type)) {
				// Replace the last digit by zero
				tmp = tmp.substring(0, tmp.length() - 1) + "0";
			}
			FontSupport.setText(target, tmp);
		}
	}

	private boolean isBikeUnlocked(int idx) {
		// Bit idx of the bike mask, or any bike with cheat 1.
		return (this.unlockedBikes & (1 << idx)) != 0 || this.isCheatActive(1);
	}

	public void initGame() {
		// Read player progress
		this.readProgress();
		// Read highscores
		this.readHighscores();

		// Saved data is read before anything uses the records. The glyph set 67 is selected before
		// layoutHud, which needs it, and the stroke table is loaded for drawGlyph.
		sound.startTrack(118);
		applyVisualOptions();

		FixedMath.setSeed((int) System.currentTimeMillis());

		ResourceManager.selectGlyphs(67);
		glyphStrokes = ResourceManager.getBytes(9);

		layoutHud();
	}

	public final void resetLanguage(boolean enabled) {
		// A language reset clears options 0 (bike) and 1 and sets option 4 to 1.
		super.resetLanguage(enabled);
		if (enabled) {
			setOption(0, 0);
			setOption(1, 0);
			setOption(4, 1);
		}
	}

	/**
	 * Read persistant highscores from external medium
	 */
	private void readHighscores() {
		// Starts from zeroed records, so a missing store means no medals and no best results. A
		// count other than 50 is only logged, and the ints are read anyway.
		this.missionRecords = new int[7 * 50];
		this.missionData = new byte[50][];

		DataInputStream is;
		if ((is = ResourceManager.openRms(2)) != null) {
			try {
				int records = is.readUnsignedShort();
				if (records != 50) {
					Log.info("Number of stored highscore does not match current number of events in this build!");
				}

				ResourceManager.readInts(is, this.missionRecords);
			} catch (Exception e) {
				Log.logException(e);
			} finally {
				ResourceManager.closeInput(is);
			}
		}
	}

	/**
	 * Read persistant player progress from external medium
	 */
	private void readProgress() {
		// Defaults are bike 0 and tricks 0, 1, 4 and 8, and the stored masks are OR'd onto them.
		// Blocks with an unexpected count are skipped: 4 bytes per stat, 1 byte per goal.
		this.unlockedBikes = 1;
		this.unlockedTricks = 0;

		unlockedTricks |= 1 << 0;
		unlockedTricks |= 1 << 1;
		unlockedTricks |= 1 << 4;
		unlockedTricks |= 1 << 8;

		this.starCount = 0;

		DataInputStream is;
		if ((is = ResourceManager.openRms(1)) != null) {
			try {
				unlockedTricks |= is.readInt();
				unlockedBikes |= is.readInt();
				starCount |= is.readInt();

				int records = is.readUnsignedShort();
				if (records != 28) {
					ResourceManager.skipFully(is, records << 2);
				} else {
					for (int i = 0; i < records; ++i) {
						ResourceManager.setValue(93, i, 4, is.readInt());
					}
				}

				records = is.readUnsignedShort();
				if (records != 24) {
					ResourceManager.skipFully(is, records);
				} else {
					for (int i = 0; i < records; ++i) {
						ResourceManager.setValue(109, i, 5, is.readByte());
					}
				}
			} catch (Exception e) {
				Log.logException(e);
			} finally {
				ResourceManager.closeInput(is);
			}
		} else {
			// Without a store, all 28 stats and 24 goal markers are zeroed.
			for (int i = 0; i < 28; ++i) {
				ResourceManager.setValue(93, i, 4, 0);
			}

			for (int i = 0; i < 24; ++i) {
				ResourceManager.setValue(109, i, 5, 0);
			}
		}
	}

	public void enterMainMenu() {
		// Menu state 8 is set before the main menu opens, and the speedometer value is refreshed
		// with it.
		this.setState(8);
		openScreen(6, 1);
		layoutSpeedometer();
	}

	private void layoutSpeedometer() {
		if (!ResourceManager.isLoaded(71)) {
			return;
		}
		// Writes trackWidth * 20 / 480 into row 26, column 18 of resource 71; a 240 pixel track
		// gives 10.
		ResourceManager.setValue(71, 26, 18, trackWidth * 20 / 480);
	}

	private void writeProgress() {
		// The layout matches readProgress: three ints, then a short 28 with 28 stat ints, then a
		// short 24 with 24 goal bytes.
		if (!ResourceManager.canSave()) {
			return;
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(35 << 2);
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeInt(unlockedTricks);
			dos.writeInt(unlockedBikes);
			dos.writeInt(starCount);

			int records = 28;
			dos.writeShort(records);
			for (int i = 0; i < records; ++i) {
				dos.writeInt(ResourceManager.getValueAt(93, i, 4));
			}

			records = 24;
			dos.writeShort(records);
			for (int i = 0; i < records; ++i) {
				// Reached goals are written as 1, so the seconds marker set by checkGoals is not
				// kept across sessions.
				dos.writeByte(ResourceManager.getValueAt(109, i, 5) != 0 ? 1 : 0);
			}
		} catch (Exception e) {
			Log.logException(e);
		} finally {
			ResourceManager.closeOutput(dos);
		}
		// Store data
		saveBytes(1, bos.toByteArray());
	}

	private void writeHighscores() {
		if (!ResourceManager.canSave()) {
			return;
		}
		if (this.missionRecords == null) {
			return;
		}
		// The stream holds a short 50 followed by all 350 record ints.
		final int capacity = 1 + (this.missionRecords.length << 2);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(capacity);
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeShort(50);
			for (int index = this.missionRecords.length, i = 0; i < index; ++i) {
				dos.writeInt(this.missionRecords[i]);
			}
		} catch (Exception e) {
			Log.logException(e);
		} finally {
			ResourceManager.closeOutput(dos);
		}

		// Store data
		saveBytes(2, bos.toByteArray());
	}

	/**
	 * @return True if a mission is played, false in ride or free ride mode
	 */
	public final boolean isPlaying() {
		// A pending index also counts as not playing.
		return !rideMode && !freeRide && pendingMissionIndex < 0;
	}

	private void drawDigits(Surface dcg, char[] digits, int count, int width, int height, int screenX, int screenY, int anchor) {
		for (int i = 0; i < 3; i++) {
			// Builds the 3 by 3 grid: (i * width) >> 11 gives offsets 0, 3 and 6 pixels for width
			// 6144. Each glyph advances 1.5 widths.
			int curX = (i * width) >> 11;
			hudXOffsets[i] = curX;
			hudXOffsets[i + 3] = curX;
			hudXOffsets[i + 6] = curX;
		}

		for (int i = 0; i < 3; ++i) {
			int curY = (i * height) >> 11;
			hudYOffsets[i * 3] = curY;
			hudYOffsets[i * 3 + 1] = curY;
			hudYOffsets[i * 3 + 2] = curY;
		}

		final int advance = width * 1536 >> DIGITS_FRAC;
		int fixX = (screenX << DIGITS_FRAC);
		int fixY = (screenY << DIGITS_FRAC);

		// Anchor bit 1 centres horizontally, bit 8 right-aligns, bit 2 centres vertically and bit
		// 32 aligns to the bottom. For three digits of width 6144, centring moves left by (27648 -
		// 3072) / 2 = 12288, 12 pixels.
		if (0 != (anchor & 1)) {
			fixX -= ((count * width * 1536 >> DIGITS_FRAC) - (advance - width)) >> 1;
		} else if (0 != (anchor & 8)) {
			fixX -= (count * width * 1536 >> DIGITS_FRAC) - (advance - width);
		}

		if (0 != (anchor & 2)) {
			fixY -= height >> 1;
		} else if (0 != (anchor & 32)) {
			fixY -= height + 1;
		}

		int curX = fixX;
		for (int i = 0; i < count; i++) {
			this.drawGlyph(dcg, digits[i], curX >> DIGITS_FRAC, fixY >> DIGITS_FRAC);
			curX += advance;
		}
	}

	/**
	 * Draws a single character from the line strokes stored in a resource
	 */
	private void drawGlyph(Surface dcg, char value, int offX, int offY) {
		// Characters map to ranges of the stroke table, and some share one: '0' and 'O', '1' and
		// 'I', '5' and 'S', '8' and 'B', ',' and '-'. Any other character leaves the range empty
		// and draws nothing.
		int idxStart = 0;
		int idxEnd = 0;

		switch (value) {
		case '+':
			idxStart = 242;
			idxEnd = 245;
			break;

		case ',':
		case '-':
			idxStart = 246;
			idxEnd = 247;
			break;

		case '.':
			idxStart = 240;
			idxEnd = 241;
			break;

		case '0':
			idxStart = 102;
			idxEnd = 109;
			break;

		case '1':
			idxStart = 64;
			idxEnd = 69;
			break;

		case '2':
			idxStart = 190;
			idxEnd = 199;
			break;

		case '3':
			idxStart = 200;
			idxEnd = 207;
			break;

		case '4':
			idxStart = 208;
			idxEnd = 213;
			break;

		case '5':
			idxStart = 138;
			idxEnd = 147;
			break;

		case '6':
			idxStart = 214;
			idxEnd = 223;
			break;

		case '7':
			idxStart = 224;
			idxEnd = 227;
			break;

		case '8':
			idxStart = 8;
			idxEnd = 17;
			break;

		case '9':
			idxStart = 228;
			idxEnd = 235;
			break;

		case ':':
			idxStart = 236;
			idxEnd = 239;
			break;

		case 'a':
		case 'A':
			idxStart = 0;
			idxEnd = 7;
			break;

		case 'b':
		case 'B':
			idxStart = 8;
			idxEnd = 17;
			break;

		case 'c':
		case 'C':
			idxStart = 18;
			idxEnd = 23;
			break;

		case 'd':
		case 'D':
			idxStart = 24;
			idxEnd = 33;
			break;

		case 'e':
		case 'E':
			idxStart = 34;
			idxEnd = 41;
			break;

		case 'f':
		case 'F':
			idxStart = 42;
			idxEnd = 47;
			break;

		case 'g':
		case 'G':
			idxStart = 48;
			idxEnd = 57;
			break;

		case 'h':
		case 'H':
			idxStart = 58;
			idxEnd = 63;
			break;

		case 'i':
		case 'I':
			idxStart = 64;
			idxEnd = 69;
			break;

		case 'j':
		case 'J':
			idxStart = 70;
			idxEnd = 75;
			break;

		case 'k':
		case 'K':
			idxStart = 76;
			idxEnd = 83;
			break;

		case 'l':
		case 'L':
			idxStart = 84;
			idxEnd = 87;
			break;

		case 'm':
		case 'M':
			idxStart = 88;
			idxEnd = 95;
			break;

		case 'n':
		case 'N':
			idxStart = 96;
			idxEnd = 101;
			break;

		case 'o':
		case 'O':
			idxStart = 102;
			idxEnd = 109;
			break;

		case 'p':
		case 'P':
			idxStart = 110;
			idxEnd = 117;
			break;

		case 'q':
		case 'Q':
			idxStart = 118;
			idxEnd = 127;
			break;

		case 'r':
		case 'R':
			idxStart = 128;
			idxEnd = 137;
			break;

		case 's':
		case 'S':
			idxStart = 138;
			idxEnd = 147;
			break;

		case 't':
		case 'T':
			idxStart = 148;
			idxEnd = 151;
			break;

		case 'u':
		case 'U':
			idxStart = 152;
			idxEnd = 157;
			break;

		case 'v':
		case 'V':
			idxStart = 158;
			idxEnd = 165;
			break;

		case 'w':
		case 'W':
			idxStart = 166;
			idxEnd = 173;
			break;

		case 'x':
		case 'X':
			idxStart = 174;
			idxEnd = 177;
			break;

		case 'y':
		case 'Y':
			idxStart = 178;
			idxEnd = 183;
			break;

		case 'z':
		case 'Z':
			idxStart = 184;
			idxEnd = 189;
			break;

		default:
			break;
		}

		// Each stroke is a pair of grid point indices
		for (int i = idxStart; i < idxEnd; ++i) {
			// i also advances inside the loop, so each pass consumes one stroke of two entries;
			// range 236 to 239 draws two strokes.
			final int p1 = this.glyphStrokes[i++];
			final int p2 = this.glyphStrokes[i];
			dcg.drawLine(this.hudXOffsets[p1] + offX, this.hudYOffsets[p1] + offY, this.hudXOffsets[p2] + offX, this.hudYOffsets[p2] + offY);
		}
	}

	public final void drawHud(Surface dcg) {
		// Draws only in mission play. The origin is pushed so the shake translation is undone at
		// the end.
		if (!this.isPlaying()) {
			return;
		}
		dcg.pushOrigin();

		if (gameState == 9) {
			final Rider rider = this.playerRider;

			if (rider.getState() == 2) {
				if (shakeAmount > 0) {
					int shakeRadius = (5 * shakeAmount) >> 8;
					dcg.translate(FixedMath.randomRange(-shakeRadius, shakeRadius), FixedMath.randomRange(-shakeRadius, shakeRadius));
					shakeAmount -= 8;
				}
			} else {
				shakeAmount = 0;
			}

			// Time kinds show the running time, centred at the top.
			if (isTimeBased(missionKind)) {
				char[] digits = FontSupport.formatTime((rider.getRideTicks() * 61440) >> DIGITS_FRAC).toCharArray();
				int units = digits.length;

				dcg.setColor(-1);
				drawDigits(dcg, digits, units, playfieldSize, playfieldSize, centerX, 5, 17);
			} else {
				int speed = rider.getTotalScore();
				// A changed score swaps the buffers: the old digits become previousDigits and the
				// new ones are written right-aligned, then moved to the front.
				if (speed != lastSpeedDigits) {
					lastSpeedDigits = speed;
					// Start scrolling from the previous digits
					scrollOffset = 0;

					char[] tmp = previousDigits;

					previousDigits = lowerDigits;
					previousUpperLength = upperLength;
					lowerDigits = tmp;

					upperLength = toDigits(speed, lowerDigits);
					System.arraycopy(lowerDigits, MAX_DIGITS - upperLength, lowerDigits, 0, upperLength);

					if (previousUpperLength != upperLength) {
						int diff = upperLength - previousUpperLength;
						if (diff > 0) {
							System.arraycopy(previousDigits, MAX_DIGITS - previousUpperLength, previousDigits, diff, previousUpperLength);
							for (int i = 0; i < diff; i++) {
								previousDigits[i] = '\u00ff';
							}
						} else {
							for (int i = 0; i < upperLength; i++) {
								previousDigits[i] = '\u00ff';
							}
						}
					}
				}

				dcg.setColor(-1);

				if (scrollOffset >= DIGITS_FRAC_MASK + 1) {
					drawDigits(dcg, lowerDigits, upperLength, playfieldSize, playfieldSize, centerX, 5, 17);
				} else {
					// A zero-count call only fills the grid offsets for playfieldSize. The start x
					// that follows reproduces the centring of anchor 1, because advance minus
					// width is half a width.
					drawDigits(dcg, lowerDigits, 0, playfieldSize, playfieldSize, 0, 0, 0);

					// Center the digits horizontally
					int curX = (centerX << DIGITS_FRAC) - (((upperLength * playfieldSize * 1536 >> DIGITS_FRAC) - (playfieldSize >> 1)) >> 1);

					int units = playfieldSize * 1536 >> DIGITS_FRAC;
					// curY is one glyph advance in pixels, the height each digit rolls through.
					int curY = units >> DIGITS_FRAC;

					dcg.pushClip();
					dcg.setClip(curX >> DIGITS_FRAC, 5, (upperLength * units) >> DIGITS_FRAC, playfieldSize >> DIGITS_FRAC);

					// Each digit's roll is staggered by 1024 / upperLength. With two digits, digit
					// 1 settles at offset 512 and digit 0 at 1024, so the right digits finish
					// first. The roll takes eight frames at 128 per frame.
					final int scrollDist = 1024 / upperLength;
					for (int i = 0; i < upperLength; ++i) {
						final int x = (curX + i * units) >> DIGITS_FRAC;
						int h = FixedMath.clamp(curY * (1024 - scrollOffset - i * scrollDist) / 341, 0, curY);
						final int y = h + (5 - curY);

						// Old digit scrolls out above the new one
						drawGlyph(dcg, previousDigits[i], x, y);
						drawGlyph(dcg, lowerDigits[i], x, y + curY);
					}
					dcg.popClip();

					scrollOffset += 128;
				}

				dcg.setColor(-1);

				// A positive level score is drawn below the main number at speedometer size. Up to
				// three rider lines are drawn from its ring buffer, at the same y.
				final int j = rider.getLevelScore();
				if (j > 0) {
					if (j != lastCadence) {
						lastCadence = j;
						cadenceLength = toDigits(j, cadenceDigits);
						System.arraycopy(cadenceDigits, MAX_DIGITS - cadenceLength, cadenceDigits, 0, cadenceLength);
					}

					int curY = 5 + ((playfieldSize >> DIGITS_FRAC) + 4);

					dcg.setColor(-16724746);
					drawDigits(dcg, cadenceDigits, cadenceLength, speedometerSize, speedometerSize, centerX, curY, 17);
					curY += (speedometerSize >> DIGITS_FRAC) + 4;

					int circleCount = rider.getLineCount();
					int mode = rider.getLineStart();
					char[][] circleDigits = rider.getLines();
					int[] circleObjectives = rider.getLineLengths();

					for (int i = 0; i < circleCount; i++) {
						final int o = (mode + i) % 3;
						final char[] circleSprites = circleDigits[o];

						int circleRadius;
						// Line size follows its objective: -1 gives playfieldSize, 0 one pixel
						// less, and n above 0 gives (3 + 2n) / 3 of it, so n = 1 is 5/3.
						int objectiveIdx = circleObjectives[o];
						if (objectiveIdx == -1) {
							circleRadius = playfieldSize;
						} else if (objectiveIdx == 0) {
							circleRadius = playfieldSize - 1024;
						} else {
							circleRadius = playfieldSize * (3 + objectiveIdx * 2) / 3;
						}
						dcg.setColor(digitColors[objectiveIdx < 0 ? 0 : objectiveIdx > 3 ? 3 : objectiveIdx]);

						drawDigits(dcg, circleSprites, circleSprites.length, circleRadius, circleRadius, centerX, curY, 17);
					}

					rider.shiftLines();
				}
			}

			// The nitro HUD is hidden once the result is evaluated, and shown only when rider mode
			// bit 0 is set.
			if (!missionLoaded) {
				dcg.setColor(-1);
				if ((rider.getModeFlags() & 1) != 0) {
					final Rect track = trackView;
					dcg.pushClip();
					dcg.setColor(-1);

					final int fill = playerRider.getNitro();
					final int extra = playerRider.getPendingNitro();

					final int w = ResourceManager.getGlyphWidth(2);

					final int x1 = track.left + (track.getWidth() * 200 >> 10);
					final int leftStart = x1 + w + 1;
					final int x2 = track.getCenterX() - w / 2 - 1;
					final int rightStart = x2 + w + 1;

					final int d = x2 - x1 - w - 2;

					final int leftEnd = leftStart + d;
					final int rightEnd = rightStart + d;

					// Left bar shows the first half of the fill, right bar the second half
					final int fill1 = FixedMath.clamp(fill, 0, 1024);
					// The fill runs from 0 to 2048: the left bar shows the first 1024 and the
					// right bar the rest. With fill 1536 and pending 256, the left bar is full and
					// the right bar is half solid, a quarter pending and a quarter empty.
					final int fill2 = FixedMath.clamp(fill, 1024, 2048) - 1024;
					final int extra1 = FixedMath.clamp(fill + extra, fill1, 1024) - fill1;

					int width = fill1 * d >> 10;
					drawBar(dcg, 5, 2, leftStart, hudTop, width);
					int pos = leftStart + width;
					if (extra1 > 0) {
						int extraWidth = extra1 * d >> 10;
						drawBar(dcg, 5, 1, pos, hudTop, extraWidth);
						pos += extraWidth;
					}
					drawBar(dcg, 5, 0, pos, hudTop, leftEnd - pos);

					final int extra2 = FixedMath.clamp(fill + extra, fill2, 2048) - fill2 - 1024;
					width = fill2 * d >> 10;
					drawBar(dcg, 5, 2, rightStart, hudTop, width);
					pos = rightStart + width;
					if (extra2 > 0) {
						int extraWidth = extra2 * d >> 10;
						drawBar(dcg, 5, 1, pos, hudTop, extraWidth);
						pos += extraWidth;
					}
					drawBar(dcg, 5, 0, pos, hudTop, rightEnd - pos);

					Rect box = hudWidgets[0];
					// Box i shows the level getNitroLevel reports against threshold i * 1024.
					dcg.drawFrameAligned(2, box.getCenterX(), box.getCenterY(), getNitroLevel(0), 3);
					box = hudWidgets[1];
					dcg.drawFrameAligned(3, box.getCenterX(), box.getCenterY(), getNitroLevel(1), 3);
					box = hudWidgets[2];
					dcg.drawFrameAligned(4, box.getCenterX(), box.getCenterY(), getNitroLevel(2), 3);

					dcg.setClip(0, 0, viewWidth, viewHeight);
					dcg.popClip();

					final Rider player = this.playerRider;
					// Up to three pending values are centred above the bars, four pixels apart,
					// read from the ring starting at pendingHead.
					if (player.pendingCount > 0) {
						final int iconW = ResourceManager.getGlyphWidth(9);
						final int iconY = hudTop - 5 - iconW;
						final int total = player.pendingCount * iconW + (player.pendingCount - 1 << 2);
						final int iconX = centerX - (total - iconW >> 1);
						for (int i = 0; i < player.pendingCount; i++) {
							dcg.drawFrame(9, iconX + i * (iconW + 4) - 1, iconY, player.pendingValues[(player.pendingHead + i) % 3]);
						}
					}

					// While choosing, the four tricks of the current group fill boxes 3 to 6.
					if (this.playerRider.getChoosingTrick() == 1) {
						dcg.pushClip();
						this.drawTrickIcon(dcg, playerRider.trickGroup << 2, 3);
						this.drawTrickIcon(dcg, (playerRider.trickGroup << 2) + 1, 4);
						this.drawTrickIcon(dcg, (playerRider.trickGroup << 2) + 2, 5);
						this.drawTrickIcon(dcg, (playerRider.trickGroup << 2) + 3, 6);
						dcg.popClip();
					}
				}
			}
		}

		dcg.popOrigin();
	}

	protected final void paintItem(Surface gc, GuiElement panel, int mode) {
		// Startup screens and menus other than screen 25 get a full background, whose colour
		// depends on mode.
		if (gameState <= 7 || (gameState == 8 && currentIndex != 25)) {
			int tmp = gc.setColor(mode == 0 ? -1 : -9408411);
			gc.fillRect(viewport.left, viewport.top, viewport.getWidth(), viewport.getHeight());
			gc.setColor(tmp);
		}

		// Dialog panels are filled black, then with a translucent body between header and footer.
		// Header and footer bars are painted last.
		if (isDialogPanel(panel)) {
			final Rect r = panel.getBounds();

			final int x1 = r.left;
			final int y1 = r.top;
			final int w = r.getWidth();
			final int h = r.getHeight();

			gc.setColor(-16777216);
			gc.fillRect(x1, y1, w, h);
			gc.setColor(-1);

			final GuiElement header = panel.findByIdAndFlags(6, 1);
			final GuiElement footer = panel.findByComponentId(10);

			int left = x1;
			int top = y1;
			int right = x1 + w;
			int bottom = y1 + h;

			if (header != null) {
				top = header.getBounds().bottom;
			}
			if (footer != null) {
				bottom = footer.getBounds().top;
			}
			gc.setColor(-1620021147);
			gc.fillRect(left, top, right - left, bottom - top);
		}

		gc.setColor(-4276546);

		final GuiElement first = panel.findByIdAndFlags(6, 1);
		if (first != null) {
			final Rect t = first.getBounds();
			gc.fillRect(t.left, t.top, t.getWidth(), t.getHeight());
		}

		final GuiElement footer = panel.findByComponentId(10);
		if (footer != null) {
			final Rect t = footer.getBounds();
			gc.fillRect(t.left, t.top, t.getWidth(), t.getHeight());
		}
		gc.setColor(-1);
	}

	private static boolean isDialogPanel(GuiElement panel) {
		if (panel == null) {
			return false;
		}

		int type = panel.getElementId();
		// Element ids 5, 7, 11, 13 and 15 count as dialogs; onRender does not advance the scene
		// while one is the root.
		return type == 5 || type == 7 || type == 11 || type == 13 || type == 15;
	}

	public final void fillTriangle(Surface gc, Point a, Point b, Point c) {
		Point base;
		int p1, p2, p3;
		Point[] points;
		(points = triangleVertices)[0] = a;
		// Vertices are fixed point, 1024 per pixel. They are sorted by y into top, middle and
		// bottom, and the middle index is 3 minus the other two.
		points[1] = b;
		points[2] = c;

		final int[] order = triangleOrder;

		if (a.y < b.y) {
			if (a.y < c.y) {
				order[0] = 0;
			} else {
				order[0] = 2;
			}
		} else if (b.y < c.y) {
			order[0] = 1;
		} else {
			order[0] = 2;
		}

		if (a.y > b.y) {
			if (a.y > c.y) {
				order[2] = 0;
			} else {
				order[2] = 2;
			}
		} else if (b.y > c.y) {
			order[2] = 1;
		} else {
			order[2] = 2;
		}

		order[1] = 3 - (order[0] + order[2]);

		// When all three y are equal, both top and bottom pick index 2, the middle comes out -1,
		// and nothing is drawn.
		if (order[1] < 0) {
			return;
		}

		p1 = order[0];
		p2 = order[1];
		p3 = order[2];

		base = points[p1];
		Point midpoint = points[p2];
		Point baseEndpoint = points[p3];

		int baseX = base.x;
		int baseY = base.y;
		int endX = midpoint.x;
		int endY = midpoint.y;
		int midX = baseEndpoint.x;
		int midY = baseEndpoint.y;

		// Rows are rounded up to whole pixels by adding 1023 before the shift.
		int rowY = baseY + DIGITS_FRAC_MASK >> DIGITS_FRAC;
		int edgeY = endY + DIGITS_FRAC_MASK >> DIGITS_FRAC;
		int baseEnd = midY + DIGITS_FRAC_MASK >> DIGITS_FRAC;

		// Skip if triangle is empty
		if (rowY >= edgeY && rowY >= baseEnd) {
			return;
		}

		// Slopes are fixed-point x steps per pixel row: 10 pixels (10240) over 5 rows gives 2048,
		// two pixels per row.
		int slopeH = edgeY != rowY ? (endX - baseX) / (edgeY - rowY) : 0;
		int slopeM = baseEnd != rowY ? (midX - baseX) / (baseEnd - rowY) : 0;

		if (slopeH == 0 && slopeM == 0) {
			return;
		}

		int curBaseX = baseX;
		int curBaseXM = baseX;

		// Draw upper half
		if (edgeY == rowY) {
			// A flat top starts the short edge at the middle vertex instead of the top one.
			curBaseX = endX;
			curBaseXM = baseX;
		} else {
			for (int i = rowY; i < edgeY; ++i) {
				gc.drawLine(curBaseX >> DIGITS_FRAC, i, curBaseXM >> DIGITS_FRAC, i);
				curBaseX += slopeH;
				curBaseXM += slopeM;
			}
		}

		// Draw lower half
		if (baseEnd != edgeY) {
			// The lower half replaces the short edge's slope with the middle-to-bottom edge, while
			// the long edge keeps its slope.
			slopeH = (midX - endX) / (baseEnd - edgeY);
			for (int i = edgeY; i < baseEnd; ++i) {
				gc.drawLine(curBaseX >> DIGITS_FRAC, i, curBaseXM >> DIGITS_FRAC, i);
				curBaseX += slopeH;
				curBaseXM += slopeM;
			}
		}
	}

	public static void drawTriangle(Surface gc, Point p1, Point p2, Point p3) {
		// Converts the fixed-point vertices to pixels and draws the outline only.
		int x1 = p1.x >> DIGITS_FRAC;
		int y1 = p1.y >> DIGITS_FRAC;
		int x2 = p2.x >> DIGITS_FRAC;
		int y2 = p2.y >> DIGITS_FRAC;
		int x3 = p3.x >> DIGITS_FRAC;
		int y3 = p3.y >> DIGITS_FRAC;

		gc.drawLine(x1, y1, x2, y2);
		gc.drawLine(x2, y2, x3, y3);
		gc.drawLine(x3, y3, x1, y1);
	}

	protected final void fillItemBackground(Surface f, GuiElement layoutRoot) {
	}

	/**
	 * Draws the state of a single trick icon into a HUD widget box
	 */
	private void drawTrickIcon(Surface f, int trick, int widget) {
		// A locked trick shows image 8, frame 0. An unlocked one shows frame trick of image 6
		// until it has scored in this run, then of image 7.
		int imgId;
		int frame;

		if (isTrickUnlocked(trick)) {
			imgId = playerRider.scores[trick] <= 0 ? 6 : 7;
			frame = trick;
		} else {
			imgId = 8;
			frame = 0;
		}
		final Rect r = hudWidgets[widget];

		f.drawFrame(imgId, r.left, r.top, frame);
	}

	/**
	 * Returns the state of a nitro indicator box
	 *
	 * @return 0: not reached, 1: reached by the pending fill, 2: reached by the fill
	 */
	private int getNitroLevel(int side) {
		// Lit only while a trick is possible and not being chosen. The threshold is side * 1024,
		// so box 0 needs only a fill of 0, which the full fill (level 2) checks first.
		if (playerRider.canDoTrick() && !playerRider.isChoosingTrick()) {
			final int value = side << DIGITS_FRAC;

			if (playerRider.getNitro() >= value) {
				return 2;
			}
			if (playerRider.getPendingNitro() >= value) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Draws a horizontal bar by repeating a tile of image 5
	 */
	private static void drawBar(Surface dcg, int imageID, int frame, int x, int y, int width) {
		// Tiles frame after frame across the width, with the clip cutting the last tile; nothing
		// is drawn when clipRect returns false.
		int tileW = ResourceManager.getGlyphWidth(5);
		int tileH = ResourceManager.getGlyphHeight(5);
		dcg.pushClip();
		if (dcg.clipRect(x, y, width, tileH)) {
			int end = x + width;
			for (; x < end; x += tileW) {
				dcg.drawFrame(5, x, y, frame);
			}
		}
		dcg.popClip();
	}

	private static boolean isTimeBased(int missionType) {
		// Kinds 0 and 1 are ridden against the clock; the others are scored.
		switch (missionType) {
		case 0:
		case 1:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Writes the decimal digits right-aligned into the array
	 *
	 * @return Number of digits written
	 */
	private static int toDigits(int score, char[] digits) {
		// Writes from index 8 down: 305 gives '5', '0' and '3' at 8, 7 and 6 and returns 3, while
		// 0 gives '0' and returns 1.
		int threshold = 1;
		for (int i = MAX_DIGITS - 1; i >= 0; i--) {
			digits[i] = (char) (48 + score % 10);
			if ((score /= 10) <= 0)
				break;
			threshold++;
		}
		return threshold;
	}

	public final void handleInput() {
		// During a ride, the pause action mask is consumed and sent as action 36 before base input
		// handling.
		if ((gameState == 9 || gameState == 10) && consumeAction(2621440)) {
			handleAction(36);
		}
		super.handleInput();
	}

	public final void updateMenu() {
		// Menu updates also run this class's input handling, so the ride pause key works here too.
		handleInput();
		super.updateMenu();
	}

	public static GameApp createInstance() {
		// The object is created by class name and cast to this class.
		return (BikeMissionCanvas) GameApp.createObject("game2d.Game2d");
	}

	protected final GuiElement getScrollContainer(GuiElement param_1, GuiElement param_2) {
		// Maps the component id of param_2 to the ancestor container of param_1 that scrolls; when
		// that lookup fails, param_1 is returned.
		GuiElement panel = param_1;

		switch (param_2.getComponentId()) {
		case 6:
		case 9:
			panel = param_1.findByIdAndFlags(5, -1);
			break;

		case 15:
		case 42:
			panel = param_1.findByIdAndFlags(12, -1);
			break;

		case 24:
		case 29:
			panel = param_1.findByIdAndFlags(22, -1);
			break;

		case 27:
		case 28:
			panel = param_1.findByIdAndFlags(22, -1);
			break;

		case 36:
			panel = param_1.findByIdAndFlags(35, -1);
			break;

		case 49:
		case 51:
		case 56:
			panel = param_1.findByIdAndFlags(48, -1);
			break;

		case 67:
		case 68:
		case 79:
			panel = param_1.findByIdAndFlags(66, -1);
			break;

		case 69:
		case 70:
		case 71:
			panel = param_1.findByIdAndFlags(68, -1);
			break;

		case 76:
			panel = param_1.findByIdAndFlags(79, -1);
			break;

		case 77:
		case 78:
			panel = param_1.findByIdAndFlags(76, -1);
			break;

		default:
			break;
		}

		if (panel == null) {
			return param_1;
		}
		return panel;
	}

	protected final GuiElement getSoftKeyBar(GuiElement param_1) {
		// Element 12 keeps its soft keys in element 11, every other screen in element 10.
		if (param_1.getElementId() == 12)
			return param_1.findByIdAndFlags(11, -1);

		return param_1.findByIdAndFlags(10, -1);
	}

	protected final int getSoftKeyComponentId(int state) {
		// State 1 uses component 14 for soft keys, all other states 13.
		switch (state) {
		case 1:
			return 14;
		default:
			return 13;
		}
	}
}
