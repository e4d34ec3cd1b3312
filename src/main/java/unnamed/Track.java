package unnamed;

/**
 * Track polyline with segment lookup, height interpolation and collision.
 */
public final class Track {

    /** Bounds of active area within track. */
    public Rect position;
    /** Number of vertices in the track. */
    public int pointCount;
    /** Track vertices as x, y values in fixed point with 10 fraction bits. */
    public int[] points;
    /** Sign applied to the side test in collision; selects which side of the track is solid. */
    private int direction = -1;

    /** Create empty track. */
    public Track(boolean collide) {
        position = new Rect();
    }

    /** Return index of the track segment containing x, found by binary search. */
    public final int findSegment(long x) {
        int[] points = this.points;
        int mid;
        // find segment by binary search
        int hi = pointCount - 1;
        int low = 0;
        do {
            mid = (hi + low) >> 1;
            // Point index to array offset, since x sits in the even slots with y after it.
            mid <<= 1;
            long midX = points[mid];
            long nextX = points[mid + 2];
            if (x < midX) hi = mid >> 1;
            else low = (mid >> 1) + 1;
            if (x >= midX && x < nextX) break;
        }
        while (low < hi);

        return mid >> 1;
    }

    /** Return coordinate at index. */
    public final int getPoint(int index) {
        return points[index];
    }

    public final void copyPositionTo(Rect rect) {
        rect.assign(position);
    }

    /** Return interpolated height at x. */
    public final int interpolateHeight(int x) {
        int last = pointCount - 1;
        int[] points = this.points;
        int offset = findSegment(x);
        if (offset < 0) offset = 0;
        if (offset >= last) offset = last - 1;
        int next = offset + 1;
        if (next > last) next = last;
        offset <<= 1;
        next <<= 1;
        int ax = points[offset];
        // fraction runs from 0 to 1024 across the segment, and consecutive vertices need distinct
        // x. Example: ax 0, next x 2048 and x 512 give 256, so with ay 0 and next y 4096 the
        // height is 1024.
        int fraction = ((x - ax) << 10) / (points[next] - ax);
        int ay = points[offset + 1];
        return ay + (((points[next + 1] - ay) * fraction) >> 10);
    }

    /**
     * Compute collision between vertex and track. The nearest segment is searched between the x values of
     * pos and vel. If pos lies on the solid side of it, pos is moved onto the segment and the side distance
     * divided by the segment length is returned, else 0.
     * @param pos vertex's position (modified on collision)
     * @param vel point whose x bounds the searched span together with pos
     * @param force receives the segment's unit direction on collision, if not null
     * @param mass fraction of the correction to apply, 1024 for all of it
     */
    public final int snapToTrack(Point pos, Point vel, Point force, int mass) {
        int dir = direction;
        long px = pos.x;
        long py = pos.y;
        long vx = vel.x;
        long hi = vx < px ? px : vx;
        long low = vx < px ? vx : px;
        int[] track = points;
        // Both ends of the span are looked up and put in order, so every segment between pos.x and
        // vel.x is checked, end included.
        int s = findSegment(hi);
        int end = findSegment(low);
        if (s > end) {
            int tmp = s;
            s = end;
            end = tmp;
        }
        long mind = Long.MAX_VALUE;
        int collseg = s;
        do {
            int offset = s << 1;
            long sx = track[offset++];
            long sy = track[offset++];
            long tx = track[offset++];
            long ty = track[offset];
            long dx = tx - sx;
            long dy = ty - sy;
            long rx = px - sx;
            long ry = py - sy;
            long dot = rx * dx + ry * dy;
            long dist;
            // All three branches give the squared distance divided by 1024, so they compare
            // directly. The last branch subtracts dot squared over len2.
            if (dot <= 0) {
                // nearest to segment start
                dist = (rx * rx + ry * ry) >> 10;
            } else {
                long len2 = dx * dx + dy * dy;
                if (dot >= len2) {
                    // nearest to segment end
                    long ex = px - tx;
                    long ey = py - ty;
                    dist = (ex * ex + ey * ey) >> 10;
                } else {
                    // perpendicular distance
                    long proj = dot >> 10;
                    dist = ((rx * rx + ry * ry) >> 10) - proj * proj / (len2 >> 10);
                }
            }
            if (dist < mind) {
                mind = dist;
                collseg = s;
            }
        } while (s++ != end);
        s = collseg << 1;
        long sx = track[s++];
        long sy = track[s++];
        long tx = track[s++];
        long ty = track[s];
        long dx = tx - sx;
        long dy = ty - sy;
        long rx = px - sx;
        long ry = py - sy;

        // side of the segment, sign chosen by direction
        long side = (rx * -dy + ry * dx) * dir;
        // A positive side is the free side for the current direction, so nothing moves and 0 is
        // returned.
        if (side > 0) return 0;

        long dot = dx * rx + dy * ry;
        // len is the squared length divided by 1024, kept at least 1 so the divisions below never
        // see zero. Example: dx 2048, dy 0 and rx 1024 give dot 2097152, len 4096 and t 512, the
        // midpoint.
        long len = dx * dx + dy * dy >> 10;
        if (len == 0) len = 1;
        long t = dot / len;

        // t is not clamped to the segment, so pos is moved onto the segment's line.
        long offX = sx + (t * dx >> 10) - px;
        long offY = sy + (t * dy >> 10) - py;
        if (mass != 1024) {
            offX = offX * mass >> 10;
            offY = offY * mass >> 10;
        }

        // x moves only when its correction exceeds 256 in either direction; y always moves.
        if (offX > 256 || offX < -256) pos.x = (int)(pos.x + offX);
        pos.y = (int)(pos.y + offY);
        long scale = 1048576L / FixedMath.sqrtLong(len);
        if (force != null) {
            force.x = (int)(dx * scale >> 10);
            force.y = (int)(dy * scale >> 10);
        }
        // side is at most 0 here, so the result is 0 or negative.
        return (int)(side / len);
    }
}
