/*
 * Game2d draws a side-scrolling bike track and handles the callbacks of the ParticleSystem it
 * registers with as a listener. initGame builds the two-layer tile map once, and it must run
 * before setupMission, which calls scroller.invalidate and fills terrainLayer. setupMission loads
 * the delta-encoded track points, derives the track bounds and the horizon layer's per-column
 * tables, sets camera limits and the start and finish lines, and creates the rider. Each paint
 * moves the camera through drawScene, redraws only the cached tiles that scrolled into view, then
 * draws lines, rider, boost flame, an optional debug overlay and the HUD. The particle callbacks
 * keep particles on the track and count contacts in the system's scratch buffer.
 */
package game2d;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.BikeMissionCanvas;
import unnamed.FixedMath;
import unnamed.HorizonLayer;
import unnamed.Log;
import unnamed.ParticleSystem;
import unnamed.Point;
import unnamed.Racer;
import unnamed.Rect;
import unnamed.ResourceManager;
import unnamed.RectFiller;
import unnamed.Rider;
import unnamed.Surface;
import unnamed.TileMap;
import unnamed.Track;
import unnamed.ViewListener;

public class Game2d extends BikeMissionCanvas implements ViewListener {
    /**
     * Always the same object as the inherited playerRider, because both are set together in
     * setPlayer.
     */
    private Racer player;
    /**
     * Holds the rider center from the previous drawScene in fixed point, not a touch position; the
     * frame-to-frame motion is measured against it.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Smoothed camera lead in fixed point; it starts at -1 and is set to 0 by setupMission.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Pixel translation applied to the surface in drawScene, already clamped to the camera limits
     * below.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Pixel bounds for the view's left world column; cameraRightLimit is recomputed by
     * updateCameraLimits and cameraBottomLimit once per mission.
     */
    private int cameraLeftLimit;
    private int cameraRightLimit;
    private int cameraBottomLimit;
    private RectFiller skyLayer;
    private HorizonLayer terrainLayer;
    /**
     * Tile cache with two layers; it is created lazily in initGame, so it is null until the first
     * initGame.
     */
    private TileMap scroller;
    /**
     * Resource id of the track point file, read from table 98 column 0 and reloaded on every
     * setupMission.
     */
    private int trackDataId;
    /**
     * Image resource drawn at the start and finish lines; on special levels its width also feeds
     * the right camera limit.
     */
    private int trackParam;
    /**
     * Pixel y of the track surface at startLineX, used as the vertical position of the start image
     * despite the X in its name; endScreenX does the same for finishLineX.
     */
    private int startScreenX;
    private int endScreenX;
    private boolean layersCreated;
    /**
     * Mission numbers matched against currentMission by isSpecialLevel; for these the right camera
     * limit follows the finish line instead of the track end.
     */
    private static final int[] SPECIAL_LEVELS = { 23, 24, 32, 44, 45, 47 };

    /**
     * The -1 values mark that no rider position has been sampled yet; the listener registration
     * made here is undone in destroy.
     */
    public Game2d() {
        layersCreated = false;
        lastTouchX = -1;
        lastTouchY = -1;
        offsetX = -1;
        offsetY = -1;
        ParticleSystem.setListener(this);
    }

    /**
     * Clears the listener before the base teardown so the particle system stops calling back into
     * this canvas.
     */
    public final void destroy() {
        ParticleSystem.setListener(null);
        super.destroy();
    }

    public final void enterMainMenu() {
        super.enterMainMenu();
    }

