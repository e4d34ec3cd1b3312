/*
 * Keeps a rider's ride state on a ParticleSystem body; setState, applyPhysics, update and render
 * are left to subclasses. Input is packed into inputY by addFlag (low bits), pressKey (second
 * byte) and addTiltX (third byte). applyTilt turns the key byte into drive, boost and lean
 * impulses and queues the trick flag. updateScoring, updateFlags and shiftLines track score,
 * nitro, flips and a three-slot ring of display lines, and resetBoard banks them once the rider
 * settles or finishes.
 */
package unnamed;

public abstract class Rider {

	/**
	 * Indices and bike stats start at -1. scores holds 12 per-line counters, then completed flips
	 * at [12] and the best flip count at [13].
	 */
	public Rider() {
		boostDuration = 20;
		currentIndex = previousIndex = -1;
		ticksOnPiece = 0;
		indexHint = -1;
		lines = new char[3][];
		lineTTL = new int[3];
		enabled = true;
		bikeIndex = -1;
		riderSetup = -1;
		topSpeed = -1;
		acceleration = -1;
		leanPower = -1;
		dragStep = 0;
		bikePalette = riderPalette = -1;
		history = new int[12];
		pendingSlots = new int[3];
		pendingValues = new int[3];
		lastScores = new int[14];
		scores = new int[14];
		paxis = new Point();
		head = new Point();
		pact = new Point();
		acc = new Point();
		pdiff = new Point();
		perp = new Point();
		finger = new Point();
	}

	protected abstract void setState(int i);

	protected abstract void applyPhysics();

	public abstract void update(Track track);

	public abstract void render(Track track);

	/**
	 * Line texts come from the text ids in column 0 of table 92, rows 0 to 11; the flip line and
	 * the bonus lines come from texts 321 to 327.
	 */
	public static void loadTexts() {
		for (int i = 0; i < 12; i++) {
			int textId = ResourceManager.getValueAt(92, i, 0);
			lineTexts[i] = FontSupport.getText(textId).toCharArray();
		}

		flipLine = FontSupport.getText(321).toCharArray();

		bonusLines[0] = FontSupport.getText(322).toCharArray();
		bonusLines[1] = FontSupport.getText(323).toCharArray();
		bonusLines[2] = FontSupport.getText(324).toCharArray();
		bonusLines[3] = FontSupport.getText(325).toCharArray();
		bonusLines[4] = FontSupport.getText(326).toCharArray();
		bonusLines[5] = FontSupport.getText(327).toCharArray();

		// position of the placeholder replaced by the flip count
		flipCharIndex = FontSupport.getText(327).toLowerCase().indexOf("xx");
	}

	/**
	 * Clears per-ride counters and reinitialises the body at spawnX. It then rotates the body to
	 * the slope between the ground heights under particles 5 and 4 and moves it by the larger
	 * remaining gap. With no track both heights are 0, and each of the three obtained Points is
	 * released.
	 */
	public final void start(int spawnX, Track track) {
		clutchPressCount = 0;
		waveCount = 0;
		flipCount = 0;
		startTick = -1;
		historyTail = historyHead = 0;
		pendingCount = pendingHead = 0;
		timeStep = 1433;
		clearFlipBits();
		resetScores();
		closeTrickGroup();
		int startX = spawnX;
		ParticleSystem ph = body;
		ph.initialize(120, ph.getDataIndex(), ph.getType());
		int scratch[] = body.getScratchBuffer();
		scratch[3] = 0;
		scratch[4] = 0;
		scratch[1] = 0;
		scratch[2] = 0;
		scratch[5] = 0;
		ParticleSystem ph1 = body;
		ph1.alignFocusX(startX, 0);
		Point u = Point.obtain();
		Point v = Point.obtain();
		ph1.getParticlePos(5, v);
		ph1.getParticlePos(4, u);
		int terrVU = 0;
		int terrU = 0;
		if (track != null) {
			terrVU = track.interpolateHeight(v.x);
			terrU = track.interpolateHeight(u.x);
		}
		v.y = terrVU;
		u.y = terrU;
		Point groundDelta = Point.obtain();
		groundDelta.setDifference(u, v);
		groundDelta.unit();
		ph1.rotate(groundDelta);
		Point.release();
		ph1.getParticlePos(5, v);
		ph1.getParticlePos(4, u);
		int deltaV = 0;
		int deltaU = 0;
		if (track != null) {
			deltaV = track.interpolateHeight(v.x) - v.y;
			deltaU = track.interpolateHeight(u.x) - u.y;
		}
		ph1.move(0, Math.max(deltaV, deltaU));
		ph1.resetPositions();
		Point.release();
		Point.release();
		dropTimer = 0;
		boostTicks = 0;
		setState(0);
		update(track);
	}

