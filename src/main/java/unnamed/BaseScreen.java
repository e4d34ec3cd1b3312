/*
 * Runs a table-driven menu on top of Game. Each screen index selects a row of the menu config
 * table, and openScreen builds that screen's GuiElement tree, its items and its two soft keys from
 * it, then picks the focus. Key input reaches updateMenu and handleInput, which turn it into focus
 * moves, paging or action codes. handleAction splits each code into a low-bit operation (OPMASK)
 * and data above OPDATA_BITS, and passes unknown operations to the superclass. paint animates
 * screen changes while transitionProgress climbs to 1024, and preUpdate loads the eight-slot
 * options record once before any of this runs.
 */
package unnamed;

public abstract class BaseScreen extends Game {
	public String[] appInfo;
	/**
	 * Picks the paintTransition style (1 to 5); openScreen sets it to 1.
	 */
	private int transitionType;
	/**
	 * Frame count for one transition, which sets the step size in paint; openScreen sets 10.
	 */
	private int transitionDuration;
	/**
	 * Fixed-point progress where 1024 means no transition is running.
	 */
	public int transitionProgress;
	/**
	 * Sign of the slide: showScreen uses 1, goBack uses -1, and 0 means no animation.
	 */
	private int transitionDirection;
	/**
	 * Per screen, the index goBack returns to, or -1; indices are stored as bytes.
	 */
	public byte[] returnScreens;
	/**
	 * Per screen, the menu item id to refocus on return, or -1.
	 */
	private byte[] savedFocus;
	/**
	 * Set by the first action 9; evaluateCondition case 5 needs it false.
	 */
	private boolean loading;
	/**
	 * Config table: column 0 is the screen table, 1 the item table, 2 the soft key table, 3 and 4
	 * property and style ids, and 6 and 7 scroll arrow resources.
	 */
	public int menuConfigId = -1;
	/**
	 * Visual option rows: column 0 option key, 1 base text, 2 kind, 3 and 4 linked texts, 5 and 6
	 * the two values, 7 follow-up action.
	 */
	public int visualOptsId = -1;
	public int previousIndex = -1;
	public int currentIndex = -1;
	public GuiElement rootItem;
	/**
	 * Tree of the screen being left; it is painted under transitions until progress reaches 1024.
	 */
	private GuiElement previousRoot;
	private GuiElement focusedItem;
	/**
	 * Rows in the soft key table (config column 2) for the current screen, or -1 when a side has
	 * no key.
	 */
	private int leftSoftKeyRow = -1;
	private int rightSoftKeyRow = -1;
	private GuiElement leftSoftKey;
	private GuiElement rightSoftKey;
	public int languageTableId;
	public Rect bounds;
	public Rect viewport;
	public int optionsId;
	/**
	 * Eight ints persisted under optionsId; slot 4 holds audio, slot 6 the language, slot 7 the
	 * orientation.
	 */
	private int[] options;
	private boolean initialized;
	public int languageIndex = -1;
	private boolean needsRedraw;
	/**
	 * When non-negative, onRender opens this screen with pendingArg as the direction and clears
	 * both.
	 */
	private int pendingIndex = -1;
	private int pendingArg = -1;
	/**
	 * True while openScreen builds a screen, so action 23 skips its layout pass.
	 */
	private boolean entering;
	
	/**
	 * Returns the element that holds the soft keys, or null if the tree has none.
	 */
	protected abstract GuiElement getSoftKeyBar(GuiElement item);
	/**
	 * Returns the element under parent that addItem attaches item to.
	 */
	protected abstract GuiElement getScrollContainer(GuiElement parent, GuiElement item);
	/**
	 * Maps soft key slot 0 (left) or 1 (right) to the component id that createSoftKey reads
	 * properties from.
	 */
	protected abstract int getSoftKeyComponentId(int index);
	
	public BaseScreen() {
		this.bounds = new Rect();
		this.viewport = new Rect();
	}
	
	public void onStart() {
		ResourceManager.loadFirstPack(0);
		// String concatenation turns a missing (null) property into the text "null", so
		// toUpperCase on the next line has no null to dereference.
		this.appInfo = new String[] { 
				this.getAppProperty("MIDlet-Name") + "", 
				this.getAppProperty("MIDlet-Version") + "" };
		this.appInfo[0] = this.appInfo[0].toUpperCase();
		FontSupport.loadConfig(69);
	}

