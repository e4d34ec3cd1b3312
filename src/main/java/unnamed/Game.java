/*
 * Runs the per-frame game body on top of the opcode dispatcher. update advances sound, rolls key
 * state forward, applies any size recorded by sizeChanged, paints through the Surface bound to the
 * canvas Graphics, calls onRender and flushes the canvas. Key input arrives as actions: opcode 7
 * ORs into heldKeys and opcode 8 into releasedKeys, and pressedKeys is rebuilt from them each
 * frame. A consumed key stays hidden until it is reported down again. Actions carry an opcode in
 * the OPMASK bits and a parameter above OPDATA_BITS; opcodes 3 to 8 are handled here and the rest
 * go to the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class Game extends OpcodeBase {
	/**
	 * Last applied raw screen size; setOrientation builds the view size from these, not from a
	 * pending size.
	 */
	private int width, height;
		
		public int viewWidth, viewHeight;
		/**
		 * Key bitmasks: heldKeys holds keys reported down, releasedKeys collects ups and consumed
		 * keys, clearedKeys hides keys consumed this frame from the next rebuild of pressedKeys,
		 * and actionFlags gathers queueAction bits until taken.
		 */
		public int releasedKeys, heldKeys, pressedKeys, clearedKeys, actionFlags;
		
		private int lastFrame = 0;
		protected abstract void paint(Surface r);
		protected abstract void onStart();
		protected abstract void onRender();
		
		private Canvas canvas;
		private Graphics graphics;
		
		private boolean renderEnabled = true;
		
		public Surface renderer;
		
		/**
		 * Size from sizeChanged waiting for applyPendingSize; a width of 0 means nothing is
		 * pending.
		 */
		private int pendingWidth, pendingHeight;
		
		protected void onSizeChanged(int width, int height) {
		}
		
		/**
		 * createObject returns null on any reflection failure, and each sound method checks for
		 * null, so the game then runs silently.
		 */
		public Game() {
			sound = (SoundPlayer) GameApp.createObject("sound.mmapi_single.SoundSingle");
			if (sound == null) {
				Log.log("Requested sound implementation not implemented!", 0);
			}
		}
		
		public void destroy() {
			releaseSound();
			
			canvas = null;
			
			super.destroy();
		}
		
		/**
		 * Nulling the field turns later sound calls into no-ops, so calling this twice does
		 * nothing the second time.
		 */
		public final void releaseSound() {
			if (sound != null) {
				sound.release();
				sound = null;
			}
		}
		
		public static Game getInstance() {
			return (Game) GameApp.instance;
		}

/**
 * One bit per cheat index: opcode 3 sets bit p and opcode 4 clears it; Java masks int shift
 * counts, so index 33 shares bit 1.
 */
