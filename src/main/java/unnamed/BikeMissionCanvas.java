package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class BikeMissionCanvas extends BaseScreen {

	private static final int DIGITS_FRAC = 10;
	private static final int DIGITS_FRAC_MASK = 1023;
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

	private byte[][] missionData;
	private byte[][] missionDescriptions;

	/**
	 * Defines whether we are currently in ride or mission mode
	 */
	private boolean rideMode;

	private boolean freeRide;

	public int gameState;

	private int previousScreenState;

	public int selectedRider;

	public int missionIndex;

	/**
	 * Array of additional (ghost) riders
	 */
	public Car[] ghostRiders;

	/**
	 * Player rider associated with the game.
	 */
	public Car playerRider;

	public Track riderListener;

	public int selectedMission = -1;

	public int targetBike;

	public int targetTrick;

	private boolean missionLoaded;

	private boolean missionFinished;

	private int blinkCountdown;

	private int blinkIndex;

	private boolean isTutorial;

	private int bonusFlags;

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

	private int missionTargetTicks;

	/**
	 * Result of last played mission attempt:
	 *  0:	No medal (failed)
	 *  1:	Bronze medal
	 *  2:	Silver medal
	 *  3: 	Gold medal
	 */
	public int missionResult;

	private boolean newBestTime;

	private boolean hasBestTime;

	/**
	 * Number of stars earned by playing last mission
	 */
	private int starsEarned;

	private int unlockedTricks;

	/**
	 * Bitflags of bikes unlocked, each bit represents the index of a bike that has been unlocked
	 */
	private int unlockedBikes;

	private int starCount;

	/**
	 * Panels of the rewards unlocked by the last mission
	 */
	private Vector unlockedMissionPanels;

	private boolean hasSkipOption;

	private int pendingMission;

	private int missionType;

	private int lastAccessMission = -1;

	private int lastAccessBike;

	private int missionKind;

	public int pendingMissionIndex = -1;

	private int confirmedBike;

	private int highlightedBike;

	private int trackWidth;
	private int trackHeight;
	public int centerX;
	public int centerY;

	/**
	 * HUD widget boxes: 0 to 2 are the icons at the bottom,
	 * 3 to 6 the sprites left, right, above and below the center.
	 */
	private Rect[] hudWidgets;

	private int[] hudWidgetFlags;

	private int[] hudWidgetMasks;

	private boolean playerChoseFallback;

	public Rect trackView;

	/**
	 * State to be set after the transition finished. Set to -1 in case the transition was not set
	 */
	private int queuedScreenState = -1;

	private int pendingAction = -1;

	private int deferredAction = -1;

	private boolean wantsReplay = false;

	/**
	 * Skips the next message
	 */
	private boolean skipNextKeyEvent = false;

	private int buttonCount = 4;

	private int[] cardIds = {29, 30, 31, 32};

	private static final int[] trickGroupHeaderIds = {33, 34, 35};

	private static final int[] trickIds = {302, 298, 299};

	private static final int[] trickLevelIds = {};

	private StringBuffer scratchBuffer = new StringBuffer();

	private int[] hudXOffsets = new int[9];
	private int[] hudYOffsets = new int[9];
	private int shakeAmount;

	private int[] triangleOrder = new int[3];
	private Point[] triangleVertices = new Point[3];

	private int playfieldSize = 6144;

	private int speedometerSize = 4096;

	private int lastSpeedDigits = 0;

	private int lastCadence = 0;

	private int scrollOffset = 1024;
	private char[] previousDigits = new char[MAX_DIGITS];
	private char[] lowerDigits = {};
	private int previousUpperLength = 0;
	private int upperLength = 3;
	private char[] cadenceDigits = new char[MAX_DIGITS];
	private int cadenceLength = 0;
	private int[] digitColors = {};
	private byte[] glyphStrokes;

	private int hudTop;

	private int remainingStars;

	static {
		int[] unusedDefaults = {-1, -1, -1, -1};
	}

	protected abstract void simulate(int step);

	public BikeMissionCanvas() {
		configure(123);
		menuTableId = 96;
		textTableId = 116;
		templateTableId = 70;
		firstScreenId = 0;
		ghostRiders = new Car[2];
		missionDescriptions = new byte[50][];
		trackView = new Rect();
	}

	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		trackView.copy(viewport);
		trackWidth = trackView.getWidth();
		trackHeight = trackView.getHeight();
		centerX = trackView.getCenterX();
		centerY = trackView.getCenterY();

		ResourceReader.loadImage(12);

		layoutHud();

		int size_frac = (Math.min(w, h) << DIGITS_FRAC) / 240;
		playfieldSize = size_frac * 6144 >> DIGITS_FRAC;
		speedometerSize = size_frac * 4096 >> DIGITS_FRAC;
		playfieldSize = Math.max(4096, playfieldSize);
		speedometerSize = Math.max(4096, speedometerSize);

		layoutSpeedometer();
	}

	/**
	 * Layouts the HUD widgets
	 */
	private void layoutHud() {
		if (!ResourceReader.isLoaded(67))
			return;

		if (hudWidgets == null) {
			final int C = 12;
			hudWidgets = new Rect[C];
			hudWidgetFlags = new int[C];
			hudWidgetMasks = new int[C];
			for (int i = 0; i < C; ++i)
				hudWidgets[i] = new Rect();
		}

		final int iconW = ResourceReader.getImageWidth(2);
		final int iconH = ResourceReader.getImageHeight(2);
		final int barsH = ResourceReader.getImageHeight(5);

		{
			Rect track = trackView;

			final int y1 = track.top + ((988 * track.getHeight()) >> DIGITS_FRAC) - iconH;

			hudTop = y1 + ((iconH - barsH) >> 1);

			// Layout widgets left to right at the bottom
			final int x1 = track.left + ((200 * track.getWidth()) >> DIGITS_FRAC);
			final int x2 = track.getCenterX() - iconW / 2 - 1;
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

			final int maxRadius = Math.min(track.getWidth(), track.getHeight()) / 4;
			int extraRadius = track.bottom - iconH * 2 - cY;
			if (extraRadius > maxRadius) {
				extraRadius = maxRadius;
			}

			int w = ResourceReader.getImageWidth(6);
			int h = ResourceReader.getImageHeight(6);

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

	protected final void onResume() {
		super.onResume();
	}

	protected final void loadSettings() {
		if (ResourceReader.getRecordStoreNames() == null) {
			String[] params = new String[buttonCount];

			String s = recordNames[0];
			if ("NULL".equals(s) || s == null) {
				s = "";
			}

			params[0] = s + "_opt";
			params[1] = s + "";
			params[2] = s + "_his";
			params[3] = s + "";
			ResourceReader.setRecordStoreNames(params);
		}
	}

	protected final void onStart() {
		super.onStart();

		App app = (BaseScreen) App.instance;
		LinkResolver.link = LinkResolver.readLink(app.midlet);

		setState(1);
	}

	public final void setActive(boolean active) {
		super.setActive(active);
		if (gameState > 7 && active) {
			if (parentScreens[currentIndex] == 6) {
				setPendingAction(1);
				return;
			}
			setPendingAction(0);
		}
	}

	private void setState(int state) {
		if (state <= 7 && currentIndex >= 0 && isScreenFlagSet(currentIndex, 4)) {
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
			openScreen(0, 1);
			startTimer(0, 2500);
			return;

		case 4:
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
			startTime = System.currentTimeMillis();
			startTimer(1, 6000);
			return;

		case 9:
			setPlayMode(1);
			setPendingAction(2);
			return;

		case 10:
			setPlayMode(2);
			setPendingAction(1);
			return;

		case 11:
			if (sound != null) {
				sound.pause();
			}
			return;

		case 12:
			if (isPlaying()) {
				writeProgress();
				writeHighscores();

				if (34 != currentIndex) {
					parentScreens[34] = (byte) currentIndex;
					updateNavigation();
					currentIndex = 34;
					if (rootItem != null)
						rootItem = null;
				}

				showScreen(15);
			} else {
				writeProgress();
				if (playerChoseFallback) {
					showScreen(34);
				} else {
					loadMissionState(currentMission);
					startMission(0, currentMission);
					openScreen(13, -1);
				}
			}
			setState(8);
			return;

		default:
			break;
		}
	}

	public final void handleCommand(int message) {
		int param = Action.param(message);

		switch (Action.type(message)) {

		case 15:
			super.handleCommand(message);
			if (gameState == 5) {
				setState(6);
				return;
			}
			break;

		case 16:
			super.handleCommand(message);
			setSelection(3, getSelectedLanguage());
			if (gameState == 4) {
				setState(5);
				return;
			}
			handleCommand(19);
			return;

		case 26: {
			int screen = getCurrentScreen();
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
			if (getCurrentScreen() == 34) {
				playerChoseFallback = true;
				goBack();
			}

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
			int next = nextAvailableMission(currentMission);
			int group = ResourceReader.getValue(106, next, 2);
			if (group != lastAccessMission) {
				lastAccessMission = group;
				int list = ResourceReader.getEntry(dataId, 0);
				int count = ResourceReader.getRowCount(list);
				int target = Action.make(44, group);
				int found = -1;
				for (int i = 0; i < count; i++) {
					if (target == ResourceReader.getValue(list, i, 3)) {
						found = i;
						break;
					}
				}
				lastAccessBike = found;
				setScreenItem(lastAccessBike, 18);
			}
			handleCommand(Action.make(28, next));
			return;
		}

		case 33:
			showScreen(16);
			queuedScreenState = gameState;
			setState(13);
			return;

		case 34: {
			int extras = getLastScreen();
			if (pendingAction == -1) {
				if (extras == 15 || extras == 34)
					pendingAction = 2;
				else
					pendingAction = 1;
			}
			playTransition(pendingAction, 118);
			setPendingAction(pendingAction);
			goBack();

			if (queuedScreenState != -1) {
				setState(queuedScreenState);
				queuedScreenState = -1;
				return;
			}
			break;
		}

		case 35:
			suspend();
			skipNextKeyEvent = true;
			wantsReplay = true;
			showScreen(17);
			setScreenItem(17, 25);
			setState(11);
			handleCommand(23);
			return;

		case 36:
			if (isPlaying() && missionLoaded) {
				handleCommand(35);
				return;
			}
			setState(11);
			showScreen(17);
			return;

		case 37: {
			int newScreen = isPlaying() ? 9 : 10;
			if (getOption(4) == 1 && wantsReplay && newScreen == 9) {
				openConfirmDialog(2);
				return;
			}

			super.handleCommand(19);

			if (getOption(4) != 0) {
				if (newScreen == 9)
					setReturnMode(2);
				else
					setReturnMode(1);
			}
			setState(newScreen);
			return;
		}

		case 38:
			if (getCurrentScreen() == 17) {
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
			if (checkCondition(5)) {
				previousScreenState = gameState;
				return;
			}
			break;

		case 41:
			showScreen(26);
			return;

		case 42:
			setPlayMode(2);
			setPendingAction(1);
			return;

		case 44:
			lastAccessMission = param;
			lastAccessBike = getCurrentScreen();
			FontSupport.setText(43, FontSupport.getText(ResourceReader.getValue(36, lastAccessMission, 0)));
			setPlayMode(2);
			setPendingAction(1);
			return;

		case 45:
			setState(8);
			openScreen(lastAccessBike, -1);
			setPlayMode(2);
			setPendingAction(1);
			return;

		case 46: {
			int idx = getOption(0);
			if (!isBikeUnlocked(idx)) {
				idx = 0;
			}
			setSelection(12, idx);
			return;
		}

		case 47: {
			highlightedBike = param;

			if (getCurrentScreen() == 12) {
				GuiElement panel = getMenu().findById(58);
				int[] ticker = new int[] { 4, 3, 5 };

				for (int i = 0; i < 3; ++i) {
					GuiElement extraRing = panel.getChild(i);
					int type = ticker[i];

					int maxVal = Integer.MIN_VALUE;
					int minVal = Integer.MAX_VALUE;
					int fullCircles = 0;
					for (int j = 0; j < 4; j++) {
						int val = ResourceReader.getValue(103, j, type);
						if (type == 3)
							val = MathUtil.sqrt(val * ResourceReader.getValue(103, j, 4));

						if (val > maxVal)
							maxVal = val;

						if (val < minVal)
							minVal = val;

						if (j == highlightedBike) {
							fullCircles = val;
						}
					}

					fullCircles = 1 + 4 * (fullCircles - minVal) / (maxVal - minVal);

					GuiElement circles = extraRing.findById(61);

					int k = 0;
					for (; k < fullCircles; k++)
						circles.getChild(k).setSprite(ResourceReader.spriteId(1, 0));
					for (; k < 5; k++)
						circles.getChild(k).setSprite(ResourceReader.spriteId(1, 1));
				}

				handleCommand(23);
			}
			return;
		}

		case 48:
			handleCommand(Action.make(49, param));
			return;

		case 49:
			confirmedBike = highlightedBike;
			setOption(0, confirmedBike);
			startMission(0, pendingMission);
			if (missionTargetTicks >= 0) {
				showScreen(29);
				break;
			}
			handleCommand(Action.make(26, pendingMission));
			return;

		case 50:
			ResourceReader.clearRecord(1);
			ResourceReader.clearRecord(2);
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
			int item = Action.param(message);
			GuiElement entry = getMenu().findById(35).getItem(item);
			if (entry.findById(20) == null) {
				int unlocked = (ResourceReader.getValue(109, item, 6) == 1 ? 1 : 0) | (ResourceReader.getValue(109, item, 5) != 0 ? 1 : 0);
				int text = ResourceReader.getValue(109, item, 1);
				if (unlocked == 0) {
					text = 257;
				}

				GuiElement box = new GuiElement();
				box.loadTemplate(71, 20);
				box.setLayout(0);
				box.setHorizontalAlign(20);

				GuiElement background = new GuiElement();
				background.loadTemplate(71, 26);
				background.setHorizontalAlign(4);
				background.setSize(FontSupport.getFontHeight(4), 1);
				background.setPadding(24);
				background.setColor(-7117306);
				background.setHighlighted(true);

				GuiElement label = new GuiElement();
				label.loadTemplate(71, 16);
				label.setHorizontalAlign(4);
				label.setPadding(4);
				label.setColor(-11911904);
				label.setHighlighted(true);
				label.setText(text);

				box.add(background);
				box.add(label);
				entry.add(box);
				handleCommand(23);
			}
			return;
		}

		case 55: {
			int item = Action.param(message);
			GuiElement entry = getMenu().findById(35).getItem(item);
			GuiElement box;
			if ((box = entry.findById(20)) != null) {
				entry.remove(box);
			}
			return;
		}

		case 56:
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
			TextHandler.submit(texts);
			return;
		}

		case 58:
			if (LinkResolver.link != null && !LinkResolver.link.equals("nolink") && !LinkResolver.link.equals("none")) {
				showScreen(7);
				return;
			}
			showScreen(8);
			return;

		case 59: {
			String url = LinkResolver.link;
			if (CoreCanvas.getInstance().isDebugFlagSet(9)) {
				url = "http://www.google.com";
			}
			openUrl(url);
			return;
		}

		case 60:
			showScreen(30);
			return;

		default:
			super.handleCommand(message);
			break;
		}
	}

	public final void setPendingAction(int state) {
		this.pendingAction = state;
		super.setPendingAction(state);
	}

	protected final void onMessage(int type, int value) {
		if (getOption(4) == 1) {
			if (skipNextKeyEvent) {
				skipNextKeyEvent = false;
			} else if (type == 5) {
				setState(9);
			} else if (type == 12 || type == 13 || type == 17) {
				if (currentIndex == 5) {
					playTransition(deferredAction, 118);
					deferredAction = -1;
					showScreen(25);
				}
			}
		}

		super.onMessage(type, value);
	}

	private synchronized void openConfirmDialog(int mode) {
		wantsReplay = false;
		deferredAction = 2;
		suspend();
		showScreen(5);
	}

	private void openUrl(String url) {
		try {
			if (UrlLauncher.open(midlet, url)) {
				stop();
				return;
			}
			goBack();
		} catch (Exception e) {
			stop();
		}
	}

	private void addStars(int amount) {
		unlockedMissionPanels = null;
		int newCount = starCount + amount;
		if (newCount < 0) {
			newCount = 0;
		}
		Log.debug("Stars: " + starCount + "->" + newCount);

		int reward;
		if (newCount > starCount && (reward = findFirstMissionWithReward()) >= 0) {
			int slot = 0;
			int required = ResourceReader.getValue(107, reward, 3);
			int shownStars = starCount;
			for (; required <= newCount && reward < 49; required = ResourceReader.getValue(107, reward, 3)) {
				if (unlockedMissionPanels == null) {
					unlockedMissionPanels = new Vector();
				}
				int type = -1;
				String name = "";

				int mission = ResourceReader.getValue(107, reward, 0);
				if (mission > 0) {
					Log.debug("Gained access to mission " + mission);
					int group = ResourceReader.getValue(106, mission, 2);
					int stage = ResourceReader.getValue(106, mission, 3);
					if (mission == 21) {
						stage = 6;
					}
					type = 5;
					name = FontSupport.getText(ResourceReader.getValue(36, group, 0)) + "-" + stage;
				}

				int bike = ResourceReader.getValue(107, reward, 1);
				if (bike > 0) {
					unlockedBikes |= 1 << bike;
					Log.debug("Gained access to Bike " + bike);
					int title = ResourceReader.getValue(103, bike, 0);
					type = 6;
					name = FontSupport.getText(title);
				}

				int trick = ResourceReader.getValue(107, reward, 2);
				if (trick > 0) {
					unlockedTricks |= 1 << trick;
					Log.debug("Gained access to Trick " + trick);
					int title = ResourceReader.getValue(92, trick, 0);
					type = 7;
					name = FontSupport.getText(title);
				}

				GuiElement panel = new GuiElement();
				panel.loadTemplateSet(71, 72, 10);
				panel.findById(52).setText(cardIds[slot]);
				FontSupport.setArgument(type, name);
				FontSupport.linkText(cardIds[slot], type);

				int gained = required - shownStars;
				shownStars += gained;
				GuiElement stars = panel.findById(73);
				for (int i = 0; i < gained; i++) {
					GuiElement star = new GuiElement();
					star.loadTemplate(71, 54);
					stars.add(star);
				}
				unlockedMissionPanels.addElement(panel);
				slot++;
				if (++reward >= 49) {
					break;
				}
			}
		}
		starCount = newCount;
		addStat(1, starCount);
	}

	/**
	 * @return Index of the first reward needing more stars than collected, or -1
	 */
	private int findFirstMissionWithReward() {
		int result = -1;
		for (int i = 0; i < 49; i++) {
			if (ResourceReader.getValue(107, i, 3) > starCount) {
				result = i;
				break;
			}
		}
		return result;
	}

	protected final void onScreenCreated(GuiElement screen, int screenId) {
		super.onScreenCreated(screen, screenId);

		if (screenId == 6) {
			screen.findById(8).setSize(0, FontSupport.getFontHeight(0));
		} else if (screen.getType() == 8) {
			GuiElement header = screen.findById(6);
			GuiElement stars = screen.findDescendant(44);
			if (!hasBestTime) {
				stars.setMode(2);
			}
			for (int i = 0; i < remainingStars; i++) {
				GuiElement star = new GuiElement();
				star.loadTemplate(71, 54);
				stars.add(star);
			}
			GuiElement goal = new GuiElement();
			goal.loadTemplate(71, 52);
			stars.add(goal);

			if (missionType == 3) {
				GuiElement rows = screen.findChild(48, -1);
				for (int i = 0; i < 3; i++) {
					GuiElement row = rows.getChild(i);
					GuiElement old = row.findById(52);
					GuiElement icons = buildSpinnerRow(i, -1);
					row.replace(old.getIndex(), icons);
				}
			}

			GuiElement footer;
			if ((footer = screen.findById(22)) != null) {
				screen.layout(menuArea, this);
				GuiElement goals = screen.findById(48);
				int space = footer.getBounds().top - header.getBounds().bottom - goals.getBounds().getHeight();
				if (space > 0) {
					screen.findById(57).setSize(trackWidth, (space >> 1) - 2);
				}
			}
		} else if (screenId == 15) {
			GuiElement title = screen.findById(67);
			if (checkCondition(25)) {
				if (starsEarned > 0) {
					GuiElement stars = screen.findById(63);
					for (int i = 0; i < starsEarned; i++) {
						GuiElement star = new GuiElement();
						star.loadTemplate(71, 54);
						stars.add(star);
					}
					if (unlockedMissionPanels != null) {
						GuiElement rewards = screen.findById(65);
						for (int i = 0; i < unlockedMissionPanels.size(); i++) {
							rewards.add((GuiElement) unlockedMissionPanels.elementAt(i));
						}
						GuiElement more;
						if ((more = screen.findById(66)) != null) {
							GuiElement element = new GuiElement();
							element.loadTemplate(71, 44);
							more.add(element);
						}
					}
					unlockedMissionPanels = null;
				}
				title.setText(153);
				GuiElement box = screen.findById(68);
				box.setColor(-1072947132);
				box.setHighlighted(true);
			} else {
				GuiElement box = screen.findById(68);
				title.setText(154);
				box.setColor(-1057030144);
				GuiElement hint = new GuiElement();
				hint.loadTemplate(71, 70);
				hint.setText(85);
				GuiElement content = box.findById(71);
				if (missionKind == 3) {
					GuiElement icons = buildSpinnerRow(0, missingTricks(playerRider));
					icons.setHorizontalAlign(3);
					content.add(icons);
					content.setLayout(2);
					content.setHorizontalAlign(3);
					content.setPadding(0);
					hint.setHorizontalAlign(6);
					hint.setVerticalAlign(6);
					hint.setPadding(0);
					hint.setMargin(10, 0);
				}
				content.add(hint);
				box.setHighlighted(true);
			}
		} else if (screenId == 12) {
			GuiElement bar = screen.findById(58);
			int[] ticker = new int[] { 328, 329, 330 };
			for (int i = 0; i < 3; i++) {
				GuiElement itms = new GuiElement();
				itms.loadTemplateSet(71, 72, 6);
				bar.add(itms);
				itms.setLabel(ticker[i]);
			}
		} else if (screenId == 32) {
			// Append all unlocked tricks, each group led by a header
			int gridControls = 0;
			int pos = 0;
			for (int j = 0; j < 12; j++) {
				if (!isTrickUnlocked(j))
					continue;

				for (int i = 0; i < 3; i++) {
					if (j >= i << 2 && (gridControls & 1 << i) == 0) {
						GuiElement result = new GuiElement();
						result.loadTemplate(71, 36);
						result.setHorizontalAlign(3);
						result.setLayout(2);

						GuiElement slotBg = new GuiElement();
						slotBg.loadTemplate(71, 30);
						slotBg.setText(trickGroupHeaderIds[i]);
						slotBg.setHorizontalAlign(3);
						slotBg.setVerticalAlign(3);

						result.add(slotBg);

						pos = insertItem(screen, result, pos);
						gridControls |= 1 << i;
					}
				}

				GuiElement result = new GuiElement();
				result.loadTemplate(71, 36);
				result.setLayout(2);
				result.setSelectable(true);

				GuiElement slotBg = new GuiElement();
				slotBg.loadTemplate(71, 26);
				result.add(slotBg);

				slotBg = new GuiElement();
				slotBg.loadTemplate(71, 30);
				slotBg.setText(trickIds[j >> 2]);
				result.add(slotBg);

				slotBg = new GuiElement();
				slotBg.loadTemplate(71, 30);
				slotBg.setHorizontalAlign(6);
				slotBg.setText(trickLevelIds[j & 0x3]);
				result.add(slotBg);

				slotBg = new GuiElement();
				slotBg.loadTemplate(71, 27);
				slotBg.setSprite(ResourceReader.spriteId(10, j));
				result.add(slotBg);

				GuiElement subResult = new GuiElement();
				subResult.loadTemplate(71, 20);
				subResult.setLayout(4);
				subResult.setHorizontalAlign(20);

				GuiElement combo = new GuiElement();
				combo.loadTemplate(71, 30);
				combo.setStyle(4);
				combo.setText(ResourceReader.getValue(92, j, 0));
				subResult.add(combo);

				combo = new GuiElement();
				combo.loadTemplate(71, 30);
				combo.setStyle(4);
				combo.setText(ResourceReader.getValue(92, j, 1));
				subResult.add(combo);

				result.add(subResult);

				pos = insertItem(screen, result, pos);
			}
		} else if (screenId == 29) {
			screen.findById(6).setText(303);
			screen.findById(15).setText(missionTargetTicks);
		}

		boolean wide = (trackWidth << DIGITS_FRAC) / trackHeight > 1540;

		if (wide && screen.getType() == 13) {
			int width = trackWidth * 3 / 4;
			GuiElement[] cur = new GuiElement[10];
			int count = screen.collectById(15, cur, 0);
			for (int i = 0; i < count; ++i) {
				cur[i].setSize(width, 0);
			}
		}
	}

	protected final void populateList(GuiElement list, int table) {
		if (table == 93) {
			int templateGroup = ResourceReader.getEntry(dataId, 3);
			int templateId = ResourceReader.getEntry(dataId, 4);
			int size = ResourceReader.getRowCount(table);

			int pos = 0;
			for (int i = 0; i < size; ++i) {
				int name = ResourceReader.getValue(table, i, 0);
				int value = ResourceReader.getValue(table, i, 4);
				int text = ResourceReader.getValue(table, i, 3);
				int type = ResourceReader.getValue(table, i, 2);
				int flags = ResourceReader.getValue(table, i, 5);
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
					row.loadTemplateSet(templateGroup, templateId, 34);
					GuiElement label = row.getChild(0);
					GuiElement content = row.getChild(1);

					label.setMargin(8, 0);
					content.setMargin(8, 0);
					label.setText(name);
					content.setText(text);

					pos = insertItem(list, row, pos);
				}
			}
			return;
		}

		if (table == 109) {
			int templateGroup = ResourceReader.getEntry(dataId, 3);
			int templateId = ResourceReader.getEntry(dataId, 4);
			int size = ResourceReader.getRowCount(table);

			int pos = 0;
			for (int i = 0; i < size; ++i) {
				int name = ResourceReader.getValue(table, i, 0);
				int text = ResourceReader.getValue(table, i, 2);
				int condition = ResourceReader.getValue(table, i, 3);
				int done = ResourceReader.getValue(table, i, 5);

				GuiElement row = new GuiElement();
				row.loadTemplateSet(templateGroup, templateId, 34);
				row.setSelectable(true);
				// Show the goal description while the row is focused
				row.setFocusAction(0x36 | i << 10);
				row.setBlurAction(0x37 | i << 10);
				GuiElement label = row.getChild(0);
				GuiElement content = row.getChild(1);

				if (done != 0) {
					FontSupport.setText(text, FontSupport.getText(148));
				} else if (condition == 0) {
					FontSupport.setText(text, FontSupport.getText(155));
				} else {
					int goal = ResourceReader.getValue(table, i, 4);
					if ((goal & 0x3ff) == 18) {
						FontSupport.setText(text, FontSupport.formatProgress(ResourceReader.getValue(93, Action.slot(goal), 4), Action.amount(goal)));
					}
				}

				label.setMargin(8, 0);
				content.setMargin(8, 0);
				label.setText(name);
				content.setText(text);

				pos = insertItem(list, row, pos);
			}
			return;
		}

		if (table == 106) {
			GuiElement panel = list.findById(22);
			int count = panel.getChildCount();
			for (int i = 0; i < count; ++i) {
				GuiElement element = panel.getChild(i);
				int info = element.getData();

				if ((info & 0x3ff) == 28) {
					int mission = info >> 10;
					int sprite = ResourceReader.spriteId(0, 4);
					if (isMissionUnlocked(mission)) {
						sprite = ResourceReader.getValue(68, getMedal(mission), 1);
					}

					GuiElement one;
					if ((one = element.getSlot(0)) != null) {
						element.getElement(one.getKey()).setLayout(2);
						one.setSprite(sprite);
					}

					GuiElement media;
					if ((media = element.getSlot(1)).getTextId() < 0) {
						media.setText(getMissionTypeTitle(mission));
					}
				}
			}
		}
	}

	protected final void layoutScreen(int screenId) {
		if (screenId == 32) {
			GuiElement root = rootItem;
			GuiElement menu = root.findById(35);
			menu.reset();
			menu.setHorizontalAlign(3);

			int w = menu.getBounds().getWidth();
			int free = menuArea.getWidth() - w;
			final int ofs = free / 10;
			final int pad = free - ofs;
			final int panels = menu.getChildCount();
			for (int i = 0; i < panels; i++) {
				final GuiElement panel = menu.getChild(i);
				panel.setPadding(4);
				if (panel.getChildCount() > 3) {
					panel.getChild(0).setSize(ofs, 1);
					panel.getChild(3).setMargin(pad >> 1, 0);
				}
			}
			root.layout(root.getBounds(), this);
		} else if (screenId == 13 || screenId == 14) {
			GuiElement item = rootItem;
			GuiElement[] subs = new GuiElement[3];
			int count = item.collectById(50, subs, 0);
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
				subs[i].setSize(max, 0);
			}
			handleCommand(23);
		} else if (screenId == 15) {
			final GuiElement root = rootItem;
			root.layout(root.getBounds(), this);

			final GuiElement bar = root.findById(79);
			if (bar != null) {
				bar.setSize(screenWidth, bar.getBounds().getHeight());

				final GuiElement child = root.findById(76);
				if (child != null) {
					final GuiElement icon = child.findById(77);
					icon.layout(icon.getBounds(), this);
					int lead = 0 + icon.getBounds().getWidth();

					final GuiElement reward = child.findById(80);
					reward.layout(reward.getBounds(), this);
					lead += reward.getBounds().getWidth();

					final GuiElement text = root.findById(78);
					text.layout(text.getBounds(), this);
					lead += FontSupport.getTextWidth(152, text.getStyle());

					// Center the row horizontally
					final int x = screenWidth - lead >> 1;
					final GuiElement spacer = child.findById(26);
					spacer.setSize(x, spacer.getBounds().getHeight());
					spacer.layout(spacer.getBounds(), this);
				}
				root.layout(root.getBounds(), this);
			}
		}
	}

	private void updateHighlight(GuiElement layoutRoot, boolean selected) {
		switch (layoutRoot.getId()) {
		case 24:
		case 28:
		case 29: {
			final GuiElement background = layoutRoot.getChild(0);
			final GuiElement selectionBar = layoutRoot.findById(26);

			if (!layoutRoot.isEnabled()) {
				background.setStyle(3);
			} else {
				background.setStyle(1);
			}
			if (selected) {
				if (background.getStyle() == 1) {
					background.setStyle(2);
				}
				layoutRoot.setHighlighted(true);
				selectionBar.setSize(trackWidth / 24, 0);
			} else {
				if (background.getStyle() == 2) {
					background.setStyle(1);
				}
				layoutRoot.setHighlighted(false);
				selectionBar.setSize(0, 0);
			}
			handleCommand(23);
			return;
		}
		case 36:
			if (layoutRoot.getType() != 36 && layoutRoot.getType() != 35) {
				layoutRoot.setColor(-1334006);
				layoutRoot.setHighlighted(selected);
				layoutRoot.setSelectable(true);
			}
			break;
		default:
			break;
		}
	}

	protected final void onItemDeselected(GuiElement panel) {
		super.onItemDeselected(panel);
		updateHighlight(panel, false);
	}

	protected final void onItemBlurred(GuiElement panel) {
		super.onItemBlurred(panel);
		updateHighlight(panel, false);
	}

	protected final void onItemFocused(GuiElement panel) {
		super.onItemFocused(panel);
		updateHighlight(panel, true);
	}

	protected final void refreshTexts() {
		super.refreshTexts();

		FontSupport.setArgument(0, ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
		FontSupport.setText(295, String.valueOf(7000));
		FontSupport.setText(296, String.valueOf(15000));
		FontSupport.setText(297, String.valueOf(25000));

		if (gameState == 11) {
			if (isPlaying())
				FontSupport.linkText(150, getMissionTypeTitle(currentMission));

			loadMissionState(currentMission);
		}

		Car.reloadTexts();
	}

	private void finishMission(int medal) {
		if (!missionFinished) {
			Car rider = playerRider;
			if (rider.getState() != 3) {
				rider.forceFinish();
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
	private void evaluateResult(int forcedMedal, Car rider) {
		boolean scoreBased = false;
		missionResult = 0;
		if (forcedMedal >= 0) {
			missionResult = forcedMedal;
		} else {
			int bronze = ResourceReader.getValue(106, currentMission, 6);
			int silver = ResourceReader.getValue(106, currentMission, 5);
			int gold = ResourceReader.getValue(106, currentMission, 4);
			switch (missionKind) {
			case 0:
			case 1: {
				int ticks = rider.getTicks();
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
				int bronzeTricks = ResourceReader.getValue(106, currentMission, 10);
				int silverTricks = ResourceReader.getValue(106, currentMission, 9);
				missionResult = meetsTrickGoal(rider, gold, ResourceReader.getValue(106, currentMission, 8)) ? 3
						: meetsTrickGoal(rider, silver, silverTricks) ? 2
						: meetsTrickGoal(rider, bronze, bronzeTricks) ? 1 : 0;
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown mission type!");
			}

			newBestTime = false;
			StringBuffer buffer = new StringBuffer();
			if (scoreBased) {
				int score = rider.getScore();
				checkBestResult(score, 1, buffer);
				buffer.append(score);
			} else {
				int ticks = rider.getTicks();
				checkBestResult(ticks, -1, buffer);
				buffer.append(formatTime(0, ticks));
			}
			FontSupport.setText(152, buffer.toString());

			Log.debug("############################");
			Log.debug("###   MISSION: " + currentMission);
			Log.debug("###   TIME: " + formatTime(0, rider.getTicks()));
			Log.debug("###   TICKS: " + rider.getTicks());
			Log.debug("###   SCORE: " + rider.getScore());
			Log.debug("############################");
		}

		int offset = currentMission * 7;
		int previous = missionRecords[offset + 1];
		int result = missionResult;
		starsEarned = 0;
		if (result > previous) {
			if (!isTutorial) {
				int previousStars = ResourceReader.getValue(68, previous, 2);
				starsEarned = ResourceReader.getValue(68, result, 2) - previousStars;
				handleCommand(0x38 | starsEarned << 10);
			}
			missionRecords[offset + 1] = missionResult;
		}
		updateStats(missionResult);
	}

	private void updateStats(int medal) {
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
		for (int i = 0; i < 50; i++) {
			medals += missionRecords[offset + 1];
			offset += 7;
		}
		addStat(2, medals * 100 / 150);

		for (int i = 0; i < 24; i++) {
			blinkIndex = i;
			checkGoals();
		}

		int goals = 0;
		for (int i = 0; i < 24; i++) {
			if (ResourceReader.getValue(109, i, 5) != 0) {
				goals++;
			}
		}
		addStat(3, Math.min(100, goals * 100 / 23));

		int firstLocked = -1;
		for (int i = 0; i < 49; i++) {
			if (ResourceReader.getValue(107, i, 3) >= starCount) {
				firstLocked = i;
				break;
			}
		}
		int rewards = firstLocked;
		if (firstLocked < 0) {
			rewards = 49;
		}
		addStat(4, rewards * 100 / 49);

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
		int best = getBestResult(currentMission);
		if (best == 0 || best * direction < value * direction) {
			missionRecords[3 + currentMission * 7] = value;
			newBestTime = true;
		}
		if (newBestTime) {
			buffer.append(FontSupport.getText(84));
			buffer.append(" ");
		}
	}

	private static int medalForScore(Car rider, int bronze, int silver, int gold) {
		int score = rider.getScore();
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
	private static int missingTricks(Car rider) {
		int performed = 0;
		int[] counts = rider.getTrickCounts();
		for (int i = 0; i < 12; i++) {
			if (counts[i] > 0) {
				performed |= 1 << i;
			}
		}
		return ~performed;
	}

	private boolean meetsTrickGoal(Car rider, int score, int tricks) {
		if ((missingTricks(rider) & tricks) != 0) {
			return false;
		}
		if (rider.getScore() < score) {
			return false;
		}
		return true;
	}

	public final boolean isTrickUnlocked(int trick) {
		int mask = 1 << trick;
		return ((unlockedTricks | bonusFlags) & mask) == mask || isDebugFlagSet(1);
	}

	private void clearKeys() {
		consumeKey(258);
		consumeKey(1040);
		consumeKey(16392);
		consumeKey(4100);
		consumeKey(2080);
	}

	protected final void onTick() {
		switch (gameState) {
		case 1:
			if (previousScreenState == gameState) {
				setState(2);
			}
			break;
		case 2:
			if (!checkCondition(5)) {
				handleCommand(9);
				break;
			}
			setState(3);
			break;
		case 3:
			if (!isTimerDone(0) && previousScreenState != gameState) {
				break;
			}
			initGame();
			if (checkCondition(6)) {
				setState(4);
				break;
			}
			setSelection(3, languageIndex);
			setState(5);
			break;
		case 6:
			if (!isTimerDone(0) && previousScreenState != gameState) {
				break;
			}
			setState(7);
			break;
		case 7:
			if (!isTimerDone(1) && previousScreenState != gameState) {
				break;
			}
			enterMainMenu();
			break;
		default:
			break;
		}

		if (currentIndex == 6 && transitionProgress >= 1024) {
			ResourceReader.loadImage(46);
			ResourceReader.loadImage(28);
			ResourceReader.loadImage(12);
		}

		if (!isDialogPanel(rootItem)) {
			if (gameState != 9 && gameState != 10 && pendingMissionIndex < 0) {
				simulate(1024);
			} else {
				if (gameState == 9) {
					Car rider = playerRider;
					int input = 0;
					if (rider.canAcceptInput()) {
						if (consumeKey(2080)) {
							input = 1024;
							clearKeys();
						} else if (consumeKey(258)) {
							input = 64;
							clearKeys();
						} else if (consumeKey(16392)) {
							input = 128;
							clearKeys();
						} else if (rider.isInAir()) {
							if (consumeKey(1040)) {
								input = 256;
							} else if (consumeKey(4100)) {
								input = 512;
							}
						}
					}
					rider.setInput(input);
				}

				frameTime2 = playerRider.getTimeStep();
				timeAccumulator += frameTime2;
				if (timeAccumulator >= 1024) {
					tickBudget = timeAccumulator >> 10;
					timeAccumulator &= 0x3ff;
					frameTime2 = MathUtil.clamp(frameTime2, 1433, 1433);
				}
				simulate(1024);

				while (--tickBudget >= 0) {
					tickCounter++;
					Car rider = playerRider;
					if (gameState == 9) {
						if (!checkRiderFinished(rider)) {
							if (isUpPressed()) {
								rider.pressKey(2);
							}
							if (isDownPressed()) {
								rider.pressKey(4);
							}
							if (isLeftPressed()) {
								rider.pressKey(16);
							}
							if (isRightPressed()) {
								rider.pressKey(32);
							}
						}
					} else if (gameState == 10) {
						checkRiderFinished(rider);
					}

					int length = ghostRiders.length;
					for (int i = 0; i < length; i++) {
						Car ghost;
						if ((ghost = ghostRiders[i]) != null) {
							ghost.update(riderListener);
						}
					}

					Car player = playerRider;
					if (!missionFinished && player.getState() == 3 && isPlaying()) {
						finishMission(-1);
					}

					if (gameState == 9) {
						if (player.hasEvent(16)) {
							shakeAmount = 255;
							addStat(6, 1);
							incrementCounter(5, 1);
						}
						if (player.hasEvent(8)) {
							addStat(21, player.getBestJump(true));
							addStat(19, player.getBestAir(true));
							addStat(20, player.getFlipCount());
						}
						if (player.getState() == 2) {
							addStat(22, player.getCrashSpeed());
						}
						if (player.hasPendingTrick()) {
							player.acceptTrick();
						}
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
							checkGoals();
						}
						if (gameState == 10) {
							blinkIndex = 19;
							checkGoals();
						}
						if (player.getState() == 3 || player.getState() == 4) {
							setState(12);
						}
					}
				}

				simulate(timeAccumulator);

				if (isPlaying()) {
					if (isDebugFlagSet(4)) {
						finishMission(3);
					} else if (isDebugFlagSet(3)) {
						finishMission(2);
					} else if (isDebugFlagSet(2)) {
						finishMission(1);
					}
				}
			}
		}

		// Display parameters for debugging
		if (isDebugFlagSet(0)) {
			int frames = framesPerSecond;
			int millis = frameMillis;

			scratchBuffer.setLength(0);
			scratchBuffer.append(frames);
			scratchBuffer.append('(');
			scratchBuffer.append(millis);
			scratchBuffer.append(')');

			FontSupport.setText(318, scratchBuffer.toString());
		}

		if (isDebugFlagSet(5)) {
			FontSupport.setText(319, String.valueOf(Runtime.getRuntime().freeMemory()));
		}

		super.onTick();
	}

	public final synchronized void onPause() {
		if (gameState == 8 && (currentIndex == 5 || previousIndex == 5)) {
			handleCommand(35);
		} else if (gameState == 9 || gameState == 10) {
			suspend();
			handleCommand(36);
		} else if (gameState == 8 && currentIndex != 16) {
			suspend();
			handleCommand(33);
		}

		if (gameState == 9 || gameState == 11)
			wantsReplay = true;
	}

	/**
	 * Checks one goal per call and marks it as reached once its condition holds.
	 */
	private void checkGoals() {
		if (blinkCountdown > 0) {
			--blinkCountdown;
		} else {
			final int[] records = ResourceReader.getTable(109);
			final int off = blinkIndex * 7;
			if (records[off + 5] == 0 && checkCondition(records[off + 4])) {
				blinkCountdown = 90;
				// Seconds since the splash was shown
				int offset = (int) ((System.currentTimeMillis() - startTime) / 1000L);
				ResourceReader.setValue(109, blinkIndex, 5, offset);

				final int message = ResourceReader.getValue(109, blinkIndex, 0);

				GuiElement status = rootItem.findById(74);
				if (status != null) {
					status.setLabel(message);
					status.setLayout(4);
				}
			}

			++blinkIndex;
			if (blinkIndex >= 24) {
				blinkIndex = 0;
			}
		}
	}

	public void onDestroy() {
		releaseResources();

		// Write trials progress to storage
		writeProgress();
		writeHighscores();

		super.onDestroy();
	}

	public final boolean checkCondition(int evaluate) {
		int param = evaluate >> 10;
		switch (evaluate & 1023) {
		case 10:
			return gameState > 3;

		case 13:
			if (previousIndex == 3 && previousIndex == param) {
				return gameState != 11;
			}
			return previousIndex == param;

		case 14:
			return blinkCountdown > 0;

		case 18:
			return ResourceReader.getValue(93, Action.slot(evaluate), 4) >= Action.amount(evaluate);

		case 19:
			return hasBestTime;

		case 20:
			return isGroupUnlocked(param);

		case 21:
			return isMissionUnlocked(param);

		case 22: {
			int cc = 0;
			for (int i = 0; i < 4; ++i) {
				if (isBikeUnlocked(i))
					++cc;
			}
			return !isTutorial && cc > 1;
		}

		case 23:
			return isBikeUnlocked(param);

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
			return LinkResolver.link != null && (LinkResolver.link == null || !LinkResolver.link.equals("none"));

		default:
			return super.checkCondition(evaluate);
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
		int missionDescriptionResource = ResourceReader.getValue(106, missionIndex, 11);
		if (missionDescriptionResource >= 0) {
			return ResourceReader.loadData(missionDescriptionResource);
		}
		return null;
	}

	/**
	 * Returns the medal won in the target mission
	 */
	private int getMedal(int mission) {
		return missionRecords[1 + mission * 7];
	}

	/**
	 * Checks whether the given mission has an unlocked follow-up mission.
	 *
	 * @param currentIndex Mission to query for the next unlocked mission
	 * @return Index of next accessible mission or -1 in case there is no such mission
	 */
	private int nextAvailableMission(int currentIndex) {
		int proceed = currentIndex + 1;

		if (proceed < 50 && isMissionUnlocked(proceed)) {
			return proceed;
		}
		return -1;
	}

	private boolean isMissionUnlocked(int index) {
		int linked = ResourceReader.getValue(106, index, 14);
		if (linked < 0) {
			return true;
		}

		// Check whether enough stars have been collected for the required reward
		int required = ResourceReader.getValue(107, linked, 3);
		final boolean unlocked = starCount >= required;
		final boolean cheat = isDebugFlagSet(1);

		return unlocked || cheat;
	}

	private static void addStat(int parameter, int value) {
		int type = ResourceReader.getValue(93, parameter, 1);
		long newValue = ResourceReader.getValue(93, parameter, 4);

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
		ResourceReader.setValue(93, parameter, 4, (int) newValue);
	}

	private void startMission(int costChoice, int missionIndex) {
		pendingMissionIndex = -1;

		rideMode = costChoice == 2 || costChoice == 1;
		freeRide = costChoice == 3;

		if (isPlaying()) {
			this.currentMission = missionIndex;
			missionKind = ResourceReader.getValue(106, missionIndex, 0);
			FontSupport.linkText(150, getMissionTypeTitle(currentMission));
			incrementCounter(2, 1);
		}

		int bike = getOption(0);
		int option = getOption(1);
		if (ResourceReader.getValue(106, missionIndex, 2) == 0) {
			bike = 0;
		}

		setupMission(missionIndex, costChoice, bike, option);

		int type = ResourceReader.getValue(106, missionIndex, 0);
		int targetMode = -1;
		if (type == 4)
			targetMode = 2;
		else if (type == 5)
			targetMode = 4;

		playerRider.setTargetMode(targetMode);

		if (missionIndex == 6) {
			playerRider.addFlags(2048);
		}
	}

	public void setupMission(int missionIndex, int costChoice, int bike, int option) {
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

			isTutorial = ResourceReader.getValue(106, missionIndex, 2) == 0;
			if (isTutorial) {
				bonusFlags |= ResourceReader.getValue(106, missionIndex, 10);
				bonusFlags |= ResourceReader.getValue(106, missionIndex, 9);
				bonusFlags |= ResourceReader.getValue(106, missionIndex, 8);

				FontSupport.linkText(136, ResourceReader.getValue(106, missionIndex, 12));
				FontSupport.linkText(137, ResourceReader.getValue(106, missionIndex, 13));
			}
		}

		int courseType = ResourceReader.getValue(106, missionIndex, 1);
		int obPreset = ResourceReader.getValue(106, missionIndex, 7);
		int resId = ResourceReader.getValue(98, courseType, 7);
		ResourceReader.loadTable(resId);
		if (obPreset >= 0) {
			targetBike = ResourceReader.getValue(resId, obPreset, 0);
			targetTrick = ResourceReader.getValue(resId, obPreset, 1);
		} else {
			targetBike = -1;
			targetTrick = -1;
		}
	}

	/**
	 * @return True if any mission of the given group is unlocked
	 */
	private boolean isGroupUnlocked(int group) {
		for (int o = 0; o < 50; ++o) {
			if (group == ResourceReader.getValue(106, o, 2)) {
				if (checkCondition(0x15 | o << 10)) {
					return true;
				}
			}
		}
		return false;
	}

	private void incrementCounter(int row, int amount) {
		int offset = currentMission * 7 + row;
		missionRecords[offset]++;
	}

	private void loadMissionState(int missionIndex) {
		this.pendingMission = missionIndex;
		missionType = ResourceReader.getValue(106, missionIndex, 0);
		isTutorial = ResourceReader.getValue(106, missionIndex, 2) == 0;
		if (isTutorial)
			FontSupport.linkText(331, ResourceReader.getValue(106, missionIndex, 15));

		missionTargetTicks = ResourceReader.getValue(106, missionIndex, 12);

		FontSupport.setText(27, FontSupport.getText(getMissionTypeTitle(missionIndex)));

		int timeBronze = ResourceReader.getValue(106, missionIndex, 6);
		int timeSilver = ResourceReader.getValue(106, missionIndex, 5);
		int timeGold = ResourceReader.getValue(106, missionIndex, 4);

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
		if (!isTutorial && (follow = findFirstMissionWithReward()) >= 0) {
			remainingStars = ResourceReader.getValue(107, follow, 3) - starCount;
			int type = -1;
			String name = "";
			hasSkipOption = true;

			int mission = ResourceReader.getValue(107, follow, 0);
			if (mission > 0) {
				int group = ResourceReader.getValue(106, mission, 2);
				int stage = ResourceReader.getValue(106, mission, 3);
				if (mission == 21) {
					stage = 6;
				}
				type = 2;
				name = FontSupport.getText(ResourceReader.getValue(36, group, 0)) + "-" + stage;
			}

			int bike = ResourceReader.getValue(107, follow, 1);
			if (bike > 0) {
				int title = ResourceReader.getValue(103, bike, 0);
				type = 3;
				name = FontSupport.getText(title);
			}

			int trick = ResourceReader.getValue(107, follow, 2);
			if (trick > 0) {
				int title = ResourceReader.getValue(92, trick, 0);
				type = 4;
				name = FontSupport.getText(title);
			}

			FontSupport.setArgument(type, name);
			FontSupport.linkText(28, type);
		}
	}

	private GuiElement buildSpinnerRow(int type, int bikes) {
		int available = ResourceReader.getValue(106, this.currentMission, 10 - type);
		int on = available & bikes;

		GuiElement listParent = new GuiElement();
		listParent.loadTemplate(71, 50);

		for (int j = 0; j < 12; ++j) {
			if (((on >> j) & 1) != 0) {
				GuiElement ctrl = new GuiElement();
				ctrl.loadTemplate(71, 55);
				ctrl.setSprite(ResourceReader.spriteId(10, j));

				listParent.add(ctrl);
			}
		}

		return listParent;
	}

	private static int getMissionTypeTitle(int index) {
		int type = ResourceReader.getValue(106, index, 0);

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

	private boolean checkRiderFinished(Car rider) {
		if (!rider.isFinished() && rider.checkTarget(targetTrick) < 0) {
			rider.markFinished();

			if (isPlaying() && !missionLoaded && rider == this.playerRider) {
				evaluateResult(-1, rider);
				missionLoaded = true;
			}

			rider.detach(riderListener);
			return true;
		}

		return false;
	}

	private int getBestResult(int mission) {
		return missionRecords[mission * 7 + 3];
	}

	private String formatTime(int type, int time) {
		// Print times for time-based missions
		if (isTimeBased(type)) {
			return FontSupport.formatTime(time * 61440 >> DIGITS_FRAC);
		}
		return String.valueOf(time);
	}

	private void setGoalText(int target, int type, int time) {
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
		return (this.unlockedBikes & (1 << idx)) != 0 || this.isDebugFlagSet(1);
	}

	public void initGame() {
		// Read player progress
		this.readProgress();
		// Read highscores
		this.readHighscores();

		sound.prepare(118);
		applyOptions();

		MathUtil.setSeed((int) System.currentTimeMillis());

		ResourceReader.unloadImage(67);
		glyphStrokes = ResourceReader.loadData(9);

		layoutHud();
	}

	protected final void resetOptions(boolean enabled) {
		super.resetOptions(enabled);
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
		this.missionRecords = new int[7 * 50];
		this.missionData = new byte[50][];

		DataInputStream is;
		if ((is = ResourceReader.openRecord(2)) != null) {
			try {
				int records = is.readUnsignedShort();
				if (records != 50) {
					Log.debug("Number of stored highscore does not match current number of events in this build!");
				}

				ResourceReader.readInts(is, this.missionRecords);
			} catch (Exception e) {
				Log.error(e);
			} finally {
				ResourceReader.closeInput(is);
			}
		}
	}

	/**
	 * Read persistant player progress from external medium
	 */
	private void readProgress() {
		this.unlockedBikes = 1;
		this.unlockedTricks = 0;

		unlockedTricks |= 1 << 0;
		unlockedTricks |= 1 << 1;
		unlockedTricks |= 1 << 4;
		unlockedTricks |= 1 << 8;

		this.starCount = 0;

		DataInputStream is;
		if ((is = ResourceReader.openRecord(1)) != null) {
			try {
				unlockedTricks |= is.readInt();
				unlockedBikes |= is.readInt();
				starCount |= is.readInt();

				int records = is.readUnsignedShort();
				if (records != 28) {
					ResourceReader.skip(is, records << 2);
				} else {
					for (int i = 0; i < records; ++i) {
						ResourceReader.setValue(93, i, 4, is.readInt());
					}
				}

				records = is.readUnsignedShort();
				if (records != 24) {
					ResourceReader.skip(is, records);
				} else {
					for (int i = 0; i < records; ++i) {
						ResourceReader.setValue(109, i, 5, is.readByte());
					}
				}
			} catch (Exception e) {
				Log.error(e);
			} finally {
				ResourceReader.closeInput(is);
			}
		} else {
			for (int i = 0; i < 28; ++i) {
				ResourceReader.setValue(93, i, 4, 0);
			}

			for (int i = 0; i < 24; ++i) {
				ResourceReader.setValue(109, i, 5, 0);
			}
		}
	}

	public void enterMainMenu() {
		this.setState(8);
		openScreen(6, 1);
		layoutSpeedometer();
	}

	private void layoutSpeedometer() {
		if (!ResourceReader.isLoaded(71)) {
			return;
		}
		ResourceReader.setValue(71, 26, 18, trackWidth * 20 / 480);
	}

	private void writeProgress() {
		if (!ResourceReader.canSave()) {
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
				dos.writeInt(ResourceReader.getValue(93, i, 4));
			}

			records = 24;
			dos.writeShort(records);
			for (int i = 0; i < records; ++i) {
				dos.writeByte(ResourceReader.getValue(109, i, 5));
			}
		} catch (Exception e) {
			Log.error(e);
		} finally {
			ResourceReader.closeOutput(dos);
		}
		// Store data
		writeRecord(1, bos.toByteArray());
	}

	private void writeHighscores() {
		if (!ResourceReader.canSave()) {
			return;
		}
		if (this.missionRecords == null) {
			return;
		}
		final int capacity = 1 + (this.missionRecords.length << 2);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(capacity);
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeShort(50);
			for (int index = this.missionRecords.length, i = 0; i < index; ++i) {
				dos.writeInt(this.missionRecords[i]);
			}
		} catch (Exception e) {
			Log.error(e);
		} finally {
			ResourceReader.closeOutput(dos);
		}

		// Store data
		writeRecord(2, bos.toByteArray());
	}

	/**
	 * @return True if a mission is played, false in ride or free ride mode
	 */
	public final boolean isPlaying() {
		return !rideMode && !freeRide && pendingMissionIndex < 0;
	}

	private void drawDigits(Surface dcg, char[] digits, int count, int width, int height, int screenX, int screenY, int anchor) {
		for (int i = 0; i < 3; i++) {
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
			final int p1 = this.glyphStrokes[i++];
			final int p2 = this.glyphStrokes[i];
			dcg.drawLine(this.hudXOffsets[p1] + offX, this.hudYOffsets[p1] + offY, this.hudXOffsets[p2] + offX, this.hudYOffsets[p2] + offY);
		}
	}

	public final void drawHud(Surface dcg) {
		if (!this.isPlaying()) {
			return;
		}
		dcg.beginFrame();

		if (gameState == 9) {
			final Car rider = this.playerRider;

			if (rider.getState() == 2) {
				if (shakeAmount > 0) {
					int shakeRadius = (5 * shakeAmount) >> 8;
					dcg.translate(MathUtil.random(-shakeRadius, shakeRadius), MathUtil.random(-shakeRadius, shakeRadius));
					shakeAmount -= 8;
				}
			} else {
				shakeAmount = 0;
			}

			if (isTimeBased(missionKind)) {
				char[] digits = FontSupport.formatTime((rider.getTicks() * 61440) >> DIGITS_FRAC).toCharArray();
				int units = digits.length;

				dcg.setColor(-1);
				drawDigits(dcg, digits, units, playfieldSize, playfieldSize, centerX, 5, 17);
			} else {
				int speed = rider.getScore();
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
					drawDigits(dcg, lowerDigits, 0, playfieldSize, playfieldSize, 0, 0, 0);

					// Center the digits horizontally
					int curX = (centerX << DIGITS_FRAC) - (((upperLength * playfieldSize * 1536 >> DIGITS_FRAC) - (playfieldSize >> 1)) >> 1);

					int units = playfieldSize * 1536 >> DIGITS_FRAC;
					int curY = units >> DIGITS_FRAC;

					dcg.saveClip();
					dcg.setClip(curX >> DIGITS_FRAC, 5, (upperLength * units) >> DIGITS_FRAC, playfieldSize >> DIGITS_FRAC);

					final int scrollDist = 1024 / upperLength;
					for (int i = 0; i < upperLength; ++i) {
						final int x = (curX + i * units) >> DIGITS_FRAC;
						int h = MathUtil.clamp(curY * (1024 - scrollOffset - i * scrollDist) / 341, 0, curY);
						final int y = h + (5 - curY);

						// Old digit scrolls out above the new one
						drawGlyph(dcg, previousDigits[i], x, y);
						drawGlyph(dcg, lowerDigits[i], x, y + curY);
					}
					dcg.restoreClip();

					scrollOffset += 128;
				}

				dcg.setColor(-1);

				final int j = rider.getComboScore();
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

					int circleCount = rider.getMessageCount();
					int mode = rider.getMessageStart();
					char[][] circleDigits = rider.getMessages();
					int[] circleObjectives = rider.getMessageLevels();

					for (int i = 0; i < circleCount; i++) {
						final int o = (mode + i) % 3;
						final char[] circleSprites = circleDigits[o];

						int circleRadius;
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

					rider.clearMessages();
				}
			}

			if (!missionLoaded) {
				dcg.setColor(-1);
				if ((rider.getHudFlags() & 1) != 0) {
					final Rect track = trackView;
					dcg.saveClip();
					dcg.setColor(-1);

					final int fill = playerRider.getFill();
					final int extra = playerRider.getExtraFill();

					final int w = ResourceReader.getImageWidth(2);

					final int x1 = track.left + (track.getWidth() * 200 >> 10);
					final int leftStart = x1 + w + 1;
					final int x2 = track.getCenterX() - w / 2 - 1;
					final int rightStart = x2 + w + 1;

					final int d = x2 - x1 - w - 2;

					final int leftEnd = leftStart + d;
					final int rightEnd = rightStart + d;

					// Left bar shows the first half of the fill, right bar the second half
					final int fill1 = MathUtil.clamp(fill, 0, 1024);
					final int fill2 = MathUtil.clamp(fill, 1024, 2048) - 1024;
					final int extra1 = MathUtil.clamp(fill + extra, fill1, 1024) - fill1;

					int width = fill1 * d >> 10;
					drawBar(dcg, 5, 2, leftStart, hudTop, width);
					int pos = leftStart + width;
					if (extra1 > 0) {
						int extraWidth = extra1 * d >> 10;
						drawBar(dcg, 5, 1, pos, hudTop, extraWidth);
						pos += extraWidth;
					}
					drawBar(dcg, 5, 0, pos, hudTop, leftEnd - pos);

					final int extra2 = MathUtil.clamp(fill + extra, fill2, 2048) - fill2 - 1024;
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
					dcg.drawFrameAnchored(2, box.getCenterX(), box.getCenterY(), getNitroLevel(0), 3);
					box = hudWidgets[1];
					dcg.drawFrameAnchored(3, box.getCenterX(), box.getCenterY(), getNitroLevel(1), 3);
					box = hudWidgets[2];
					dcg.drawFrameAnchored(4, box.getCenterX(), box.getCenterY(), getNitroLevel(2), 3);

					dcg.setClip(0, 0, screenWidth, screenHeight);
					dcg.restoreClip();

					final Car player = this.playerRider;
					if (player.iconCount > 0) {
						final int iconW = ResourceReader.getImageWidth(9);
						final int iconY = hudTop - 5 - iconW;
						final int total = player.iconCount * iconW + (player.iconCount - 1 << 2);
						final int iconX = centerX - (total - iconW >> 1);
						for (int i = 0; i < player.iconCount; i++) {
							dcg.drawFrame(9, iconX + i * (iconW + 4) - 1, iconY, player.icons[(player.iconStart + i) % 3]);
						}
					}

					if (this.playerRider.getMode() == 1) {
						dcg.saveClip();
						this.drawTrickIcon(dcg, playerRider.trickGroup << 2, 3);
						this.drawTrickIcon(dcg, (playerRider.trickGroup << 2) + 1, 4);
						this.drawTrickIcon(dcg, (playerRider.trickGroup << 2) + 2, 5);
						this.drawTrickIcon(dcg, (playerRider.trickGroup << 2) + 3, 6);
						dcg.restoreClip();
					}
				}
			}
		}

		dcg.endFrame();
	}

	protected final void drawBackground(Surface gc, GuiElement panel, int mode) {
		if (gameState <= 7 || (gameState == 8 && currentIndex != 25)) {
			int tmp = gc.setColor(mode == 0 ? -1 : -9408411);
			gc.fillRect(viewport.left, viewport.top, viewport.getWidth(), viewport.getHeight());
			gc.setColor(tmp);
		}

		if (isDialogPanel(panel)) {
			final Rect r = panel.getBounds();

			final int x1 = r.left;
			final int y1 = r.top;
			final int w = r.getWidth();
			final int h = r.getHeight();

			gc.setColor(-16777216);
			gc.fillRect(x1, y1, w, h);
			gc.setColor(-1);

			final GuiElement header = panel.findChild(6, 1);
			final GuiElement footer = panel.findById(10);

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

		final GuiElement first = panel.findChild(6, 1);
		if (first != null) {
			final Rect t = first.getBounds();
			gc.fillRect(t.left, t.top, t.getWidth(), t.getHeight());
		}

		final GuiElement footer = panel.findById(10);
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

		int type = panel.getType();
		return type == 5 || type == 7 || type == 11 || type == 13 || type == 15;
	}

	public final void fillTriangle(Surface gc, Point a, Point b, Point c) {
		Point base;
		int p1, p2, p3;
		Point[] points;
		(points = triangleVertices)[0] = a;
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

		int rowY = baseY + DIGITS_FRAC_MASK >> DIGITS_FRAC;
		int edgeY = endY + DIGITS_FRAC_MASK >> DIGITS_FRAC;
		int baseEnd = midY + DIGITS_FRAC_MASK >> DIGITS_FRAC;

		// Skip if triangle is empty
		if (rowY >= edgeY && rowY >= baseEnd) {
			return;
		}

		int slopeH = edgeY != rowY ? (endX - baseX) / (edgeY - rowY) : 0;
		int slopeM = baseEnd != rowY ? (midX - baseX) / (baseEnd - rowY) : 0;

		if (slopeH == 0 && slopeM == 0) {
			return;
		}

		int curBaseX = baseX;
		int curBaseXM = baseX;

		// Draw upper half
		if (edgeY == rowY) {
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
			slopeH = (midX - endX) / (baseEnd - edgeY);
			for (int i = edgeY; i < baseEnd; ++i) {
				gc.drawLine(curBaseX >> DIGITS_FRAC, i, curBaseXM >> DIGITS_FRAC, i);
				curBaseX += slopeH;
				curBaseXM += slopeM;
			}
		}
	}

	public static void drawTriangle(Surface gc, Point p1, Point p2, Point p3) {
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

	protected final void drawOverlay(Surface f, GuiElement layoutRoot) {
	}

	/**
	 * Draws the state of a single trick icon into a HUD widget box
	 */
	private void drawTrickIcon(Surface f, int trick, int widget) {
		int imgId;
		int frame;

		if (isTrickUnlocked(trick)) {
			imgId = playerRider.trickTimers[trick] <= 0 ? 6 : 7;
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
		if (playerRider.hasCharge() && !playerRider.isInAir()) {
			final int value = side << DIGITS_FRAC;

			if (playerRider.getFill() >= value) {
				return 2;
			}
			if (playerRider.getExtraFill() >= value) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Draws a horizontal bar by repeating a tile of image 5
	 */
	private static void drawBar(Surface dcg, int imageID, int frame, int x, int y, int width) {
		int tileW = ResourceReader.getImageWidth(5);
		int tileH = ResourceReader.getImageHeight(5);
		dcg.saveClip();
		if (dcg.clipRect(x, y, width, tileH)) {
			int end = x + width;
			for (; x < end; x += tileW) {
				dcg.drawFrame(5, x, y, frame);
			}
		}
		dcg.restoreClip();
	}

	private static boolean isTimeBased(int missionType) {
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
		int threshold = 1;
		for (int i = MAX_DIGITS - 1; i >= 0; i--) {
			digits[i] = (char) (48 + score % 10);
			if ((score /= 10) <= 0)
				break;
			threshold++;
		}
		return threshold;
	}

	protected final void processInput() {
		if ((gameState == 9 || gameState == 10) && isAnyKeyPressed(2621440)) {
			handleCommand(36);
		}
		super.processInput();
	}

	protected final void restoreInput() {
		super.processInput();
		super.restoreInput();
	}

	public static App createInstance() {
		return (BikeMissionCanvas) App.instantiate("");
	}

	protected final GuiElement getScrollContainer(GuiElement param_1, GuiElement param_2) {
		GuiElement panel = param_1;

		switch (param_2.getId()) {
		case 6:
		case 9:
			panel = param_1.findChild(5, -1);
			break;

		case 15:
		case 42:
			panel = param_1.findChild(12, -1);
			break;

		case 24:
		case 29:
			panel = param_1.findChild(22, -1);
			break;

		case 27:
		case 28:
			panel = param_1.findChild(22, -1);
			break;

		case 36:
			panel = param_1.findChild(35, -1);
			break;

		case 49:
		case 51:
		case 56:
			panel = param_1.findChild(48, -1);
			break;

		case 67:
		case 68:
		case 79:
			panel = param_1.findChild(66, -1);
			break;

		case 69:
		case 70:
		case 71:
			panel = param_1.findChild(68, -1);
			break;

		case 76:
			panel = param_1.findChild(79, -1);
			break;

		case 77:
		case 78:
			panel = param_1.findChild(76, -1);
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
		if (param_1.getType() == 12)
			return param_1.findChild(11, -1);

		return param_1.findChild(10, -1);
	}

	protected final int getListStyle(int state) {
		switch (state) {
		case 1:
			return 14;
		default:
			return 13;
		}
	}
}
