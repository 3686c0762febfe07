package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator in this JVM, presses its keys and reads its classes by
 * reflection through the emulator's class loader. One game per JVM.
 */
final class Emu {

    static MIDlet midlet;
    static Object screen;

    static void start() throws Exception {
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "game.Main"});
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get("game.Main", "instance");
    }

    /**
     * Starts the game and answers the start screens: sound on, any key, then the main menu.
     */
    static void startToMenu() throws Exception {
        start();
        waitState(2);
        press(-6);
        waitState(3);
        press(35);
        waitState(4);
    }

    /**
     * Makes the purchase stand-in answer paid, as only a test may, and starts a new game.
     */
    static void startPaidGame() throws Exception {
        startToMenu();
        set(get(screen, "promo"), "shown", Boolean.TRUE);
        press(-5);
        enterLevel();
    }

    /**
     * Waits for the level to be shown: the switch to state 10 done and the fade-in over.
     */
    static void enterLevel() throws Exception {
        waitState(10);
        waitFor(screen, "inTransition", Boolean.FALSE);
        waitFor("unnamed.GameScreen", "fadeActive", Boolean.FALSE);
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static void press(int code) throws Exception {
        hold(code, 80);
    }

    static void hold(int code, long millis) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        Thread.sleep(millis);
        d.keyReleased(code);
        Thread.sleep(150);
    }

    static void waitState(int state) throws Exception {
        waitFor(screen, "currentState", new Integer(state));
    }

    /**
     * Waits up to 10 seconds for a field to hold a value, and fails with what it holds if it does
     * not.
     */
    static void waitFor(Object owner, String field, Object value) throws Exception {
        Object now = null;
        for (int i = 0; i < 200; i++) {
            now = get(owner, field);
            if (value.equals(now)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(field + " is " + now + ", not " + value);
    }

    /**
     * owner is an object, or a class name for a static field.
     */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    /**
     * Calls the method of that name and argument count; owner as for get.
     */
    static Object call(Object owner, String name, Object[] args) throws Exception {
        Class c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object actor(int slot) throws Exception {
        return ((Object[]) get("unnamed.GameScreen", "actors"))[slot];
    }

    /**
     * Draws one frame of the screen into an image, as the canvas paint does.
     */
    static Image frame() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        call(screen, "draw", new Object[]{call("unnamed.Gfx", "wrap", new Object[]{g}), g});
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static Field field(Object owner, String name) throws Exception {
        Class c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
