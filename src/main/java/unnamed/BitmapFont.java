/*
 * Draws and measures text with bitmap fonts stored as raw byte resources. load must run first: it
 * reads each row of a font table, keeps that row's glyph bytes, the image id the glyphs are cut
 * from, and per-glyph record offsets in parallel static arrays indexed by font number.
 * drawTextRange turns characters into glyph indices, applies anchor offsets using measureRange and
 * getHeight, then draws each glyph as clipped pieces of one image through a Surface. getWidth and
 * getWidthRange give the same advances without drawing.
 */
package unnamed;

public final class BitmapFont {

	/**
	 * True when a font's first byte is 'A'; such fonts use 8-byte rectangle entries with 16-bit
	 * source coordinates, the others 6-byte entries with 8-bit ones.
	 */
	private static boolean[] flags;

	/**
	 * Raw bytes per font as read by this class: bytes 3 to 5 sum to the height, byte 4 is the
	 * ascent, byte 6 the width of gaps and unknown characters, byte 7 extra spacing after every
	 * glyph, the short at 8 the glyph count, then from offset 12 the sorted 16-bit character codes
	 * followed by 16-bit record offsets.
	 */
	private static byte[][] glyphData;

	private static short[] charCounts;

	private static short[][] charIndex;

	private static int[] dataIds;

	/**
	 * Shared by every call; buildIndices fills it, so its contents are valid only until the next
	 * draw.
	 */
	private static final short[] scratch = new short[32];

	/**
	 * Column 0 of each table row gives the glyph resource id and column 1 the image id drawn by
	 * drawTextRange.
	 */
	public static final void load(int fontId) {
		glyphData = new byte[ResourceManager.getHeight(fontId)][];
		dataIds = new int[glyphData.length];
		flags = new boolean[glyphData.length];
		ResourceManager.getInts(fontId);
		charCounts = new short[glyphData.length];
		charIndex = new short[glyphData.length][];
		for (int i = 0; i < glyphData.length; i++) {
			int glyphDataId;
			// A negative id leaves the row's entries null or zero, and checkFont then reports it
			// as not a bitmap font.
			if ((glyphDataId = ResourceManager.getValueAt(fontId, i, 0)) >= 0) {
				ResourceManager.preload(glyphDataId);
				byte[] data = ResourceManager.getBytes(glyphDataId);
				glyphData[i] = data;
				flags[i] = (data[0] == 'A');
				dataIds[i] = ResourceManager.getValueAt(fontId, i, 1);
				int numChars = ResourceManager.readShortAt(data, 8);
				charCounts[i] = (short) numChars;
				charIndex[i] = new short[numChars];
				for (int j = 0; j < numChars; j++) {
					// Turns the stored relative offset into an absolute one past both tables; with
					// 3 glyphs the codes fill 12 to 17, the offsets 18 to 23, and glyph 1's record
					// begins at 24 plus the short read at 20.
					charIndex[i][j] = (short) (12 + (numChars << 2) + ResourceManager
							.readShortAt(data, 12 + ((numChars + j) << 1)));
				}
			}
		}
	}

	/**
	 * Only logs at level 0; the single early return is for an unloaded class, and callers index
	 * glyphData afterwards in every case.
	 */
	private static final void checkFont(int pt) {
		if (pt < 0) {
			Log.log("Illegal font indest " + pt, 0);
		}
		if (glyphData == null) {
			Log.log("Accessing bitmap font before initializing!",
					0);
			return;
		}
		if (glyphData[pt] == null) {
			Log.log("Font is not a bitmap font: " + pt, 0);
		}
	}

	public static final void drawText(Surface s, int font, int dataId, int x,
			int y, int anchor) {
		drawTextRange(s, font, dataId, 0, -1, x, y, anchor);
	}

