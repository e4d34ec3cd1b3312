/*
 * Fixed-point 2D vector with 10 fractional bits, where 1024 stands for 1.0; products widen to long
 * and shift right by 10. Sixteen shared temporaries are handed out by obtain and returned by
 * release like a stack, so releases must balance obtains. Vectors multiply as complex numbers, so
 * a unit vector made by setAngle rotates others through multiplyInto, rotateArray and
 * transformArray.
 */
package unnamed;

public final class Point {
	public int x, y;
	
	/**
	 * release only decrements the counter, so temporaries must be returned in reverse order of
	 * obtain.
	 */
	private static Point[] pool = new Point[16];
	private static int poolUsed;
	
	static {
		new Point(0, 0);
		new Point(1024, 0);
		for (int i = 0; i < pool.length; i++)
			pool[i] = new Point();
	}
	
	/**
	 * A reused point keeps whatever values its last user left, so callers set it before use.
	 */
	public static final Point obtain() {
		if (poolUsed >= 16)
			throw new IllegalArgumentException("Temporaries for Point exhausted. Increase CoreFeatures.TEMPORARIES_POINT_MAX!");
		
		return pool[poolUsed++];
	}
	
	public static final void release() {
		poolUsed--;
	}
	
	public static final Point copyOf(Point pt) {
		Point copy = obtain();
		copy.setFrom(pt);
		return copy;
	}
	
	public Point() { }
	
	public Point(Point pt) {
		setFrom(pt);
	}
	
	public Point(int x, int y) {
		set(x, y);
	}
	
	public final void set(int nx, int ny) {
		x = nx;
		y = ny;
	}
	
	public final void set(int[] pts, int i) {
		x = pts[i++];
		y = pts[i];
	}
	
	public final void setFrom(Point pt) {
		x = pt.x;
		y = pt.y;
	}
	
	public final void setDifference(Point a, Point b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}
	
	/**
	 * speed is a fraction of 1024: 0 leaves the point, 1024 snaps to dst, and 512 halves the gap
	 * exactly. x 0 toward 2048 at speed 256 moves to 512.
	 */
	public final void moveTowards(Point dst, int speed) {
		if (speed == 512) {
			x += (int) ((((long) dst.x) - x) / 2);
			y += (int) ((((long) dst.y) - y) / 2);
			
		} else if (speed == 1024) {
			x = dst.x;
			y = dst.y;
		} else if (speed != 0) {
			long sp = speed;
			long diffx = dst.x - x, diffy = dst.y - y;
			x += (int) (diffx * sp >> 10);
			y += (int) (diffy * sp >> 10);
		}
	}
	
	/**
	 * t works like speed in moveTowards but measures from start: start 1000, end 3000 and t 256
	 * give 1500.
	 */
	public final void lerp(Point start, Point end, int t) {
		if (t == 512) {
			x = start.x + (int) ((((long) end.x) - start.x) / 2);
			y = start.y + (int) ((((long) end.y) - start.y) / 2);
			
		} else if (t == 1024) {
			x = end.x;
			y = end.y;
		} else if (t == 0) {
			x = start.x;
			y = start.y;
		} else {
			long sp = t;
			long diffx = end.x - start.x, diffy = end.y - start.y;
			x = start.x + (int) (diffx * sp >> 10);
			y = start.y + (int) (diffy * sp >> 10);
		}
	}
	
	/**
	 * The result stays in fixed point: (1024,0) with itself gives 1024.
	 */
	public final int dot(Point other) {
		return (int) ((((long) x) * other.x + ((long) y) * other.y) >> 10);
	}
	