	public final void setNitro(int i) {
		// Nitro counts 1024 per unit, so the clamp allows two units at most: trick groups need
		// nitro >> 10 units and a boost costs 1024.
		nitro = FixedMath.clamp(i, 0, 2048);
	}

	public final int getNitro() {
		return nitro;
	}

	public final int getPendingNitro() {
		return pendingNitro;
	}

	public final int getChoosingTrick() {
		return choosingTrick;
	}

	private boolean isPaused() {
		return state == 1;
	}

	public final boolean isChoosingTrick() {
		return choosingTrick == 1;
	}

	private boolean isPlayable() {
		return state == 0 || state == 1;
	}

	public final boolean isCrashed() {
		return state == 2;
	}

	public final int getFinalScore() {
		return finalScore;
	}

	public final int getLevelScore() {
		return levelScore;
	}

	public final int getTotalScore() {
		return totalScore;
	}

	public final char[][] getLines() {
		return lines;
	}

	public final int[] getLineLengths() {
		return lineTTL;
	}

	public final int getLineStart() {
		return lineHead;
	}

	public final int getLineCount() {
		return lineUsed;
	}

	public final int getState() {
		return state;
	}

	public final int getRideTicks() {
		return rideTicks;
	}

	public final int[] getSavedScores() {
		return lastScores;
	}