    public final void paint(Surface surface) {
        // The scene is drawn in states 9, 10 and 11, and in state 8 only when currentIndex is 25;
        // otherwise only the base paint and tick count run.
        if ((gameState == 9 || gameState == 10 || gameState == 11 || gameState == 8) && ((gameState != 8) || (currentIndex == 25))) {
            // Clip and origin are pushed here and popped in reverse order at the end of the block,
            // so every push must keep its pop.
            surface.pushClip();
            surface.setClip(trackView.left, trackView.top, trackView.getWidth(), trackView.getHeight());
            surface.pushOrigin();
            fastTicks++;
            // After any paint that ran this block, fastTicks ends one below slowTicks, so the
            // increment normally makes them equal and drawScene gets false. If earlier paints
            // skipped the block, slowTicks kept counting alone, the two differ, and drawScene
            // resets the saved rider position so that frame has zero motion; the assignment then
            // puts the counters back in step.
            if (fastTicks != slowTicks) {
                drawScene(surface, true);
                fastTicks = slowTicks;
            } else {
                drawScene(surface, false);
            }
            final Point origin = surface.getOrigin();
            surface.setOrigin(origin.x, origin.y);
            // The tile map's view position is the world pixel at the viewport's top-left, which is
            // the negation of the camera translation.
            scroller.viewX = -surface.getOrigin().x;
            scroller.viewY = -surface.getOrigin().y;
            // A second origin is pushed and zeroed so the tile map draws in screen space;
            // popOrigin after scroller.draw returns to camera space for the line images and the
            // rider.
            surface.pushOrigin();
            surface.setOrigin(0, 0);

            final TileMap scroller2 = scroller;
            final int sx = scroller2.viewX;
            final int sy = scroller2.viewY;
            // Splits the view position into a tile index and an in-tile pixel offset with floor
            // rounding: sx = -5 gives tx = 0 and remainder -5, which is corrected to offset 27 and
            // tx = -1.
            int tx = sx / 32;
            int ty = sy / 32;
            int scrollX = sx % 32;
            if (scrollX < 0) {
                scrollX += 32;
                tx--;
            }
            int scrollY = sy % 32;
            if (scrollY < 0) {
                scrollY += 32;
                ty--;
            }
            scroller2.pixelOffsetX = scrollX;
            scroller2.pixelOffsetY = scrollY;
            // The cache is a wrapping grid of tilesAcross by tilesDown cells. World tile
            // (scrollTileX, scrollTileY) sits at cell (scrollTileX mod tilesAcross, scrollTileY
            // mod tilesDown), and drawLayers receives a cell position, a world tile position and a
            // width and height in tiles.
            int scrollTileX = scroller2.scrollTileX;
            int scrollTileY = scroller2.scrollTileY;
            final int tilesAcross = scroller2.tilesAcross;
            final int tilesDown = scroller2.tilesDown;

            // Handle horizontal scroll
            if (tx != scrollTileX || ty != scrollTileY) {
                // When the view jumps more than a full cache width, no cached column can be
                // reused. scrollTileX is moved to tx - tilesAcross so the rightward pass below
                // redraws exactly tilesAcross columns, and scrollTileY is set to ty so no vertical
                // pass runs.
                if ((tx - scrollTileX) < 0) {
                    if ((tx - scrollTileX) * -1 > tilesAcross) {
                        scrollTileX = (scroller2.scrollTileX = tx - tilesAcross);
                        scrollTileY = (scroller2.scrollTileY = ty);
                    }
                } else {
                    if ((tx - scrollTileX) > tilesAcross) {
                        scrollTileX = (scroller2.scrollTileX = tx - tilesAcross);
                        scrollTileY = (scroller2.scrollTileY = ty);
                    }
                }

                // Handle vertical scroll
                if ((ty - scrollTileY) < 0) {
                    // A vertical jump beyond the cache height works the same way: scrollTileX is
                    // set to tx so only the downward pass runs and redraws every row. If both axes
                    // overflow, this vertical reset wins.
                    if ((ty - scrollTileY) * -1 > tilesDown) {
                        scrollTileY = (scroller2.scrollTileY = ty - tilesDown);
                        scrollTileX = (scroller2.scrollTileX = tx);
                    }
                } else {
                    if ((ty - scrollTileY) > tilesDown) {
                        scrollTileY = (scroller2.scrollTileY = ty - tilesDown);
                        scrollTileX = (scroller2.scrollTileX = tx);
                    }
                }

                // Determine start tiles
                int startX = scrollTileX % tilesAcross;
                // The cell of the cache's top-left world tile, wrapped to non-negative because
                // Java's % keeps the sign of negative tile coordinates.
                if (startX < 0) {
                    startX += tilesAcross;
                }
                int startY = scrollTileY % tilesDown;
                if (startY < 0) {
                    startY += tilesDown;
                }

                int currentY;
                int currentX;

                // Moving right, new world columns start at scrollTileX + tilesAcross and are
                // written in runs that stop at the cache's right edge. With tilesAcross 10,
                // currentX 8 and 5 steps, the runs are 2 columns (cells 8 and 9) and then 3
                // columns from cell 0. Each run is split at the row wrap: cells currentY to the
                // bottom get world rows from scrollTileY, and cells above currentY get the rows
                // after restY.
                if (scrollTileX < tx) {
                    currentY = startY;
                    currentX = startX;
                    int steps = tx - scroller2.scrollTileX;

                    while (steps > 0) {
                        int step = tilesAcross - currentX;
                        if (steps < step) {
                            step = steps;
                        }

                        final int restY = scroller2.tilesDown - currentY;
                        scroller2.drawLayers(currentX, currentY, scroller2.scrollTileX + scroller2.tilesAcross, scroller2.scrollTileY, step, restY);

                        if (restY < scroller2.tilesDown) {
                            scroller2.drawLayers(currentX, 0, scroller2.scrollTileX + scroller2.tilesAcross, scroller2.scrollTileY + restY, step, currentY);
                        }

                        currentX += step;
                        if (currentX >= scroller2.tilesAcross) {
                            currentX -= scroller2.tilesAcross;
                        }

                        scroller2.scrollTileX += step;
                        steps -= step;
                    }
                    // The rightward pass has moved the wrap column, so the vertical passes start
                    // from the updated cell.
                    startX = currentX;
                } else if (scrollTileX > tx) {
                    // Moving left, each run ends at cell 0. At cell 0 a single step wraps to the
                    // last column: with currentX 0 and 3 steps, the runs are 1 column at cell 9
                    // and then 2 columns ending at cell 7. scrollTileX is decreased before
                    // drawing, so the run is drawn at the new left edge.
                    currentY = startY;
                    currentX = startX;
                    int steps = scroller2.scrollTileX - tx;

                    while (steps > 0) {
                        int step = (currentX == 0) ? 1 : currentX;
                        if (steps < step) {
                            step = steps;
                        }
                        currentX -= step;
                        if (currentX < 0) {
                            currentX += scroller2.tilesAcross;
                        }
                        scroller2.scrollTileX -= step;
                        steps -= step;

                        final int restY = scroller2.tilesDown - currentY;
                        scroller2.drawLayers(currentX, currentY, scroller2.scrollTileX, scroller2.scrollTileY, step, restY);

                        if (restY < scroller2.tilesDown) {
                            scroller2.drawLayers(currentX, 0, scroller2.scrollTileX, scroller2.scrollTileY + restY, step, currentY);
                        }
                    }
                    startX = currentX;
                }

                // Handle vertical scroll
                if (scrollTileY < ty) {
                    // Moving down, new rows come from scrollTileY + tilesDown. Each run is split
                    // at the column wrap: cells currentX to the right end hold world columns from
                    // scrollTileX, and cells before currentX hold the columns after restX.
                    currentY = startY;
                    currentX = startX;
                    int steps = ty - scroller2.scrollTileY;

                    while (steps > 0) {
                        int step = tilesDown - currentY;
                        if (steps < step) {
                            step = steps;
                        }

                        final int restX = scroller2.tilesAcross - currentX;
                        scroller2.drawLayers(currentX, currentY, scroller2.scrollTileX, scroller2.scrollTileY + scroller2.tilesDown, restX, step);

                        if (restX < scroller2.tilesAcross) {
                            scroller2.drawLayers(0, currentY, scroller2.scrollTileX + restX, scroller2.scrollTileY + scroller2.tilesDown, currentX, step);
                        }

                        currentY += step;
                        if (currentY >= scroller2.tilesDown) {
                            currentY -= scroller2.tilesDown;
                        }

                        scroller2.scrollTileY += step;
                        steps -= step;
                    }
                } else if (scrollTileY > ty) {
                    // Moving up mirrors the leftward case on rows: scrollTileY is decreased first
                    // and the new rows are drawn at the top edge, split at the column wrap.
                    currentY = startY;
                    currentX = startX;
                    int steps = scroller2.scrollTileY - ty;

                    while (steps > 0) {
                        int step = (currentY == 0) ? 1 : currentY;
                        if (steps < step) {
                            step = steps;
                        }
                        currentY -= step;
                        if (currentY < 0) {
                            currentY += scroller2.tilesDown;
                        }
                        scroller2.scrollTileY -= step;
                        steps -= step;

                        final int restX = scroller2.tilesAcross - currentX;
                        scroller2.drawLayers(currentX, currentY, scroller2.scrollTileX, scroller2.scrollTileY, restX, step);

                        if (restX < scroller2.tilesAcross) {
                            scroller2.drawLayers(0, currentY, scroller2.scrollTileX + restX, scroller2.scrollTileY, currentX, step);
                        }
                    }
                }
            }

            scroller.draw(surface);
            surface.popOrigin();
            // Each line image is placed at the line's pixel x and at the track height computed in
            // setupMission.
            surface.drawImage(trackParam, startLineX >> 10, startScreenX);
            surface.drawImage(trackParam, finishLineX >> 10, endScreenX);

            if (player != null) {
                player.drawRacer(surface, null);
            }

            // Four points are taken from the Point pool here and the four release calls below
            // return them, so the counts must stay equal.
            if (player != null && player.isBoosting()) {
                final Point p1 = Point.obtain();
                final Point p2 = Point.obtain();
                final Point p3 = Point.obtain();
                final Point forceVec = Point.obtain();

                // p3 becomes the midpoint of the two points from indices 6 and 7, then is pushed
                // along the rider's frame axis by a random amount.
                player.applyForce(6, p1);
                player.applyForce(7, p2);
                p3.setFrom(p1);
                p3.addPoint(p2);
                p3.x = p3.x >> 1;  // multiply by 0.5f
                p3.y = p3.y >> 1;

                player.getFrameAxis(forceVec);
                // randomRange gives a value between -25 and -5, shifted into fixed point; for
                // example -10 becomes -10240.
                final int force = (FixedMath.randomRange(-25, -5) << 10);  // multiply by 1024
                forceVec.scale(force);
                p3.addPoint(forceVec);

                // Reset points to zero
                p1.reset(0);
                p2.reset(0);
                p3.reset(0);

                surface.setColor(-1);  // white
                fillTriangle(surface, p1, p2, p3);

                surface.setColor(-8411913);
                drawTriangle(surface, p1, p2, p3);

                Point.release();
                Point.release();
                Point.release();
                Point.release();
            }

            // The debug overlay draws in camera space, before the origin pop, so it lines up with
            // the track.
            if (isCheatActive(6)) {
                // Draw all the segments in different colors, alternating between red and green
                int prevX = 0;
                int prevY = 0;
                int currentX = 0;
                int currentY = 0;

                // Inside this block the local currentIndex hides the inherited field of the same
                // name that paint tests for state 8.
                if (courseTrack != null) {
                    // points holds x,y pairs, so half its length is the point count; the loop
                    // draws one segment for each point after the first.
                    int pointArrayLen = courseTrack.points.length >> 1;
                    int currentIndex = 2;  // Start after first two points

                    for (int i = 1; i < pointArrayLen; i++) {
                        // Get points from the array
                        prevX = courseTrack.getPoint(currentIndex - 2);      // Get point before current
                        prevY = courseTrack.getPoint(currentIndex - 1);
                        currentX = courseTrack.getPoint(currentIndex);       // Get current point
                        currentY = courseTrack.getPoint(currentIndex + 1);

                        // Choose color based on index (even = green, odd = red)
                        int color = ((i & 1) == 0) ? -16711936 : -65536;  // 0xFF00FF00 : 0xFFFF0000

                        // Convert from fixed-point to integer coordinates
                        int x1 = prevX >> 10;
                        int y1 = prevY >> 10;
                        int x2 = currentX >> 10;
                        int y2 = currentY >> 10;

                        surface.setColor(color);
                        surface.drawLine(x1, y1, x2, y2);

                        currentIndex += 2;
                    }

                    // Render markers
                    int riderY = courseTrack.interpolateHeight(trackMinX) >> 10;
                    // Markers are drawn at trackMinX, trackMaxX and finishLineX. trackMaxX has
                    // already been pulled back by 24 units in setupMission, so its marker is not
                    // at the last track point.
                    int bikeY = courseTrack.interpolateHeight(trackMaxX) >> 10;
                    int trickY = courseTrack.interpolateHeight(finishLineX) >> 10;

                    int riderX = trackMinX >> 10;
                    int bikeX = trackMaxX >> 10;
                    int trickX = finishLineX >> 10;

                    surface.setColor(-65536);  // Red color (0xFFFF0000)

                    // Draw vertical lines for markers
                    surface.drawLine(riderX, riderY, riderX, riderY - 400);
                    // The two bound markers rise 400 pixels above the track and the finish marker
                    // 100 pixels, which tells them apart.
                    surface.drawLine(bikeX, bikeY, bikeX, bikeY - 400);

                    surface.setColor(-256);    // Yellow color (0xFFFFFF00)
                    surface.drawLine(trickX, trickY, trickX, trickY - 100);
                }
            }

            surface.popOrigin();
            surface.popClip();
        }

        // The base class paints after the scene, so anything it draws lies over the track view.
        super.paint(surface);

        // The HUD is drawn only in states 9 and 10, and cheat 7 hides it.
        if (gameState == 9 || gameState == 10) {
            if (!isCheatActive(7)) {
                drawHud(surface);
            }
        }        

        // slowTicks advances on every paint, including paints that skip the scene, which is what
        // the fastTicks check in this method detects.
        slowTicks++;
    }

