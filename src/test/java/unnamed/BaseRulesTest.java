/*
 * Checks a few engine rules that need no running game: FixedMath bit counts at the sign bit, how
 * Rect.keepWithin handles a rectangle that fits and one that is too wide, and IntHashTable keeping
 * one entry for a key that is put twice.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The engine's small rules that need no game: bit counts, keeping a rectangle within another, the hash table's count. */
public class BaseRulesTest {
	@Test
	public void bitCountsHoldForTheTopBit() {
		assertEquals(32, FixedMath.popCount(-1));
		assertEquals(1, FixedMath.popCount(0x80000000));
		assertEquals(31, FixedMath.highestBit(-1));
		assertEquals(10, FixedMath.highestBit(1024));
	}

	@Test
	public void aRectangleThatFitsIsMovedInsideAndOneTooBigIsClipped() {
		Rect bounds = new Rect();
		bounds.set(0, 0, 100, 50);
		Rect r = new Rect();
		// The rectangle is 40 wide at x=80, so its right edge is 120. It is shifted to x=60 so
		// that it ends at 100, and its top moves from -10 to 0.
		r.set(80, -10, 40, 20);
		r.keepWithin(bounds);
		assertEquals("Rect[60, 0, 100, 20](40, 20)", r.toString());
		// The rectangle is 120 wide, which is more than the 100 of the bounds, so it is cut to
		// 0..100 and its y of 10 stays.
		r.set(-10, 10, 120, 20);
		r.keepWithin(bounds);
		assertEquals("Rect[0, 10, 100, 30](100, 20)", r.toString());
	}

	@Test
	public void putWithAKeyAlreadyThereReplacesItsValue() {
		IntHashTable table = new IntHashTable(53);
		table.put(7, "a");
		table.put(7, "b");
		assertEquals(1, table.size);
		assertEquals("b", table.values[table.hashIndex(7)]);
	}
}
