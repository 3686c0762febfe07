package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that turns keys into bit masks: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft, 64
 * right soft, 128 << n for digit n, 131072 for '*' and 262144 for '#'. Digits 4, 6, 2, 8 and 5 also
 * act as left, right, up, down and fire. Key events arrive on the event thread and are latched;
 * poll, once a frame, hands the presses since the last poll to isPressed for that frame only, so a
 * press is seen in exactly one frame. held keeps the keys that are down.
 */
public class Input extends Canvas {

    public static int held;
    private static int latched;
    private static int pressed;
    private static boolean repeat;
    private final int leftSoftKey;
    private final int rightSoftKey;

    /**
     * Takes the soft key codes without their sign: 6 and 7 stand for the codes -6 and -7.
     */
    public Input(int leftSoft, int rightSoft) {
        leftSoftKey = -leftSoft;
        rightSoftKey = -rightSoft;
    }

    /**
     * With repeat on, a key held down is pressed again with each repeat event.
     */
    public static void setRepeat(boolean on) {
        repeat = on;
    }

    public static synchronized void clearKeys() {
        latched = 0;
        pressed = 0;
        held = 0;
    }

    public static synchronized void poll() {
        pressed = latched;
        latched = 0;
    }

    /**
     * True when any key of mask was pressed before the last poll.
     */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    protected void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (Input.class) {
            latched |= mask;
            held |= mask;
        }
    }

    protected void keyRepeated(int keyCode) {
        if (repeat) {
            keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (Input.class) {
            held &= ~mask;
        }
    }

    protected void paint(Graphics g) {
        Renderable r = (Renderable) this;
        r.draw(r.wrapGraphics(g), g);
    }

    private int maskOf(int keyCode) {
        if (keyCode == leftSoftKey) {
            return 32;
        }
        if (keyCode == rightSoftKey) {
            return 64;
        }
        switch (keyCode) {
            case -1: return 4;
            case -2: return 8;
            case -3: return 1;
            case -4: return 2;
            case -5: return 16;
            case 42: return 131072;
            case 35: return 262144;
            case 50: return 4 | 128 << 2;
            case 52: return 1 | 128 << 4;
            case 53: return 16 | 128 << 5;
            case 54: return 2 | 128 << 6;
            case 56: return 8 | 128 << 8;
            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    return 128 << keyCode - 48;
                }
                return 0;
        }
    }
}