private int cheatFlags;
	
	/** Stores up to 4 small global values */
	public int[] slots = new int[4];
	
	public int actionCount;
	/**
	 * Resource id of the cheat table, or -1 for none; applyCheat loads cheatActions from it once.
	 */
	public int cheatId = -1;
	public int[] cheatActions;
	
	public int lastSoundId = -1;

	/** Current sound engine implementation in use */
	public SoundPlayer sound;
	
	/**
	 * Tap state for opcode 6: the number of quick taps so far and the time of the last one.
	 */
	private int cheatTapCount;
	private long lastTapTime;
	
	/**
	 * Get the engine to play the sound matching the supplied ID
	 */
	public void playSound(int id) {
		if (sound != null)
			sound.play(id);
	}

	public final void resumeSound(int id) {
	    if(sound!=null) sound.playNow(id);
	}

	public final void stopSound(int iCircleFX) {
	    if(sound!=null) sound.stop(iCircleFX);
	}
	
	public final void setVolume(int vol1, int vol2) {
		if (sound != null)
			sound.setVolume(vol1);
	}
	
	public void setAudioOn(boolean snd) {
	    if(sound!=null) sound.setMute(!snd);
	}
	
	public final void pauseSound() {
		if (sound != null)
			sound.dispose();
	}

		/**
		 * Only records the size; applyPendingSize applies it in init or at the start of the next
		 * update, before painting.
		 */
		public final void sizeChanged(int width, int height) {
			pendingWidth = width;
			pendingHeight = height;
		}
		
		/**
		 * Orientations 0 and 2 keep width by height; 1 and 3 swap them, so a 240x320 screen in
		 * orientation 1 gives a 320x240 view.
		 */
		public final void setOrientation(int orientation) {
			int w = width, h = height;
			switch (orientation) {
				case 0:
				case 2:
					setView(w, h);
					break;
				case 1:
				case 3:
					setView(h, w);
					break;
				default:
					Log.log("Illegal screen orientation!", 0);
			}
		}
		
		/**
		 * The canvas is created, bound to this game and shown first; the pending size is then
		 * applied so onStart already sees the view size. Without Graphics yet, binding waits for
		 * update.
		 */
		protected final void init() {
			canvas = (Canvas) createObject("core.canvas.midp20.CanvasMIDP20Game");
			
			((CanvasImpl) canvas).setGame(this);
			
			Display.getDisplay(midlet).setCurrent(canvas);
			
			renderer = (Surface) createObject("unnamed.LcduiGraphics");
			
			if (graphics != null)
				renderer.bind(graphics);
			
			if (canvas == null)
				Log.log("NO CANVAS CONFIGURED!", 0);
			
			applyPendingSize();
			
			onStart();
		}
		
		/**
		 * The cache update and onSizeChanged run only when the size actually differs, so repeating
		 * the same size just reassigns it.
		 */
		private final void setView(int w, int h) {
			boolean changed = w != viewWidth || h != viewHeight;
			
			viewWidth = w;
			viewHeight = h;
			
			if (changed) {
				ResourceManager.setCachedSize(w, h);
				onSizeChanged(w, h);
			}
		}
		
		public final int getViewWidth() {
			return viewWidth;
		}
		
		public final int getViewHeight() {
			return viewHeight;
		}
		
		public final int takeActions() {
			int a = actionFlags;
			actionFlags = 0;
			return a;
		}
		
		/**
		 * True if any bit of a is set, and all bits of a are cleared: flags 0b0110 with a 0b0011
		 * returns true and leaves 0b0100.
		 */
		public final boolean consumeAction(int a) {
			if ((actionFlags & a) != 0) {
				actionFlags &= ~a;
				return true;
			}
			return false;
		}
		
		protected final void update() {
			if (sound != null)
				sound.update();
			
			/*
			 * Copy the pressed keys down, being careful not to repress a key we already consumed
			 */
			
			pressedKeys = heldKeys & ~clearedKeys;
			// Held keys drop releases only after pressedKeys is built, so a key that went down and
			// up within one frame is still seen as pressed once.
			heldKeys &= ~releasedKeys;
			releasedKeys = 0;
			// A consumed key was also added to releasedKeys, so the line above has already removed
			// it from heldKeys; the block lasts one frame.
			clearedKeys = 0;
			
			applyPendingSize();
			
			if (running) {
				// g is captured before the lazy fetch below, so on the frame where Graphics is
				// first obtained g is null and painting starts on the next frame.
				Graphics g = graphics;
				try {
					if (graphics == null) {
						graphics = ((CanvasImpl) canvas).obtainGraphics();
						if (graphics != null)
							renderer.bind(graphics);
					}
					
					if (renderEnabled && running && g != null) {
						graphics = g;
						renderer.bind(g);
						
						Surface rn = renderer;
						
						try {
							// A clip or origin failure is logged but painting still goes ahead.
							rn.setClip(0, 0, viewWidth, viewHeight);
							
							rn.setOrigin(0, 0);
						} catch (Exception e) {
							Log.logException(e);
						}
						
						paint(rn);
					}
				} catch (Throwable t) {
					Log.logException(t);
				}
				
				// onRender runs even if painting threw, and the canvas is flushed each running
				// frame.
				try {
					onRender();
				} catch (Throwable t) {
					Log.logException(t);
				}
				
				((GameCanvas) canvas).flushGraphics();
			}
		}
		
		/**
		 * Also called from init, so a size that arrives before init takes effect before onStart.
		 */
		private final void applyPendingSize() {
			if (pendingWidth != 0) {
				width = pendingWidth;
				height = pendingHeight;
				
				pendingWidth = 0;
				pendingHeight = 0;
				
				setView(width, height);
			}
		}

