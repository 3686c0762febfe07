/*
 * Gives a new Level over a Graphics on each call, as Emu.frame uses it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Gfx {

    public static Level wrap(Graphics g) {
        return new Level(g);
    }
}
