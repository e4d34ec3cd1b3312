/*
 * Drawing target used by BitmapFont and implemented by PaintContext: a clip stack, an origin
 * stack, colour and font state, image, frame, text and line drawing, and lazily created layers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Surface {

	void bind(Graphics g);

	void pushClip();

	/**
	 * BitmapFont relies on a false result to skip pieces and boxes that fall outside the clip.
	 */
	boolean clipRect(int x, int y, int w, int h);

	void popClip();

	void drawImage(int dataId, int x, int y);

	void drawBitmap(int dataId, int x, int y, int anchor);

	void drawImageRegion(int dataId, int x, int y, int sx, int sy, int sw, int sh);

	void warnScaled();

	void drawFrame(int dataId, int x, int y, int frame);

	void drawFrameAligned(int dataId, int x, int y, int frame, int anchor);

	void warnAlpha();

	int setColor(int color);

	int getColor();

	void setFont(int font);

	int getFontId();

	void drawLine(int x1, int y1, int x2, int y2);

	void drawRect(int x, int y, int w, int h);

	void fillRect(int x, int y, int w, int h);

	void setClip(int x, int y, int w, int h);

	void pushOrigin();

	void popOrigin();

	void setOrigin(int x, int y);

	void translate(int dx, int dy);

	Point getOrigin();

	void drawString(int dataId, int x, int y, int anchor);

	void drawLines(int dataId, short[] lines, int x, int y, int anchor);

	int createImageResource(int imageId, int type, int w, int h);

	Surface getLayer(int layer);

	void onReset();

}