	public void preUpdate() {
		super.preUpdate();

		// Runs once, on the first frame after start.
		if (!this.initialized) {
			this.onLoad();

			this.options = ResourceManager.getRmsInts(this.optionsId);

			// With no stored record, resetLanguage creates a zeroed array; with status 1, the
			// loaded array is kept but its language is cleared.
			if ((this.options == null) || (ResourceManager.takeRmsStatus() == 1)) {
				this.resetLanguage(true);
			} else if (this.options.length != 8) {
				// A record of the wrong length is dropped, replaced with defaults and marked dirty
				// so the new shape gets written.
				ResourceManager.deleteRms(this.optionsId);
				this.options = null;
				this.resetLanguage(true);
				ResourceManager.markRmsDirty(this.optionsId);
			}

			this.languageIndex = this.options[6];

			int localeIndex = new LocaleSelector().selectLocaleIndex(this.midlet, FontSupport.getLocale(), this.languageIndex, true);
			// A negative result encodes the fallback index as -(index + 1)
			if (localeIndex < 0) {
				localeIndex = -(localeIndex + 1);
			}
			// initialized is still false here, so setLanguage updates only the field and does not
			// write option 6.
			this.setLanguage(localeIndex);

			FontSupport.showLanguage(localeIndex);

			// Before initialization, refresh skips visual options and only runs the layout action
			// 23.
			this.refresh();

			this.setAudioOn(this.getOption(4) != 0);
			this.initialized = true;
		}
	}

	public void onSizeChanged(int width, int height) {
		int y = 0;
		int x = 0;

		// Bounds span the full surface from the origin, and the viewport starts as a copy of them.
		this.bounds.set(x, y, width, height);
		this.viewport.assign(this.bounds);
		this.viewport.left = this.viewport.left;
		this.viewport.top = this.viewport.top;
		this.viewport.right = this.viewport.right;
		this.viewport.bottom = this.viewport.bottom;

		// Before the first openScreen there is no tree, so only the rectangles change.
		if (this.rootItem != null) {
			this.layoutSoftKeys(this.rootItem);
			this.rootItem.updateLayout(this.viewport, this);
		}
	}

	public void refresh() {

		if (this.initialized) {
			// Visual options are relinked only after preUpdate has loaded the options array.
			this.applyVisualOptions();
		}

		this.handleAction(23);
	}

	public final void setMenuConfigId(int value) {
		this.menuConfigId = value;
	}

	public void paint(Surface surface) {

		// Nothing is drawn until a screen has been opened.
		if (this.currentIndex >= 0) {
			this.needsRedraw |= true;

			if (this.needsRedraw) {
				this.needsRedraw = false;
				surface.pushOrigin();

				if (this.isTransitioning() && this.isInteractive()) {
					this.paintTransition(surface, this.transitionType);
				}

				if (this.rootItem != null) {

					// updateState reporting a change forces a relayout before drawing.
					if (this.rootItem.updateState(this)) {
						this.rootItem.updateLayout(this.viewport, this);
					}
					GuiElement scrollItem;

					if (this.focusedItem != null) {

						// The scroll container found by flag 64 scrolls the focused item into view
						// before its background is filled.
						if ((scrollItem = this.rootItem.findByFlags(64)) != null) {
							scrollItem.ensureVisible(this.focusedItem);
						}
						this.fillItemBackground(surface, this.focusedItem);
					}
					this.paintItem(surface, this.rootItem, this.currentIndex);
					this.rootItem.paint(surface);
				}

				if (this.isTransitioning() && !this.isInteractive()) {
					this.paintTransition(surface, this.transitionType);
				}
				int type = this.transitionType;
				int duration = this.transitionDuration;
				boolean easeOut = type == 1;

				// Progress runs from 0 to 1024; type 1 eases out, the others advance linearly
				if (easeOut) {
					// With duration 10 the divisor is 2: progress goes 0, 513, 769, 897 and so on,
					// and the extra increment lets it reach 1024. The linear branch adds 102 a
					// frame and clamps on the 11th.
					this.transitionProgress += (1024 - this.transitionProgress) / Math.max(1, duration >> 2);
					this.transitionProgress++;
				} else {
					this.transitionProgress += 1024 / Math.max(1, duration);
				}

				if (this.transitionProgress >= 1024) {
					this.transitionProgress = 1024;
					int direction = this.transitionDirection;
					this.transitionDirection = 0;

					// previousRoot is cleared, so the end-of-transition work runs once per
					// transition even though this block is reached on every later frame.
					if (this.previousRoot != null) {
						this.previousRoot = null;
						int index = this.previousIndex;

						// Runs the action in column 4 of the left screen's row, then notifies the
						// subclass.
						this.handleAction(ResourceManager.getValueAt(ResourceManager.getValue(this.menuConfigId, 0), index, 4));

						this.onTransitionEnd(this.previousIndex, direction);
					}
				}
				surface.popOrigin();
			}
		}
	}

