package unnamed;

import game2d.Game2d;

/**
 * Racer made of two ropes: the inherited body and a chassis steered towards it.
 */
public final class Racer extends Rider
{
    /** Second rope, steered towards the body. */
    private Rope chassis;
    private Point position2;
    private Point velocity2;
    
    /** Impulses applied after completion, as particle, x and y per entry. */
    private static int[] curveTable;
    static {
        // fixed seed gives the same table on every run
        int range = 5000;
        FixedMath.setSeed(4711L);
        // 32 entries of three ints. range drops by 110 per entry, so the last entry draws x and y
        // from -1590 to 1590.
        curveTable = new int[3 * 32];
        for (int i = 0, offset = 0; i < 32; ++i) {
            int tick = FixedMath.randomRange(0, 18);
            int x = FixedMath.randomRange(-range, range);
            int y = FixedMath.randomRange(-range, range);
            curveTable[offset++] = tick;
            curveTable[offset++] = x;
            curveTable[offset++] = y;
            range -= 110;
        }
    }
    
    /** Empty instance. */
    public Racer() {
        position2 = new Point();
        velocity2 = new Point();
    }
    
    /**
     * Create new racer and its ropes.
     * @param position not used
     * @param bike row of the bike table (103)
     * @param riderSetup row of the rider table (105)
     */
    public Racer(int position, int bike, int riderSetup) {
        position2 = new Point();
        velocity2 = new Point();
        bikeIndex = bike;
        this.riderSetup = riderSetup;
        setBike(bike);
        bikePalette = ResourceManager.getValueAt(103, bike, 1);
        riderPalette = ResourceManager.getValueAt(105, riderSetup, 0);
        createChassis(0, bikePalette, riderPalette);
    }

    /** Load instance from data and recreate the ropes. */
    public final void load(byte[] src, int level) {
        loadData(src);
        createChassis(0, bikePalette, riderPalette);
    }
    
    /** Create body and chassis ropes and store position in the first scratch entry of each. */
    private void createChassis(int position, int start, int finish) {
        final int radius = 120;
        // Both ropes are rebuilt on every load, replacing any earlier ones.
        body = new Rope(radius, 0, start, 0);
        chassis = new Rope(radius, 1, finish, 1);
        int[] bodyBuffer = body.alloc(7);
        bodyBuffer[0] = position;
        int[] barrowBuffer = chassis.alloc(7);
        barrowBuffer[0] = position;
    }

    /**
     * Apply tilt towards the slope of the track, and drag while steering.
     * @param track current track
     */
    public final void render(Track track) {
        if (!body.getRunning()) return;
        Point goal = Point.obtain();
        Point check = Point.obtain();
        // check is the pivot turned a quarter. The dot product below is zero when the pivot lies
        // along the slope, so tilt stops there.
        check.setFrom(body.getPivot());
        check.rotate90();
        body.getFocus(goal);
        Point slope = Point.obtain();
        if (!isInAir()) {
            int sample = goal.x;
            Track localTrack = track;
            int linetop = localTrack.pointCount - 1;
            int[] points = localTrack.points;
            int offset = localTrack.findSegment(sample);
            // Clamped to 0 to linetop - 1 so that end is a real vertex, since findSegment may
            // point past either end.
            if (offset < 0) offset = 0;
            if (offset >= linetop) offset = linetop - 1;
            int end = offset + 1;
            if (end > linetop) end = linetop;
            // Converts vertex indices to array offsets of their x, y pairs.
            offset <<= 1;
            end <<= 1;
            int lx0 = points[offset];
            int lx1 = points[end];
            int ly0 = points[offset + 1];
            int ly1 = points[end + 1];
            slope.set(lx1 - lx0, ly1 - ly0);
            slope.unit();
        } else {
            // 0x400 is 1.0 with 10 fraction bits, so in the air the reference is level.
            slope.set(0x400, 0);
        }
        goal.set(slope.x, slope.y);
        int factor = goal.dot(check);
        addTiltX(-factor);
        // One release per obtain above: goal, check and slope.
        Point.release();
        Point.release();
        Point.release();
        body.setEnabled(true);
        // damp travel while steering
        if (isRearWheelDown() || isFrontWheelDown()) {
            Point tempVec = Point.obtain();
            body.getTravel(tempVec);
            // The travel is scaled by a negative factor, so the translation pushes against it.
            if (tempVec.length() > 256) {
                if (((Game2d) GameApp.instance).isSpecialLevel()) {
                    tempVec.scale(-320);
                } else {
                    tempVec.scale(-128);
                }
                body.translate(tempVec);
            }
            Point.release();
        }
        pressKey(16);
    }

