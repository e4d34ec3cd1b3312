package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The course polyline: the height under x, the segment lookup, and the ground pushing a point back out. */
public class TrackTest {
	/** Flat 10 px, a climb of 10 px over 10 px (y down), then flat 20 px; Q10 pixels. */
	private static Track course() {
		Track t = new Track(true);
		// The points are x, y pairs in Q10, sorted by x.
		t.points = new int[] { 0, 0, 10240, 0, 20480, -10240, 40960, -10240 };
		t.pointCount = 4;
		return t;
	}

	@Test
	public void heightIsInterpolatedOnTheSegmentUnderX() {
		Track t = course();
		assertEquals(0, t.findSegment(5120));
		// At a shared point the later segment is taken.
		assertEquals(1, t.findSegment(10240));
		assertEquals(2, t.findSegment(30000));
		assertEquals(0, t.interpolateHeight(5120));
		// 12800 lies a quarter of the way along segment 1, so y is -10240 / 4 = -2560.
		assertEquals(-2560, t.interpolateHeight(12800));
		assertEquals(-5120, t.interpolateHeight(15360));
		assertEquals(-10240, t.interpolateHeight(20480));
		// before the start and past the end the first and last segments go on
		assertEquals(0, t.interpolateHeight(-4096));
		assertEquals(-10240, t.interpolateHeight(61440));
	}

	@Test
	public void aPointUnderTheGroundIsPutBackOnIt() {
		Track t = course();
		Point below = new Point(5120, 3072);
		// A point pushed out makes the call return nonzero, and its y lands on the ground at 0.
		assertTrue(t.snapToTrack(below, new Point(5120, 0), null, 1024) != 0);
		assertEquals(0, below.y);

		Point above = new Point(5120, -3072);
		// A point above the ground is left where it is, and the call returns 0.
		assertEquals(0, t.snapToTrack(above, new Point(5120, -3072), null, 1024));
		assertEquals(-3072, above.y);
	}
}
