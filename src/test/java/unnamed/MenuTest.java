/*
 * Plays the start screens and the main menu of one emulated game, with tests run in name order so
 * that each test starts where the one before left the game. The title (state 1) leads to the sound
 * question (2), then a key screen (3), then the menu (4), where help is state 6 and about is state
 * 5. The tests read fields and music players by reflection through Emu, and press keys by their
 * codes. The last test ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start and the main menu, played in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Emu.get reads a static field when its owner is a String class name.
     */
    private static final String GS = "unnamed.GameScreen";

    /**
     * The game is started once for all the tests, since Emu allows one game per JVM.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /**
     * Up (-1) while the cursor is below item and down (-2) while it is above, at most 6 presses
     * each, so a cursor that stops moving cannot loop forever.
     */
    private static void moveCursorTo(int item) throws Exception {
        for (int i = 0; i < 6 && Emu.getInt(Emu.screen, "cursorMain") > item; i++) {
            Emu.press(-1);
        }
        for (int i = 0; i < 6 && Emu.getInt(Emu.screen, "cursorMain") < item; i++) {
            Emu.press(-2);
        }
    }

    /**
     * Player 0 of sounds is the music the menu tests check.
     */
    private static int musicState() throws Exception {
        return ((Player[]) Emu.get(GS, "sounds"))[0].getState();
    }

    /**
     * True when any pixel of rows fromY to toY - 1, across the 240-pixel frame, is pure white;
     * Emu.pixel masks off alpha.
     */
    private static boolean whiteRows(Image frame, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < 240; x++) {
                if (Emu.pixel(frame, x, y) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_titleThenSoundQuestionThenMenuWithMusic() throws Exception {
        Emu.waitState(1);
        Emu.waitState(2);
        assertTrue(Emu.getInt(Emu.screen, "stateTimer") > 30);
        // Left soft answers the sound question, leaving music on.
        Emu.press(-6);
        Emu.waitState(3);
        assertEquals(Boolean.TRUE, Emu.get(GS, "musicOn"));
        // 53 is digit 5, which Input also maps to fire; it leaves the key screen, and music 0
        // starts with the menu.
        Emu.press(53);
        Emu.waitState(4);
        assertEquals(0, Emu.getInt(GS, "musicId"));
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void b_cursorStaysOnTheSixItemsAndItemTwoTogglesMusic() throws Exception {
        // Seven downs stop at item 5 and seven presses of digit 2 (up) stop at item 0, so the
        // cursor does not wrap.
        for (int i = 0; i < 7; i++) {
            Emu.press(-2);
        }
        assertEquals(5, Emu.getInt(Emu.screen, "cursorMain"));
        for (int i = 0; i < 7; i++) {
            Emu.press(50);
        }
        assertEquals(0, Emu.getInt(Emu.screen, "cursorMain"));
        moveCursorTo(2);
        // Fire on item 2 turns music off and stops the player; left soft then turns both back on.
        Emu.press(-5);
        assertEquals(Boolean.FALSE, Emu.get(GS, "musicOn"));
        assertFalse(musicState() == Player.STARTED);
        Emu.press(-6);
        assertEquals(Boolean.TRUE, Emu.get(GS, "musicOn"));
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void c_helpScrollsAndRightSoftReturns() throws Exception {
        moveCursorTo(3);
        Emu.press(-5);
        Emu.waitState(6);
        int y = Emu.getInt(GS, "scrollY");
        Thread.sleep(300);
        // scrollY falls over 300 ms, so the help text scrolls up.
        assertTrue(Emu.getInt(GS, "scrollY") < y);
        assertEquals("-\u5e2e\u52a9-", ((String[]) Emu.get(GS, "scrollLines"))[0]);
        // The text is drawn where it has scrolled to, and nothing above it.
        Emu.set(GS, "gamePaused", Boolean.TRUE);
        // Pausing holds scrollY still between reading it and drawing the frame.
        y = Emu.getInt(GS, "scrollY");
        Image frame = Emu.frame();
        Emu.set(GS, "gamePaused", Boolean.FALSE);
        assertTrue(y > 20);
        assertTrue(whiteRows(frame, y, y + Emu.getInt(GS, "lineHeight")));
        // Stops one row above y, so only rows wholly above the text must be free of white.
        assertFalse(whiteRows(frame, 0, y - 1));
        // Right soft leaves help for the menu and ends the scroll.
        Emu.press(-7);
        Emu.waitState(4);
        assertEquals(Boolean.FALSE, Emu.get(GS, "scrollActive"));
    }

    @Test
    public void d_aboutScrollsAndRightSoftReturns() throws Exception {
        moveCursorTo(4);
        Emu.press(-5);
        Emu.waitState(5);
        assertEquals("\u5173\u4e8e", ((String[]) Emu.get(GS, "scrollLines"))[0]);
        Emu.press(-7);
        Emu.waitState(4);
    }

    @Test
    public void e_newGameShowsTheOfferAndStaysUnpaid() throws Exception {
        moveCursorTo(0);
        Emu.press(-5);
        Display display = Display.getDisplay(Emu.midlet);
        Thread.sleep(300);
        Displayable offer = display.getCurrent();
        assertTrue(offer instanceof Alert);
        // indexOf above 0 requires the asserted text after the start of the offer.
        assertTrue(((Alert) offer).getString().indexOf("5\u5143") > 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, offer);
        Thread.sleep(300);
        assertEquals(Emu.screen, display.getCurrent());
        assertEquals(4, Emu.getInt(Emu.screen, "currentState"));
        assertEquals(Boolean.FALSE, Emu.get(Emu.screen, "newGame"));
        // Item 1 with no save goes the same way.
        Emu.press(-7);
        Emu.press(-2);
        Emu.press(-5);
        Thread.sleep(300);
        assertTrue(display.getCurrent() instanceof Alert);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
        Thread.sleep(300);
        assertEquals(4, Emu.getInt(Emu.screen, "currentState"));
        Emu.press(-7);
    }

    @Test
    public void f_hidingPausesAndRightSoftResumes() throws Exception {
        // A hide and show pauses the game; fire leaves it paused and only right soft resumes it
        // and the music.
        Emu.call(Emu.screen, "hideNotify", new Object[0]);
        Emu.call(Emu.screen, "showNotify", new Object[0]);
        assertEquals(Boolean.TRUE, Emu.get(Emu.screen, "paused"));
        assertFalse(musicState() == Player.STARTED);
        Emu.press(-5);
        assertEquals(Boolean.TRUE, Emu.get(Emu.screen, "paused"));
        Emu.press(-7);
        assertEquals(Boolean.FALSE, Emu.get(Emu.screen, "paused"));
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        moveCursorTo(5);
        Emu.press(-5);
        // Waits up to 5 seconds, 100 times 50 ms, for the emulator to drop this MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Emu.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Emu.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(Boolean.TRUE, Emu.get(Emu.screen, "exitRequested"));
    }
}