	private boolean isInteractive() {
		// False only for a type 3 transition with direction -1.
		return this.transitionType != 3 || this.transitionDirection != -1;
	}

	/**
	 * Highlights the focused item by filling its bounds with a fixed colour; subclasses may
	 * override this.
	 */
	protected void fillItemBackground(Surface surface, GuiElement item) {
		Rect bounds = item.getBounds();
		surface.setColor(-65536);
		surface.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
	}

	private void paintTransition(Surface surface, int type) {
		GuiElement item;

		if (this.transitionDirection != 0) {
			// Each frame of an active transition asks for another redraw, so the animation keeps
			// going without input.
			this.needsRedraw = true;

			if (type == 1) {
				// Shifts the old screen left by width*progress*direction/1024; with width 240,
				// progress 512 and direction 1 it sits at -120.
				surface.translate(-(this.viewport.getWidth() * this.transitionProgress * this.transitionDirection >> 10), 0);

				if (this.previousRoot != null) {

					if ((item = this.getSoftKeyBar(this.previousRoot)) != null) {
						// The old tree's soft key bar is hidden before it is drawn.
						item.setVisible(false);
					}
					this.paintItem(surface, this.previousRoot, this.previousIndex);
					this.previousRoot.paint(surface);
				}
				// Moving one full width on puts the current tree, drawn next in paint, beside the
				// old one: at +120 in the same example.
				surface.translate(this.viewport.getWidth() * this.transitionDirection, 0);
			} else if (type == 2) {

				if (this.previousRoot != null) {
					surface.warnAlpha();

					if ((item = this.getSoftKeyBar(this.previousRoot)) != null) {
						item.setVisible(false);
					}
					this.paintItem(surface, this.previousRoot, this.previousIndex);
					this.previousRoot.paint(surface);
				}
				surface.warnAlpha();
			} else if (type == 3) {

				if (this.previousRoot != null) {
					surface.warnAlpha();

					if ((item = this.getSoftKeyBar(this.previousRoot)) != null) {
						item.setVisible(false);
					}
					this.paintItem(surface, this.previousRoot, this.previousIndex);
					this.previousRoot.paint(surface);
				}
				surface.warnAlpha();
			} else if (type == 4) {
				surface.translate(-(this.viewport.getWidth() * this.transitionProgress * this.transitionDirection >> 10), 0);

				if (this.previousRoot != null) {
					surface.warnAlpha();

					if ((item = this.getSoftKeyBar(this.previousRoot)) != null) {
						item.setVisible(false);
					}
					this.paintItem(surface, this.previousRoot, this.previousIndex);
					this.previousRoot.paint(surface);
					surface.warnAlpha();
				}
				surface.translate(this.viewport.getWidth() * this.transitionDirection, 0);
			} else if (type == 5) {

				// Type 5 draws the old tree in place, with no offset.
				if ((item = this.getSoftKeyBar(this.previousRoot)) != null) {
					item.setVisible(false);
				}
				this.paintItem(surface, this.previousRoot, this.previousIndex);
				this.previousRoot.paint(surface);
			}
		} else {
			surface.warnAlpha();
		}
	}

	/**
	 * Hook called once a transition completes, with the screen that was left and the direction
	 * used.
	 */
	public void onTransitionEnd(int previousScreen, int direction) {
	}

	/**
	 * Hook called before a root tree paints, with that tree's screen index.
	 */
	protected void paintItem(Surface surface, GuiElement item, int extra) {
	}

	public void onRender() {

		if (this.currentIndex >= 0) {
			this.updateMenu();
		}

		// A deferred open is handled after this frame's menu input.
		if (this.pendingIndex >= 0) {
			this.openScreen(this.pendingIndex, this.pendingArg);
			this.pendingIndex = -1;
			this.pendingArg = -1;
		}
	}

	public void onItemAdded(GuiElement item) {
	}

	public void releaseItem(GuiElement item) {
		this.handleAction(item.getBlurAction());
	}

	/**
	 * Disabled items and the already focused item are ignored. The old item's blur action runs
	 * first, and focusedItem changes only after the new focus action, so that action still sees
	 * the old item as focused.
	 */
	public void setFocus(GuiElement item) {

		if (item.isEnabled()) {

			if (item != this.focusedItem) {

				if (this.focusedItem != null) {
					this.releaseItem(this.focusedItem);
				}
				this.handleAction(item.getFocusAction());
				this.focusedItem = item;
				this.needsRedraw = true;
			}
		}
	}

