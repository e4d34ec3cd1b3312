/*
 * Contract for a surface that receives a game and supplies Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface CanvasImpl {
	void setGame(Game game);

	Graphics obtainGraphics();
}