    /**
     * Computes the camera translation from the rider center. A lead offset built from the rider's
     * motion since the last call is smoothed, the result is clamped to the camera limits, and the
     * surface is translated by it.
     */
    private void drawScene(final Surface surface, boolean setOrigin) {
        // One pooled point is used only to read the rider center; it is released before any
        // further pool use in this method.
        final Point p = Point.obtain();
        player.getRiderCenter(p);
        final int curX = p.x;
        final int curY = p.y;
        Point.release();

        // Setting the last position to the current one makes both deltas zero for this frame, so
        // the lead only decays.
        if (setOrigin) {
            lastTouchX = curX;
            lastTouchY = curY;
        }

        // The rider's screen anchor is two thirds of the inherited centerX horizontally and
        // centerY vertically; the shadowing locals are the anchor in pixels.
        final int centerX = (this.centerX << 1) /*multiply by 2*/ / 3;
        final int centerY = (this.centerY);

        final int sceneXInitial = (centerX << 10);
        final int sceneYInitial = (centerY << 10);
        // The horizontal lead is limited to a third of the anchor in fixed point; with anchor x =
        // 160 that is (160 << 10) / 3 = 54613.
        final int deltaX = (sceneXInitial / 3);

        // The delta is positive when the rider moved left or up since the last frame.
        int deltaScreenX = (lastTouchX - curX);
        int deltaScreenY = (lastTouchY - curY);
        // Horizontal motion is doubled, and rightward (negative) motion is made an eighth larger:
        // one pixel right, -1024, becomes -2048 and then -2304.
        deltaScreenX = (deltaScreenX << 1) /*multiply by 2*/;

        // Both branches yield -5 times the absolute vertical move, so the vertical lead is never
        // positive and only grows with speed. It is then clamped between -3 and +1 times the
        // horizontal bound.
        if (deltaScreenY > 0) {
            deltaScreenY *= -5;
        } else if (deltaScreenY < 0) {
            deltaScreenY *= 5;
        }

        if (deltaScreenX < 0) {
            deltaScreenX += deltaScreenX >> 3;  // add an eighth
        }

        deltaScreenX = FixedMath.clamp(deltaScreenX, -deltaX, deltaX);
        deltaScreenY = FixedMath.clamp(deltaScreenY, -deltaX * 3, deltaX);

        // Smooth the camera offset
        offsetX = (offsetX * 812 + deltaScreenX * 212) >> 10;  // multiply by 0.79296875f and 0.20703125f
        // The weights 812 and 212 sum to 1024, so each frame keeps about 79 percent of the old
        // offset. From 0 with a target of -2304, the new offsetX is (-2304 * 212) >> 10 = -477.
        offsetY = (offsetY * 812 + deltaScreenY * 212) >> 10;

        lastTouchX = curX;
        lastTouchY = curY;

        // While a mission is pending, the lead is dropped so the camera sits exactly on the
        // anchor.
        if (pendingMissionIndex >= 0) {
            offsetY = 0;
            offsetX = 0;
        }

        // The translation places the rider center at the anchor plus the lead, converted from
        // fixed point to pixels.
        cameraX = ((sceneXInitial - curX + offsetX) >> 10) /*divide by 1024*/;
        cameraY = ((sceneYInitial - curY + offsetY) >> 10) /*divide by 1024*/;

        // Apply camera world position limits
        cameraX = FixedMath.clamp(cameraX, -cameraRightLimit, -cameraLeftLimit);
        // The x clamp keeps the view's left world pixel between cameraLeftLimit and
        // cameraRightLimit. Vertically, only a floor is applied, so the view never shows below
        // cameraBottomLimit but may scroll up without bound.
        cameraY = FixedMath.clamp(cameraY, -cameraBottomLimit, Integer.MAX_VALUE);

        // Move the drawing origin to the camera position
        surface.translate(cameraX, cameraY);
    }