	/**
	 * Runs the click action of an enabled item; null and disabled items do nothing.
	 */
	private void activateItem(GuiElement item) {

		if ((item != null) && item.isEnabled()) {
			int data = item.getClickAction();
			int id = data & OPMASK;

			// Action 10 activates the focused item itself, so its use on a focusable item is
			// logged; the action still runs.
			if ((id == 10) && item.isFocusable()) {
				Log.log("ACTION_SELECT can't be used as click action for selectable menu items!", 0);
			}
			this.handleAction(item.getClickAction());
		}
	}

	public void updateMenu() {

		if (this.rootItem != null) {
			GuiElement targetItem;

			if ((targetItem = this.rootItem.findByFlags(64)) != null) {
				GuiElement childItem;

				// Screens with flag 2 move the focus to whichever child the container picks as it
				// scrolls.
				if (this.hasFlag(this.currentIndex, 2)) {

					if ((childItem = targetItem.findBestScrollChild()) != null) {

						if (childItem != this.focusedItem) {
							this.setFocus(childItem);
						}
					}
				}

				// Without a flag-8 element inside the container, up and down page it; otherwise
				// they move the focus among the focused item's siblings.
				if (targetItem.findByFlags(8) == null) {

					// The else-if chain consumes at most one key per frame. Left and right are
					// consumed and dropped.
					if (this.consumeUp()) {
						targetItem.pageUp();
					} else if (this.consumeDown()) {
						targetItem.pageDown();
					} else if (this.consumeLeft() || this.consumeRight()) {
					} else if (this.consumeFire()) {
						this.activateItem(this.focusedItem);
					}
				} else if (this.focusedItem != null) {

					if (this.consumeUp()) {
						childItem = this.rootItem.findById(this.focusedItem.getParentId());

						if ((childItem = childItem.findPrevFocusable(this.focusedItem, 40, true)) != null) {
							this.setFocus(childItem);
						}
					} else if (this.consumeDown()) {
						childItem = this.rootItem.findById(this.focusedItem.getParentId());

						if ((childItem = childItem.findNextFocusable(this.focusedItem, 40, true)) != null) {
							this.setFocus(childItem);
						}
					} else if (this.consumeLeft() || this.consumeRight()) {
					} else if (this.consumeFire()) {
						this.activateItem(this.focusedItem);
					}
				}

				if (targetItem.consumeScrollFlag() || targetItem.isFlinging()) {
					this.needsRedraw = true;
				}
			} else if (this.focusedItem != null && this.consumeFire()) {
				 this.activateItem(this.focusedItem);
			}

			this.handleInput();
		}
	}

	public void handleInput() {

		int navData = ResourceManager.getValue(this.menuConfigId, 2);

		if (this.consumeAction(262144)) {

			// A soft key acts only when its row exists and the condition in column 4 holds; column
			// 3 holds its action.
			if ((this.leftSoftKeyRow >= 0) && this.evaluateCondition(ResourceManager.getValueAt(navData, this.leftSoftKeyRow, 4))) {

				this.handleAction(ResourceManager.getValueAt(navData, this.leftSoftKeyRow, 3));
			}
		} else if (this.consumeAction(2621440)) {

			if ((this.rightSoftKeyRow >= 0) && this.evaluateCondition(ResourceManager.getValueAt(navData, this.rightSoftKeyRow, 4))) {

				this.handleAction(ResourceManager.getValueAt(navData, this.rightSoftKeyRow, 3));
			}
		}

		this.takeActions();
	}

	public boolean evaluateCondition(int arg) {
		int type = arg & OPMASK;

		switch (type) {
			case 5: /* '\005' */

				// Case 5 holds when no load is pending and the resource manager has bootstrapped.
				return !this.loading && ResourceManager.isBootstrapped();
			case 6: /* '\006' */

				// True while no language has been chosen (slot 6 reset to -1).
				return this.languageIndex < 0;
			case 8: /* '\b' */

				return this.isTransitioning();
			case 9: /* '\t' */

				return !this.isTransitioning();
			default:

				return super.evaluateCondition(arg);
		}
	}

	private boolean isTransitioning() {
		return this.transitionProgress < 1024;
	}

