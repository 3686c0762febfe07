package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet. It creates the one GameScreen, which runs the game on its own thread, and shows it.
 */
public class Main extends MIDlet {

    public static GameScreen instance;

    /**
     * Runs first in the GameScreen constructor, before any data is read. Nothing needs preparing
     * on this host.
     */
    public static void prepare() {
    }

    /**
     * startApp runs again after pauseApp, so the screen is created only once.
     */
    protected void startApp() {
        if (instance == null) {
            instance = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called once the game loop has ended; the MIDlet ends.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
