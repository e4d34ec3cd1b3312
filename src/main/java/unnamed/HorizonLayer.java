/*
 * Draws a ridge as a layer. draw walks consecutive x, y pairs in ridgeHeights, which hold fixed
 * point values with 10 fraction bits. For each visible column it interpolates the ridge height and
 * drops a vertical line to the buffer bottom, or fills a rectangle instead in a marked 32-column
 * strip, then draws a one-column image region. resize must run first, since it sets the strip
 * width, mask, shift and buffer height that draw reads.
 */
package unnamed;

public final class HorizonLayer implements Layer
{
    public int[]         ridgeHeights;
    public Track         track;
    public Rect          position;
    public int           stripWidth;
    public int           textureWidth;
    public byte[]        colorIndices;
    public short[]       gapMarkers;
    private int          gapShift;
    public int           gapMask;
    public int           lineOffset;
    public int           fillColor;
    public boolean       filled;
    public int           lineColor;
    private int          bufferHeight;

    /**
     * Strip width is always 32, whatever the argument. gapMask 31 finds each strip's first column,
     * and gapShift, from FixedMath.highestBit, maps a column to its gapMarkers entry.
     */
    public final void resize(int unused, int height) {
        this.stripWidth = 32;
        int size = stripWidth;
        gapShift = FixedMath.highestBit(size);
        gapMask = size - 1;
        bufferHeight = height;
    }

    /** Draw layer to graphics, possibly clipping. */
    public final void draw(Surface gc, int clipX0, int clipY0, int x0, int y0, int width, int height) {
        gc.pushClip();
        gc.setClip(clipX0, clipY0, width, height);
        if (filled) {
            gc.setColor(0);
            gc.fillRect(clipX0, clipY0, width, height);
        }
        int length = ridgeHeights.length;
        int[] ridgeHeights = this.ridgeHeights;
        byte[] colorIndices = this.colorIndices;
        // The track segment at x0, shifted to 10 fraction bits, is doubled into a pair index. The
        // next line keeps it at least 2 so that the starting pair before it exists.
        int offset = track.findSegment(x0 << 10) << 1;
        if (offset < 2) offset = 2;
        int relX = clipX0 - x0, relY = clipY0 - y0;
        gc.setColor(lineColor);
        int rx0 = ridgeHeights[offset - 2] >> 10;
        int ry0 = ridgeHeights[offset - 1] >> 10;
        // paused carries across columns and segments, so a marked strip suppresses the lines until
        // the next strip start.
        boolean paused = false;
        for (int j = offset; j < length; j += 2) {
            int rx1 = rx0, ry1 = ry0;
            rx0 = ridgeHeights[j] >> 10;
            ry0 = ridgeHeights[j + 1] >> 10;
            int clipx0 = rx1, clipx1 = rx0;
            if (clipx0 + relX < clipX0) clipx0 = clipX0 - relX;
            if (clipx1 + relX > clipX0 + width) clipx1 = clipX0 + width - relX;
            // prepared and hoisted field access
            int gapMask;
            int bufferHeight = this.bufferHeight;
            int gapShift = this.gapShift;
            int stripWidth = this.stripWidth;
            int lineOffset = this.lineOffset;
            int fillColor = this.fillColor;
            short[] gapMarkers = this.gapMarkers;
            // Interpolation uses 10 fraction bits. With rx1 0, rx0 4, ry1 10, ry0 18 and i 2,
            // (2<<10)/4 is 512, times 8 is 4096, and shifting back gives 4, so y is 14.
            for (int i = clipx0; i < clipx1; ++i) {
                // y = interpolated y
                int y = ry1 + (((i - rx1) << 10) / (rx0 - rx1) * (ry0 - ry1) >> 10);
                int x = i + relX;
                int y0p = y + relY;
                // draw gap strip at the start of each strip, if marked
                if ((i & (gapMask = this.gapMask)) == 0) {
                    short h;
                    // -0x8000 marks no gap; any other value is a strip top, filled down to
                    // bufferHeight in lineColor.
                    if ((paused = (h = gapMarkers[i >> gapShift]) != -0x8000)) {
                        int gy = h + relY - 1;
                        int gh = bufferHeight - gy;
                        if (gh > 0) {
                            gc.fillRect(x, gy, stripWidth, gh);
                        }
                    }
                }
                // draw vertical line below the ridge when no gap strip is active
                if (!paused) {
                    int ly = y0p + lineOffset;
                    int lh = bufferHeight - ly;
                    if (lh > 0) {
                        gc.drawLine(x, ly, x, ly + lh);
                    }
                }
                // draw the column's glyph
                int height2 = colorIndices[i] & 0xFF;
                gc.drawImageRegion(fillColor, x, y0p, height2, 0, 1, lineOffset);
            }
            // done once past the right edge
            if (rx0 > x0 + width) break;
        }
        gc.popClip();
    }
}