	public void handleAction(int action) {
		// An action packs its operation in the low bits and its data above them: (3 <<
		// OPDATA_BITS) | 17 opens screen 3 without animation.
		int data = action >> OPDATA_BITS;
		switch (action & OPMASK) {
			case 1: /* '\001' */

				switch (data) {
					case 0:
						this.startTimer(0, 2500);
						break;
					case 1:
						this.startTimer(1, 6000);
						break;
					default:
						// Timers other than 0 and 1 start with duration 0.
						this.startTimer(data, 0);
						break;
				}
				break;
			case 9: /* '\t' */

				// The first action 9 only marks loading as pending; later calls do the work.
				if (!this.loading) {
					this.loading = true;
					break;
				}

				// Steps are skipped on screens with flag 4 and while a slide is running. Each call
				// makes at most 50 loadStep calls and stops as soon as one returns false.
				if (!this.hasFlag(this.currentIndex, 4) && this.transitionDirection == 0) {
					int retries = 50;

					do {
						this.loading = ResourceManager.loadStep();
					} 

					while ((--retries > 0) && (this.loading));

					if ( !this.loading) {
						break;
					}
				}
				break;
			case 10: /* '\n' */

				this.activateItem(this.focusedItem);
				break;
			case 11: /* '\013' */

				this.stop();
				break;
			case 12: /* '\f' */

				// Data 5 keeps the current language, or uses 0 if none is set.
				if (data == 5) {
					data = Math.max(0, this.languageIndex);
				}

				this.setLanguage(data);

				FontSupport.selectLanguage(0, data, this.languageTableId);
				break;
			case 13: /* '\r' */

				this.setAudioOn(data != 0);
				break;
			case 14: /* '\016' */

				this.setOrientation(this.getOption(7));
				break;
			case 15: /* '\017' */

				// Stores audio in option 4, applies it and relinks the visual option texts.
				this.setOption(4, data);

				this.setAudioOn(data != 0);
				this.applyVisualOptions();
				break;
			case 16: /* '\020' */

				FontSupport.showLanguage(this.languageIndex);

				this.refresh();
				break;
			case 17: /* '\021' */

				this.openScreen(data, 0);
				break;
			case 18: /* '\022' */

				this.showScreen(data);
				break;
			case 19: /* '\023' */

				this.goBack();
				break;
			case 20: /* '\024' */

				ResourceManager.unload(data);
				break;
			case 21: /* '\025' */

				ResourceManager.preload(data);
				break;
			case 22: /* '\026' */

				this.saveOptions(this.optionsId, this.options);
				break;
			case 23: /* '\027' */

				// Skipped during openScreen, which lays out the tree at its own end.
				if (!this.entering && this.rootItem != null) {
					this.rootItem.updateLayout(this.viewport, this);
					this.needsRedraw = true;
				}
				break;
			case 24: /* '\030' */

				// Toggles an option. Without a visual option row the values are 0 and 1: 0 becomes
				// 1, and 1 or any other value becomes 0.
				int currentValue = this.getOption(data);
				int testValue = 0;
				int newValue = 1;
				int nextAction = 0;
				int flagsIndex;

				if ((this.visualOptsId >= 0)
				 && ((flagsIndex = ResourceManager.indexOfValue(this.visualOptsId, 0,	data)) >= 0)) {

					if (ResourceManager.getValueAt(this.visualOptsId, flagsIndex, 2) != 0) {

						Log.info("Only boolean visual options are implemented for now!");
					}
					// A matching row supplies the pair and a follow-up action: with values 1 and 0
					// and follow-up 13, option 0 becomes 1 and dispatches (1 << OPDATA_BITS) | 13,
					// turning audio on.
					newValue = ResourceManager.getValueAt(this.visualOptsId, flagsIndex, 5);
					testValue = ResourceManager.getValueAt(this.visualOptsId, flagsIndex, 6);
					nextAction = ResourceManager.getValueAt(this.visualOptsId, flagsIndex, 7);
				}
				int targetValue = currentValue == testValue ? newValue : testValue;

				this.setOption(data, targetValue);

				if (currentValue != targetValue) {

					// The follow-up runs only when the value really changed, with the new value as
					// its data.
					this.handleAction(targetValue << OPDATA_BITS | nextAction);
				}

				this.applyVisualOptions();

				this.needsRedraw = true;
				break;
			default:

				super.handleAction(action);
				break;
		}
	}

	public final void setSelection(int index, int value) {
		// Presets the menu item id a screen will refocus; the arrays exist only after the first
		// openScreen.
		this.savedFocus[index] = (byte) value;
	}

	public void saveFocus() {

		// Only clickable items are remembered; otherwise the earlier entry stays.
		if ((this.focusedItem != null) && this.focusedItem.isClickable()) {
			this.savedFocus[this.currentIndex] = (byte) this.focusedItem.getMenuItemId();
		}
	}