	/**
	 * Reduce the magnitude to unit length
	 */
	public final void unit() {
		int ax = x < 0 ? -x : x, ay = y < 0 ? -y : y;
		int max = ax < ay ? ay : ax;
		
		if (max == 0)
			return;
		
		if (max < 512) {
			// scale small vectors up before measuring their length
			int ms = 1024 / max;
			x *= ms;
			y *= ms;
		}
		
		max = (int) FixedMath.sqrtLong((((long) x) * x + ((long) y) * y) >> 10);
		
		if (max == 0) {
			Log.info("Point2D: Normalising zero length vector");
		}
		
		// A zero length is logged and treated as 1 so the divisions below cannot fail.
		if (max == 0)
			max = 1;
		
		// Shifting before dividing keeps 10 fractional bits in the quotient.
		x <<= 10;
		x /= max;
		y <<= 10;
		y /= max;
	}
	
	public final void addPoint(Point other) {
		x += other.x;
		y += other.y;
	}
	
	public final void add(int x, int y) {
		this.x += x;
		this.y += y;
	}
	
	public final void subtract(Point other) {
		x -= other.x;
		y -= other.y;
	}
	
	/**
	 * m is a 1024-based factor: 2048 doubles, 512 halves.
	 */
	public final void scale(int m) {
		x = (int) (((long) x * m) >> 10);
		y = (int) (((long) y * m) >> 10);
	}
	
	public final void negate() {
		x = -x;
		y = -y;
	}
	
	public final void reset(int val) {
		x = x;
		y = y;
	}
	
	/**
	 * Arithmetic shifts floor toward negative infinity, so -1 becomes -1, not 0.
	 */
	public final void toPixels(int ceil) {
		x >>= 10;
		y >>= 10;
	}
	
	public final int length() {
		return FixedMath.sqrt((int) ((((long) x) * x + ((long) y) * y) >> 10));
	}
	
	/**
	 * Stays in fixed point: points 1024 apart on one axis give 1024.
	 */
	public static final int distanceSquared(Point a, Point b) {
		long x = b.x - a.x, y = b.y - a.y;
		return (int) ((x * x + y * y) >> 10);
	}
	
	public final boolean equalTo(Point other) {
		if (other == null)
			return false;
		
		if (x != other.x)
			return false;
		
		if (y != other.y)
			return false;
		
		return true;
	}
	
	
	
	/**
	 * Multiply the supplied vector by this one, storing the result in it
	 */
	public final void multiplyInto(Point other) {
		long ox = other.x, oy = other.y;
		long sx = x, sy = y;
		other.x = (int) ((ox * sx - oy * sy) >> 10);
		other.y = (int) ((ox * sy + oy * sx) >> 10);
	}
	
	public final void rotateArray(int[] pts, int i) {
		long ox = pts[i], oy = pts[i + 1];
		long sx = x, sy = y;
		pts[i++] = (int) ((ox * sx - oy * sy) >> 10);
		pts[i] = (int) ((ox * sy + oy * sx) >> 10);
	}
	
	public final void transformArray(int[] pts, int i, int x, int y) {
		long ox = pts[i], oy = pts[i + 1];
		long sx = this.x, sy = this.y;
		pts[i++] = (int) ((ox * sx - oy * sy) >> 10) + x;
		pts[i] = (int) ((ox * sy + oy * sx) >> 10) + y;
	}
	
	public final void multiplyTo(Point a) {
		a.multiplyInto(this);
	}
	
	/**
	 * Multiplies by the conjugate, which undoes the rotation multiplyInto applies for a unit
	 * vector.
	 */
	public final void rotateToArray(int ax, int ay, int[] pts, int i) {
		long sx = x, sy = y;
		pts[i++] = (int) ((ax * sx + ay * sy) >> 10);
		pts[i] = (int) ((ay * sx - ax * sy) >> 10);
	}
	
	public final void setAngle(int delta) {
		x = FixedMath.cos(delta);
		y = FixedMath.sin(delta);
	}
	
	/**
	 * (x,y) becomes (y,-x): (1024,0) turns into (0,-1024).
	 */
	public final void rotate90() {
		int z = y;
		y = -x;
		x = z;
	}
	
	public final String toString() {
		return "pt[" + x + "," + y + "]";
	}
}