    /**
     * Store the body's previous position of particle 5.
     */
    protected final void applyPhysics() {
        body.getPrevParticlePos(5, velocity2);
    }
    
    /** Copy the body's interpolated position of the given particle into direction.  */
    public final void applyForce(int position, Point direction) {
        body.getInterpolatedPos(position, direction);
    }

    /**
     * Update racer physics and state.
     * @param track current track section
     */
    public final void update(Track track) {
        body.update();
        applyTilt(inputY);
        // finished chassis animation, 2 counts as none
        int wheel = chassis.pollFinishedAnim();
        if (wheel == 2) wheel = -1;
        if (wheel >= 0) {
            if ((ticksOnPiece & 2) != 0) endRide();
            previousIndex = -1;
            ticksOnPiece = 0;
            // advance when the expected animation finished
            if (wheel == pendingSlots[pendingHead]) {
                pendingCount--;
                if (++pendingHead >= 3) pendingHead = 0;
            }
        }
        if (state == 0 && previousIndex < 0) {
            if (tryNextCheckpoint()) {
                setState(1);
            }
        }
        if (state == 0) {
            resetPosition();
            if (track != null) checkOffTrack(track);
        } else if (state == 1) {
            if (wheel >= 0) {
                if (!tryNextCheckpoint()) {
                    setState(0);
                } else {
                    steer();
                    chassis.update();
                }
            } else {
                steer();
                chassis.update();
            }
            if (track != null) checkOffTrack(track);
        } else if (state == 2) {
            // Each table entry covers two ticks after entering state 2, and impulses stop after 64
            // ticks. Example: 10 ticks gives entry 5, offset 15.
            int offset = (endTick - startTick) >> 1;
            if (offset < 32) {
                Point impulseVelocity = Point.obtain();
                offset *= 3;
                int particle = curveTable[offset + 0];
                impulseVelocity.x = curveTable[offset + 1];
                impulseVelocity.y = curveTable[offset + 2];
                chassis.applyImpulse(particle, impulseVelocity);
                Point.release();
            }
            // Constraints are applied both before and after the step.
            chassis.applyConstraints();
            chassis.update();
            chassis.applyConstraints();
        }
        // Cleared every tick, so inAir stays false unless the body is running on a track.
        inputY = 0;
        inAir = false;
        if (body.getRunning() && track != null) {
            Track localTrack = track;
            Point pos = body.getCenter();
            {
                boolean air = (localTrack.interpolateHeight(pos.x) - pos.y) > 0x9c40;
                inAir = air;
            }
        }
        updateFlags();
        if (state < 2) {
            if (hasEvent(0x400)) armFlip();
            if (!isSettled()) sampleFlipDirection();
            // scoreWindow holds the x of particle 5 while only the rear wheel is down. It is
            // cleared once that ends.
            if (!hasScoreWindow() && isRearWheelDown() && !isFrontWheelDown()) {
                Point tempVec = Point.obtain();
                body.getInterpolatedPos(5, tempVec);
                scoreWindow = tempVec.x;
                Point.release();
            }
            if (hasScoreWindow() && (!isRearWheelDown() || isFrontWheelDown())) {
                scoreWindow = 0;
            }
        }
        currentIndex = ResourceManager.indexOfValue(92, 2, chassis.getActiveAnim());
        updateScoring();
        // spareCounter counts consecutive ticks in the air.
        int counter = spareCounter;
        if (inAir) ++counter;
        else counter = 0;
        spareCounter = counter;
        // rideTicks stops once done is set. endTick always advances, and state 2 measures from it.
        if (!done) ++rideTicks;
        ++endTick;
    }