	public final void showScreen(int index) {

		// Reopening the current screen does nothing, so a screen never becomes its own return
		// target.
		if (index != this.currentIndex) {

			this.returnScreens[index] = (byte) this.currentIndex;

			this.saveFocus();

			this.openScreen(index, 1);
		}
	}

	public final boolean hasFlag(int index, int flag) {
		// Column 6 of the screen's row is a bitmask; flags 1, 2 and 4 change focus memory, focus
		// tracking and loading here.
		int flags = ResourceManager.getValueAt(ResourceManager.getValue(this.menuConfigId, 0), index, 6);
		return (flags & flag) != 0;
	}

	public final void goBack() {

		// Flag 1 keeps the focus for a later return; other screens forget it.
		if (this.hasFlag(this.currentIndex, 1)) {

			this.saveFocus();
		} else {

			this.savedFocus[this.currentIndex] = -1;
		}

		this.openScreen(this.returnScreens[this.currentIndex], -1);
	}

	public final int getCurrentIndex() {
		return this.currentIndex;
	}

	public final int getPreviousIndex() {
		return this.previousIndex;
	}

	public final GuiElement getRootItem() {
		return this.rootItem;
	}

	public final void setReturnScreen(int index, int value) {
		this.returnScreens[index] = (byte) value;
	}

	protected void onEnterSection(int index) {
	}

	public final void openScreen(int index, int direction) {
		this.entering = true;
		// Every opened screen uses a type 1 slide of 10 frames.
		this.transitionType = 1;
		this.transitionDuration = 10;

		int screenTable = ResourceManager.getValue(this.menuConfigId, 0);

		// On the first call, the scroll arrows are set and both per-screen arrays are sized by the
		// screen table's rows and filled with -1.
		if (this.returnScreens == null) {
			int scrollUpArrow = ResourceManager.getValue(this.menuConfigId, 6);
			int scrollDownArrow = ResourceManager.getValue(this.menuConfigId, 7);

			GuiElement.setScrollArrows(scrollUpArrow, scrollDownArrow);

			int count = ResourceManager.getHeight(screenTable);
			this.returnScreens = new byte[count];
			this.savedFocus = new byte[count];

			ResourceManager.fillBytes(this.returnScreens, (byte) (-1));
			ResourceManager.fillBytes(this.savedFocus, (byte) (-1));
		}
		this.transitionDirection = direction;

		// Direction 0 jumps to the end of a transition; any other direction keeps the old tree for
		// paint to slide out.
		if (direction == 0) {

			this.transitionProgress = 1024;
		} else {
			this.previousRoot = this.rootItem;
			this.transitionProgress = 0;
		}
		this.rootItem = null;
		this.focusedItem = null;
		this.leftSoftKey = null;
		this.rightSoftKey = null;
		this.leftSoftKeyRow = -1;
		this.rightSoftKeyRow = -1;

		this.previousIndex = this.currentIndex;
		this.currentIndex = index;

		int propsId = ResourceManager.getValue(this.menuConfigId, 3);
		int styleId = ResourceManager.getValue(this.menuConfigId, 4);

		// The entering screen's column 3 action runs before its tree exists, while entering is
		// set.
		this.handleAction(ResourceManager.getValueAt(screenTable, index, 3));

		int treeId = ResourceManager.getValueAt(screenTable, index, 0);
		this.rootItem = new GuiElement();
		this.rootItem.readTree(propsId, styleId, treeId);

		int nextMenuId = 0;

		int itemTable = ResourceManager.getValue(this.menuConfigId, 1);
		int itemCount = ResourceManager.getHeight(itemTable);
		GuiElement childItem = null;

		// Add every item that belongs to the entered section
		for (int i = 0; i < itemCount; i++) {
			// Item table columns: 0 tree, 1 image (-1 for none), 2 text (negative for none), 3
			// focus, 4 blur, 5 click, 6 enable and 7 visible conditions, 8 owning screen.
			int section = ResourceManager.getValueAt(itemTable, i, 8);

			if (section == index) {
				childItem = new GuiElement();
				childItem.readTree(propsId, styleId, ResourceManager.getValueAt(itemTable, i, 0));
				childItem.setClickAction(ResourceManager.getValueAt(itemTable, i, 5));
				childItem.setFocusAction(ResourceManager.getValueAt(itemTable, i, 3));
				childItem.setBlurAction(ResourceManager.getValueAt(itemTable, i, 4));
				childItem.setEnableCondition(ResourceManager.getValueAt(itemTable, i, 6));
				childItem.setVisibleCondition(ResourceManager.getValueAt(itemTable, i, 7));
				int textRes = ResourceManager.getValueAt(itemTable, i, 2);
				int imageRes = ResourceManager.getValueAt(itemTable, i, 1);

				if (textRes >= 0) {
					childItem.applyTextResource(textRes);
				}

				if (imageRes != -1) {
					childItem.applyImageResource(imageRes);
				}
				// addItem numbers focusable items 0, 1, 2 and so on in table order, and these ids
				// are what savedFocus stores.
				nextMenuId = this.addItem(this.rootItem, childItem, nextMenuId);
			}
		}

		int showEvent = ResourceManager.getValueAt(screenTable, index, 5);

		this.onItemPlace(this.rootItem, index);

		if (showEvent >= 0) {
			// Column 5 of the screen row, when non-negative, is passed to the onItemAttach hook.
			this.onItemAttach(this.rootItem, showEvent);
		}
		this.rootItem.updateState(this);
		this.leftSoftKeyRow = ResourceManager.getValueAt(screenTable, this.currentIndex, 1);
		this.rightSoftKeyRow = ResourceManager.getValueAt(screenTable, this.currentIndex, 2);
		this.leftSoftKey = this.createSoftKey(propsId, this.leftSoftKeyRow, 0);
		this.rightSoftKey = this.createSoftKey(propsId, this.rightSoftKeyRow, 1);
		GuiElement siblingItem;

		if ((siblingItem = this.getSoftKeyBar(this.rootItem)) != null) {
			siblingItem.addChild(this.leftSoftKey);
			siblingItem.addChild(this.rightSoftKey);
		}
		this.layoutSoftKeys(this.rootItem);

		GuiElement result = null;
		// A saved item is restored only on flag 1 screens and only if it is still enabled and
		// focusable; otherwise the first element matching flags 40 gets the focus.
		if (this.hasFlag(this.currentIndex, 1)) {

			int savedId = this.savedFocus[this.currentIndex];

			if (savedId >= 0) {

				result = this.rootItem.findByMenuId(savedId);
			}
		}

		if (result == null || !result.isEnabled() || !result.isFocusable()) {
			result = this.rootItem.findByFlags(40);
		}

		if (result != null) {
			this.setFocus(result);
		}
		this.rootItem.updateLayout(this.viewport, this);
		this.entering = false;
		this.onEnterSection(this.currentIndex);
		this.takeActions();

		// Keys still held while the screen was built are consumed.
		if (this.pressedKeys != 0) {
			this.consumeKey(this.pressedKeys);
		} 
		else if (this.takeActions() != 0) {
		}
		this.needsRedraw = true;

	}

