package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing surface over a Graphics. Transforms and anchors are those of Graphics.drawRegion; anchor 0
 * means TOP|LEFT.
 */
public final class Level {

    private final Graphics g;

    public Level(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int transform, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * Draws frame number frame of a sheet cut in frameW by frameH cells, counted row by row.
     */
    public void drawFrame(int frame, Image image, int x, int y, int transform, int anchor, int frameW, int frameH) {
        int cols = image.getWidth() / frameW;
        g.drawRegion(image, frame % cols * frameW, frame / cols * frameH, frameW, frameH, transform, x, y, anchor);
    }

    /**
     * Draws each char of text as the glyph at its index in charset, glyphW pixels apart. With
     * width above 0 the text is right-aligned in width glyphs; with 0 it starts at x. style is 3
     * for every caller and changes nothing.
     */
    public void drawDigits(Image image, String text, String charset, int x, int y, int glyphW, int glyphH,
            int anchor, int style, int width) {
        if (width > 0) {
            x += (width - text.length()) * glyphW;
        }
        for (int i = 0; i < text.length(); i++) {
            drawFrame(charset.indexOf(text.charAt(i)), image, x + i * glyphW, y, 0, anchor, glyphW, glyphH);
        }
    }
}