    /**
     * Start the next queued animation, return true if it maps to an exit state.
     */
    private boolean tryNextCheckpoint() {
        if (hasPendingInput()) {
            int next = history[historyTail++];
            // Only values below 16 start an animation; the entry is consumed either way.
            if (next < 16) {
                previousIndex = next;
                ticksOnPiece = ResourceManager.getValueAt(91, previousIndex, 5);
                currentIndex = ResourceManager.indexOfValue(92, 2, next);
                chassis.startAnim(previousIndex);
                wrapHistory();
                if (currentIndex >= 0) scoreCurrentLine();
                if (currentIndex >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * End the round if the chassis drops below the track beneath the body, or on scratch contacts early
     * in a chassis animation.
     */
    private void checkOffTrack(Track localTrack) {
        // Checked only when the low two bits of ticksOnPiece are clear. A crash needs chassis
        // particle 1 to be past both the track height and the body center in y.
        if ((ticksOnPiece & 3) == 0) {
            Point wheelPos = Point.obtain();
            chassis.getParticlePos(1, wheelPos);
            if (localTrack.interpolateHeight(wheelPos.x) < wheelPos.y) {
                Point axisPos = body.getCenter();
                if (wheelPos.y > axisPos.y) {
                    crash();
                }
            }
            Point.release();
        }
        // Early contacts count only in state 1, while a chassis animation is playing and its
        // progress is below 0x384.
        if (!done && state == 1 && chassis.getActiveAnim() >= 0 && chassis.getAnimProgress() < 0x384) {
            int[] scratch = body.getScratchBuffer();
            if (scratch[3] > 0 || scratch[4] > 0) {
                crash();
            }
        }
    }

    /**
     * Pick the chassis idle animation from the body's travel length, then steer and update the chassis.
     */    
    private void resetPosition() {
        int activeAnim = chassis.getActiveAnim();
        if (activeAnim < 0 || activeAnim == 2 || activeAnim == 1) {
            int width = body.getTravelLength();
            // For travel up to 3000 on the floor, the idle phase follows travel: phase = width *
            // 1024 / 3000, so 1500 gives 512.
            if (width <= 3000 && isOnFloor()) {
                int phase = (width << 10) / 3000;
                chassis.startAnim(1);
                chassis.setAnimTime(phase);
            } else {
                chassis.startAnim(2);
                int phase = clutchPressCount / 2 + 0x200;
                chassis.setAnimTime(phase);
            }
        }
        steer();
        chassis.update();
    }

    /** Steer chassis towards the body's focus and pivot. */
    private void steer() {
        // Targets update only when bits 0 and 2 of ticksOnPiece are clear; otherwise the chassis
        // keeps its last targets.
        if ((ticksOnPiece & 5) == 0) {
            Point tempFocus = Point.obtain();
            body.getFocus(tempFocus);
            chassis.setTargets(tempFocus, body.getPivot());
            Point.release();
        }
    }

    /** Get the unit direction of the frame axis (bone 0). */
    public final void getFrameAxis(Point dst) {
        dst.setFrom(body.getPivot());
    }
    
    /** Get the chassis center blended between its previous and current position. */
    public final void getRiderCenter(Point dst) {
        dst.lerp(chassis.getPreviousCenter(), chassis.getCenter(), ParticleSystem.getBlendFactor());
    }

    /** Draw chassis and body. */
    public final void drawRacer(Surface gc, Rect viewport) {
        // particles 0 to 3
        chassis.draw(gc, null, 0, 4);
        // The body is drawn between the two chassis passes, over particles 0 to 3 and under 4 to
        // 10.
        Rope axis = (Rope)body;
        axis.draw(gc, null, 0, axis.segmentCount);
        // particles 4 to 10
        chassis.draw(gc, null, 4, 11);
    }

    /** Set racer state. */
    protected final void setState(int state)
    {
        switch (state) {
        default:
            // illegal state
            break;
        case 0:
            body.setRunning(true);
            body.setVisible(enabled);
            body.setEnabled(false);
            chassis.setRunning(true);
            chassis.setVisible(enabled);
            chassis.setEnabled(false);
            resetPosition();
            break;
        case 1:
            steer();
            break;
        case 2:
            resetScores();
            nitro = 0;
            previousIndex = -1;
            ticksOnPiece = 0;
            pendingHead = 0;
            pendingCount = 0;
            flipCount = 0;
            // update reads curveTable from endTick - startTick, so this restarts the impulses at
            // entry 0.
            startTick = endTick;
            // position2 keeps the body focus from the moment state 2 is entered, and getX returns
            // its x.
            body.getInterpolatedFocus(position2);
            chassis.setRunning(true);
            chassis.setVisible(enabled);
            chassis.setEnabled(true);
            chassis.stopAnim();
            break;
        case 3:
            body.setRunning(false);
            chassis.setRunning(false);
            chassis.setVisible(enabled);
            chassis.setEnabled(true);
            break;
        }
        // Stored even for values the switch ignores.
        this.state = state;
    }

    /** Get the x of the crash position. */
    public final int getX() {
        return position2.x;
    }
}
