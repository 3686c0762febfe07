package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the start and the menus rest on, on a started game that stays on its title.
 */
public class RulesTest {

    private static final String GS = "unnamed.GameScreen";

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.waitState(1);
        // The loop stops polling keys and loading, so the test has Input and the readers to itself.
        Emu.set(GS, "gamePaused", Boolean.TRUE);
        Thread.sleep(200);
    }

    private static int entryId(String file, int entry) throws Exception {
        DataInputStream in = (DataInputStream) Emu.call(GS, "openIndexedStream", new Object[]{file, new Integer(entry)});
        int id = in.readUnsignedShort();
        Emu.call(GS, "closeStream", new Object[]{in});
        return id;
    }

    @Test
    public void packedReaderFollowsReferencesAndWalksBackOverMinusOneEnds() throws Exception {
        // a.bin: entries 5..19 refer to entry 0 and end at -1, 21 and 23 refer to 20.
        assertEquals(0, entryId("/a.bin", 0));
        assertEquals(4, entryId("/a.bin", 4));
        assertEquals(0, entryId("/a.bin", 7));
        assertEquals(20, entryId("/a.bin", 20));
        assertEquals(20, entryId("/a.bin", 21));
        assertEquals(34, entryId("/a.bin", 34));
        // sd.bin: seven tracks back to back; the length comes from consecutive ends.
        for (int track = 0; track < 7; track++) {
            DataInputStream in = (DataInputStream) Emu.call(GS, "openIndexedStream",
                    new Object[]{"/sd.bin", new Integer(track)});
            int length = ((Integer) Emu.call(GS, "entryLength", new Object[]{new Integer(track)})).intValue();
            byte[] data = new byte[length];
            in.readFully(data);
            assertEquals(7, Emu.getInt(GS, "indexCount"));
            assertEquals("MThd", new String(data, 0, 4, "ISO-8859-1"));
            assertEquals("\u00ff/\u0000", new String(data, length - 3, 3, "ISO-8859-1"));
            Emu.call(GS, "closeStream", new Object[]{in});
        }
    }

    @Test
    public void textWrapBreaksAtTheBreakCharAndBeforeTheWidth() throws Exception {
        Font font = Font.getFont(0, 0, 8);
        int w = font.charWidth('\u4e2d');
        String[] lines = (String[]) Emu.call("unnamed.TextWrap", "wrap",
                new Object[]{"\u4e2d\u4e2d\u4e2d^^ab^", font, new Integer(w * 2), new Character('^')});
        assertArrayEquals(new String[]{"\u4e2d\u4e2d", "\u4e2d", "", "ab", ""}, lines);
        lines = (String[]) Emu.call("unnamed.TextWrap", "wrap",
                new Object[]{"\u4e2d\u4e2d", font, new Integer(w * 2 - 1), new Character('^')});
        assertArrayEquals(new String[]{"\u4e2d", "\u4e2d"}, lines);
        // A char wider than the width still gets a line of its own.
        lines = (String[]) Emu.call("unnamed.TextWrap", "wrap",
                new Object[]{"\u4e2d", font, new Integer(1), new Character('^')});
        assertArrayEquals(new String[]{"\u4e2d"}, lines);
    }

    private static boolean pressed(int mask) throws Exception {
        return ((Boolean) Emu.call("unnamed.Input", "isPressed", new Object[]{new Integer(mask)})).booleanValue();
    }

    private static void key(String event, int code) throws Exception {
        Emu.call(Emu.screen, event, new Object[]{new Integer(code)});
    }

    @Test
    public void inputShowsEachPressInOneFrameOnly() throws Exception {
        Emu.call("unnamed.Input", "clearKeys", new Object[0]);
        key("keyPressed", -5);
        assertFalse(pressed(16));
        Emu.call("unnamed.Input", "poll", new Object[0]);
        assertTrue(pressed(16));
        assertTrue(pressed(48));
        assertFalse(pressed(32));
        Emu.call("unnamed.Input", "poll", new Object[0]);
        assertFalse(pressed(16));
        // Held, and repeated with repeat off, it is not pressed again.
        key("keyRepeated", -5);
        Emu.call("unnamed.Input", "poll", new Object[0]);
        assertFalse(pressed(16));
        assertEquals(16, Emu.getInt("unnamed.Input", "held"));
        key("keyReleased", -5);
        assertEquals(0, Emu.getInt("unnamed.Input", "held"));
        // A press and release between two polls is still seen once; digits 4 and 7.
        key("keyPressed", 52);
        key("keyReleased", 52);
        key("keyPressed", 55);
        Emu.call("unnamed.Input", "poll", new Object[0]);
        assertTrue(pressed(1));
        assertTrue(pressed(128 << 7));
        assertTrue(pressed(2097151));
        assertFalse(pressed(2 | 4 | 8 | 16 | 32 | 64));
        // The soft keys, from the codes given without sign to the constructor.
        key("keyPressed", -7);
        Emu.call("unnamed.Input", "poll", new Object[0]);
        assertTrue(pressed(64));
        key("keyPressed", -6);
        Emu.call("unnamed.Input", "clearKeys", new Object[0]);
        Emu.call("unnamed.Input", "poll", new Object[0]);
        assertFalse(pressed(2097151));
        assertEquals(0, Emu.getInt("unnamed.Input", "held"));
    }
}