	public final int addItem(GuiElement parent, GuiElement item, int extra) {

		// Returns the next free menu id: adding a focusable item, a plain one and a focusable one
		// gives ids 0 and 1 and returns 2.
		if (item.isFocusable()) {
			item.setMenuItemId(extra++);
		}
		GuiElement slot;

		(slot = this.getScrollContainer(parent, item)).addChild(item);
		item.updateState(this);

		this.onItemAdded(item);
		return extra;
	}

	public void onItemPlace(GuiElement item, int index) {
	}

	protected void onItemAttach(GuiElement item, int highlight) {
	}

	private GuiElement createSoftKey(int properties, int num, int index) {

		// A negative row means that side has no soft key.
		if (num >= 0) {
			int textId = ResourceManager.getValue(this.menuConfigId, 2);
			GuiElement retValue;
			(retValue = new GuiElement()).readProperties(properties, this.getSoftKeyComponentId(index));

			retValue.setTextResource(ResourceManager.getValueAt(textId, num, 2));

			retValue.setImageResource(ResourceManager.getValueAt(textId, num, 1));

			retValue.setClickAction(ResourceManager.getValueAt(textId, num, 3));

			// Column 4 is the same condition handleInput checks before running the column 3
			// action.
			retValue.setVisibleCondition(ResourceManager.getValueAt(textId, num, 4));
			return retValue;
		} else {
			return null;
		}
	}

