/*
 * Wraps a MIDP Graphics object and mirrors its clip and translation in a Rect and a Point, so both
 * can be saved and restored on fixed 8-deep stacks. Text goes either to Graphics for system fonts
 * or to BitmapFont, which calls back into clipRect, pushClip and drawImage here. Frames are cut
 * from images described by rows of the shared glyph table. Subclasses supply createLayer and the
 * primitives used here, such as drawBitmap and drawImageRegion.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class PaintContext implements Surface {

	public Graphics g;

	/**
	 * Current clip in translated coordinates; bind copies it from Graphics and translate shifts
	 * it.
	 */
	protected Rect clip = new Rect();

	private Point origin = new Point();

	private int color = 0xffffffff;

	private int fontId;

	/**
	 * Both stacks hold 8 preallocated entries; a ninth push without a pop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Rect[] clipStack;

	private int clipStackTop;

	private Point[] originStack;

	private int originStackTop;

	/**
	 * Static, so layers created by any instance are shared by all.
	 */
	public static Surface[] layers = new Surface[2];

	public PaintContext() {
		clipStack = new Rect[8];
		for (int i = 0; i < 8; i++) {
			clipStack[i] = new Rect();
		}
		originStack = new Point[8];
		for (int i = 0; i < 8; i++) {
			originStack[i] = new Point();
		}
	}

	/**
	 * Must run before any drawing, since every other method uses g.
	 */
	public final void bind(Graphics g) {
		this.g = g;
		this.clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g
				.getClipHeight());
		this.origin.set(g.getTranslateX(), g.getTranslateY());
	}

	public final int getFontId() {
		return this.fontId;
	}

	public final void setClip(int x, int y, int w, int h) {
		clip.set(x, y, w, h);
		g.setClip(x, y, w, h);
	}

	/**
	 * Starts from the clip saved by the last pushClip, not the current one, so repeated calls
	 * replace rather than narrow each other; returns false when nothing is left to draw. With no
	 * pushed clip the log is followed by an index of -1, which throws.
	 */
	public final boolean clipRect(int x, int y, int w, int h) {
		if (clipStackTop <= 0) {
			Log.log("clipRect() without stored clip (needs pushClip() before)!",
					0);
		}
		this.clip.assign(clipStack[clipStackTop - 1]);
		this.clip.clipTo(x, y, w, h);
		g.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
		if (clip.isEmpty() == false) {
			return true;
		}
		return false;
	}

	public final void pushOrigin() {
		originStack[originStackTop++].setFrom(this.origin);
	}

	public final void popOrigin() {
		Point saved = originStack[--originStackTop];
		setOrigin(saved.x, saved.y);
	}

	public final void pushClip() {
		clipStack[clipStackTop++].assign(this.clip);
	}

	public final void popClip() {
		if (clipStackTop <= 0) {
			Log.log("popClip() without stored clip (needs pushClip() before)!",
					0);
		}
		this.clip.assign(clipStack[--clipStackTop]);
		g.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
	}

	public final void drawImage(int dataId, int x, int y) {
		drawBitmap(dataId, x, y, 20);
	}

	public final void drawString(int dataId, int x, int y, int anchor) {
		if (FontSupport.isSystemFont(fontId)) {
			// MIDP text drawing does not accept vertical centring, so y is lifted by half the font
			// height and the bit is swapped for top.
			if ((anchor & 2) != 0) {
				y -= g.getFont().getHeight() >> 1;
				anchor &= ~2;
				anchor |= 0x10;
			}
			String string = FontSupport.getText(dataId);
			int color;
			// The font colour is applied only for this call and the context colour restored, so
			// later primitives keep this.color.
			if (this.color == (color = FontSupport.getFontColor(fontId))) {
				g.drawString(string, x, y, anchor);
			} else {
				g.setColor(color);
				g.drawString(string, x, y, anchor);
				g.setColor(this.color);
			}
		} else {
			BitmapFont.drawText(this, fontId, dataId, x, y, anchor);
		}
	}

	/**
	 * lines holds the count, the font id used for breaking, then start and length pairs; {2, f, 0,
	 * 5, 6, 4} draws characters 0 to 4 and 6 to 9 on two rows.
	 */
	public final void drawLines(int dataId, short[] lines, int x, int y,
			int anchor) {
		if (lines == null) {
			drawString(dataId, x, y, anchor);
			return;
		}
		if (lines[1] != fontId) {
			Log.info("String is not drawn with the same font as was used for line breaking!");
		}
		int numberOfLines = lines[0];
		int index = 2;
		int lineHeight = FontSupport.getFontHeight(fontId);

		// Bits 0x60 lift the block so its last line lands on y; bit 2 lifts it by half that span.
		if ((anchor & 0x60) != 0) {
			y -= (numberOfLines - 1) * lineHeight;
		} else if ((anchor & 2) != 0) {
			y -= ((numberOfLines - 1) * lineHeight) / 2;
		}
		for (int i = 0; i < numberOfLines; i++) {
			int lineStart = lines[index + 0];
			int lineLength;
			// Empty lines draw nothing but still advance y below.
			if ((lineLength = lines[index + 1]) > 0) {
				if (FontSupport.isSystemFont(fontId)) {
					// Because anchor is rewritten, this half-height shift happens only on the
					// first drawn line.
					if ((anchor & 2) != 0) {
						y -= g.getFont().getHeight() >> 1;
						anchor &= ~2;
						anchor |= 0x10;
					}
					String string = FontSupport.getText(dataId);
					int color;
					if (this.color == (color = FontSupport.getFontColor(fontId))) {
						g.drawSubstring(string, lineStart, lineLength, x, y, anchor);
					} else {
						g.setColor(color);
						g.drawSubstring(string, lineStart, lineLength, x, y, anchor);
						g.setColor(this.color);
					}
				} else {
					BitmapFont.drawTextRange(this, fontId, dataId, lineStart, lineLength, x, y, anchor);
				}
			}
			y += lineHeight;
			index += 2;
		}
	}

	public final void warnAlpha() {
		Log.log("Alpha setting for this graphics not supported!",
				3);
	}

	/**
	 * Returns the previous colour so callers can restore it.
	 */
	public final int setColor(int color) {
		int lastColor = this.color;
		this.color = color;
		g.setColor(color);
		return lastColor;
	}

	public final int getColor() {
		return this.color;
	}

	/**
	 * When FontSupport returns no Font only the id changes, and drawString then chooses its path
	 * from that id.
	 */
	public final void setFont(int fontId) {
		this.fontId = fontId;
		Font font;
		if ((font = FontSupport.getFont(fontId)) != null) {
			g.setFont(font);
		}
	}

	/**
	 * Moves to an absolute origin; from (3, 0), setOrigin(10, 0) translates by 7.
	 */
	public final void setOrigin(int x, int y) {
		translate(x - origin.x, y - origin.y);
	}

	public final void translate(int dx, int dy) {
		origin.add(dx, dy);
		// The clip moves the opposite way so it covers the same screen area in the new
		// coordinates: clip left 10 becomes 5 after translate(5, 0).
		clip.move(-dx, -dy);
		g.translate(dx, dy);
	}

	public final Point getOrigin() {
		return origin;
	}

	/**
	 * Each glyph table row has 7 shorts: image id, then at 2 and 3 a hotspot subtracted from x and
	 * y, at 4 and 5 the frame size, at 6 the frames per row.
	 */
	public final void drawFrame(int index, int x, int y, int frameId) {
		short[] glyphTable = ResourceManager.getGlyphTable();
		index = (index * 7);
		int glyphGroupId = glyphTable[index + 0];
		x = x - glyphTable[index + 2];
		y = y - glyphTable[index + 3];
		int sx, sy;
		int sw = (short) glyphTable[index + 4];
		int sh = (short) glyphTable[index + 5];
		int nx = (short) glyphTable[index + 6];
		// One frame per row means a vertical strip; otherwise with 4 per row, 16 by 16 frames and
		// frameId 6, the source is (32, 16).
		if (nx == 1) {
			sx = 0;
			sy = frameId * sh;
		} else {
			sx = (frameId % nx) * sw;
			sy = (frameId / nx) * sh;
		}
		drawImageRegion(glyphGroupId, x, y, sx, sy, sw, sh);
	}

	/**
	 * Only anchors the frame box; drawFrame still subtracts the hotspot afterwards.
	 */
	public final void drawFrameAligned(int index, int x, int y, int frameId,
			int anchor) {
		short[] glyphTable = ResourceManager.getGlyphTable();
		int offset = (index * 7);
		int sw = (short) glyphTable[offset + 4];
		int sh = (short) glyphTable[offset + 5];

		if ((anchor & 1) != 0) {
			int shw = sw >> 1;
			x = x - shw;
		} else if ((anchor & 8) != 0) {
			x = x - sw;
		}
		if ((anchor & 2) != 0) {
			int shh = sh >> 1;
			y = y - shh;
		} else if ((anchor & 0x20) != 0) {
			y = y - sh;
		}

		drawFrame(index, x, y, frameId);
	}

	public final Surface getLayer(int layerId) {
		if (ResourceManager.isDynamicId(layerId) == false) {
			Log.info("E> Trying to draw to static image");
			return null;
		}
		// Only ids 124 and 125 fit the two shared slots; each layer is created once by the
		// subclass and cached.
		int index = layerId - 124;
		Surface layer;
		if ((layer = layers[index]) == null) {
			layers[index] = layer = createLayer(layerId);
		}
		return layer;
	}

	protected abstract Surface createLayer(int layerId);

	public void onReset() {
	}

}
