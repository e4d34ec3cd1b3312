package unnamed;

/**
 * A layer that can draw a clipped region of itself.
 */
public interface Layer {
    void resize(int width, int height);
    /**
     * x, y is the clip origin on gc, and x0, y0 is the layer coordinate drawn there.
     */
    void draw(Surface gc, int x, int y, int x0, int y0, int width, int height); 
}
