package unnamed;

/**
 * Tile map drawn from a wrapping tile buffer that is filled by layers.
 */
public final class TileMap
{
    public int             tilesAcross;
    public int             tilesDown;
    public int             scrollTileX;
    public int             scrollTileY;
    public int             pixelOffsetX;
    public int             pixelOffsetY;
    public int             viewX;
    public int             viewY;
    
    private int            bufferHandle;
    private int            bufferWidth;
    private int            bufferHeight;
    private Rect           viewport;
    private int            bufferMode;

    private Surface buffer;
    private Layer[]        layers;

    /**
     * Create empty tile map with room for two layers.
     */
    public TileMap(int background, int tiles) { 
        // -1 means no image yet and is passed to createImageResource on the first allocation.
        bufferHandle = -1;
        viewport = new Rect();
        new Rect();
        layers = new Layer[2];
        bufferMode = 1;
    }

    /** Set layer. */
    public final void setLayer(int index, Layer layer) {
        layers[index] = layer;
        // bufferHeight is 0 until setViewport runs. setViewport resizes every layer again whenever
        // the buffer changes.
        layer.resize(32, bufferHeight);
    }

    /** Set active viewport, reallocating the tile buffer when its size changes. */
    public final void setViewport(Surface gc, int x, int y, int width, int height) {
        viewport.set(x, y, width, height);
        // One spare tile in each direction covers a view scrolled by part of a tile. Example:
        // width 100 gives 4 + 1 = 5 tiles, a 160 pixel buffer.
        tilesAcross = (width + 31) / 32 + 1;
        tilesDown = (height + 31) / 32 + 1;
        int newW = tilesAcross << 5;
        int newH = tilesDown << 5;
        if (newW != bufferWidth || newH != bufferHeight)
        {
            bufferWidth = newW;
            bufferHeight = newH;
            bufferHandle = gc.createImageResource(bufferHandle, bufferMode, bufferWidth, bufferHeight);
            buffer = gc.getLayer(bufferHandle);
            for (int i = 0, n = layers.length; i < n; ++i) {
                Layer l = layers[i];
                if (l != null) {
                    l.resize(32, bufferHeight);
                }
            }
        }
        // Invalidated on every call, even when the size is unchanged.
        invalidate();
    }

    /** Invalidate entire image buffer to force rebuilt on next draw. */
    public final void invalidate() {
        scrollTileX = -0x8000;
        scrollTileY = -0x8000;
    }

    /** Draw all layers into the tile buffer; arguments are given in tiles. */
    public void drawLayers(int cx0, int cy0, int cx1, int cy1, int cx2, int cy2) {
        int x0 = cx0 << 5;
        int y0 = cy0 << 5;
        int x1 = cx1 << 5;
        int y1 = cy1 << 5;
        int x2 = cx2 << 5;
        int y2 = cy2 << 5;
        // Every entry of layers must be set, because nulls are not skipped here.
        for (int i = 0, n = layers.length; i < n; ++i) {
            layers[i].draw(buffer, x0, y0, x1, y1, x2, y2);
        }
    }
    
    /** Draw the wrapping tile buffer in four parts, clipped to the viewport. */
    public void draw(Surface gc) {
        // Java's % keeps the sign of scrollTileX, so a negative result is moved into 0 to
        // tilesAcross - 1. Example: scrollTileX -7 with tilesAcross 5 gives -2, then 3, and x0 =
        // 2.
        int sx = scrollTileX % tilesAcross;
        if (sx < 0) sx += tilesAcross;
        int x0 = tilesAcross - sx;
        int sy = scrollTileY % tilesDown;
        if (sy < 0) sy += tilesDown;
        int y0 = tilesDown - sy;
        gc.pushClip();
        gc.clipRect(viewport.left, viewport.top, viewport.getWidth(), viewport.getHeight());
        gc.pushClip();
        // The buffer wraps. Buffer tiles from sx, sy onward fill the top left of the view, and the
        // other calls fill the rest from the buffer's wrapped start.
        drawTileRegion(gc, sx, sy, 0, 0, x0, y0);
        drawTileRegion(gc, sx, 0, 0, y0, x0, sy);
        drawTileRegion(gc, 0, 0, x0, y0, sx, sy);
        drawTileRegion(gc, 0, sy, x0, 0, sx, y0);
        gc.popClip();
        gc.popClip();
    }

    /** Draw a part of the buffered tile image. */
    private void drawTileRegion(Surface gc, int px0, int py0, int sx, int sy, int width, int height) {
        // A part is empty when sx or sy is 0, which happens when the scroll is a multiple of the
        // buffer size.
        if (width == 0 || height == 0) return;
        int ox = (sx << 5) - pixelOffsetX + viewport.left;
        int oy = (sy << 5) - pixelOffsetY + viewport.top;
        width <<= 5; height <<= 5;
        int ox0 = px0 << 5, oy0 = py0 << 5;
        if (gc.clipRect(ox, oy, width, height)) {
            // Shifting by ox0, oy0 puts buffer tile px0, py0 at ox, oy; the clip rectangle bounds
            // the part shown.
            gc.drawImage(bufferHandle, ox - ox0, oy - oy0);
        }
    }
}