	public final boolean isSettled() {
		if (body.getRunning()) {
			int scratch[] = body.getScratchBuffer();
			if (scratch[3] > 1 && scratch[4] > 1) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	public final boolean isRearWheelDown() {
		if (body.getRunning()) {
			int scratch[] = body.getScratchBuffer();
			if (scratch[3] > 0) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public final boolean isFrontWheelDown() {
		if (body.getRunning()) {
			int scratch[] = body.getScratchBuffer();
			if (scratch[4] > 0) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	public final int takeRoundScore(boolean flag) {
		int i = roundScore;
		roundScore = 0;
		pendingBonus = 0;
		return i;
	}

	public final int takeLevelFlips(boolean flag) {
		int i = flipCount;
		flipCount = 0;
		return i;
	}

	/**
	 * Drops to 716 while choosing a trick or paused, then climbs 64 per call back to 1433. From
	 * 716 it is 1420 after 11 calls and is clamped on the 12th.
	 */
	public final int getTimeStep() {
		if (isChoosingTrick()) {
			timeStep = 716;
		} else if (isPaused()) {
			timeStep = 716;
		} else {
			timeStep += 64;
			timeStep = Math.min(timeStep, 1433);
		}
		return timeStep;
	}

	public final boolean canDoTrick() {
		return inAir && (modeFlags & 1) != 0 && pendingCount < 3;
	}

	public final boolean isInAir() {
		return inAir;
	}

	public final void finish() {
		done = true;
		resetBoard();
	}

	public final void endRide() {
		if (state != 3) {
			setState(3);
		}
	}

	public final void loadData(byte abyte0[]) {
		// Reads ints at byte offsets 4, 8 and 28. Palettes come from the tables only while
		// bikePalette is still negative.
		if (abyte0 != null) {
			bikeIndex = ResourceManager.readIntAt(abyte0, 4);
			riderSetup = ResourceManager.readIntAt(abyte0, 8);
			seedA = ResourceManager.readIntAt(abyte0, 28);
			setBike(bikeIndex);
			if (bikePalette < 0) {
				bikePalette = ResourceManager.getValueAt(103, bikeIndex, 1);
				riderPalette = ResourceManager.getValueAt(105, riderSetup, 0);
			}
		}
	}

	public final void setBike(int i) {
		topSpeed = ResourceManager.getValueAt(103, i, 4);
		acceleration = ResourceManager.getValueAt(103, i, 3);
		leanPower = ResourceManager.getValueAt(103, i, 5);
		// dragStep is 1024 / ((3072 + j*3072/1024) >> 10), a divisor of 3 to 6 as leanPower goes
		// from 1024 to 0. leanPower 1024 gives 341, 512 gives 256 and 0 gives 170.
		int j = 1024 - leanPower;
		dragStep = 1024 / (0xc00 + (j * 0xc00 >> 10) >> 10);
	}

	public final boolean hasEvent(int flag) {
		return ((flagsNow ^ flagsPrev) & flag) != 0 && (flagsNow & flag) != 0;
	}

	public final void addTiltX(int i) {
		if (isPlayable()) {
			// Maps a 1024-scaled tilt to -127..127 (512 gives 63) and Integer.MIN_VALUE to -128.
			// Its low byte is ORed into bits 16-23, so repeated calls combine until inputY is
			// reset.
			int j = i == 0x80000000 ? -128 : FixedMath.clamp((i * 0x7f) >> 10, -127, 127);
			inputY |= (j << 16) & 0xff0000;
		}
	}

	public final void pressKey(int j) {
		if (isPlayable()) {
			inputY |= (j << 8) & 0xff00;
		}
	}

	public final boolean canDoTrickNow() {
		return isPlayable() && canDoTrick();
	}

	public final void closeTrickGroup() {
		flipTimer2 = 0x7fffffff;
		choosingTrick = 0;
	}

	/**
	 * Two-step trick menu. With no menu open, any nonzero action opens a group (64 gives 1, 128
	 * gives 2, others 0) if nitro has that many whole units. The next action picks row group*4
	 * plus 0, 1, 2 or 3 for 256, 512, 64 or 128; if that trick is unlocked, it queues the trick's
	 * flag and spends group*1024 nitro. Any second action closes the menu, and an open menu also
	 * closes 30 calls after the last accepted action.
	 */
	public final void handleTrickInput(int action) {
		if (action != 0 && canDoTrickNow()) {
			flipTimer2 = tickCounter;
			if (choosingTrick == 0) {
				int holdNeed = 0;
				switch (action) {
				default:
					break;

				case 64:
					holdNeed = 1;
					break;

				case 128:
					holdNeed = 2;
					break;

				case 1024:
					holdNeed = 0;
					break;
				}
				if (holdNeed <= (nitro >> 10)) {
					choosingTrick = 1;
					trickGroup = holdNeed;
				}
			} else {
				int trickIndex = trickGroup << 2;
				boolean validAction = true;
				switch (action) {
				case 64:
					trickIndex += 2;
					break;

				case 128:
					trickIndex += 3;
					break;

				case 256:
					break;

				case 512:
					trickIndex++;
					break;

				default:
					validAction = false;
					break;
				}
				if (validAction && ((BikeMissionCanvas) GameApp.instance).isTrickUnlocked(trickIndex)) {
					int flags = ResourceManager.getValueAt(92, trickIndex, 2);
					addFlag(flags);
					nitro -= trickGroup << 10;
				}
				choosingTrick = 0;
			}
		}
		tickCounter++;
		if (choosingTrick == 1 && tickCounter - flipTimer2 >= 30) {
			choosingTrick = 0;
		}
	}

	/**
	 * Rows 0-3 score 7000 points and 512 pending nitro, rows 4-7 score 15000 and 768, and rows
	 * 8-11 score 25000 and 1024. The line is pushed and indexHint set even without mode bit 1;
	 * currentIndex must be 0 to 11.
	 */
	public final void scoreCurrentLine() {
		if ((modeFlags & 1) != 0) {
			int points = 0;
			int basePoints = 0;
			switch (currentIndex / 4) {
			case 1:
				basePoints = 768;
				points = 15000;
				break;

			case 2:
				basePoints = 1024;
				points = 25000;
				break;

			case 0:
				basePoints = 512;
				points = 7000;
				break;

			case 3:
			default:
				break;
			}
			int baseScore = points;
			int basePoints1 = basePoints;
			// repeated lines score half
			if (scores[currentIndex] > 0) {
				// Halving is done as << 9 then >> 10: 25000 becomes 12800000, then 12500.
				baseScore = points << 9;
				basePoints1 = basePoints << 9;
				baseScore >>= 10;
				basePoints1 >>= 10;
			}
			scores[currentIndex]++;
			levelScore += baseScore;
			pendingNitro += basePoints1;
			int triFlags = ResourceManager.getValueAt(92, currentIndex, 0);
			Log.info("****************************");
			Log.info((new StringBuffer()).append("*** scored ").append(baseScore).append(" from ")
					.append(FontSupport.getText(triFlags)).toString());
			Log.info("****************************");
		}

		pushLine(lineTexts[currentIndex]);
		indexHint = currentIndex;
	}

	public final int pollTrick() {
		int i = indexHint;
		indexHint = -1;
		return i;
	}

	public final void setModeFlags(int j) {
		modeFlags = j;
	}

	public final int getModeFlags() {
		return modeFlags;
	}

	// appends a line to the three-slot ring of displayed lines
	private void pushLine(char text[]) {
		lineUsed++;
		// The new line lands at (lineHead + lineUsed - 1) mod 3. When that makes four lines, it
		// overwrites the oldest, the head moves on, and the new oldest gets -1 so the next
		// shiftLines drops it.
		int slot = (lineHead + lineUsed - 1 + 3) % 3;
		lines[slot] = text;
		if (lineUsed > 3) {
			lineUsed = 3;
			lineHead++;
			if (lineHead >= 3) {
				lineHead = 0;
			}
			lineTTL[lineHead] = -1;
		} else if (lineUsed == 1) {
			lineTTL[slot] = 3;
			return;
		}
		// Each later line outlives the one before it by one shift, and lives at least 3: pushing A
		// then B gives TTLs 3 and 4.
		lineTTL[slot] = Math.max(3, 1 + lineTTL[(lineHead + lineUsed - 2) % 3]);
	}

	/**
	 * Counts down the non-negative TTLs. With two or more lines, the oldest goes once it reaches
	 * -1, at most one per call; a lone line stays until isSettled, then the ring empties.
	 */
	public final void shiftLines() {
		int start = lineHead;
		for (int j = 0; j < lineUsed; j++) {
			int slot = (start + j) % 3;
			if (lineTTL[slot] >= 0) {
				lineTTL[slot]--;
			}
		}

		if (lineUsed > 1) {
			if (lineTTL[start] == -1) {
				lineUsed--;
				lineHead++;
				if (lineHead >= 3) {
					lineHead = 0;
				}
			}
		} else if (lineUsed == 1 && isSettled()) {
			lineUsed = 0;
			lineHead = 0;
		}
	}

	public final boolean hasPendingInput() {
		return historyTail != historyHead;
	}

	public final void addFlag(int i) {
		// Stores the flag plus one by OR, so flag 0 differs from no flag; applyTilt subtracts the
		// one.
		inputY |= i + 1;
	}

	/**
	 * Acts only in states 0 and 1. In the key byte of input, 0x10 sets tiltSign to -1 (else 1),
	 * 0x20 asks for a boost, and bits 4 and 2 lean.
	 */
	public final void applyTilt(int input) {
		tiltSign = 0;
		if (isPlayable()) {
			int in = (input >> 8) & 0xff;
			int tsign = 1;
			if ((in & 0x10) != 0) {
				tsign = -1;
			}
			tiltSign = tsign;

			boostTicks--;

			if ((in & 0x20) != 0) {
				boolean tcool = false;
				// A boost needs a full nitro unit, an expired previous boost and the rider on the
				// ground. It costs 1024 and lasts boostDuration calls.
				if (nitro >= 1024 && boostTicks <= 0) {
					if (!inAir) {
						tcool = true;
					}
				}
				if (tcool) {
					nitro -= 1024;

					boostTicks = boostDuration;
				}
			}

			int baseAngleLeft = tsign << 10;

			int v[] = body.getScratchBuffer();
			v[5] = 0;

			dropTimer--;

			if (baseAngleLeft > 0 && isOnFloor() && body.getRunning()) {
				Point normal = Point.obtain();
				Point velocity = Point.obtain();

				body.getSegmentVector(5, velocity);

				normal.set(v, 1);

				reardot = normal.dot(velocity);
				int lcRef = topSpeed;
				int rcRef = acceleration;

				int lfac = 1024;
				int rfac = 1024;
				// Leaning back (negative clutchPressCount) raises acceleration by up to half and
				// top speed by up to a third: at -1024 the factors are 1536/1024 and 1365/1024. A
				// boost then doubles both.
				if (clutchPressCount < 0) {
					int clutchPressAbs = -clutchPressCount;
					lfac += clutchPressAbs * 512 >> 10;
					rfac += clutchPressAbs * 341 >> 10;
					rcRef = (rcRef * lfac) >> 10;
					lcRef = (lcRef * rfac) >> 10;
				}

				if (boostTicks > 0) {
					rcRef = (rcRef << 11) >> 10;
					lcRef = (lcRef << 11) >> 10;
				}

				// The push is (topSpeed - reardot) * acceleration / topSpeed, so it fades as
				// reardot nears topSpeed and reverses past it. With 1000, 200 and 400 it is
				// 600*200/1000 = 120. A push above 900 sets dropTimer to 7.
				int lcA = (lcRef - reardot) * rcRef / lcRef * baseAngleLeft >> 10;

				if (lcA > 900) {
					dropTimer = 7;
				}

				Point impulse = Point.obtain();
				impulse.set(normal.x, normal.y);
				impulse.scale(lcA);

				body.applyImpulse(2, impulse);

				applyPhysics();
				Point.release();
				Point.release();
				Point.release();
			} else {
				if (baseAngleLeft == 0)
					v[5] = 1400;
				else if (baseAngleLeft < 0)
					v[5] = 2400;
			}

			in = (input >> 8) & 0xff;
			// Bit 4 leans +1 and bit 2 leans -1, with bit 2 winning if both are set. Without lean,
			// clutchPressCount decays toward 0 by dragStep without crossing it (1024, 683, 342, 1,
			// 0 at 341). With lean, a reversal zeroes it first, then it grows by dragStep up to
			// ±1024.
			tsign = 0;

			if ((in & 4) != 0)
				tsign = 1;

			if ((in & 2) != 0)
				tsign = -1;

			if (tsign == 0) {
				lcCondRef = false;
				if (clutchPressCount < 0)
					clutchPressCount += Math.min(-clutchPressCount, dragStep);
				else if (clutchPressCount > 0)
					clutchPressCount -= Math.min(clutchPressCount, dragStep);
			} else {
				lcCondRef = true;
				if (clutchPressCount * tsign < 0)
					clutchPressCount = 0;

				clutchPressCount += tsign * dragStep;
				clutchPressCount = FixedMath.clamp(clutchPressCount, -1024, 1024);
			}

			// Lean applies only when tiltSign is 1: the pivot turned 90 degrees, scaled by factor
			// * clutchPressCount * 3 >> 10. The factor is 90 + 90*leanPower/1024 (135 at 512), or
			// on the floor reardot/8 clamped to 0..(factor + 220)/2.
			if (tiltSign > 0) {
				if (clutchPressCount != 0) {
					perp.setFrom(body.getPivot());
					perp.rotate90();
					acc.setFrom(perp);

					int perpRef = 90;
					int prpRef2 = perpRef
							+ ((perpRef * leanPower) >> 10);

					if (isOnFloor()) {
						prpRef2 = FixedMath.clamp(reardot / 8, 0,
								(prpRef2 + 220) >> 1);
					}

					acc.scale((prpRef2 * (clutchPressCount * 3)) >> 10);
				} else {
					acc.set(0, 0);
				}

				// pact is (724, -724) minus the pivot minus 8000 times (pivot - origin). While its
				// dot product with the pivot has the sign of clutchPressCount, waveCount gains 204
				// up to waveLimit. Each call then takes 102 off waveCount and 20 off waveLimit, so
				// steady alignment gives 102, then 204. The limit resets to 1024 once waveCount is
				// spent.
				if (isRearWheelDown()) {
					finger = body.getOrigin();
					paxis.setFrom(body.getPivot());
					head.set(724, -724);
					pact.setFrom(head);
					pact.subtract(paxis);
					pdiff.setFrom(paxis);
					pdiff.subtract(finger);
					pdiff.scale(8000);
					pact.subtract(pdiff);

					if (waveCount <= 0)
						waveLimit = 1024;

					Point normalAxis = new Point(paxis);
					normalAxis.rotate90();
					boolean aligned = (paxis.dot(pact) * clutchPressCount) > 0;
					if (aligned) {
						waveCount += 204;
						if (waveCount > waveLimit)
							waveCount = waveLimit;
					}

					waveCount -= 102;
					waveLimit -= 20;
				} else {
					waveCount = 0;
				}

				// pact is scaled by half of waveCount times 5000 >> 10. It goes to particle 1 and
				// its negation to particle 2, and the lean vector is scaled by 1024 minus that
				// half.
				if (waveCount > 0) {
					int tempWave = waveCount >> 1;

					pact.scale(tempWave * 5000 >> 10);

					body.applyImpulse(1, pact);

					pact.negate();

					body.applyImpulse(2, pact);

					acc.scale(1024 - tempWave);
				}

				body.applyImpulse(2, acc);

				acc.negate();

				body.applyImpulse(1, acc);
			}

			// The low byte minus one is the flag from addFlag, logged in the 12-slot history ring.
			// If column 2 of table 92 holds it in rows 0-11, the flag and row are queued at
			// (pendingHead + pendingCount) mod 3.
			int trickId = (input & 0xff) - 1;
			if (trickId >= 0) {
				history[historyHead++] = trickId;

				if (historyHead >= 12)
					historyHead = 0;

				int key = trickId;

				int tricki = ResourceManager.indexOfValue(92, 2, key);

				if (tricki >= 0 && tricki < 12) {
					int slot = (pendingHead + pendingCount) % 3;

					pendingSlots[slot] = key;

					pendingValues[slot] = tricki;

					pendingCount++;
				}
			}
		}
	}

	public final void crash() {
		setState(2);
	}

	public final void updateScoring() {
		if (!done && !isCrashed()) {
			if (inAir) {
				// Clearing scoreWindow here means the distance bonus below never runs on an
				// airborne call.
				scoreWindow = 0;
				int flipcomplete = 0;
				// a full rotation has passed through all eight octants
				if (scoringLatch && FixedMath.popCount(flipMask) >= 8) {
					// The mask restarts at zero, not at armFlip's seed, so each later flip needs
					// all eight octants sampled unless clearFlipBits and armFlip run again.
					flipMask = 0;
					flipcomplete = 1;
				}

				// Mode bit 4 pays 1 per flip when modeFlags is exactly 4, else 2500. With mode bit
				// 1, pending nitro gains 128 + flipCount*128, which is 512 on the third flip.
				if ((modeFlags & 4) != 0 && flipcomplete > 0) {
					flipCount += flipcomplete;
					if (modeFlags == 4) {
						levelScore += flipcomplete;
					} else {
						levelScore += flipcomplete * 2500;
					}

					if ((modeFlags & 1) != 0) {
						pendingNitro += 128 + (flipCount << 7);
					}

					Log.info("****************************");
					Log.info("*** scored 2500 by doing a flip");
					Log.info("****************************");

					// Flips one to five show bonusLines 0-4. Later flips reuse bonusLines[5] and
					// write character 48 + flipCount at flipCharIndex, giving '6' for the sixth.
					int bonusIndex = Math.min(flipCount - 1, 5);
					char text[] = bonusLines[bonusIndex];
					if (bonusIndex == 5)
						text[flipCharIndex] = (char) (48 + flipCount);

					pushLine(text);
					scores[12]++;
					if (flipCount > scores[13])
						scores[13] = flipCount;
				}
			}

			// roundScore is particle 5's x gain past scoreWindow divided by 64, floored at 0.
			// Above 50 it pays 50 + roundScore*50/1024, rounded down to a multiple of 5: a gain of
			// 6400 gives roundScore 100, then 54, paid as 50.
			if ((modeFlags & 2) != 0 && hasScoreWindow()) {
				int flipDelta = 0;

				if (hasScoreWindow()) {
					Point pointDelta = Point.obtain();

					body.getInterpolatedPos(5, pointDelta);

					flipDelta = Math.max(0, pointDelta.x - scoreWindow);
					Point.release();
				}

				roundScore = flipDelta >> 6;

				if (roundScore > maxFlipCount)
					maxFlipCount = roundScore;

				if (roundScore > 50) {
					int bonus = 50 + ((roundScore * 50) >> 10);

					bonus = (bonus / 5) * 5;
					pendingBonus += bonus;
					levelScore += bonus;

					// If the newest line is already the flip line, its TTL is refreshed to 1
					// instead of pushing it again.
					int lastSlot = (lineHead + lineUsed - 1 + 3) % 3;

					if (lines[lastSlot] != flipLine) {
						pushLine(flipLine);
					} else {
						lineTTL[lastSlot] = 1;
					}

					if ((modeFlags & 1) != 0)
						pendingNitro += 15;
				}
			}

			if (hasEvent(8)) {
				resetBoard();
			}

			if (nitro > 2048)
				nitro = 2048;

			// Caps pendingNitro to the room left under 2048; nitro 1800 leaves 248.
			int room = 2048 - nitro;

			if (pendingNitro > room)
				pendingNitro = room;
		}
	}

	public final boolean hasScoreWindow() {
		return scoreWindow > 0;
	}

	public final boolean isBoosting() {
		return boostTicks > 0 && state != 2;
	}

	/**
	 * Leaves the current piece if there is one and adds pendingNitro to nitro. It saves levelScore
	 * as finalScore and adds it to totalScore, and copies the 12 line counters. It then clears the
	 * level score, pending nitro, scoreWindow and flip bits. scores is not zeroed here, so repeat
	 * lines keep their half rate.
	 */
	private void resetBoard() {
		if (currentIndex >= 0) {
			setState(0);

			currentIndex = -1;
			previousIndex = -1;

			ticksOnPiece = 0;
		}

		nitro += pendingNitro;

		finalScore = levelScore;

		totalScore += levelScore;

		System.arraycopy(scores, 0, lastScores, 0, 12);

		resetScores();
		clearFlipBits();
	}

	/**
	 * 195 pre-sets octant bits 0, 1, 6 and 7, so the first flip needs only octants 2 to 5 sampled.
	 * The latch blocks re-seeding until clearFlipBits.
	 */
	public final void armFlip() {
		if (!scoringLatch) {
			flipMask = 195;
			scoringLatch = true;
		}
	}

	public final void sampleFlipDirection() {
		if (scoringLatch) {
			Point tail = Point.obtain();
			Point nose = Point.obtain();

			body.getParticlePos(2, tail);
			body.getParticlePos(1, nose);

			int dx = nose.x - tail.x;

			int dy = nose.y - tail.y;

			// up negates dy, so sectors run counterclockwise from +x with y growing downward: dx
			// 10 and dy -20 give up 20 > dx, which is sector 1.
			int up = -dy;
			Point.release();
			Point.release();

			// octant of the vector from particle 2 to particle 1
			int sector = 0;

			if (dx >= 0) {
				if (up >= 0) {
					if (dx > up)
						sector = 0;
					else
						sector = 1;
				} else if (dx > -up) {
					sector = 7;
				} else {
					sector = 6;
				}
			} else if (up >= 0) {
				if (-dx > up)
					sector = 3;
				else
					sector = 2;
			} else if (-dx > -up) {
				sector = 4;
			} else {
				sector = 5;
			}

			flipMask |= 1 << sector;
		}
	}

	private void clearFlipBits() {
		flipMask = 0;
		scoringLatch = false;
	}

	/**
	 * Saves the previous bits for hasEvent, then rebuilds them. The bits are 1 airborne, 8 settled
	 * on the ground, 1024 not settled, 2 paused (else 4), 0x10 crashed, 32 totalScore grew, 64
	 * rear wheel down with 512 if tiltSign is 1, and 128 rear wheel up. 0x100 marks the other
	 * cases that are not crashed.
	 */
	public final void updateFlags() {
		flagsPrev = flagsNow;
		flagsNow = 0;

		if (inAir) {
			flagsNow |= 1;
		} else if (isSettled()) {
			flagsNow |= 8;
		}

		if (!isSettled())
			flagsNow |= 1024;

		if (isPaused()) {
			flagsNow |= 2;
		} else {
			flagsNow |= 4;
		}

		if (state == 2)
			flagsNow |= 0x10;

		if (totalScore > previousTotal)
			flagsNow |= 32;

		if (isRearWheelDown()) {
			flagsNow |= 64;

			if (state != 2) {
				if (tiltSign > 0) {
					flagsNow |= 512;
				} else {
					flagsNow |= 0x100;
				}
			}
		} else {
			flagsNow |= 128;

			if (state != 2)
				flagsNow |= 0x100;
		}

		previousTotal = totalScore;
	}

	public final void wrapHistory() {
		if (historyTail >= history.length) {
			historyTail = 0;
		}
	}

	public final int getRemainingTicks() {
		if (startTick > 0) {
			return endTick - startTick;
		} else {
			return 0;
		}
	}

	public final void resetScores() {
		pendingNitro = 0;
		levelScore = 0;
		scoreWindow = 0;
	}

	public final boolean isOnFloor() {
		return state == 0 && body.getScratchBuffer()[3] > 0;
	}

	public final int getOffset(int i) {
		Point focus = Point.obtain();

		body.getFocus(focus);

		int offset = i - focus.x;

		Point.release();

		return offset;
	}

	private int boostDuration;

	public ParticleSystem body;

	public int[] history;
	public int historyTail;
	private int historyHead;

	public int[] pendingSlots;
	public int[] pendingValues;

	public int pendingHead;
	public int pendingCount;

	private int dropTimer;

	/**
	 * Packed input: bits 0-7 hold the flag plus one, 8-15 the keys, 16-23 the tilt.
	 */
	public int inputY;

	private int tiltSign;

	private int seedA;

	private int timeStep;

	public int state;

	public int currentIndex;
	public int previousIndex;
	public int ticksOnPiece;

	private int indexHint;

	public boolean done;

	private int modeFlags;

	private int flipTimer2;

	protected int trickGroup;

	private int choosingTrick;

	/**
	 * Nitro runs from 0 to 2048. pendingNitro is earned during a board and added by resetBoard.
	 */
	public int nitro;
	private int pendingNitro;

	private int boostTicks;

	public int startTick;
	public int endTick;

	private int tickCounter;

	public boolean inAir;

	public int spareCounter;

	private int maxFlipCount;

	public int rideTicks;

	private int levelScore;

	private int pendingBonus;

	private int finalScore;

	public int flipCount;

	private int[] lastScores;

	protected int[] scores;

	public int scoreWindow;

	private int roundScore;

	private int totalScore;

	private int previousTotal;

	private char[][] lines;

	/**
	 * Shifts left for each line slot; -1 marks the oldest line for removal.
	 */
	private int[] lineTTL;

	private int lineHead;

	private int lineUsed;

	private static char[][] lineTexts = new char[12][];

	private static char[] flipLine;

	private static char[][] bonusLines = new char[6][];

	private static int flipCharIndex;

	public boolean enabled;

	private int flagsNow;
	private int flagsPrev;

	public int bikeIndex;
	public int riderSetup;

	private int topSpeed;
	private int acceleration;
	private int leanPower;
	private int dragStep;

	public int bikePalette;
	public int riderPalette;

	public int clutchPressCount;

	private boolean lcCondRef;

	private int flipMask;

	private boolean scoringLatch;

	private Point acc;

	private Point perp;

	private Point paxis;

	private Point head;

	private Point pact;

	private Point finger;

	private Point pdiff;

	private int waveCount;

	private int waveLimit;

	private int reardot;
}
