/*
 * Fills the whole clipped region with one fixed color, then restores the surface's previous color
 * and clip; resize ignores its arguments.
 */
package unnamed;

public final class RectFiller implements Layer {
    public RectFiller() {
    }

    public final void resize(int width, int height) {
    }

    public final void draw(Surface gc, int x, int y, int xp, int yp, int width, int height)
    {
        gc.pushClip();
        gc.setClip(x, y, width, height);
        int c = gc.getColor();
        gc.setColor(9742791);
        gc.fillRect(x, y, width, height);
        gc.setColor(c);
        gc.popClip();
    }
}
