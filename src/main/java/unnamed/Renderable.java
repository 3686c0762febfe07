package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that Input.paint draws: wrapGraphics gives the Level over the canvas Graphics, and draw
 * draws the frame through both.
 */
public interface Renderable {

    void draw(Level level, Graphics graphics);

    Level wrapGraphics(Graphics g);
}
