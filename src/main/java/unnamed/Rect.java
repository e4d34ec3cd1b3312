/*
 * Integer rectangle whose right and bottom edges are exclusive, since set stores x + w and y + h.
 * A static pool of 16 instances serves temporaries, handed out and given back in stack order. The
 * other methods move, clip, align, merge and compare rectangles in place.
 */
package unnamed;

public final class Rect {

	public int left;

	public int top;

	public int right;

	public int bottom;

	/**
	 * obtain and release work as a stack counter; release returns the most recently obtained slot
	 * whichever Rect the caller holds.
	 */
	private static Rect[] pool = new Rect[16];

	private static int poolUsed;

	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Rect();
		}
	}

	/**
	 * Throws IllegalArgumentException once all 16 are in use without release.
	 */
	public static final Rect obtain() {
		if (poolUsed >= pool.length) {
			throw new IllegalArgumentException(
					"Temporaries for Rect exhausted. Increase CoreFeatures.TEMPORARIES_RECT_MAX!");
		}
		return pool[poolUsed++];
	}

	public static final void release() {
		poolUsed--;
	}

	/**
	 * Takes a pool slot, so each call needs a matching release.
	 */
	public static final Rect copyOf(Rect rect) {
		Rect temp;
		(temp = Rect.obtain()).assign(rect);
		return temp;
	}

	public final void assign(Rect rect) {
		this.left = rect.left;
		this.top = rect.top;
		this.right = rect.right;
		this.bottom = rect.bottom;
	}

	/**
	 * Moves rectDest inside this by alignment bits: 4 left, 1 centre, 8 right, 0x10 top, 2 centre,
	 * 0x20 bottom; an axis with no bit keeps rectDest's position.
	 */
	public final void alignTo(Rect rectDest, int alignment) {
		int x = rectDest.left;
		int y = rectDest.top;
		if (alignment != 0) {
			if ((alignment & 4) != 0) {
				x = left;
			} else if ((alignment & 1) != 0) {
				// Inside 0 to 100 a 20-wide rectDest gets x = 0 + (100 - 20) / 2 = 40.
				x = left + ((getWidth() - rectDest.getWidth()) >> 1);
			} else if ((alignment & 8) != 0) {
				x = right - rectDest.getWidth();
			}
			if ((alignment & 0x10) != 0) {
				y = top;
			} else if ((alignment & 2) != 0) {
				y = top + ((getHeight() - rectDest.getHeight()) >> 1);
			} else if ((alignment & 0x20) != 0) {
				y = bottom - rectDest.getHeight();
			}
		}
		rectDest.move(x - rectDest.left, y - rectDest.top);
	}

	public final void alignPoint(Point pointDest, int alignment) {
		int x = pointDest.x;
		int y = pointDest.y;
		if (alignment != 0) {
			if ((alignment & 4) != 0) {
				x = left;
			} else if ((alignment & 1) != 0) {
				// Unlike alignTo, the point goes to the edges or midpoint themselves.
				x = left + ((right - left) >> 1);
			} else if ((alignment & 8) != 0) {
				x = right;
			}
			if ((alignment & 0x10) != 0) {
				y = top;
			} else if ((alignment & 2) != 0) {
				y = top + ((bottom - top) >> 1);
			} else if ((alignment & 0x20) != 0) {
				y = bottom;
			}
		}
		pointDest.set(x, y);
	}

	public final void move(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public final void moveBy(Point delta) {
		move(delta.x, delta.y);
	}

	/**
	 * Integer halves: width 5 centred on 10 gives left 8 and right 13.
	 */
	public final void setCenter(int x, int y) {
		int w = right - left;
		int h = bottom - top;
		left = x - w / 2;
		top = y - h / 2;
		right = left + w;
		bottom = top + h;
	}

	public final void set(int x, int y, int w, int h) {
		this.left = x;
		this.top = y;
		this.right = x + w;
		this.bottom = y + h;
	}

	/**
	 * All edges equal, so isEmpty reports true until set again.
	 */
	public final void invalidate() {
		this.bottom = this.right = this.top = this.left = Integer.MIN_VALUE;
	}

	public final void outset(int l, int t, int r, int b) {
		this.left -= l;
		this.top -= t;
		this.right += r;
		this.bottom += b;
	}

	/**
	 * May leave right below left when there is no overlap, which isEmpty detects.
	 */
	public final void clipTo(int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;
		if (left < x) {
			left = x;
		}
		if (top < y) {
			top = y;
		}
		if (right > x2) {
			right = x2;
		}
		if (bottom > y2) {
			bottom = y2;
		}
	}

	public final boolean contains(Rect other) {
		if (other.left < left) {
			return false;
		}
		if (other.right > right) {
			return false;
		}
		if (other.top < top) {
			return false;
		}
		if (other.bottom > bottom) {
			return false;
		}
		return true;
	}

	public final void intersect(Rect other) {
		if (left < other.left) {
			left = other.left;
		}
		if (top < other.top) {
			top = other.top;
		}
		if (right > other.right) {
			right = other.right;
		}
		if (bottom > other.bottom) {
			bottom = other.bottom;
		}
	}

	public final boolean intersects(Rect other) {
		// Shared edges do not count as overlap because the edges are exclusive.
		if (other.right <= left) {
			return false;
		}
		if (other.bottom <= top) {
			return false;
		}
		if (other.left >= right) {
			return false;
		}
		if (other.top >= bottom) {
			return false;
		}
		return true;
	}

	public final void union(Rect other) {
		// An empty rectangle takes other outright so its stale coordinates do not widen the
		// result.
		if (isEmpty()) {
			assign(other);
			return;
		}
		if (left > other.left) {
			left = other.left;
		}
		if (top > other.top) {
			top = other.top;
		}
		if (right < other.right) {
			right = other.right;
		}
		if (bottom < other.bottom) {
			bottom = other.bottom;
		}
	}

	/**
	 * A rectangle that fits is slid inside: 90 to 110 within 0 to 100 moves by -10 to 80 to 100;
	 * one too large is cut down instead.
	 */
	public final void keepWithin(Rect other) {
		if (getWidth() <= other.getWidth() && getHeight() <= other.getHeight()) {
			int dx = 0, dy = 0;
			if (left < other.left) {
				dx += other.left - left;
			}
			if (top < other.top) {
				dy += other.top - top;
			}
			if (right > other.right) {
				dx += other.right - right;
			}
			if (bottom > other.bottom) {
				dy += other.bottom - bottom;
			}
			move(dx, dy);
		} else {
			intersect(other);
		}
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

	public final int getCenterX() {
		return left + (right - left) / 2;
	}

	public final int getCenterY() {
		return top + (bottom - top) / 2;
	}

	// The argument is not used; coordinates are always shifted by 10 bits.
	public final void shiftDown(int ammount) {
		// Arithmetic shifts divide by 1024 rounding down: 2048 becomes 2 and -1 stays -1.
		this.left >>= 10;
		this.top >>= 10;
		this.right >>= 10;
		this.bottom >>= 10;
	}

	/**
	 * Empty when edges are reversed or both width and height are zero; width 0 with height 10 is
	 * not empty.
	 */
	public final boolean isEmpty() {
		return (bottom < top || right < left
				|| (bottom == top && right == left));
	}

	public final String toString() {
		return "Rect[" + left + ", " + top + ", " + right + ", " + bottom
				+ "](" + getWidth() + ", " + getHeight() + ")";
	}

}
