/*
 * Draws a particle system as a chain of segments. Each segment is a 3-byte record: a palette index
 * selecting a frame, a particle whose interpolated position is the anchor, and a limb index. draw
 * culls against the clip, then walks a range of segments, passes each to the listener in fixed
 * point and converts the anchor to pixels for drawSegment. drawSegment draws a rotated frame, or a
 * line between the limb's two bone particles when the frame is negative.
 */
package unnamed;

public final class Rope extends ParticleSystem {
	private byte[] segments;
	private int lineColor = -1;
	public int segmentCount;
	private int palette;
	
	public Rope(int bones, int numMovement, int seg, int len) {
		super(120, numMovement, len);
		load(seg);
	}
	
	/**
	 * palette keeps the passed id, while the segment table itself comes from get(4).
	 */
	private void load(int res) {
		palette = res;
		
		res = get(4);
		segmentCount = ResourceManager.getHeight(res);
		segments = ResourceManager.getBytes(res);
	}
	
	/**
	 * Segments are drawn over the half-open range from to to; a null clip skips culling.
	 */
	public final void draw(Surface r, Rect clip, int from, int to) {
		if (visible) {
			boolean inView = clip == null;
			if (!inView) {
				Rect bounds = Rect.obtain();
				fillRenderState(bounds);
				bounds.moveBy(r.getOrigin());
				inView = clip.intersects(bounds);
				// The rectangle temporary is returned before any Point temporaries are taken,
				// keeping each pool's order balanced.
				Rect.release();
			}
			
			if (inView) {
				Point center = Point.obtain();
				getInterpolatedCenter(center);
				
				byte[] seg = segments;
				int segOfs = from * 3;
				Point limb = Point.obtain();
				
				for (int segment = from; segment < to; segment++) {
					int frame = ResourceManager.getValue(palette, seg[segOfs + 0]);
					byte lim = seg[segOfs + 2];
					getInterpolatedPos(seg[segOfs + 1], center);
					getLimb(lim, limb);
					
					if (listener != null)
						listener.onViewKey(this, segment, center, limb);
					
					// The listener sees the fixed-point anchor; drawSegment receives pixel
					// coordinates.
					center.toPixels(10);
					drawSegment(r, frame, center, limb, lim);
					
					segOfs += 3;
				}
				
				// The two releases match the center and limb temporaries.
				r.onReset();
				Point.release();
				Point.release();
			}
		}
	}
	
	private void drawSegment(Surface r, int frame, Point anchor, Point limb, int l) {
		Point start = Point.obtain();
		Point end = Point.obtain();
		
		// Bone records are 6 ints per limb; the first two are the particles at the limb's ends.
		int s = l * 6;
		int sfrom = bones[s];
		int sto = bones[s + 1];
		getInterpolatedPos(sfrom, start);
		getInterpolatedPos(sto, end);
		
		if (frame >= 0) {
			int rot = FixedMath.arctanRatio(limb.x, limb.y);
			// A negative angle is wrapped by 1024, then scaled to the frame's rotation count: 256
			// with 16 rotations picks rotation 4.
			if (rot < 0)
				rot += 1024;
			
			rot = ResourceManager.getGlyphRotationFrames(frame) * rot >> 10;
			
			if (l != 0) { // not the first segment
				// The midpoint is built in the start temporary and shifted to pixels, while limb 0
				// draws at the anchor, already in pixels.
				Point midPt = start;
				midPt.x += (end.x - start.x) / 2;
				midPt.y += (end.y - start.y) / 2;
				midPt.x >>= 10;
				midPt.y >>= 10;
				r.drawFrame(frame, midPt.x, midPt.y, rot);
			} else
				r.drawFrame(frame, anchor.x, anchor.y, rot);
			
		} else {
			r.setColor(lineColor);
			r.drawLine(start.x >> 10, start.y >> 10, end.x >> 10, end.y >> 10);
		}
		
		Point.release();
		Point.release();
	}
}