/**
 * Each cheat record is 8 ints at cheat << 3. Slot 5 runs unconditionally, slot 7 when the cheat is
 * active and slot 6 when inactive. The table must already be cached or loaded; otherwise
 * cheatActions stays null.
 */
public void applyCheat(int cheat) {
		if (cheatId >= 0 && cheatActions == null && ResourceManager.isLoaded(cheatId)) {
			actionCount = ResourceManager.getHeight(cheatId);
			cheatActions = ResourceManager.getInts(cheatId);
		}
		
		int idx = cheat << 3;
		
		int a = cheatActions[idx + 5];
		if ((a & OPMASK) != 0) {
			Log.info("Cheat " + cheat + " action " + a);
			handleAction(a);
		}
		
		if (isCheatActive(cheat)) {
			a = cheatActions[idx + 7];
			// An active cheat is switched off first unless slot 7 is itself an opcode-4 action.
			// For example, inactive cheat 2 reads index 22 and gets opcode 3 with parameter 2
			// before running that slot.
			if ((a & OPMASK) != 0 && (a & OPMASK) != 4)
				handleAction(4 | cheat << OPDATA_BITS);
			handleAction(cheatActions[idx + 7]);
		} else {
			a = cheatActions[idx + 6];
			if ((a & OPMASK) != 0 && (a & OPMASK) != 3)
				handleAction(3 | cheat << OPDATA_BITS);
			handleAction(cheatActions[idx + 6]);
		}
	}
	
	/**
	 * Only registers the action if more than 3 frames passed since the last one.
	 */
	public final boolean queueAction(int key, int expected, int action) {
		// Returns true on a matching key even when throttled: with lastFrame 10, frame 13 is
		// ignored but frame 14 sets the flag.
		if (key == expected) { 
			int f = frameCount;
			if (f - lastFrame > 3) {
				lastFrame = f;
				actionFlags |= action;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Each direction test accepts either of two key bits; right checks bits 2 and 12.
	 */
	public final boolean hasRightPressed() {
		return (pressedKeys & 0x1004) != 0;
	}
	
	public final boolean hasDownPressed() {
		return (pressedKeys & 0x4008) != 0;
	}
	
	public final boolean hasLeftPressed() {
		return (pressedKeys & 0x410) != 0;
	}
	
	public final boolean hasFirePressed() {
		return (pressedKeys & 0x820) != 0;
	}
	
	/**
	 * Moves the key from pressed into released and cleared, so neither this frame nor the next
	 * reports it.
	 */
	public final boolean consumeKey(int key) {
		if ((pressedKeys & key) != 0) {
			pressedKeys &= ~key;
			releasedKeys |= key;
			clearedKeys |= key;
			
			return true;
		}
		return false;
	}
	
	public final boolean consumeUp() {
		if ((pressedKeys & 0x102) != 0) {
			// Only the bits actually pressed are cleared and released, the same as the other
			// consume methods.
			int keys = pressedKeys & 0x102;
			
			pressedKeys &= ~keys;
			releasedKeys |= keys;
			clearedKeys |= keys;
			
			return true;
		}
		return false;
	}
	
	public final boolean consumeDown() {
		if (hasDownPressed()) {
			int keys = pressedKeys & 0x4008;
			
			pressedKeys &= ~keys;
			releasedKeys |= keys;
			clearedKeys |= keys;
			
			return true;
		}
		return false;
	}
	
	public final boolean consumeLeft() {
		if (hasLeftPressed()) {
			int keys = pressedKeys & 0x410;
			
			pressedKeys &= ~keys;
			releasedKeys |= keys;
			clearedKeys |= keys;
			
			return true;
		}
		return false;
	}
	
        public final boolean consumeRight() {
            if (hasRightPressed()) {
                int keys = pressedKeys & 0x1004;

                pressedKeys &= ~keys;
                releasedKeys |= keys;
                clearedKeys |= keys;

                return true;
            }
            return false;
        }
	
        public final boolean consumeFire() {
            if (hasFirePressed()) {
                    int keys = pressedKeys & 0x820;

                    pressedKeys &= ~keys;
                    releasedKeys |= keys;
                    clearedKeys |= keys;

                    return true;
            }
            return false;
	}
	
	/**
	 * Records are 3 ints: key, action and a required state mask. The first record for the key
	 * whose mask contains every bit of state wins, and state 0 matches any. An action of 0 means
	 * unbound, so a record bound to 0 counts as not found.
	 */
	public final int findActionBinding(int resID, int key, int state) {
		int action = 0;
		
		if (ResourceManager.isLoaded(resID)) {
			int[] recs = ResourceManager.getInts(resID);
			int num = ResourceManager.getHeight(resID);
			for (int i = 0, idx = 0; i < num; i++) {
				if (recs[idx + 0] == key) {
					if ((recs[idx + 2] & state) == state) {
						action = recs[idx + 1];
						break;
					}
				}
				idx += 3;
			}
			
			if (action == 0) {
				/*
				 * Not found, so try the canvas input action instead
				 */
				int keyId = 0;
				try {
					if (canvas == null)
						return 0;
					
					// If this throws, keyId stays 0, which is none of the Canvas game action
					// constants, so no second search happens.
					keyId = canvas.getGameAction(key);
				} catch (Exception e) {}
				int gameKey = 0;
				
				switch (keyId) {
					case Canvas.UP:		gameKey = 232644061;	break;
					case Canvas.LEFT:	gameKey = 178956970;	break;
					case Canvas.RIGHT:	gameKey = 214748364;	break;
					case Canvas.DOWN:	gameKey = 196852667;	break;
					case Canvas.FIRE:	gameKey = 250539758;	break;
				}
				
				// The fixed code for the canvas game action is searched in the same table with the
				// same state.
				if (gameKey != 0)
					action = findActionBinding(resID, gameKey, state);
			}
		}
		
		return action;
	}
	
	public final int findKeyAction(int keyID) {
		// State 0 makes the first record for the key match whatever its state mask.
		return findActionBinding(113, keyID, 0);
	}

	public void handleAction(int action) {
		int p = action >> OPDATA_BITS;
		
		switch (action & OPMASK) {
			case 3:
				cheatFlags |= 1 << p;
				
				Log.info("Cheat " + p + " activated");
				break;
				
			case 4:
				cheatFlags &= ~(1 << p);
				
				Log.info("Cheat " + p + " deactivated");
				break;
				
			case 5:
				applyCheat(p);
				break;
			
			// Taps less than 1000 ms apart count up: the first tap after a gap sets 1, and 20
			// quick taps later the count reaches 21, applying cheat 0 and resetting.
			case 6:
				long time = System.currentTimeMillis();
				if (time - lastTapTime < 1000) {
					cheatTapCount++;
					
					if (cheatTapCount >= 21) {
						applyCheat(0);
						cheatTapCount = 0;
					}
				} else
					cheatTapCount = 1;
				
				lastTapTime = time;
				break;
				
			// The parameter here is a key bitmask, not a number; 8 below does the same for
			// releases.
			case 7:
				heldKeys |= p;
				break;
				
			case 8:
				releasedKeys |= p;
				break;
				
			default:
				super.handleAction(action);
		}
	}
	
	public boolean evaluateCondition(int action) {
		int p = action >> OPDATA_BITS;
		
		switch (action & OPMASK) {
			// As a condition, opcode 4 tests whether cheat p is active, while handleAction uses 4
			// to clear it.
			case 4:
				return isCheatActive(p);
				
			default:
				return super.evaluateCondition(action);
		}
	};
	
	public final boolean isCheatActive(int cheat) {
		return (cheatFlags & (1 << cheat)) != 0;
	}
	
	/**
	 * Sound is paused before the base pause hook runs.
	 */
	public void onPause() {
		pauseSound();
		super.onPause();
	}

}
