/*
 * Runs one paid game through saving at the save point, continuing from that save, finishing
 * chapter 1 and then the last chapter, entering a high score and dying. It then calls saveGame,
 * loadGame, the rank rule and the result rating directly. Tests run in name order, and each leaves
 * the screen in the state the next one expects. It borrows PlayTest's helpers for the player and
 * for placing actors, and it reads the record stores the game writes straight from RMS: xyzt for
 * the save and High_Point for the scores.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save, continue, chapter end, high scores and game over, in order on one game. Scene slots as in
 * PlayTest; the save point is slot 2 and the exit slot 6.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static final String GS = "unnamed.GameScreen";
    private static final String ACTOR = "unnamed.Actor";

    @BeforeClass
    public static void start() throws Exception {
        Emu.startPaidGame();
        // The enemies are parked at once so none hurts the player during the save steps.
        PlayTest.sendEnemiesAway();
    }

    private static Object player() throws Exception {
        return PlayTest.player();
    }

    private static DataInputStream record(String store) throws Exception {
        // Opening with false never creates the store, so a missing store throws; record 1 holds
        // all the saved data.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Walks onto the exit of the chapter: the foot point inside its box.
     */
    private static void touchExit() throws Exception {
        Object exit = Emu.actor(6);
        PlayTest.place(player(), Emu.getInt(exit, "posX"), Emu.getInt(exit, "posY") - 10);
    }

    @Test
    public void a_fireBesideTheSavePointAsksThenSaves() throws Exception {
        Object save = Emu.actor(2);
        // 14 px right of the save point, at its height, is near enough for fire to use it.
        PlayTest.place(player(), Emu.getInt(save, "posX") + 14, Emu.getInt(save, "posY"));
        // Lowering health and mana shows later that saving refills them to 100 and 60.
        Emu.set(player(), "health", new Integer(50));
        Emu.set(player(), "mana", new Integer(10));
        Emu.press(-5);
        // Fire opens the prompt (state 33, saveState 1), and -7 declines, back to play with no
        // save written.
        Emu.waitState(33);
        assertEquals(1, Emu.getInt(GS, "saveState"));
        Emu.press(-7);
        Emu.waitState(10);
        assertEquals(Boolean.FALSE, Emu.call(GS, "hasSave", new Object[0]));
        Emu.press(-5);
        Emu.waitState(33);
        // Asked again, -6 accepts, which sets saveState to 2.
        Emu.press(-6);
        Emu.waitFor(GS, "saveState", new Integer(2));
        assertEquals(100, Emu.getInt(player(), "health"));
        assertEquals(60, Emu.getInt(player(), "mana"));
        DataInputStream in = record("xyzt");
        // The record opens with the chapter index 0 and then the player's x and y, as ints.
        assertEquals(0, in.readInt());
        assertEquals(Emu.getInt(player(), "posX"), in.readInt());
        assertEquals(Emu.getInt(player(), "posY"), in.readInt());
        Emu.waitState(10);
        assertEquals(Boolean.TRUE, Emu.get(GS, "saveFinished"));
    }

    @Test
    public void b_continueLoadsTheSave() throws Exception {
        int x = Emu.getInt(player(), "posX");
        int y = Emu.getInt(player(), "posY");
        // The score and the place change after saving, so continuing must bring back the saved
        // place and the saved score 0.
        Emu.set(player(), "score", new Integer(700));
        PlayTest.place(player(), 400, 400);
        Emu.press(-6);
        // The menu's third item leads to state 4, as in PlayTest, where down and fire pick
        // continue.
        Emu.waitState(20);
        for (int i = 0; i < 3; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        Emu.waitState(4);
        Emu.press(-2);
        Emu.press(-5);
        Emu.enterLevel();
        assertEquals(x, Emu.getInt(player(), "posX"));
        assertEquals(y, Emu.getInt(player(), "posY"));
        assertEquals(0, Emu.getInt(player(), "score"));
        assertEquals(100, Emu.getInt(player(), "health"));
        assertEquals(60, Emu.getInt(player(), "mana"));
        assertEquals(10, Emu.getInt(player(), "attackPower"));
    }

    @Test
    public void c_exitShowsResultsThenTheNextChapter() throws Exception {
        // With 30 kills, 20 combos and a score of 1000, the exit bonus brings the score to 1130.
        Emu.set(ACTOR, "killCount", new Integer(30));
        Emu.set(ACTOR, "comboCount", new Integer(20));
        Emu.set(player(), "score", new Integer(1000));
        Emu.set(player(), "health", new Integer(80));
        touchExit();
        Emu.waitState(13);
        assertEquals(1130, Emu.getInt(player(), "score"));
        Thread.sleep(200);
        // On the results screen (state 13) the shown score counts up; fire jumps it to 1130 and
        // health 80 in phase 1.
        assertTrue(Emu.getInt(Emu.screen, "shownScore") > 1000);
        Emu.press(-5);
        assertEquals(1, Emu.getInt(Emu.screen, "resultPhase"));
        assertEquals(1130, Emu.getInt(Emu.screen, "shownScore"));
        assertEquals(80, Emu.getInt(Emu.screen, "shownHealth"));
        Emu.press(-5);
        Emu.enterLevel();
        assertEquals(1, Emu.getInt(GS, "chapter"));
        assertEquals(56, Emu.getInt(player(), "posX"));
        assertEquals(420, Emu.getInt(player(), "posY"));
        // The score carries into chapter index 1 while kills reset, and the save record's first
        // int now holds chapter 1.
        assertEquals(1130, Emu.getInt(player(), "score"));
        assertEquals(0, Emu.getInt(ACTOR, "killCount"));
        assertEquals(1, record("xyzt").readInt());
    }

    @Test
    public void d_lastExitRanksTheScoreAndSavesTheName() throws Exception {
        for (int slot = 3; slot <= 5; slot++) {
            PlayTest.place(Emu.actor(slot), 20, 20);
        }
        Emu.set(player(), "score", new Integer(3000));
        touchExit();
        Emu.waitState(12);
        // Touching the last exit with 3000 leads to name entry (state 12); 3000 goes in at index 2
        // and the lower scores shift down.
        assertEquals(2, Emu.getInt(Emu.screen, "rankIndex"));
        assertArrayEquals(new int[]{10000, 5000, 3000, 2500, 1000}, (int[]) Emu.get(GS, "highScores"));
        // Down is one of the keys of mask 62, which moves the letter on.
        Emu.press(-2);
        // -7 ends the entry; the store holds five ints and then names, and the one down press made
        // the third name BAA.
        Emu.press(-7);
        Emu.waitState(4);
        DataInputStream in = record("High_Point");
        assertEquals(10000, in.readInt());
        assertEquals(5000, in.readInt());
        assertEquals(3000, in.readInt());
        in.readInt();
        in.readInt();
        in.readUTF();
        in.readUTF();
        assertEquals("BAA", in.readUTF());
    }

    @Test
    public void e_healthAtZeroIsGameOverWithItsTrack() throws Exception {
        Emu.press(-5);
        Emu.enterLevel();
        // At health 1, an enemy 10 px to the right ends the game (state 34); health reads 0, not
        // below, and track 6 plays.
        Emu.set(player(), "health", new Integer(1));
        PlayTest.place(Emu.actor(3), Emu.getInt(player(), "posX") + 10, Emu.getInt(player(), "posY"));
        Emu.waitState(34);
        assertEquals(0, Emu.getInt(player(), "health"));
        assertEquals(6, Emu.getInt(GS, "musicId"));
        assertNotNull(((Object[]) Emu.get(GS, "imageCache"))[24]);
        // Fire leaves for state 4, and music stops at 0.
        Emu.press(-5);
        Emu.waitState(4);
        assertEquals(0, Emu.getInt(GS, "musicId"));
    }

    @Test
    public void f_saveGameAndLoadGameAgreeFieldByField() throws Exception {
        String[] fields = {"posX", "posY", "level", "score", "maxHealth", "maxMana", "defence", "attackPower", "actionId",
                "comboTimer"};
        for (int i = 0; i < fields.length; i++) {
            // Each field gets its own value, 11 + i, so any swapped pair shows.
            Emu.set(player(), fields[i], new Integer(11 + i));
        }
        Emu.set(GS, "chapter", new Integer(1));
        ((short[]) Emu.get(GS, "unlocks"))[7] = 3;
        // The visited map is sparse, with null chapters and null rows, to check that the nulls
        // survive.
        boolean[][][] visited = new boolean[12][][];
        visited[1] = new boolean[][]{{true, false}, null};
        Emu.set(GS, "mapVisited", visited);
        Emu.call(GS, "saveGame", new Object[0]);
        Emu.set(GS, "chapter", new Integer(0));
        ((short[]) Emu.get(GS, "unlocks"))[7] = 0;
        Emu.set(GS, "mapVisited", null);
        Emu.call(GS, "loadGame", new Object[0]);
        assertEquals(1, Emu.getInt(GS, "chapter"));
        String[] saved = {"savedX", "savedY", "savedLevel", "savedScore", "savedMaxHealth", "savedMaxMana",
                "savedHealth", "savedMana", "savedDefence", "savedAttackPower", "savedActionId", "savedComboTimer"};
        // loadGame fills the saved copies, not the player; health and mana are saved at their
        // maxima, so 15 and 16 appear twice.
        int[] expected = {11, 12, 13, 14, 15, 16, 15, 16, 17, 18, 19, 20};
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i], expected[i], Emu.getInt(GS, saved[i]));
        }
        assertEquals(3, ((short[]) Emu.get(GS, "unlocks"))[7]);
        boolean[][][] loaded = (boolean[][][]) Emu.get(GS, "mapVisited");
        assertEquals(12, loaded.length);
        assertTrue(loaded[1][0][0]);
        assertFalse(loaded[1][0][1]);
        assertEquals(null, loaded[1][1]);
        assertEquals(null, loaded[0]);
    }

    @Test
    public void g_onlyAScoreAboveAnEntryRanks() throws Exception {
        // 1000 only equals an entry and does not rank (-1), while 10001 beats 10000 and ranks
        // first.
        int[] scores = {1000, 10001};
        int[] ranks = {-1, 0};
        for (int i = 0; i < scores.length; i++) {
            Emu.set(player(), "score", new Integer(scores[i]));
            Emu.call(Emu.screen, "initHighScoreState", new Object[0]);
            assertEquals(ranks[i], Emu.getInt(Emu.screen, "rankIndex"));
        }
        // Only the ranked score went in, pushing 1000 off the end.
        assertArrayEquals(new int[]{10001, 10000, 5000, 3000, 2500}, (int[]) Emu.get(GS, "highScores"));
    }

    /**
     * Image 46 is swapped for one whose four rating frames have four colours.
     */
    @Test
    public void h_ratingFollowsHealthPlusCombos() throws Exception {
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        int[] rgb = new int[192 * 65];
        for (int i = 0; i < rgb.length; i++) {
            // Each 48 px wide quarter of a row takes one colour, so frame k is colour k: column
            // 100 gives 100 / 48 = 2, the blue one.
            rgb[i] = 0xff000000 | colours[i % 192 / 48];
        }
        Array.set(Emu.get(GS, "imageCache"), 46, Image.createRGBImage(rgb, 192, 65, false));
        Emu.set(Emu.screen, "resultPhase", new Integer(1));
        // Each case is health, combos and the expected frame; 400 against 401 with no combos
        // straddles one boundary, and 500 with 101 against 501 with 100 shows the two are not
        // weighed alike.
        int[][] cases = {{500, 101, 0}, {501, 100, 1}, {401, 0, 2}, {400, 0, 3}, {300, 101, 2}};
        for (int i = 0; i < cases.length; i++) {
            Emu.set(player(), "health", new Integer(cases[i][0]));
            Emu.set(ACTOR, "comboCount", new Integer(cases[i][1]));
            Image frame = Image.createImage(240, 320);
            Graphics g = frame.getGraphics();
            Emu.call(Emu.screen, "drawResult", new Object[]{Emu.call("unnamed.Gfx", "wrap", new Object[]{g}), g});
            // The pixel at (160, 240) of a fresh 240 by 320 image falls inside the drawn rating
            // frame.
            assertEquals("case " + i, colours[cases[i][2]], Emu.pixel(frame, 160, 240));
        }
    }
}
