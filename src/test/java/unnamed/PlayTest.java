/*
 * Drives one paid game through chapter 1 with key presses and with reads and writes of the game's
 * fields by name through Emu. The test methods run in name order, so each one starts from the
 * state the one before it left. The helpers place actors, moving the camera with the player, and
 * park the enemies far away. pausedFrame grabs a frame while the game loop is halted, so its
 * pixels can be read without the scene changing. Tests that bring an enemy close move it away
 * again, and the menu test leaves the game in state 4, where the exit test picks it up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Playing chapter 1 of a new game, in order on one game. Scene slots: 0 player, 1 person, 2 save
 * point, 3 to 5 enemies, 6 exit. Walls of chapter 1: column 12 from row 5 to 20, row 15 from
 * column 20 to 32, in 16-pixel cells of a 640 by 480 map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Classes are named as strings for Emu, so renaming a game class breaks these tests only when
     * they run, not when they compile.
     */
    private static final String GS = "unnamed.GameScreen";
    private static final String ACTOR = "unnamed.Actor";

    @BeforeClass
    public static void start() throws Exception {
        // Every test in this class shares the one game started here; none restarts it.
        Emu.startPaidGame();
    }

    static Object player() throws Exception {
        // The player lives in a static field of Actor, so this returns the live object, and
        // identity checks against Emu.actor(0) hold.
        return Emu.get(ACTOR, "player");
    }

    /**
     * Puts an actor at a place; for the player the camera jumps there too.
     */
    static void place(Object actor, int x, int y) throws Exception {
        Emu.set(actor, "posX", new Integer(x));
        // posY and baseY are written together so the two stay equal at the new place.
        Emu.set(actor, "posY", new Integer(y));
        Emu.set(actor, "baseY", new Integer(y));
        // An identity comparison, so only the player object drags the camera along.
        if (actor == player()) {
            Object camera = Emu.get(GS, "camera");
            // The TRUE argument snaps the camera at once; test k shows that without it the camera
            // moves at most the speed plus 2 each call.
            Emu.call(camera, "followX", new Object[]{new Integer(x), new Integer(0), new Integer(0), Boolean.TRUE});
            Emu.call(camera, "followY", new Object[]{new Integer(y), new Integer(0), new Integer(0), Boolean.TRUE});
        }
    }

    /**
     * Sends the three enemies far from where the tests play.
     */
    static void sendEnemiesAway() throws Exception {
        // Slots 3 to 5 go to x 615, 620 and 625 at y 20, in the top right of the 640 by 480 map,
        // apart from each other and from where the tests play.
        for (int slot = 3; slot <= 5; slot++) {
            place(Emu.actor(slot), 600 + slot * 5, 20);
        }
    }

    static int x() throws Exception {
        return Emu.getInt(player(), "posX");
    }

    static Image pausedFrame() throws Exception {
        // Pausing and then sleeping 100 ms lets the loop stop before the capture, so the frame is
        // not taken mid-update; the loop is resumed before returning.
        Emu.set(GS, "gamePaused", Boolean.TRUE);
        Thread.sleep(100);
        Image frame = Emu.frame();
        Emu.set(GS, "gamePaused", Boolean.FALSE);
        return frame;
    }

    @Test
    public void a_chapterLoadsAndIsDrawn() throws Exception {
        // Chapter index 0 is chapter 1; its 7 actors fill slots 0 to 6, and all 7 are visible at
        // the start.
        assertEquals(0, Emu.getInt(GS, "chapter"));
        assertEquals(3, Emu.getInt(GS, "planeCount"));
        assertEquals(640, Emu.getInt(GS, "mapPixelW"));
        assertEquals(7, Emu.getInt(GS, "actorTotal"));
        assertSame(Emu.actor(0), player());
        assertNotNull(((Object[]) Emu.get(GS, "animations"))[34]);
        assertNotNull(Emu.get(ACTOR, "bgImage"));
        assertEquals(7, Emu.getInt(GS, "visibleCount"));
        assertEquals(0, Emu.getInt(GS, "mapIndex"));
        Image frame = pausedFrame();
        Object camera = Emu.get(GS, "camera");
        // The player's screen position is its world position minus the camera's; the pixel 5 above
        // the foot point is checked against a fixed colour.
        int sx = x() - Emu.getInt(camera, "x");
        int sy = Emu.getInt(player(), "posY") - Emu.getInt(camera, "y");
        assertEquals(0x2850f0, Emu.pixel(frame, sx, sy - 5));
        // The other pixels are fixed colours at fixed screen spots, so they fail if the layout or
        // the drawing order changes.
        assertEquals(0x3c823c, Emu.pixel(frame, 20, 300));
        assertEquals(0x32323c, Emu.pixel(frame, 5, 5));
        assertEquals(0xdc2828, Emu.pixel(frame, 61, 47));
        assertEquals(0x285ae6, Emu.pixel(frame, 46, 58));
        // The minimap shows the visited starting cell (column 0, row 1) at (182, 18).
        assertEquals(0x78aa78, Emu.pixel(frame, 183, 19));
        assertEquals(0x3c823c, Emu.pixel(frame, 183, 35));
    }

    @Test
    public void b_playerWalksAndTheViewScrolls() throws Exception {
        // The enemies are parked first so none blocks or strikes the player while it walks.
        sendEnemiesAway();
        place(player(), 300, 400);
        pausedFrame();
        int cameraX = Emu.getInt(Emu.get(GS, "camera"), "x");
        int lastColumn = Emu.getInt(GS, "drawX1");
        // From x 300, holding -4 for 500 ms must pass x 320, and key 54 (digit 6) keeps moving
        // right, past 345.
        Emu.hold(-4, 500);
        assertTrue(x() > 320);
        Emu.hold(54, 500);
        assertTrue(x() > 345);
        int y = Emu.getInt(player(), "posY");
        // Key 50 (digit 2) lowers posY, so moving up on screen means a smaller y.
        Emu.hold(50, 300);
        assertTrue(Emu.getInt(player(), "posY") < y);
        pausedFrame();
        // Both the camera x and the last drawn column drawX1 grew, so the view and the tile range
        // it draws scrolled with the player.
        assertTrue(Emu.getInt(Emu.get(GS, "camera"), "x") > cameraX);
        assertTrue(Emu.getInt(GS, "drawX1") > lastColumn);
    }

    @Test
    public void c_wallsAndTheMapEdgeStopThePlayer() throws Exception {
        // At (180, 200), row 12, the player walks right into the wall at column 12, whose left
        // edge is 12 * 16 = 192, and must stop between 185 and 192.
        place(player(), 180, 200);
        Emu.hold(-4, 600);
        assertTrue(x() < 192 && x() > 185);
        // At x 10, key -3 moves left and must stop at the map edge, between x 0 and 2.
        place(player(), 10, 400);
        Emu.hold(-3, 600);
        assertTrue(x() >= 0 && x() < 3);
        // From near the bottom right corner, pushing with -4 and then -2 must keep x under the map
        // width 640 and y under its height 480.
        place(player(), 630, 470);
        Emu.hold(-4, 400);
        Emu.hold(-2, 400);
        assertTrue(x() < 640 && x() > 635);
        assertTrue(Emu.getInt(player(), "posY") < 480);
    }

    @Test
    public void d_fireHitsKillsAndCountsCombos() throws Exception {
        place(player(), 300, 400);
        Object enemy = Emu.actor(3);
        place(enemy, 310, 400);
        // At health 15, the first hit leaves 6 and the second kills the enemy.
        Emu.set(enemy, "health", new Integer(15));
        int score = Emu.getInt(player(), "score");
        // Key 53 is pressed directly on the display so it stays down until the hit effect spawns
        // and actorTotal rises from 7 to 8; only then is it released.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(53);
        Emu.waitFor(GS, "actorTotal", new Integer(8));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(53);
        assertEquals(6, Emu.getInt(enemy, "health"));
        // The second hit, by -5, kills: flag 16 is set, with one kill, one combo and 100 points.
        Emu.press(-5);
        assertEquals(Boolean.TRUE, Emu.call(enemy, "hasFlag", new Object[]{new Integer(16)}));
        assertEquals(1, Emu.getInt(ACTOR, "killCount"));
        assertEquals(1, Emu.getInt(ACTOR, "comboCount"));
        assertEquals(score + 100, Emu.getInt(player(), "score"));
        // The hit effects remove themselves; the killed enemy is no longer drawn.
        Emu.waitFor(GS, "actorTotal", new Integer(7));
        // The dead enemy still counts in actorTotal, back at 7, but visibleCount drops from 7 to
        // 6.
        assertEquals(6, Emu.getInt(GS, "visibleCount"));
        // After the combo window a hit is not a combo.
        Object other = Emu.actor(4);
        place(other, 290, 400);
        // Waiting 1200 ms is taken to outlast the combo window, so this hit leaves comboCount at 1
        // while still landing and leaving health 21.
        Thread.sleep(1200);
        Emu.press(-5);
        assertEquals(1, Emu.getInt(ACTOR, "comboCount"));
        assertEquals(21, Emu.getInt(other, "health"));
        // Parked again so it cannot attack in later tests.
        place(other, 620, 30);
    }

    @Test
    public void e_skillsSpendManaFlashAndHitEnemiesInView() throws Exception {
        place(player(), 300, 400);
        Object enemy = Emu.actor(5);
        place(enemy, 400, 380);
        // Health 200 is enough to survive all three skills.
        Emu.set(enemy, "health", new Integer(200));
        // Mana 60 pays for exactly the three skills, since mana is 0 after them.
        Emu.set(player(), "mana", new Integer(60));
        // Digit keys 1, 3 and 7 (codes 49, 51 and 55) start action states 25, 26 and 27.
        int[] keys = {49, 51, 55};
        int health = 200;
        for (int i = 0; i < 3; i++) {
            Emu.press(keys[i]);
            assertEquals(25 + i, Emu.getInt(player(), "actionState"));
            assertNotNull(Emu.get(ACTOR, "screenFlash"));
            assertEquals(42, ((Integer) Emu.call(player(), "getActionId", new Object[0])).intValue());
            // The damage rises with the skill: 10 * (i + 2) - 1 gives 19, 29 and 39, so health
            // goes 181, 152, 113.
            health -= 10 * (i + 2) - 1;
            assertEquals(health, Emu.getInt(enemy, "health"));
            // The flash lasts only while the action runs: once actionState is back at 0 it is
            // null.
            Emu.waitFor(player(), "actionState", new Integer(0));
            assertNull(Emu.get(ACTOR, "screenFlash"));
            // The enemy is put back each round so every skill meets the same layout.
            place(enemy, 400, 380);
        }
        assertEquals(0, Emu.getInt(player(), "mana"));
        // With no mana, the key starts nothing and actionState stays 0.
        Emu.press(49);
        assertEquals(0, Emu.getInt(player(), "actionState"));
        // An enemy out of view is not hit.
        Emu.set(player(), "mana", new Integer(60));
        // At (40, 40) the enemy is out of the view around the player at (300, 400), so its health
        // must stay at 113.
        place(enemy, 40, 40);
        Emu.press(49);
        assertEquals(health, Emu.getInt(enemy, "health"));
        // Waiting for the action to end lets the next test start from actionState 0.
        Emu.waitFor(player(), "actionState", new Integer(0));
    }

    @Test
    public void f_enemyNearWalksToThePlayerAndStrikes() throws Exception {
        place(player(), 300, 400);
        Object enemy = Emu.actor(5);
        place(enemy, 380, 400);
        Emu.set(player(), "health", new Integer(100));
        // Starting 80 px to the right, the enemy must have come closer than x 370 after 600 ms,
        // and it halts at x 324, 24 px from the player, to strike.
        Thread.sleep(600);
        int x = Emu.getInt(enemy, "posX");
        assertTrue(x < 370);
        Emu.waitFor(enemy, "posX", new Integer(324));
        // The 300 ms pause gives the strike time to land.
        Thread.sleep(300);
        // Power 8 less defence 2.
        assertEquals(94, Emu.getInt(player(), "health"));
        place(enemy, 620, 40);
    }

    @Test
    public void g_fireBesidePersonShowsItsMessageAndPages() throws Exception {
        Object person = Emu.actor(1);
        // Standing 12 px right of the person, at its height, puts the player where fire talks to
        // it instead of attacking.
        place(player(), Emu.getInt(person, "posX") + 12, Emu.getInt(person, "posY"));
        Emu.press(-5);
        assertEquals(Boolean.TRUE, Emu.get(GS, "messageActive"));
        assertEquals("\u8001\u8005", Emu.get(GS, "messageSpeaker"));
        assertNotNull(Emu.get(GS, "messageIcon"));
        // Two lines fit on each page, so the count rounds up: 5 lines give (5 + 1) / 2 = 3 pages.
        int pages = (Emu.getInt(GS, "messageLineCount") + 1) / 2;
        assertTrue(pages > 1);
        // Each fire press moves messageLine on by one, until the last page.
        for (int i = 1; i < pages; i++) {
            Emu.press(-5);
            assertEquals(i, Emu.getInt(GS, "messageLine"));
        }
        // Fire on the last page closes the message, frees its lines and returns the screen to
        // state 10.
        Emu.press(-5);
        Emu.waitFor(GS, "messageActive", Boolean.FALSE);
        assertNull(Emu.get(GS, "messageLines"));
        assertEquals(10, Emu.getInt(Emu.screen, "currentState"));
    }

    /**
     * Three effects spawned in one tick join the live range, the last spawned first; removing the
     * first moves the other two down a slot each, whole, and frees the third slot.
     */
    @Test
    public void h_spawnedActorsKeepTheirOrderWhenOneIsRemoved() throws Exception {
        // Pausing keeps the loop from updating or removing the effects before the checks; the
        // finally block resumes it even when an assertion fails.
        Emu.set(GS, "gamePaused", Boolean.TRUE);
        Thread.sleep(100);
        try {
            for (int i = 1; i <= 3; i++) {
                // The effects are placed at x 1001, 1002 and 1003, beyond the 640 px map, so their
                // order can be read back.
                place(Emu.call(GS, "spawnActorBack", new Object[]{new Integer(20), new Integer(0)}), 1000 + i, 10);
            }
            // One tick, run by hand, moves the spawned effects into the live range and takes
            // actorTotal from 7 to 10.
            Emu.call(Emu.screen, "updateLevelTick", new Object[0]);
            assertEquals(10, Emu.getInt(GS, "actorTotal"));
            assertEquals(240, Emu.getInt(GS, "freeIndex"));
            for (int slot = 7; slot < 10; slot++) {
                // Last spawned first: slot 7 holds x 1003, slot 8 holds 1002 and slot 9 holds
                // 1001, and each slot field matches its index.
                assertEquals(1003 - slot + 7, Emu.getInt(Emu.actor(slot), "posX"));
                assertEquals(slot, Emu.getInt(Emu.actor(slot), "slot"));
            }
            Emu.call(GS, "removeActor", new Object[]{new Integer(7)});
            assertEquals(9, Emu.getInt(GS, "actorTotal"));
            for (int slot = 7; slot < 9; slot++) {
                Object effect = Emu.actor(slot);
                // After the removal, slot 7 holds 1002 and slot 8 holds 1001, each with its frame
                // table.
                assertEquals(1002 - slot + 7, Emu.getInt(effect, "posX"));
                assertEquals(slot, Emu.getInt(effect, "slot"));
                assertNotNull(Emu.get(effect, "frameTable"));
            }
            assertEquals(-1, Emu.getInt(Emu.actor(9), "slot"));
            // The 8 visible are the six scene actors still drawn plus the two effects left.
            assertEquals(8, Emu.getInt(GS, "visibleCount"));
        } finally {
            Emu.set(GS, "gamePaused", Boolean.FALSE);
        }
        // Once resumed, the effects remove themselves and the total returns to 7.
        Emu.waitFor(GS, "actorTotal", new Integer(7));
    }

    @Test
    public void i_inGameMenuAndPause() throws Exception {
        // -7 toggles the pause; while paused, holding -4 leaves x unchanged.
        Emu.press(-7);
        assertEquals(Boolean.TRUE, Emu.get(Emu.screen, "paused"));
        int x = x();
        Emu.hold(-4, 300);
        assertEquals(x, x());
        Emu.press(-7);
        assertEquals(Boolean.FALSE, Emu.get(Emu.screen, "paused"));
        // -6 opens the menu (state 20), where down then fire toggles musicOn off and a second fire
        // turns it back on.
        Emu.press(-6);
        Emu.waitState(20);
        Emu.press(-2);
        Emu.press(-5);
        assertEquals(Boolean.FALSE, Emu.get(GS, "musicOn"));
        Emu.press(-5);
        assertEquals(Boolean.TRUE, Emu.get(GS, "musicOn"));
        // One more down and fire reach state 6, and -7 there goes back to the menu.
        Emu.press(-2);
        Emu.press(-5);
        Emu.waitState(6);
        Emu.press(-7);
        Emu.waitState(20);
        // Two ups and fire resume play in state 10.
        Emu.press(-1);
        Emu.press(-1);
        Emu.press(-5);
        Emu.waitState(10);
        // Three downs and fire lead to state 4, where the chapter's plane images are released.
        Emu.press(-6);
        Emu.waitState(20);
        for (int i = 0; i < 3; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        Emu.waitState(4);
        assertNull(Emu.get(GS, "planeImages"));
    }

    @Test
    public void j_exitFromTheInGameMenuEndsTheMidlet() throws Exception {
        // From state 4, fire and enterLevel start play again; four downs in the menu reach the
        // item that ends the MIDlet.
        Emu.press(-5);
        Emu.enterLevel();
        Emu.press(-6);
        Emu.waitState(20);
        for (int i = 0; i < 4; i++) {
            Emu.press(-2);
        }
        Emu.press(-5);
        // Polls up to 100 times at 50 ms, about 5 s, for the current MIDlet to change.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Emu.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Emu.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void k_cameraKeepsItsTargetAtTheFocusInsideTheBounds() throws Exception {
        // The checks below read these arguments as a 240 by 320 view with the focus at (120, 256):
        // a snapped follow puts the target at camera plus focus.
        Object camera = Emu.type("unnamed.Camera").getConstructors()[0].newInstance(new Object[]{new Integer(0),
                new Integer(0), new Integer(240), new Integer(320), new Integer(120), new Integer(256)});
        Emu.call(camera, "setBounds", new Object[]{new Integer(0), new Integer(0), new Integer(640), new Integer(480)});
        Emu.call(camera, "followX", new Object[]{new Integer(300), new Integer(0), new Integer(0), Boolean.TRUE});
        Emu.call(camera, "followY", new Object[]{new Integer(300), new Integer(0), new Integer(0), Boolean.TRUE});
        // 300 - 120 = 180 and 300 - 256 = 44.
        assertEquals(180, Emu.getInt(camera, "x"));
        assertEquals(44, Emu.getInt(camera, "y"));
        assertEquals(Boolean.TRUE, Emu.call(camera, "isMoving", new Object[0]));
        Emu.call(camera, "followX", new Object[]{new Integer(630), new Integer(0), new Integer(0), Boolean.TRUE});
        Emu.call(camera, "followY", new Object[]{new Integer(10), new Integer(0), new Integer(0), Boolean.TRUE});
        // 630 - 120 = 510 is clamped to 640 - 240 = 400, and 10 - 256 is clamped to 0.
        assertEquals(400, Emu.getInt(camera, "x"));
        assertEquals(0, Emu.getInt(camera, "y"));
        // Without snap it moves at most the speed plus 2 a tick.
        Emu.call(camera, "followX", new Object[]{new Integer(10), new Integer(3), new Integer(0), Boolean.FALSE});
        // The target 10 - 120 clamps to 0, but speed 3 allows a step of 3 + 2 = 5, so x goes from
        // 400 to 395.
        assertEquals(395, Emu.getInt(camera, "x"));
        Emu.call(camera, "followY", new Object[]{new Integer(10), new Integer(0), new Integer(0), Boolean.FALSE});
        // 515 - 120 = 395 is where the camera already stands, so it stays put and isMoving turns
        // false.
        Emu.call(camera, "followX", new Object[]{new Integer(515), new Integer(0), new Integer(0), Boolean.FALSE});
        assertEquals(395, Emu.getInt(camera, "x"));
        assertEquals(Boolean.FALSE, Emu.call(camera, "isMoving", new Object[0]));
        // A map smaller than the view keeps the view at 0.
        Emu.call(camera, "setBounds", new Object[]{new Integer(0), new Integer(0), new Integer(100), new Integer(100)});
        Emu.call(camera, "followX", new Object[]{new Integer(90), new Integer(0), new Integer(0), Boolean.TRUE});
        assertEquals(0, Emu.getInt(camera, "x"));
    }
}