	private void layoutSoftKeys(GuiElement item) {

		if (this.leftSoftKey != null) {
			this.leftSoftKey.setAnchor(getSoftKeyAnchor(0));
			this.leftSoftKey.setDockFlags(getSoftKeyAnchor(0));
		}

		if (this.rightSoftKey != null) {
			this.rightSoftKey.setAnchor(getSoftKeyAnchor(1));
			this.rightSoftKey.setDockFlags(getSoftKeyAnchor(1));
		}
		GuiElement siblingItem;

		if ((siblingItem = this.getSoftKeyBar(item)) != null) {
			// The bar takes the bits both slots share: 36 & 40 = 32, and 32 & 48 is non-zero, so
			// the bar inherits flags 5.
			int horizontalFlags = getSoftKeyAnchor(0) & getSoftKeyAnchor(1);

			if ((horizontalFlags & 48) != 0) {

				siblingItem.setInheritFlags(5);
			}

			else if ((horizontalFlags & 12) != 0) {
				siblingItem.setInheritFlags(10);
			}

			siblingItem.setAnchor(horizontalFlags);
			siblingItem.setDockFlags(horizontalFlags);
		}
	}

	private static int getSoftKeyAnchor(int slot) {
		// Slot 1 (right) gets 40; any other slot gets 36.
		return slot == 1 ? 40 : 36;
	}

	public void resetLanguage(boolean reset) {

		// A new array is all zeros, and reset sets slot 6 to -1 for "no language chosen".
		if (this.options == null) {
			this.options = new int[8];
		}

		if (reset) {
			this.options[6] = -1;
		}
	}

	public final int getOption(int key) {

		if (key == 6) {
			// Slot 6 is still returned after the warning.
			Log.info("WARNING: language option accessed directly! Use get/setLanguage instead!");
		}
		return this.options[key];
	}

	public final void setOption(int key, int value) {

		// Writing the same value again leaves the record clean.
		if (this.options[key] != value) {
			ResourceManager.markRmsDirty(this.optionsId);
			this.options[key] = value;
		}
	}

	public final void applyVisualOptions() {

		// Runs only when the table exists and is loaded.
		if ((this.visualOptsId >= 0) && ResourceManager.isLoaded(this.visualOptsId)) {
			int size = ResourceManager.getHeight(this.visualOptsId);
			for (int i = 0; i < size; i++) {

				if (ResourceManager.getValueAt(this.visualOptsId, i, 2) != 0) {

					Log.info("Only boolean visual options are implemented for now!");
				}
				int optionKey = ResourceManager.getValueAt(this.visualOptsId, i, 0);

				int firstValue = ResourceManager.getValueAt(this.visualOptsId, i, 5);

				int secondValue = ResourceManager.getValueAt(this.visualOptsId, i, 6);

				int baseTextId = ResourceManager.getValueAt(this.visualOptsId, i, 1);

				int valOn = ResourceManager.getValueAt(this.visualOptsId, i, 3);

				int valOff = ResourceManager.getValueAt(this.visualOptsId, i, 4);

				int valCurrent = this.getOption(optionKey);

				if(baseTextId == -1){
					Log.info("E> No base text ID for visual option!");
				}
				// A base text of -1 is logged and skipped, and other negative ids are skipped
				// without a log.
				if (baseTextId >= 0) {

					// The base text is linked to column 3's text for the first value and column
					// 4's for the second; any other value is logged and the link is left as it
					// was.
					if (valCurrent == firstValue) {

						FontSupport.linkText(baseTextId, valOn);

					} else if (valCurrent == secondValue) {

						FontSupport.linkText(baseTextId, valOff);

					} else {

						Log.info(new StringBuffer().append("Illegal value for option: ").append(FontSupport.getText(baseTextId)).toString());
					}
				}
			}
		}
	}

	protected void onLoad() {
	}

	public final int getLanguage() {
		return this.languageIndex;
	}

	private void setLanguage(int index) {
		this.languageIndex = index;

		// The choice is persisted only after preUpdate finishes, so startup locale detection does
		// not overwrite the stored option.
		if (this.initialized) {

			this.setOption(6, index);
		}
	}

	private String getAppProperty(String key) {
		String retValue;

		// Surrounding whitespace is trimmed; a missing property stays null.
		if ((retValue = this.midlet.getAppProperty(key)) != null) {
			retValue = retValue.trim();
		}
		return retValue;
	}

	public final void saveBytes(int id, byte[] source) {

		// Stores the bytes and flushes the record at once.
		ResourceManager.setRmsBytes(id, source);

		ResourceManager.flushRms(id);
	}

	private void saveOptions(int id, int[] source) {

		ResourceManager.setRmsInts(id, source);

		ResourceManager.flushRms(id);
	}

	public void destroy() {

		// Options are persisted before the superclass tears down, if they were ever loaded.
		if (this.options != null) {
			this.saveOptions(this.optionsId, this.options);
		}
		super.destroy();
	}

	public void onPause() {
		super.onPause();
	}

	public final void onResume() {
		super.onResume();
	}
}