	/**
	 * A negative len means through the end of the string; off + len is clamped to the string
	 * length.
	 */
	public static final void drawTextRange(Surface s, int font, int dataId,
			int off, int len, int x, int y, int anchor) {
		checkFont(font);
		byte[] glyphDef = glyphData[font];
		short numChars = charCounts[font];
		int ascent = glyphDef[4];
		String string;
		if ((string = FontSupport.getText(dataId)) == null) {
			Log.info("String with id: " + dataId + " is NULL!");
			return;
		}
		int strLen = string.length();
		// With off 2, len -1 and a 10-character string, len becomes 8 and lineLen 10.
		if (len < 0) {
			len = strLen - off;
		}
		int lineLen;
		if ((lineLen = off + len) > strLen) {
			lineLen = strLen;
		}
		// A null result means the range is 32 characters or longer and each glyph is looked up
		// again in the loop.
		short[] buf = buildIndices(numChars, glyphDef, string, off, lineLen);
		// Bit 1 centres and bit 8 right-aligns on the measured width; bits 0x20, 2 and 0x40 lift y
		// by the full height, half of it, or the height less byte 5.
		if (anchor != 0) {
			if ((anchor & 1) != 0) {
				x -= measureRange(font, string, off, lineLen, buf) >> 1;
			} else if ((anchor & 8) != 0) {
				x -= measureRange(font, string, off, lineLen, buf);
			}
			if ((anchor & 0x20) != 0) {
				y -= getHeight(font);
			} else if ((anchor & 2) != 0) {
				y -= getHeight(font) >> 1;
			} else if ((anchor & 0x40) != 0) {
				int height = getHeight(font);
				checkFont(font);
				y -= height - glyphData[font][5];
			}
		}
		// From here y is the baseline, since glyph rectangles are placed relative to it.
		y += ascent;
		int xMarker = glyphDef[7];
		int dataPt = dataIds[font];
		// The outer push gives every clipRect below a saved clip to start from; the matching pop
		// restores it after the last glyph.
		s.pushClip();
		for (int p = off; p < lineLen; p++) {
			int glyphChar;
			if (buf == null) {
				glyphChar = glyphIndexOf(numChars, glyphDef, string.charAt(p));
			} else {
				glyphChar = buf[p - off];
			}
			// -2 is a gap advanced by the fixed width, -3 draws nothing and does not advance.
			if (glyphChar == -2) {
				x += glyphDef[6] + xMarker;
			} else if (glyphChar == -1) {
				// unknown character: draw a placeholder box
				s.pushClip();
				// Nothing is drawn when the box lies wholly outside the clip; the colour is saved
				// and put back so later glyphs and callers keep theirs.
				if (s
						.clipRect(x, y - ascent, glyphDef[6],
								ascent)) {
					int c = s.getColor();
					s.setColor(0xffff0000);
					s.fillRect(x, y - ascent, glyphDef[6], ascent);
					s.setColor(0xffffff00);
					s.drawRect(x, y - ascent, glyphDef[6] - 1,
							ascent - 1);
					s.setColor(c);
				}
				s.popClip();
				x += glyphDef[6] + xMarker;
			} else if (glyphChar != -3) {
				int entryPt;
				int glyphInfo = charIndex[font][glyphChar];
				int advance = glyphDef[glyphInfo];
				int numRects = glyphDef[glyphInfo + 1];
				entryPt = glyphInfo + 2;
				int entrySize = (flags[font] == true ? 8 : 6);
				for (int i = 0; i < numRects; i++) {
					int sx, sy, ax, ay;
					int sw, sh;
					if (flags[font] == true) {
						// Big-endian 16-bit source coordinates; the offsets ax and ay stay signed
						// bytes while widths and heights are unsigned.
						sx = (glyphDef[entryPt] << 8)
								| (glyphDef[entryPt + 1] & 0xff);
						sy = (glyphDef[entryPt + 2] << 8)
								| (glyphDef[entryPt + 2 + 1] & 0xff);
						ax = glyphDef[entryPt + 4];
						ay = glyphDef[entryPt + 5];
						sw = glyphDef[entryPt + 6] & 0xff;
						sh = glyphDef[entryPt + 7] & 0xff;
					} else {
						sx = glyphDef[entryPt] & 0xff;
						sy = glyphDef[entryPt + 1] & 0xff;
						ax = glyphDef[entryPt + 2];
						ay = glyphDef[entryPt + 3];
						sw = glyphDef[entryPt + 4] & 0xff;
						sh = glyphDef[entryPt + 5] & 0xff;
					}
					int dx = x + ax;
					// The piece's bottom edge sits ay pixels above the baseline.
					int dy = y - sh - ay;
					if (s.clipRect(dx, dy, sw, sh)) {
						// The whole image is drawn shifted so that its source point (sx, sy) lands
						// on (dx, dy); the clip set just above limits it to sw by sh.
						s.drawImage(dataPt, dx - sx, dy - sy);
					}
					entryPt += entrySize;
				}
				x += advance + xMarker;
			}
		}
		s.popClip();
	}