    /**
     * The tile map and its sky and terrain layers are built only on the first call; later calls
     * only rerun the base initialisation.
     */
    public final void initGame() {
        if (!layersCreated) {
            scroller = new TileMap(2, 1);
            skyLayer = new RectFiller();
            terrainLayer = new HorizonLayer();
            scroller.setLayer(0, skyLayer);
            scroller.setLayer(1, terrainLayer);
            setSceneViewport();
            layersCreated = true;
        }
        super.initGame();
    }

    private void setSceneViewport() {
        // This does nothing while scroller is null, so a size change before the first initGame
        // leaves the viewport unset until initGame calls this again.
        if (scroller != null) {
            scroller.setViewport(renderer, trackView.left, trackView.top, trackView.getWidth(), trackView.getHeight());
        }
    }

    /**
     * The base setup runs first. The track is rebuilt only when the mission's track differs from
     * loadedCourse, while camera limits, start and finish lines and the rider are set again on
     * every call.
     */
    public final void setupMission(final int selMis, final int curMis, final int isPlayer, final int trgMis) {
        super.setupMission(selMis, curMis, isPlayer, trgMis);

        // The mission's track index comes from column 1 of table 98 and is the row used for every
        // track lookup below.
        final int newSelectedTrack = ResourceManager.getValueAt(106, selMis, 1);
        // This reloads the current track file, then resources 0 and 98; the track id is still the
        // previous mission's until the rebuild branch updates it.
        ResourceManager.reload(trackDataId);
        ResourceManager.reload(0);
        ResourceManager.reload(98);

        scroller.invalidate();

        // Skipping the rebuild for the same track keeps courseTrack and the horizon tables from
        // the last load.
        if (newSelectedTrack != loadedCourse) {
            // The previous track's fill resource is unloaded and the layer's references dropped
            // before new ones are assigned.
            ResourceManager.unload(terrainLayer.fillColor);
            terrainLayer.track = null;
            terrainLayer.ridgeHeights = null;

            trackDataId = ResourceManager.getValueAt(98, newSelectedTrack, 0);
            trackParam = ResourceManager.getValueAt(98, newSelectedTrack, 10);
            // A fresh Track is created even when trackDataId is negative; in that case no points
            // are read into it.
            courseTrack = new Track(false);

            if (trackDataId >= 0) {
                courseTrack.position.invalidate();

                final int fileId = trackDataId;
                final Track track = courseTrack;

                int pointCount = 0;
                // Stream layout: an int count, the first point as two ints, then one unsigned x
                // byte and one signed y byte for each further point.
                final DataInputStream dis = ResourceManager.openResourceStream(fileId);
                try {
                    pointCount = dis.readInt();
                    track.pointCount = pointCount;
                    // The array holds interleaved x,y, two ints per point.
                    track.points = new int[pointCount << 1];  // Each point has x and y components

                    // Initialize first point
                    int prevX = dis.readInt();

                    // If reading fails after the array is allocated, the points read so far stay
                    // and the rest stay zero; the stream is closed in finally either way.
                    int prevY = dis.readInt();

                    int pointRead = 0;
                    track.points[pointRead++] = prevX;
                    track.points[pointRead++] = prevY;

                    // Process subsequent points using delta encoding
                    for (int i = 1; i < pointCount; i++) {
                        // Each x step is the byte in fixed point plus 1.5 units, so x strictly
                        // increases by at least 1536. A byte of 2 advances x by 2048 + 1536 =
                        // 3584, and a y byte of -3 moves y by -3072.
                        int deltaX = ((dis.readByte() & 0xff) << 10) + 1024 + 512;
                        int deltaY = dis.readByte() << 10;

                        prevX += deltaX;
                        prevY += deltaY;

                        track.points[pointRead++] = prevX;
                        track.points[pointRead++] = prevY;
                    }

                } catch (final IOException ex) {
                    Log.logException(ex);

                } finally {
                    ResourceManager.closeInput(dis);
                }

                // The bounds are found from the y values only: the rectangle starts at the first
                // x, spans to the last x and covers the lowest to highest y. Because x only
                // increases, the first and last points are the horizontal extremes.
                int maxY = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int currentY = 0;
                int pointsIndex = 0;
                final int firstPoint = track.points[0];
                int lastPoint = track.points[((track.pointCount - 1) << 1)];

                for (int j = 0; j < pointCount; j++) {
                    currentY = track.points[pointsIndex + 1];
                    if (currentY < minY) {
                        minY = currentY;
                    }
                    if (currentY > maxY) {
                        maxY = currentY;
                    }
                    pointsIndex += 2;  // Move to next point
                }

                // Set the bounding rectangle
                track.position.set(firstPoint, minY, (lastPoint - firstPoint), (maxY - minY));
            }

            final HorizonLayer parallaxLayer = terrainLayer;
            final Track track = courseTrack;

            // Columns 1 and 2 of table 98 give the fill and line values; fillColor is also used as
            // a resource id for preload and size queries.
            parallaxLayer.fillColor = ResourceManager.getValueAt(98, newSelectedTrack, 1);
            parallaxLayer.lineColor = ResourceManager.getValueAt(98, newSelectedTrack, 2);

            ResourceManager.preload(parallaxLayer.fillColor);

            parallaxLayer.track = track;
            parallaxLayer.ridgeHeights = parallaxLayer.track.points;

            // The fill resource's width becomes the number of shading rows and its height the line
            // offset; filled is false only for resource type 1.
            parallaxLayer.textureWidth = ResourceManager.getWidth(parallaxLayer.fillColor);
            parallaxLayer.lineOffset = ResourceManager.getHeight(parallaxLayer.fillColor);
            parallaxLayer.filled = (ResourceManager.getType(parallaxLayer.fillColor) != 1);

            // The layer gets its own copy of the track bounds, moved down by 10.
            parallaxLayer.position = new Rect();
            parallaxLayer.track.copyPositionTo(parallaxLayer.position);

            parallaxLayer.position.shiftDown(10);

            final HorizonLayer layer = parallaxLayer;

            // Calculate height-related values
            final int heightMinus1 = layer.textureWidth - 1;
            // Shade indices range from 0 to textureWidth - 1, and halfHeight is the middle index
            // that a flat slope maps to.
            final int halfHeight = layer.textureWidth / 2 - 1;
            final int[] ridge = layer.ridgeHeights;
            final int positionWidth = layer.position.right - layer.position.left;

            // Allocate segment buffers
            layer.colorIndices = new byte[positionWidth + 1];
            // There is one color index per column and one gap marker per strip of stripWidth
            // columns.
            layer.gapMarkers = new short[1 + positionWidth / layer.stripWidth];

            int mapX = 0;
            final int pointsArrayLength = layer.ridgeHeights.length;

            // Initialize variables for segment processing
            final int firstX = ridge[0];
            // The walk keeps three consecutive points; starting at index 4, the first pass covers
            // columns up to the second point, and the last pass ends at the second-to-last point.
            int currentY = ridge[1];
            int nextX = ridge[2];
            int nextY = ridge[3];
            int slope = 0;
            // mapX counts world pixel columns from 0, and segmentEndX is the pixel x of the
            // segment's right end.
            int segmentEndX = firstX >> 10;
            int stripIndex = 0;
            int minValue = Integer.MAX_VALUE;
            int maxValue = Integer.MIN_VALUE;
            int lastHeight = halfHeight;

            // Begin terrain segment processing loop
            for (int terrainPointIdx = 4; terrainPointIdx < pointsArrayLength; terrainPointIdx += 2) {
                // Each pass fills the columns of the segment ending at the middle point, from the
                // previous point to currentX.
                final int prevY = currentY;
                final int currentX = nextX;
                currentY = nextY;

                nextX = ridge[terrainPointIdx];
                nextY = ridge[terrainPointIdx + 1];

                final int prevSlope = slope;
                // slope is fixed-point rise per pixel of the next segment. The x step guarantee
                // above keeps the pixel divisor at least 1, so the division cannot be by zero.
                slope = (nextY - currentY) / ((nextX - currentX) >> 10);
                final int slopeDelta = slope - prevSlope;

                // segmentLength is at least 1 for the same reason, which keeps the per-column
                // division below defined.
                final int segmentStartX = segmentEndX;
                segmentEndX = currentX >> 10;
                final int segmentLength = segmentEndX - segmentStartX;

                // Process each column in this terrain segment
                for (; mapX < segmentEndX; mapX++) {
                    // The factor runs from 0 at the segment start toward 1024 at its end. The
                    // shade blends from this segment's slope (0 for the first segment) to the next
                    // segment's slope.
                    final int interpolationFactor = ((mapX - segmentStartX) << 10) / segmentLength;

                    // Calculate curve height based on the interpolated slope
                    int cH = halfHeight + ((FixedMath.clamp(prevSlope + ((interpolationFactor * slopeDelta) >> 10), -1024, 1024) * halfHeight) >> 10);

                    // Apply smoothing with previous column
                    if (mapX > 0) {
                        // Slopes are clamped to plus or minus 1 and mapped around halfHeight. With
                        // textureWidth 64, halfHeight is 31, and a slope of 512 gives 31 + (512 *
                        // 31 >> 10) = 46 before this step averages it with the previous column.
                        cH = ((cH << 9) + (lastHeight << 9)) >> 10; // average of cH and the previous height
                    }
                    // lastHeight keeps the unclamped averaged value, so the next column smooths
                    // against it rather than the clamped one.
                    lastHeight = cH;

                    // Clamp height to valid range
                    if (cH < 0) {
                        cH = 0;
                    } else if (cH > heightMinus1) {
                        cH = heightMinus1;
                    }

                    // The clamped shade index for the column is stored in colorIndices.
                    layer.colorIndices[mapX] = (byte) cH;

                    // Calculate position for gap tracking
                    final int absValue = (prevY + ((interpolationFactor * (currentY - prevY)) >> 10)) >> 10;

                    // Store min/max heights in chunks for gap detection
                    int colStrip = mapX & layer.gapMask;
                    // Columns are grouped into strips through gapMask. The code treats 0 as a
                    // strip's first column and stripWidth - 1 as its last, so it relies on gapMask
                    // being stripWidth - 1.
                    if (colStrip == 0) {
                        maxValue = absValue;
                        minValue = absValue;
                    } else {
                        if (absValue > maxValue) {
                            maxValue = absValue;
                        } else if (absValue < minValue) {
                            minValue = absValue;
                        }

                        // If end of strip, store gap height
                        if (colStrip == layer.stripWidth - 1) {
                            // A strip whose surface varies less than lineOffset gets minValue +
                            // lineOffset as its marker, and a steeper strip gets Short.MIN_VALUE.
                            // With lineOffset 16, heights 100 to 110 store 116.
                            if ((maxValue - minValue) < layer.lineOffset) {
                                layer.gapMarkers[stripIndex] = (short) (minValue + layer.lineOffset);
                            } else {
                                layer.gapMarkers[stripIndex] = Short.MIN_VALUE;
                            }
                            stripIndex++;
                        }
                    }
                }
            }

            // loadedCourse is updated only after a full rebuild, so the next mission on the same
            // track skips this whole block.
            loadedCourse = newSelectedTrack;
        }

        // Everything from here runs on every call, using the bounds of the current courseTrack.
        final Rect trackPos = new Rect();
        courseTrack.copyPositionTo(trackPos);

        trackMinX = trackPos.left;
        trackMaxX = trackPos.right;

        // cameraLeftLimit is the pixel left edge of the track. updateCameraLimits runs now, before
        // trackMaxX is pulled back and before the default lines are set, so it sees the full track
        // end and whatever finishLineX holds at this point.
        cameraLeftLimit = trackMinX >> 10; // same as trackMinX / 1024
        updateCameraLimits(true);

        // Calculate camera positions
        cameraBottomLimit = (trackPos.bottom >> 10) - trackView.getHeight() / 2;
        // The usable right end is moved 24 units in from the last point; particles and the rider
        // restart are bounded by this value.
        trackMaxX -= 24576; // same as 24 * 1024

        // Defaults are applied only while startLineX is -1. The finish default is 950/1024 of the
        // right coordinate: 1,024,000 gives 950,000.
        if (startLineX == -1) {
            startLineX = trackPos.left;
            finishLineX = (trackPos.right * 950) >> 10; // same as (trackPos.right * 950) / 1024
        }

        // Update screen positions
        startScreenX = (courseTrack.interpolateHeight(startLineX) >> 10); // same as division by 1024
        // Heights are converted to pixels for drawing the line images in paint.
        endScreenX = (courseTrack.interpolateHeight(finishLineX) >> 10);

        final byte[] aiFile;
        final int x = this.startLineX;
        // A negative isPlayer with a nonzero curMis builds the rider from a byte source chosen by
        // curMis; otherwise the rider is built from isPlayer and trgMis. Both kinds go into
        // ghostRiders[0] and start at the start line.
        if (isPlayer < 0 && curMis != 0) {
            if (curMis == 2) {
                aiFile = getMissionData(selMis);
            } else if (curMis == 3) {
                aiFile = loadMissionDescription(selMis);
            } else {
                aiFile = getMissionDescription(selMis);
            }

            final Racer rider = new Racer();
            ghostRiders[0] = rider;
            rider.load(aiFile, 0);
            rider.start(x, courseTrack);
            setPlayer(rider);
        } else {
            final Racer rider = new Racer(0, isPlayer, trgMis);
            ghostRiders[0] = rider;
            rider.start(x, courseTrack);
            setPlayer(rider);
        }
        if (playerRider == null) {
            Log.info("Error initializing player bike!");
        }
        // Clearing the lead makes the first frame of the new mission center on the rider with no
        // carried-over offset.
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * This is a linear scan of SPECIAL_LEVELS; any match returns true.
     */
    public final boolean isSpecialLevel() {
        for (int i = 0; i < SPECIAL_LEVELS.length; i++) {
            if (currentMission == SPECIAL_LEVELS[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The viewport follows the new size, and the right limit is recomputed only in the states that
     * updateCameraLimits accepts.
     */
    public final void onSizeChanged(final int w, final int h) {
        super.onSizeChanged(w, h);
        setSceneViewport();
        this.updateCameraLimits(false);
    }

    private void updateCameraLimits(final boolean force) {
        // Without force, the limit changes only in states 8, 9, 11 and 12; in other states, state
        // 10 included, it keeps its last value.
        if ((gameState == 9) || (gameState == 11) || (gameState == 12) || (gameState == 8) || force) {
            if (this.isSpecialLevel()) {
                final int scrWidth = ResourceManager.getWidth(trackParam);
                // On special levels, with finish at pixel 3000, a view width of 480 and an image
                // width of 60, the limit is 3000 - 480 + 120 - 20 = 2620.
                cameraRightLimit = ((finishLineX >> 10) - trackView.getWidth() + (scrWidth * 2) - scrWidth / 3);
                return;
            }
            // Otherwise the view may scroll until one and a half view widths before the track end:
            // 4000 - 720 = 3280 for a 480-pixel view.
            cameraRightLimit = ((trackMaxX >> 10) - trackView.getWidth() * 3 / 2);
        }
    }

    /**
     * Both references are assigned together so paint and the base class always see the same rider.
     */
    private void setPlayer(final Racer player) {
        this.playerRider = player;
        this.player = player;
    }

    /**
     * The blend factor is passed on to ParticleSystem, and nothing else happens here.
     */
    protected final void simulate(final int alpha) {
        ParticleSystem.setBlendFactor(alpha);
    }

    /**
     * For data index 1, the scratch buffer's first slot selects the rider to restart; for data
     * index 0, it selects the rider whose flag is set.
     */
    @Override
    public final void onViewRemoved(final ParticleSystem ps) {
        if (ps.getDataIndex() == 1) {
            final int[] p = ps.getScratchBuffer();
            if (p != null) {
                // The cast requires that entry of ghostRiders to be a Racer.
                final Racer rider = (Racer) ghostRiders[p[0]];
                // The restart x is the rider's current x, but no further right than 48 units
                // before the already shortened trackMaxX.
                int maxX = trackMaxX - 49152;
                maxX = Math.min(maxX, (rider.getX()));
                rider.start(maxX, courseTrack);
                // With a mission pending, the restarted rider also gets key 8.
                if (pendingMissionIndex >= 0) {
                    rider.pressKey(8);
                }
            }
        } else if (ps.getDataIndex() == 0) {
            final int[] p = ps.getScratchBuffer();
            if (p != null) {
                final Rider rider = ghostRiders[p[0]];
                // Only the player's rider, while playing, is flagged: flag 15 when missionResult
                // is 0, flag 0 otherwise.
                if (isPlaying() && rider == playerRider) {
                    if (missionResult == 0) {
                        rider.addFlag(15);
                    } else {
                        rider.addFlag(0);
                    }
                }
            }
        }
    }

    @Override
    public final void onViewAdded(final ParticleSystem ps) {
        // Only systems with a scratch buffer and data index 0 are adjusted; all others are left
        // unchanged.
        int[] p = ps.getScratchBuffer();

        // Check if scratch buffer exists
        if (p != null) {
            if (ps.getDataIndex() == 0) {
                // Pre-allocate points to avoid creating them inside loops
                final Point pA = Point.obtain();
                final Point pB = Point.obtain();
                final Point pX = Point.obtain();
                final Point pos = Point.obtain();
                final Point prevPos = Point.obtain();

                // Check particle 0
                ps.getParticlePos(0, pos);
                // Each check snaps a particle's motion from its previous to its current position
                // against the track with a tolerance of 1024. A negative result moves the whole
                // system by the scaled difference between the snapped point in pA and the
                // particle.
                ps.getPrevParticlePos(0, prevPos);

                pA.set(pos.x, pos.y);
                pB.set(prevPos.x, prevPos.y);

                if (courseTrack.snapToTrack(pA, pB, pX, 1024) < 0) {
                    final Point p2 = Point.obtain();
                    p2.set(pA.x - pos.x, pA.y - pos.y);
                    // Particle 0's correction uses a larger scale factor than particle 3's 256, so
                    // it pulls the system further.
                    p2.scale(800);
                    ps.translate(p2);
                    Point.release();
                }

                // Check particle 3
                ps.getParticlePos(3, pos);
                ps.getPrevParticlePos(3, prevPos);

                pA.set(pos.x, pos.y);
                pB.set(prevPos.x, prevPos.y);

                if (courseTrack.snapToTrack(pA, pB, pX, 1024) < 0) {
                    final Point p2 = Point.obtain();
                    p2.set(pA.x - pos.x, pA.y - pos.y);
                    p2.scale(256);
                    ps.translate(p2);
                    Point.release();
                }

                // These five releases match the five points obtained at the start; the inner point
                // is already returned inside each branch.
                Point.release();
                Point.release();
                Point.release();
                Point.release();
                Point.release();
            }
        }
    }

    /**
     * The particles array holds five ints per particle: current x and y, previous x and y, and a
     * fifth slot that this method leaves alone.
     */
    @Override
    public final void onViewLayout(final ParticleSystem ps, int[] particles, int[] flags) {
        // Handle particle system without a track
        if (courseTrack == null) {
            // Without a track, only negative values in each particle's y slot are changed, halved
            // toward zero, and a unit drag is then applied. Integer division rounds toward zero,
            // so -301 becomes -151.
            final Point drag = Point.obtain();
            drag.set(1024, 0);

            int numParticles = ps.getParticleCount();
            int currentIndex = 0;

            for (int i = 0; i < numParticles; i++) {
                int yVelocity = particles[currentIndex + 1];

                if (yVelocity < 0) {
                    // Move the particle halfway back towards zero
                    particles[currentIndex + 1] -= yVelocity / 2;

                    ps.applyDrag(i, drag);
                }
                currentIndex += 5; // Move to next particle
            }

            Point.release();
            return;
        }

        // Temporary points for track collision detection
        final Point pTempA = Point.obtain();
        final Point pTempB = Point.obtain();
        final Point pTempX = Point.obtain();

        // Scratch layout used below: slots 1 and 2 hold the last contact point, 3 and 4 hold
        // contact counters and 5 holds a drag value.
        final int[] p = ps.getScratchBuffer();

        // Track boundaries to prevent particles moving left/right of the track
        final int trackLeft = trackMinX;
        // Particles are held between the track's left bound and the shortened right bound.
        final int trackRight = trackMaxX;

        // Preallocated vector for applying drag
        final Point rollDrag = Point.obtain();

        // Process all particles in the system
        int numParticles = ps.getParticleCount();
        int curIdx = 0;

        for (int i = 0; i < numParticles; i++) {
            // Get particle flags and current position/previous position
            final int f2 = flags[i];
            int x = particles[curIdx + 0];                  // Current x
            int y = particles[curIdx + 1];                  // Current y
            final int px = particles[curIdx + 2];           // Previous x
            final int py = particles[curIdx + 3];           // Previous y

            // Keep particles on the track (left side)
            if (x < trackLeft) {
                x = trackLeft;
                particles[curIdx + 0] = trackLeft;
            }

            // Keep particles on the track (right side)
            if (x > trackRight) {
                x = trackRight;
                particles[curIdx + 0] = trackRight;
            }

            // --- Track Collision Force ---
            // If particle has collision flag enabled
            if ((f2 & 8) != 0) {
                // Only particles with flag 8 are tested against the track, with a tolerance of
                // 900, and a hit moves them to the snapped position.
                pTempA.set(x, y);
                pTempB.set(px, py);

                // Check if particle is touching or past track
                if (courseTrack.snapToTrack(pTempA, pTempB, pTempX, 900) < 0) {
                    final int newX = pTempA.x;
                    final int newY = pTempA.y;
                    particles[curIdx + 0] = newX;
                    particles[curIdx + 1] = newY;

                    // Flag 1 takes priority over flag 2, so a particle with both updates only
                    // counter 3 and the contact point.
                    if ((f2 & 1) != 0) {
                        // Store collision position
                        p[1] = pTempX.x;
                        p[2] = pTempX.y;

                        // Increase contact counter while below threshold
                        int wallCheck = p[3];
                        // Counters rise by one per touching frame up to 5 and restart from 0 if
                        // they had gone negative: -3 becomes 1, and 5 stays at 5.
                        if (wallCheck < 5) {
                            if (wallCheck < 0) {
                                wallCheck = 0;
                            }
                            p[3] = (wallCheck + 1);
                        }
                    } else if ((f2 & 2) != 0) {
                        int groundCheck = p[4];
                        if (groundCheck < 5) {
                            if (groundCheck < 0) {
                                groundCheck = 0;
                            }
                            p[4] = (groundCheck + 1);
                        }
                    }

                    // Apply drag based on collision type
                    if ((f2 & 3) != 0) {
                        // Particles with flag 1 or 2 get the drag stored in scratch slot 5; other
                        // colliding particles get 1024.
                        rollDrag.set(p[5], 0);
                        ps.applyDrag(i, rollDrag);
                    } else {
                        rollDrag.set(1024, 0);
                        ps.applyDrag(i, rollDrag);
                    }

                } else {
                    // No collision, decrement contact counters
                    if ((f2 & 1) != 0) {
                        // Frames without contact lower the counter with no floor, so it can go
                        // below zero until the next contact resets it.
                        p[3] -= 1;
                    } else if ((f2 & 2) != 0) {
                        p[4] -= 1;
                    }
                }
            }

            curIdx += 5; // Move to next particle (5 values per particle)
        }

        // These four releases match the four points obtained for this pass; the early return path
        // releases its single point itself.
        Point.release();
        Point.release();
        Point.release();
        Point.release();
    }

    @Override
    public final boolean onViewKey(final ParticleSystem particleSystem, final int n, final Point point, final Point point2) {
        // Only keys 0 and 1 on systems with data index 0 are handled; the method returns false in
        // every case.
        if (particleSystem.getDataIndex() == 0) {
            if (n == 0 || n == 1) {
                final Point p2 = Point.obtain();
                // The angle is point.x shifted down by 6, so 5760 gives 90, and point2 is then
                // multiplied by the unit vector at that angle.
                final int degrees = point.x >> 6;
                p2.setAngle(degrees);
                point2.multiplyTo(p2);
                Point.release();
            }
        }
        return false;
    }

}