	public static final int getHeight(int font) {
		checkFont(font);
		byte[] glyphDef = glyphData[font];
		// Sum of bytes 3, 4 and 5.
		return glyphDef[4] + glyphDef[5] + glyphDef[3];
	}

	public static final int getWidth(int font, String string) {
		return getWidthRange(font, string, 0, string.length());
	}

	/**
	 * off is not clamped; the width sums each glyph's advance plus byte 7, while gaps and unknown
	 * characters count byte 6 plus byte 7 and newlines count nothing.
	 */
	public static final int getWidthRange(int font, String string, int off,
			int len) {
		checkFont(font);
		int xPos = 0;
		int strLen = string.length();
		int lineLen;
		if ((lineLen = off + len) > strLen) {
			lineLen = strLen;
		}
		byte[] glyphDef = glyphData[font];
		short numChars = charCounts[font];
		int xMarker = glyphDef[7];
		short[] localCharIndex = charIndex[font];
		for (int i = off; i < lineLen; i++) {
			int glyphChar;
			if ((glyphChar = glyphIndexOf(numChars, glyphDef, string
					.charAt(i))) == -1 || glyphChar == -2) {
				xPos += glyphDef[6] + xMarker;
				continue;
			}
			if (glyphChar == -3) {
				continue;
			}
			int glyphInfo = localCharIndex[glyphChar];
			int advance = glyphDef[glyphInfo];
			xPos += advance + xMarker;
		}
		return xPos;
	}

	/**
	 * Same sum as getWidthRange, but reuses the indices in buf when given; buf is indexed from 0
	 * for position off.
	 */
	private static final int measureRange(int font, String s, int off,
			int lineLen, short[] buf) {
		int xPos = 0;
		byte[] glyphDef = glyphData[font];
		short numChars = charCounts[font];
		byte[] gDef2, gD3;
		int xMarker = (gD3 = gDef2 = glyphDef)[7];
		short[] localCharIndex = charIndex[font];
		if (buf == null) {
			for (int i = off; i < lineLen; i++) {
				int glyphChar;
				if ((glyphChar = glyphIndexOf(numChars, gDef2, s
						.charAt(i))) == -1 || glyphChar == -2) {
					xPos += gD3[6] + xMarker;
					continue;
				}
				if (glyphChar == -3) {
					continue;
				}
				xPos += gDef2[localCharIndex[glyphChar]]
						+ xMarker;
			}
		} else {
			for (int i = off; i < lineLen; i++) {
				int glyphChar;
				if ((glyphChar = buf[i - off]) == -1 || glyphChar == -2) {
					xPos += gD3[6] + xMarker;
					continue;
				}
				if (glyphChar == -3) {
					continue;
				}
				xPos += gDef2[localCharIndex[glyphChar]]
						+ xMarker;
			}
		}
		return xPos;
	}

	/**
	 * Returns the glyph index, -1 when the code is absent, -2 for codes 147 and 32, and -3 for a
	 * newline.
	 */
	private static final int glyphIndexOf(int numChars, byte[] glyphDef, char ch) {
		switch (ch) {
		case 147:
		case 32:
			return -2;
		case '\n':
			return -3;
		}
		// binary search over the sorted character codes
		int l = 0;
		int r = numChars;
		// Codes 65, 66, 70 with ch 70: m 1 gives 66, so l becomes 2; m 2 gives 70, returning 2.
		while (l < r) {
			int m = (l + r) >> 1;
			int offset = 12 + (m << 1);
			int c = ((glyphDef[offset] & 0xff) << 8)
					| (glyphDef[offset + 1] & 0xff);
			if (c < ch) {
				l = m + 1;
			} else if (c > ch) {
				r = m;
			} else {
				return m;
			}
		}
		return -1;
	}

	private static final short[] buildIndices(int numChars, byte[] glyphDef,
			String s, int off, int lineLen) {
		// Only ranges shorter than the 32-entry scratch are cached; longer ones return null.
		if ((lineLen - off) < scratch.length) {
			int j = 0;
			for (int i = off; i < lineLen; i++) {
				scratch[j++] = (short) glyphIndexOf(numChars, glyphDef, s
						.charAt(i));
			}
			return scratch;
		}
		return null;
	}

}
