/*
 * Runs a 240 by 320 game screen as a state machine driven by a background thread: run repeats
 * updateInput, updateLogic and a repaint about every 50 ms, and each of these switches on
 * currentState to per-state methods. A state change goes through enterState, which records the
 * pending state, may release the old state's resources and prepare the new one, and starts a
 * loading transition that checkTransitionDone later completes. Overlays such as pause, the name
 * box, dialogue messages, the fade mask and scrolling text are checked before the state switch and
 * can take over a frame. Most data is static and shared: an image cache indexed like Icons.paths,
 * packed resource files read through openIndexedStream, entryLength and closeStream in that order,
 * a fixed actor array, tile planes with an off-screen buffer, and one music player per track. Play
 * state 10 is built in a set order by enterLevelState and torn down by unloadLevelResources, and
 * RecordStore keeps one save record and one high score record.
 */
package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Input implements Runnable, PlayerListener, Renderable {

    /**
     * Set to false here and not read by any method in this class.
     */
    public static boolean spareFlag = false;
    /**
     * Shown by beginNewGame before the first new game; a level is only started once isShown
     * reports true.
     */
    public Ad promo = new Ad(0);
    public static Renderer renderer;
    /**
     * Stored by the constructor and used to find the Display and to quit when the frame loop ends.
     */
    public static Main app;
    /**
     * While set, input only reaches updatePaused, logic stops, and draw shows only the pause
     * screen.
     */
    public boolean paused;
    /**
     * Ends the loop in run, which then stops the current track and calls app.quit.
     */
    public boolean exitRequested;
    /**
     * Makes enterLevelState call loadGame first; enterLevelState clears it at the end.
     */
    public boolean loadSaved;
    /**
     * Makes enterLevelState reset chapter, saved position, visited map and unlocks, after any
     * load.
     */
    public boolean newGame;
    /**
     * When closeMessage runs with this set, it switches to state 4 and starts a fade, then clears
     * the flag.
     */
    public boolean pendingDialog;
    /**
     * Checked at the start of updateLevelTick, which switches to state 34 and clears it.
     */
    public boolean gameOverQueued;
    /**
     * Checked in updateLevelTick, which switches to state 13, or to 12 when no chapter follows,
     * and ends that tick.
     */
    public boolean chapterEndQueued;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    /**
     * Width of one CJK glyph in the font; the menu and shop boxes are sized in multiples of it.
     */
    public static final int cjkWidth;
    public static final int latinWidth;
    public static final int lineHeight;
    /**
     * Only checkTransitionDone assigns it, so during a transition it still holds the state being
     * left.
     */
    private int currentState;
    /**
     * Taken from currentState by enterState; the help state and returnToGame use it to go back
     * where they came from.
     */
    private int previousState;
    /**
     * Set by enterState and made current by checkTransitionDone once the transition has finished.
     */
    private int pendingState;
    /**
     * updateSound casts element 0 to Integer and enters that state, so entering state 7 needs such
     * an array.
     */
    private Object[] stateArgs;
    /**
     * Bit flags from enterState: 1 shows the loading screen, 2 releases the old state, 4 prepares
     * the new one at once, 8 stops music, 16 restarts music when the transition ends. For example
     * 15 does the first four, and 7 keeps the music playing.
     */
    public int transitionFlags;
    /**
     * False while enterState is still working; checkTransitionDone waits for it and the loading
     * thread only speeds up once it is true.
     */
    public boolean transitionReady;
    public boolean inTransition;
    /**
     * Copy of flag bit 1; when false, fadeProgress jumps to fadeTarget so the next logic tick
     * completes the switch and no loading screen is drawn.
     */
    public boolean fadeIn;
    /**
     * Counts from 0 up to fadeTarget; the transition is done once it reaches the target and
     * transitionReady is set.
     */
    public int fadeProgress = 0;
    /**
     * Starts at 1 and, after transitionReady, becomes 5 and then stays at the cap of 8 per
     * loading-thread pass.
     */
    public int fadeStep = 1;
    /**
     * Counts loading-thread passes; drawLoading uses it modulo 15 for the dots, and
     * checkTransitionDone resets it.
     */
    public int frameCounter = 0;
    /**
     * Set to 250 in the static block.
     */
    public static int fadeTarget;
    public static final int[] titleIds;
    /**
     * Frames spent in state 1; after 30 frames the title image disappears and the next state is
     * entered.
     */
    public int stateTimer;
    public static final int[] menuIds;
    /**
     * Main menu row, 0 to 5; drawMainMenu places the marker 32 pixels lower per row.
     */
    public int cursorMain;
    /**
     * 0 while the result counters climb and 1 once they match the real values; the grade image is
     * only drawn in phase 1.
     */
    public int resultPhase;
    /**
     * Displayed counters that climb toward the real kill, combo, health and score values one frame
     * at a time.
     */
    public int shownKills;
    public int shownCombos;
    public int shownHealth;
    public int shownScore;
    /**
     * Wrapped lines of the scrolling text; null when no text is shown, so drawMessageBody must
     * only run while scrollActive.
     */
    public static String[] scrollLines;
    /**
     * Pixel height of the wrapped text, lines times lineHeight.
     */
    public static int scrollHeight;
    /**
     * Screen y of the first text line; updateScroll moves it up 2 pixels per tick.
     */
    public static int scrollY;
    /**
     * Starts true; false from showText until the text closes, and level ticks wait for it.
     */
    public static boolean scrollDone;
    /**
     * While true, input only checks the close key and logic only moves the text.
     */
    public static boolean scrollActive;
    public static int scrollCounter;
    public static boolean clearBackground;
    public static Image scrollImage;
    /**
     * When true, updateScroll closes the text by itself after it has rested for a while.
     */
    public static boolean scrollAuto;
    /**
     * Text of the name box; its width sizes the box, so it must be set whenever nameVisible is
     * true.
     */
    public String nameBuffer;
    /**
     * Once true, updateNameTimer counts nameTimer up and closes the box after 30 ticks.
     */
    public boolean nameConfirmed;
    public boolean nameVisible;
    /**
     * An editing box takes all input and is drawn instead of the current state; a non-editing one
     * is drawn over the state.
     */
    public boolean nameEditing;
    public int nameTimer;
    public int nameX;
    public int nameY;
    public static final String[] menuItems;
    public static final int menuCount;
    public static final int menuW;
    public static final int menuH;
    public static final int menuX;
    public static final int menuY;
    public static final int menuTextX;
    public static final int menuTextY;
    public static final int menuRowHeight;
    /**
     * Row of the in-game menu, 0 to menuItems.length - 1.
     */
    public static int menuCursor;
    /**
     * True between initInGameMenu and closeInGameMenu; updatePlay ignores its keys while set.
     */
    public static boolean inGameMenu;
    public static String[] shopNames;
    public static final int shopWidth;
    public static final int shopHeight;
    /**
     * Two hundred flags written to and read from the save record; resetUnlocks sets entries 0 and
     * 1.
     */
    public static short[] unlocks;
    /**
     * One Player per entry of sd.bin, allocated on the first playMusic call and filled on demand
     * by loadMusic.
     */
    public static Player[] sounds;
    /**
     * Chosen on the sound prompt and toggled in the menus; playMusic does nothing while it is
     * false.
     */
    public static boolean musicOn;
    /**
     * Track last started by playMusic; the menu toggles turn -1 into 0 before playing.
     */
    public static int musicId;
    /**
     * Loop count passed to setLoopCount; -1 repeats the track until it is stopped.
     */
    public static int musicLoops;
    /**
     * Time of the last load or stop; playMusic sleeps 100 ms if a start would follow within 100 ms
     * of it.
     */
    public static long lastSoundTime;
    /**
     * Queue of int pairs, track then loop count, taken one at a time by playerUpdate.
     */
    public static ObjectList soundQueue;
    /**
     * All strings of s.bin, in file order.
     */
    public static String[] strings;
    /**
     * Raw bytes of the current chapter's entry in c.bin; parseSceneHeader and parseTileTable read
     * from it.
     */
    public static byte[] sceneData;
    public static int sceneCount;
    public static byte[] sceneBytes;
    public static int actorCount;
    public static int spawnCount;
    /**
     * Animation indexes loaded for the scene before its actors are created.
     */
    public static short[] spawnTable;
    /**
     * Per scene actor, a 4-byte value read from 4 bytes into its record.
     */
    public static int[] actorOffset;
    /**
     * Per scene actor, the byte offset of its record in sceneData.
     */
    public static int[] actorPos;
    /**
     * Four 2-byte values per scene actor, stored at index actor * 4 onward.
     */
    public static short[] actorCells;
    public static int tileSetCount;
    public static short[] tileIds;
    public static short[] tileMeta;
    public static short[][] tileCells;
    public static byte[][][] tileData;
    /**
     * Byte offset in sceneData just past the actor records, where the tile table starts.
     */
    public static int dataOffset;
    public static int scratchX;
    public static int scratchY;
    /**
     * When set, the camera follows this actor instead of the player.
     */
    public static Actor cameraTarget;
    /**
     * While set, updatePlay ignores the pause key.
     */
    public static boolean skipTransition;
    public static boolean eventFlag;
    public static boolean eventDone;
    /**
     * Shared by all animations and indexed like SpriteTable.images, so a frame image used twice is
     * created once.
     */
    public static Image[] animImages;
    public static Animation[] animations;
    public static int animCount;
    /**
     * Flags of each loaded animation, copied from Animation.flags.
     */
    public static int[] animFlags;
    /**
     * Fixed pool of maxActors actors: slots below actorTotal are live, slots from freeIndex up
     * hold actors spawned during the current tick.
     */
    public static Actor[] actors;
    /**
     * Live actors that pass the tests in addVisibleActor, sorted each tick into draw order.
     */
    public static Actor[] visibleActors;
    public static int visibleCount;
    public static int actorTotal;
    public static int maxActors;
    /**
     * Lowest slot used by a pending spawn; equal to maxActors when nothing is pending.
     */
    public static int freeIndex;
    /**
     * Actors spawned since the last tick; updateLevelTick moves them into the live range.
     */
    public static int spawnPending;
    /**
     * While set, input goes to updateMessage and drawMessage draws the box.
     */
    public static boolean messageActive;
    public static String messageSpeaker;
    /**
     * Wrapped message text; drawMessage shows two lines per page.
     */
    public static String[] messageLines;
    /**
     * Current page of the message, counted in pairs of lines.
     */
    public static int messageLine;
    public static int messageLineCount;
    /**
     * False while a message waits for its last page to be dismissed; level ticks wait for it.
     */
    public static boolean messageDone;
    /**
     * Box metrics derived from lineHeight; with 14-pixel lines FADE_W is 29, FADE_X is 291 and
     * FADE_Y is 246, so drawMessage puts image 12 at y 275.
     */
    public static final int FADE_W;
    public static final int FADE_X;
    public static final int FADE_Y;
    public static final int FADE_H;
    /**
     * Maps a message portrait index to an image cache index; -1 means no portrait.
     */
    public static final byte[] portraitImages;
    /**
     * Portrait shown with the current message, or null for none.
     */
    public static Image messageIcon;
    /**
     * While set, input is ignored and logic only advances the fade.
     */
    public static boolean fadeActive;
    /**
     * True when no fade is running; level ticks wait for it.
     */
    public static boolean fadeDone;
    /**
     * Odd values count fadeTime up toward full black, even values count it down, and -1 draws no
     * mask.
     */
    public static int fadeMode;
    /**
     * Fade level from 0 to 10; drawFadeMask scales the black cells by it.
     */
    public static int fadeTime;
    public static int sceneB;
    public static int sceneC;
    public static int sceneD;
    public static int sceneE;
    /**
     * Rebuilt by createCamera for each level from the map size.
     */
    public static Camera camera;
    public static Actor playerActor;
    /**
     * Result of camera.isMoving after the last follow step.
     */
    public static boolean cameraDirty;
    public static int mapIndex;
    /**
     * Cells of the mini-map: low 12 bits are tile number plus one, high 4 bits a transform.
     */
    public static short[][] mapTiles;
    /**
     * Visited flags per map index, row and column; saved with the game and cleared on a new game.
     */
    public static boolean[][][] mapVisited;
    public static int mapCols;
    public static int mapRows;
    /**
     * Cell marked with the cursor tile on the mini-map.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static Image tileImage;
    /**
     * Top-left cell of the 3 by 3 mini-map window.
     */
    public static int viewCol;
    public static int viewRow;
    /**
     * Chapter index; it picks the entry in c.bin and in the plane file, the plane image set, and
     * the loading-screen layout.
     */
    public static int chapter;
    /**
     * Values restored by loadGame; -1 position and level mean no saved values.
     */
    public static int savedX;
    public static int savedY;
    public static int savedLevel;
    public static int savedScore;
    public static int savedMaxHealth;
    public static int savedMaxMana;
    public static int savedHealth;
    public static int savedMana;
    public static short savedDefence;
    public static short savedAttackPower;
    public static int savedActionId;
    public static int savedComboTimer;
    /**
     * Tile size as a shift: 4 gives 16 pixels and 3 gives 8, used for tile positions in the buffer
     * and in the tile sheets.
     */
    public static int shiftX;
    public static int shiftY;
    /**
     * When true, drawView keeps tiles in a wrap-around off-screen image and redraws only newly
     * exposed rows and columns.
     */
    public static boolean useBuffer;
    /**
     * Cells of each plane as [plane][row][column]; plane 0 is ground, 1 is drawn over it, and 2 is
     * read as an isometric grid by tileAt.
     */
    public static short[][][] planeCells;
    public static Image[] planeImages;
    /**
     * Number of tiles per row in each plane's sheet, image width divided by the plane's tile
     * width.
     */
    public static byte[] tilesPerRow;
    /**
     * Forces drawView to redraw the whole visible range into the buffer.
     */
    public static boolean needRedraw;
    /**
     * Set when the last plane's layer byte is 1; it selects 8-pixel rows, a bounded camera, no HUD
     * and the cell-based actor sort.
     */
    public static boolean isSmallScreen;
    /**
     * Number of planes in the chapter's plane entry.
     */
    public static int planeCount;
    public static short[] planeRows;
    public static short[] planeCols;
    public static byte[] planeTileW;
    public static byte[] planeTileH;
    public static byte[] planeLayer;
    /**
     * Off-screen image holding the tiles around the view; cells wrap modulo bufferCols and
     * bufferRows.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Level renderTarget;
    public static int bufferW;
    public static int bufferH;
    /**
     * Size of plane 0 in cells.
     */
    public static int groundRows;
    public static int groundCols;
    public static int tileW;
    public static int tileH;
    /**
     * Map size in pixels, plane 0 cells times tile size; the camera bounds come from it.
     */
    public static int mapPixelW;
    public static int mapPixelH;
    public static int bufferRows;
    public static int bufferCols;
    /**
     * Cell range already drawn into the buffer, compared each frame with the new range.
     */
    public static int drawX0;
    public static int drawX1;
    public static int drawY0;
    public static int drawY1;
    /**
     * Size of plane 2, read as an isometric grid.
     */
    public static int isoRows;
    public static int isoCols;
    public static int isoTileW;
    public static int isoTileH;
    public static int isoWidth;
    /**
     * Frames counted on the save screen: the save runs on frame 5 and the screen closes after
     * frame 20.
     */
    public static int saveStep;
    /**
     * False while the save screen runs; level ticks wait for it.
     */
    public static boolean saveFinished;
    /**
     * 1 asks to confirm, 0 is saving, 2 shows the result.
     */
    public static int saveState;
    /**
     * One slot per Icons.paths entry; loadImage fills slots on demand and the unload methods clear
     * them.
     */
    public static final Image[] imageCache;
    /**
     * Holds the frame start time and then the time the frame took.
     */
    public static long frameStart;
    /**
     * Set while the screen is hidden; the frame loop stops updating, the loading thread stops
     * advancing, and music is held.
     */
    public static boolean gamePaused;
    /**
     * Index table of the packed file opened last; valid until closeStream clears it.
     */
    public static byte[] indexData;
    /**
     * Number of entries in that index table; playMusic also uses it to size the player array.
     */
    public static int indexCount;
    /**
     * Frames the hint letters have been drawn; they stop after 40.
     */
    public static byte blinkTick;
    public static boolean hintA;
    public static boolean hintB;
    public static boolean hintC;
    public static final int[] stepSizes;
    /**
     * Current offset position within the shake pattern.
     */
    public byte shakeStep;
    /**
     * Shake pattern: 1 horizontal, 2 vertical, 3 diagonal; other values move nothing.
     */
    public byte shakeMode;
    /**
     * Pattern cycles left; -1 never runs out.
     */
    public byte shakeCount;
    /**
     * Five scores from highest to lowest, with matching names in highNames.
     */
    public static int[] highScores;
    public static String[] highNames;
    public static char[] nameChars;
    /**
     * Letter of nameChars being edited, 0 to 2.
     */
    public int nameCursor;
    /**
     * Position where the new score was inserted, or -1.
     */
    public int rankIndex;
    public boolean newHighScore;
    /**
     * Score waiting to be entered into the table.
     */
    public int pendingScore;
    public byte frameTick;
    /**
     * Item flags read by refreshItemNames to choose suffixes and stat boosts.
     */
    public static boolean ownsItemA;
    public static boolean ownsItemB;
    public static boolean ownsItemC;
    public static boolean ownsItemD;

    static {
        font = smallFont;
        // A CJK glyph sets the width used for box layout.
        cjkWidth = font.charWidth('\u4e2d');
        latinWidth = font.charWidth('A');
        // When the CJK glyph is as wide as the font is high, 2 pixels of spacing are added;
        // 12-pixel glyphs give 14-pixel lines.
        lineHeight = cjkWidth == font.getHeight() ? cjkWidth + 2 : font.getHeight();
        fadeTarget = 250;
        // Image cache indexes loaded for state 1 and released when it ends.
        titleIds = new int[]{37, 49, 28};
        // Image cache indexes loaded for the main menu and released when it ends.
        menuIds = new int[]{47, 16, 20, 22, 21};
        // Starts true so level ticks are not held back before any text is shown.
        scrollDone = true;
        // Five in-game menu rows; updateInGameMenu acts on the row index, and row 1 gets a music
        // on or off suffix.
        menuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355",
                "\u9000\u51fa\u6e38\u620f"};
        menuCount = menuItems.length;
        // Five glyph widths plus 2 for the border; with 12-pixel glyphs, 62.
        menuW = cjkWidth * 5 + 2;
        menuH = lineHeight * menuCount + 2;
        // Shift binds more loosely than minus, so this is (240 - menuW) / 2. With 12-pixel
        // glyphs and 14-pixel lines, the box is 62 by 72 at (89, 124) and the text column starts
        // at (96, 125).
        menuX = 240 - menuW >> 1;
        menuY = 320 - menuH >> 1;
        // Centres a four-glyph column on the 240-pixel screen.
        menuTextX = 240 - cjkWidth * 4 >> 1;
        menuTextY = 320 - lineHeight * menuCount >> 1;
        menuRowHeight = lineHeight;
        shopNames = new String[]{"\u65e0\u53cc\u795e\u529b", "\u7cbe\u94a2\u5b9d\u7532", "\u5fc3\u80f8\u5bbd\u5e7f",
                "\u8d85\u503c\u793c\u5305"};
        // Nine glyph widths plus 2, and one line per shop entry plus 2.
        shopWidth = cjkWidth * 9 + 2;
        shopHeight = lineHeight * shopNames.length + 2;
        unlocks = new short[200];
        musicId = 0;
        musicLoops = -1;
        soundQueue = new ObjectList();
        // Size of the actor pool; spawns count down from this slot.
        maxActors = 240;
        messageDone = true;
        FADE_W = lineHeight * 2 + 1;
        FADE_X = 320 - FADE_W;
        FADE_Y = FADE_X - 45;
        FADE_H = lineHeight + 4;
        portraitImages = new byte[]{-1, 0, 1, 4, 5, 6, 7, 8, 9, 10, 11, 2, 3};
        fadeDone = true;
        // -1 makes drawFadeMask draw nothing until a fade is started.
        fadeMode = -1;
        sceneB = 0;
        sceneC = 0;
        sceneD = 0;
        sceneE = 0;
        chapter = 0;
        // -1 marks no restored position or level.
        savedX = -1;
        savedY = -1;
        savedLevel = -1;
        useBuffer = true;
        saveFinished = true;
        // Same length as Icons.paths, so an image index works for both.
        imageCache = new Image[Icons.paths.length];
        stepSizes = new int[]{4, 4, 8, 8, 1, 2, 1, 2};
        // Default table, replaced by loadHighScores when a record exists.
        highScores = new int[]{10000, 5000, 2500, 1000, 500};
        highNames = new String[]{"ZhouYu", "ZhouYu", "ZhouYu", "ZhouYu", "ZhouYu"};
        // Three editable letters, each kept in A to Z.
        nameChars = new char[]{'A', 'A', 'A'};
    }

    private void beginNewGame() {
        // The first call only shows the ad and returns; a later call, once isShown is true, starts
        // the game.
        if (!promo.isShown()) {
            promo.show(Display.getDisplay(app), this, -6, -7,
                    " \u4e3a\u593a\u56de\u5c0f\u4e54\uff0c\u4fcf\u5468\u90ce\u6012\u5251\u72c2\u65a9\u66f9\u963f\u6ee1\uff01\u9999\u8273\u523a\u6fc0\u641e\u7b11\u52a8\u4f5c\u4e09\u56fd\u30025\u5143\u6b63\u5f0f\u7248\u6fc0\u6d3b\uff0c\u4e00\u6b21\u6fc0\u6d3b\u6c38\u4e45\u6709\u6548\u3002 ",
                    new Object() {},
                    "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=CP_ID_PLACEHOLDER&cpServiceId=SERVICE_ID_PLACEHOLDER&fid=1001",
                    false, 240, 320, -1, -2);
            return;
        }
        // newGame makes enterLevelState clear progress, and flags 15 show the loading screen,
        // release the menu, prepare the level at once and stop the music.
        unlocks[0] = 1;
        newGame = true;
        enterState(10, 15, null);
    }

    private static String readResourceText(String resourcePath, String charsetName) {
        // Reads the whole resource into a String one char at a time; returns null if opening or
        // reading fails.
        InputStreamReader s = null;
        String p = null;
        try {
            if (charsetName == null)
                s = new InputStreamReader(resourcePath.getClass()
                        .getResourceAsStream(new StringBuffer("/").append(resourcePath).toString()));
            else
                s = new InputStreamReader(resourcePath.getClass()
                        .getResourceAsStream(new StringBuffer("/").append(resourcePath).toString()), charsetName);
            int t;
            StringBuffer g = new StringBuffer();
            while ((t = s.read()) != -1) {
                g.append((char) t);
            }
            p = g.toString();
            // Clears the buffer after the String has been taken from it.
            g.delete(0, g.capacity());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether reading worked or not.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return p;
    }

    public static GameScreen getInstance() {
        // Returns the instance kept by Main, which static methods use to reach instance fields.
        return Main.instance;
    }

    public GameScreen(Main app) {
        super(6, 7);
        shakeMode = -1;
        shakeCount = 0;
        newHighScore = false;
        pendingScore = 0;
        // The static renderer is replaced each time a screen is built.
        renderer = new Renderer();
        GameScreen.app = app;
        Main.prepare();
        readResourceText("c", null);
        setFullScreenMode(true);
        Input.setRepeat(false);
        // Unlocks and strings are ready before the frame loop thread starts.
        resetUnlocks();
        loadStrings();
        // The loop starts before state 1 is entered; flag 4 prepares the title at once, and
        // without flag 1 the transition ends on the first logic tick.
        new Thread(this).start();
        enterState(1, 4, null);
    }

    public final void enterState(int state, int flags, Object[] args) {
        // Cleared so the key that caused the change does not also act in the next state.
        Input.clearKeys();
        transitionFlags = flags;
        // Flag 8 stops the current track before anything is released.
        if ((flags & 8) != 0) {
            stopCurrentMusic();
        }
        this.pendingState = state;
        // currentState has not changed yet, so this is the state being left.
        previousState = currentState;
        fadeIn = (flags & 1) != 0;
        stateArgs = args;
        // Resets fadeProgress and, for a loading screen, loads its image and starts the thread
        // that paints it.
        startFadeTransition();
        // Flag 2 frees the old state's images before the new state loads its own.
        if ((flags & 2) != 0) {
            releaseState(previousState);
        }
        // Flag 4 runs the new state's preparation now, on the calling thread, while the loading
        // screen paints.
        if ((flags & 4) != 0) {
            dispatchPendingState();
        }
        // Without a loading screen the progress is full at once, so only transitionReady holds
        // back the switch.
        if (!fadeIn) {
            fadeProgress = fadeTarget;
        }
        // Set last so checkTransitionDone cannot switch states before preparation has finished.
        transitionReady = true;
    }

    private void dispatchPendingState() {
        // Calls the preparation method for pendingState; states without an entry, such as 7, need
        // none.
        try {
            switch (pendingState) {
                case 1: initTitleState(); return;
                case 2: preloadSoundPromptResources(); return;
                case 3: preloadSplashResources(); return;
                case 4: initMainMenu(); return;
                case 5: showAbout(); return;
                case 6: preloadHelpResources(); return;
                case 7: return;
                case 10: enterLevelState(); return;
                case 12: initHighScoreState(); return;
                case 13: preloadResultResources(); return;
                case 20: initInGameMenu(); return;
                case 33: resetSaveState(); return;
                case 34: preloadGameOverResources(); break;
                default: break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Releases the resources of the state that is being left.
    private void releaseState(int prevState) {
        switch (prevState) {
            case 1: unloadTitleResources(); break;
            case 2: unloadSoundPromptResources(); break;
            case 3: unloadSplashResources(); break;
            case 4: unloadMainMenu(); break;
            case 5: unloadAboutResources(); break;
            case 6: unloadHelpResources(); break;
            case 10: unloadLevelResources(); break;
            case 13: unloadResultResources(); break;
            case 34: unloadGameOverResources(); break;
            default: break;
        }
        // Requests a collection after the released images are dropped.
        System.gc();
    }

    private void updateInput() {
        // Keys are polled once per frame before any handler reads them.
        Input.poll();
        // Overlays are checked in order of priority, and the first active one takes the frame's
        // input.
        if (paused) {
            updatePaused();
            return;
        }
        if (inTransition) {
            return;
        }
        if (nameVisible && nameEditing) {
            updateNameConfirm();
            return;
        }
        if (messageActive) {
            updateMessage();
            return;
        }
        // A running fade blocks all input.
        if (fadeActive) {
            return;
        }
        // Scrolling text only listens for its close key.
        if (scrollActive) {
            closeMessageScroll();
            return;
        }
        // States 1, 7 and 33 have handlers too; state 1 takes no input.
        switch (currentState) {
            case 1: return;
            case 2: updateSoundPrompt(); return;
            case 3: updateSplash(); return;
            case 4: updateMainMenu(); return;
            case 5: updateAbout(); return;
            case 6: updateHelpMenu(); return;
            case 7: updateSound(); return;
            case 10: updatePlay(); return;
            case 12: updateNameEntry(); return;
            case 13: updateResult(); return;
            case 20: updateInGameMenu(); return;
            case 33: updateSaveState(); return;
            case 34: updateGameOver(); break;
            default: break;
        }
    }

    private void updateLogic() {
        // Pause freezes all logic, including transitions.
        if (paused) {
            return;
        }
        // During a transition only the completion check runs.
        if (inTransition) {
            checkTransitionDone();
            return;
        }
        if (fadeActive) {
            updateFade();
            return;
        }
        // An editing name box holds all other logic until it closes.
        if (nameVisible && nameEditing) {
            updateNameTimer();
            return;
        }
        if (scrollActive) {
            updateScroll();
            return;
        }
        switch (currentState) {
            case 1: updateTitle(); break;
            case 5: updateAboutScroll(); break;
            case 6: updateHelp(); break;
            case 10:
                // Play only advances when no fade, save, message or scroll is pending.
                if (fadeDone && saveFinished && messageDone && scrollDone && !scrollActive) {
                    updateLevelTick();
                    break;
                }
                return;
            case 13: updateResultCount(); break;
            case 33: updateSaveProgress(); break;
            default: break;
        }
        // A name box shown without editing counts down after the state's own logic.
        if (nameVisible && !nameEditing) {
            updateNameTimer();
        }
    }

    public final void draw(Level level, Graphics graphics) {
        // Each frame starts from a black screen, the small font and the full clip.
        fillBackground(graphics, 0);
        graphics.setFont(font);
        graphics.setClip(0, 0, 240, 320);
        if (paused) {
            drawPaused(level, graphics);
            return;
        }
        if (inTransition) {
            // With a loading screen, its image is drawn; without one, the screen stays black for
            // the frame.
            if (fadeIn) {
                drawLoading(level, graphics);
            }
        } else {
            if (nameVisible && nameEditing) {
                drawNameEntry(level, graphics);
                return;
            }
            switch (currentState) {
                case 1: drawTitle(graphics); break;
                case 2: drawSoundPrompt(level, graphics); break;
                case 3: drawSplash(level, graphics); break;
                case 4: drawMainMenu(level, graphics); break;
                case 5: drawAbout(level, graphics); break;
                case 6: drawHelp(level, graphics); break;
                case 7: drawSound(level, graphics); break;
                case 10: drawPlay(level, graphics); break;
                case 12:
                    // frameTick counts frames of state 12, which draws only a coloured background
                    // and the right corner icon.
                    frameTick++;
                    graphics.setColor(1464650);
                    graphics.fillRect(0, 0, 240, 320);
                    drawIconRight(level);
                    break;
                case 13: drawResult(level, graphics); break;
                case 20: drawInGameMenu(level, graphics); break;
                case 33: drawSave(level, graphics); break;
                case 34: drawGameOver(level, graphics); break;
                default: break;
            }
            // The in-game menu draws its own level view, so the overlays are only drawn for other
            // states.
            if (currentState != 20) {
                // Mask, scrolling text, non-editing name box and message box are drawn in that
                // order over the state.
                drawFadeMask(graphics);
                if (scrollActive) {
                    drawMessageBody(level, graphics);
                }
                if (nameVisible && !nameEditing) {
                    drawNameEntry(level, graphics);
                }
                drawMessage(level, graphics);
            }
        }
    }

    private void startFadeTransition() {
        // Cleared so neither the thread nor checkTransitionDone finishes before enterState is
        // done.
        transitionReady = false;
        inTransition = true;
        fadeProgress = 0;
        fadeStep = 1;
        if (fadeIn) {
            // Image 33 is the loading background.
            loadImage(33);
        }
        if (fadeIn) {
            // Advances the fade until it reaches the target, repainting while fading in.
            new Thread() {
                public final void run() {
                    // The loop has no sleep; each pass adds fadeStep and repaints, and the clamp
                    // below makes the value land exactly on the target.
                    while (fadeProgress != GameScreen.fadeTarget) {
                        // While the screen is hidden the loop spins without progress.
                        if (!GameScreen.gamePaused) {
                            fadeProgress += fadeStep;
                            frameCounter++;
                            if (transitionReady) {
                                if (fadeIn) {
                                    // Once ready, the step grows from 1 to 5 and then stays at 8.
                                    fadeStep += 4;
                                    if (fadeStep > 8) {
                                        fadeStep = 8;
                                    }
                                } else {
                                    fadeProgress = GameScreen.fadeTarget;
                                }
                            }
                            // Keeps progress from passing the target, which would keep the loop
                            // running forever.
                            if (fadeProgress > GameScreen.fadeTarget) {
                                fadeProgress = GameScreen.fadeTarget;
                            }
                            try {
                                if (fadeIn) {
                                    GameScreen.this.repaint();
                                    GameScreen.this.serviceRepaints();
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Drops the three images drawLoading uses once the transition ends.
     */
    private static void unloadTransitionImages() {
        unloadImage(33);
        unloadImage(34);
        unloadImage(29);
    }

    private void checkTransitionDone() {
        // Both conditions are needed: enterState must be done and the loading thread, if any, must
        // have reached the target.
        if (transitionReady && fadeProgress >= fadeTarget) {
            frameCounter = 0;
            inTransition = false;
            // The only place the pending state becomes current.
            currentState = pendingState;
            fadeProgress = fadeTarget;
            unloadTransitionImages();
            // Runs one logic step of the new state at once.
            updateLogic();
            // Flag 16 restarts the track recorded in musicId and musicLoops.
            if ((transitionFlags & 0x10) != 0) {
                playMusic(musicId, musicLoops);
            }
        }
    }

    private void drawLoading(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        level.drawImage(loadImage(33), 0, 0, 0, 0);
        // Image 34 is placed by chapter; chapters above 12 draw it nowhere.
        switch (chapter) {
            case 0: level.drawImage(loadImage(34), 70, 40, 0, 0); break;
            case 1: level.drawImage(loadImage(34), 70, 40, 0, 0); break;
            case 2: level.drawImage(loadImage(34), 70, 40, 0, 0); break;
            case 3: level.drawImage(loadImage(34), 165, 38, 0, 0); break;
            case 4: level.drawImage(loadImage(34), 165, 38, 0, 0); break;
            case 5: level.drawImage(loadImage(34), 70, 108, 0, 0); break;
            case 6: level.drawImage(loadImage(34), 70, 108, 0, 0); break;
            case 7: level.drawImage(loadImage(34), 165, 38, 0, 0); break;
            case 8: level.drawImage(loadImage(34), 165, 38, 0, 0); break;
            case 9: level.drawImage(loadImage(34), 135, 93, 0, 0); break;
            case 10: level.drawImage(loadImage(34), 135, 93, 0, 0); break;
            case 11: level.drawImage(loadImage(34), 200, 138, 0, 0); break;
            case 12: level.drawImage(loadImage(34), 165, 38, 0, 0); break;
            default: break;
        }
        // Dots cycle every 15 passes: one dot for passes 0 to 4, two for 5 to 9, three for 10 to
        // 14, at x 195, 210 and 225.
        if (frameCounter % 15 < 5) {
            level.drawImage(loadImage(29), 195, 264, 0, 0);
            return;
        }
        if (frameCounter % 15 < 10) {
            level.drawImage(loadImage(29), 195, 264, 0, 0);
            level.drawImage(loadImage(29), 210, 264, 0, 0);
            return;
        }
        level.drawImage(loadImage(29), 195, 264, 0, 0);
        level.drawImage(loadImage(29), 210, 264, 0, 0);
        level.drawImage(loadImage(29), 225, 264, 0, 0);
    }

    private void initTitleState() {
        loadImages(titleIds);
        stateTimer = 0;
    }

    private static void unloadTitleResources() {
        releaseImages(titleIds);
    }

    private void updateTitle() {
        stateTimer++;
        // At 50 ms per frame the title lasts about 1.5 seconds; flags 6 release it and prepare the
        // next state without a loading screen.
        if (stateTimer > 30) {
            enterState(2, 6, null);
        }
    }

    private void drawTitle(Graphics graphics) {
        fillBackground(graphics, 16777215);
        // The image is hidden on the last frame before the switch.
        if (stateTimer < 30) {
            graphics.drawImage(loadImage(37), 120, 160, 3);
        }
    }

    private static void preloadSoundPromptResources() {
        loadImage(47);
    }

    private static void unloadSoundPromptResources() {
        unloadImage(47);
    }

    private void drawSoundPrompt(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        drawIconCenter(level);
        drawIconLeftBottom(level);
        drawIconRightBottom(level);
    }

    private void updateSoundPrompt() {
        // Either key goes to state 3; the choice only sets musicOn.
        if (Input.isPressed(48)) {
            musicOn = true;
            enterState(3, 6, null);
            return;
        }
        if (Input.isPressed(64)) {
            musicOn = false;
            enterState(3, 6, null);
        }
    }

    private static void preloadSplashResources() {
        loadImage(47);
        loadImage(17);
    }

    private static void unloadSplashResources() {
        unloadImage(47);
        unloadImage(17);
    }

    private void drawSplash(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(16777215);
        level.drawImage(loadImage(17), 0, 0, 0, 0);
        level.drawImage(loadImage(18), 46, 280, 0, 0);
        drawIconLeft(level);
    }

    private void updateSplash() {
        // 2097151 has the low 21 bits set, so any of those keys continues.
        if (Input.isPressed(2097151)) {
            enterState(4, 6, null);
        }
    }

    private void initMainMenu() {
        // Clears progress so a new game starts from chapter 0 with default unlocks.
        mapVisited = null;
        savedLevel = -1;
        savedX = -1;
        savedY = -1;
        chapter = 0;
        resetUnlocks();
        cursorMain = 0;
        loadImages(menuIds);
        loadImage(19);
        // Track 0 looping, if music is on.
        playMusic(0, -1);
    }

    private static void unloadMainMenu() {
        releaseImages(menuIds);
        unloadImage(19);
    }

    private void drawMainMenu(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(16711680);
        level.drawImage(loadImage(16), 0, 0, 0, 0);
        level.drawImage(loadImage(21), 74, 0, 0, 0);
        level.drawImage(loadImage(20), 82, 66, 0, 0);
        // The marker moves 32 pixels per row, so row 2 sits at y 130; a mirrored copy (transform
        // 3) marks the right side.
        level.drawImage(loadImage(22), 27, 66 + cursorMain * 32, 0, 0);
        level.drawRegion(loadImage(22), 0, 0, 45, 19, 3, 168, 66 + cursorMain * 32, 0);
        // Frame 0 or 1 of image 19 shows whether music is on.
        level.drawFrame(musicOn ? 0 : 1, loadImage(19), 130, 130, 0, 0, 21, 22);
        drawIconLeft(level);
        // Hint letters are drawn only while a hint flag is set.
        drawHintText(graphics);
    }

    private void updateMainMenu() {
        // Up and down are checked in the same frame; confirm is only checked when down is not
        // pressed.
        if (Input.isPressed(4) && cursorMain > 0) {
            cursorMain--;
        }
        if (Input.isPressed(8)) {
            // Six rows, 0 to 5.
            if (cursorMain + 1 < 6) {
                cursorMain++;
                return;
            }
        } else if (Input.isPressed(48)) {
            switch (cursorMain) {
                case 0:
                case 1:
                    // Rows 0 and 1 share a case: row 1 with a save loads it, and either row
                    // otherwise starts a new game.
                    if (hasSave() && cursorMain == 1) {
                        loadSaved = true;
                        // Flags 15 show the loading screen, release the menu, build the level at
                        // once and stop music.
                        enterState(10, 15, null);
                        return;
                    }
                    beginNewGame();
                    return;
                case 2:
                    // The toggle replays the last track, or track 0 if none was started.
                    musicOn = !musicOn;
                    if (musicOn) {
                        if (musicId == -1) {
                            musicId = 0;
                        }
                        playMusic(musicId, musicLoops);
                        return;
                    }
                    stopCurrentMusic();
                    return;
                case 3:
                    // Help and the text screen are entered with flag 4 only, so the menu keeps its
                    // images and help can return to it.
                    enterState(6, 4, null);
                    return;
                case 4:
                    enterState(5, 4, null);
                    return;
                case 5:
                    // The frame loop ends at the top of its next pass.
                    exitRequested = true;
                    break;
                default:
                    break;
            }
        }
    }

    private static void showAbout() {
        // '^' marks forced line breaks for TextWrap.
        String text = new StringBuffer("\u5173\u4e8e^")
                .append("\u6e38\u620f\u540d\u79f0\uff1a^\u5468\u90ce\u5bfb\u4e54\u8bb0^\u53d1\u884c\u5546\uff1a^\u793a\u4f8b\u6e38\u620f^\u5ba2\u670d\u7535\u8bdd\uff1a^000-00000000^\u5ba2\u670d\u4fe1\u7bb1\uff1a^service@publisher.example^\u516c\u53f8\u7f51\u7ad9\uff1a^www.publisher.example^")
                .toString();
        // Shown as scrolling text without background or auto-close, so it stays until the close
        // key is pressed.
        showText(text, false, false, null);
    }

    private static void unloadAboutResources() {
        // Closing the text also releases its image from the cache.
        closeMessage();
        System.gc();
    }

    private void updateAbout() {
        // Only reached after the text is closed, since an active scroll takes the input first.
        if (Input.isPressed(64)) {
            enterState(4, 2, null);
        }
    }

    private void updateAboutScroll() {
        // After the close key hides the text, logic returns to the main menu.
        if (!scrollActive) {
            enterState(4, 2, null);
        }
    }

    private void drawAbout(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        drawMessageBody(level, graphics);
        drawIconRight(level);
    }

    private static void preloadHelpResources() {
        // Help text, shown as scrolling text until closed.
        showText("-\u5e2e\u52a9-^-\u6e38\u620f\u4e2d-^\u65b9\u5411\u952e\u62162.4.6.8\u952e:\u63a7\u5236\u4eba\u7269\u79fb\u52a8^\u786e\u8ba4\u952e.5\u952e:\u653b\u51fb^1.3.7\u952e:\u6280\u80fd\u952e^\u5de6\u8f6f\u952e:\u83dc\u5355,\u53f3\u8f6f\u952e:\u6682\u505c^^-\u83dc\u5355\u754c\u9762-^\u65b9\u5411\u952e\u62162.4.6.8\u952e:\u9009\u62e9\u9009\u9879^\u786e\u8ba4\u952e.5\u952e:\u786e\u8ba4^\u5de6\u8f6f\u952e:\u786e\u8ba4,\u53f3\u8f6f\u952e:\u8fd4\u56de",
                false, false, null);
    }

    private static void unloadHelpResources() {
        closeMessage();
        System.gc();
    }

    private void updateHelpMenu() {
        // Help returns to the state that opened it, either the main menu or the in-game menu.
        if (previousState == 4) {
            if (Input.isPressed(64)) {
                enterState(4, 2, null);
                return;
            }
        } else if (previousState == 20 && Input.isPressed(64)) {
            enterState(20, 2, null);
        }
    }

    private void updateHelp() {
        // Once the text is closed, logic sends the screen back to the opening state.
        if (!scrollActive) {
            if (previousState == 4) {
                enterState(4, 2, null);
                return;
            }
            if (previousState == 20) {
                enterState(20, 2, null);
            }
        }
    }

    private void drawHelp(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        drawIconRight(level);
    }

    private void preloadResultResources() {
        // Counters start from zero, except the score, which climbs from the value before the
        // bonus.
        resultPhase = 0;
        shownKills = 0;
        shownCombos = 0;
        shownHealth = 0;
        loadImage(16);
        loadImage(51);
        loadImage(52);
        loadImage(46);
        loadImage(35);
        shownScore = Actor.player.score;
        // The bonus adds combos, kills and health; a score of 1000 with 30 combos, 20 kills and 80
        // health becomes 1130.
        Actor.player.score = Actor.player.score + Actor.comboCount + Actor.killCount + Actor.player.health;
    }

    private static void unloadResultResources() {
        unloadImage(16);
        unloadImage(51);
        unloadImage(52);
        unloadImage(46);
        unloadImage(35);
    }

    private void updateResultCount() {
        // Kills and combos climb by one per frame.
        if (shownKills < Actor.killCount) {
            shownKills++;
        }
        if (shownCombos < Actor.comboCount) {
            shownCombos++;
        }
        // Health climbs by up to five per frame, so 80 health takes 16 frames.
        if (shownHealth < Actor.player.health) {
            shownHealth++;
        }
        if (shownHealth < Actor.player.health) {
            shownHealth++;
        }
        if (shownHealth < Actor.player.health) {
            shownHealth++;
        }
        if (shownHealth < Actor.player.health) {
            shownHealth++;
        }
        if (shownHealth < Actor.player.health) {
            shownHealth++;
        }
        // Score also climbs by up to five per frame.
        if (shownScore < Actor.player.score) {
            shownScore++;
        }
        if (shownScore < Actor.player.score) {
            shownScore++;
        }
        if (shownScore < Actor.player.score) {
            shownScore++;
        }
        if (shownScore < Actor.player.score) {
            shownScore++;
        }
        if (shownScore < Actor.player.score) {
            shownScore++;
        }
        // Counting ends only when all four counters have caught up.
        if (shownKills == Actor.killCount && shownCombos == Actor.comboCount && shownHealth == Actor.player.health
                && shownScore == Actor.player.score) {
            resultPhase = 1;
        }
    }

    private void drawResult(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(16777215);
        level.drawImage(loadImage(16), 0, 0, 0, 0);
        level.drawImage(loadImage(51), 56, 0, 0, 0);
        level.drawFrame(0, loadImage(52), 40, 49, 0, 0, 125, 26);
        level.drawFrame(1, loadImage(52), 40, 99, 0, 0, 125, 26);
        level.drawFrame(2, loadImage(52), 40, 149, 0, 0, 125, 26);
        level.drawFrame(3, loadImage(52), 58, 194, 0, 0, 125, 26);
        // The label sits 14 pixels left of the score digits, at x 166 for a four-digit score.
        level.drawImage(loadImage(38), 220 - String.valueOf(Actor.player.score).length() * 10 - 14, 203, 0, 0);
        if (resultPhase >= 0) {
            level.drawDigits(loadImage(35), String.valueOf(shownKills), "0123456789", 200, 59, 10, 11, 20, 3, 3);
            level.drawDigits(loadImage(35), String.valueOf(shownCombos), "0123456789", 200, 104, 10, 11, 20, 3, 3);
            level.drawDigits(loadImage(35), String.valueOf(shownHealth), "0123456789", 200, 154, 10, 11, 20, 3, 3);
            // Ten pixels per digit, so the digits of a four-digit score start at x 190.
            level.drawDigits(loadImage(35), String.valueOf(shownScore), "0123456789",
                    230 - String.valueOf(Actor.player.score).length() * 10, 204, 10, 11, 20, 3, 0);
        }
        if (resultPhase >= 1) {
            // Grade frame: health plus combos above 600 gives 0 when combos exceed 100 and 1
            // otherwise, above 400 gives 2, else 3; 300 health and 350 combos gives 0.
            if (Actor.player.health + Actor.comboCount > 600) {
                if (Actor.comboCount > 100) {
                    level.drawFrame(0, loadImage(46), 152, 220, 0, 0, 48, 65);
                } else {
                    level.drawFrame(1, loadImage(46), 152, 220, 0, 0, 48, 65);
                }
            } else if (Actor.player.health + Actor.comboCount > 400) {
                level.drawFrame(2, loadImage(46), 152, 220, 0, 0, 48, 65);
            } else {
                level.drawFrame(3, loadImage(46), 152, 220, 0, 0, 48, 65);
            }
        }
        drawIconLeft(level);
    }

    private void updateResult() {
        // In phase 0 the confirm key jumps the counters to their final values.
        if (resultPhase == 0) {
            if (Input.isPressed(48)) {
                shownKills = Actor.killCount;
                shownCombos = Actor.comboCount;
                shownHealth = Actor.player.health;
                shownScore = Actor.player.score;
                resultPhase = 1;
                return;
            }
        } else if (Input.isPressed(48)) {
            // The second confirm clears the counters, moves to the next chapter and saves before
            // loading it.
            Actor.killCount = 0;
            Actor.comboCount = 0;
            chapter++;
            saveGame();
            // The new level is built from the save just written; flags 7 keep the music running.
            loadSaved = true;
            enterState(10, 7, null);
        }
    }

    private void updateSound() {
        if (Input.isPressed(64)) {
            // Returns to the state stored in stateArgs[0], releasing this one.
            enterState(((Integer) stateArgs[0]).intValue(), 2, null);
            return;
        }
        if (Input.isPressed(48)) {
            musicOn = !musicOn;
            if (musicOn) {
                if (musicId == -1) {
                    musicId = 0;
                }
                playMusic(musicId, musicLoops);
                return;
            }
            stopCurrentMusic();
        }
    }

    private void drawSound(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(16777215);
        if (musicOn) {
            graphics.drawString("\u5173\u95ed\u97f3\u4e50?", 120, 160, 17);
        } else {
            graphics.drawString("\u6253\u5f00\u97f3\u4e50?", 120, 160, 17);
        }
        drawIconLeft(level);
        drawIconRight(level);
    }

    private static void preloadGameOverResources() {
        loadImage(24);
        // Track 6, looping, if music is on.
        playMusic(6, -1);
    }

    private static void unloadGameOverResources() {
        unloadImage(24);
    }

    private void updateGameOver() {
        // Mask 112 accepts the keys of masks 16, 32 and 64.
        if (Input.isPressed(112)) {
            enterState(4, 15, null);
        }
    }

    private void drawGameOver(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        level.drawImage(loadImage(24), 120, 160, 0, 3);
        drawIconRight(level);
    }

    private void enterLevelState() {
        // Every overlay flag is reset so the level's first tick is not held back by an earlier
        // screen.
        fadeDone = true;
        saveFinished = true;
        messageDone = true;
        scrollDone = true;
        skipTransition = false;
        cameraTarget = null;
        fadeActive = false;
        fadeMode = 1;
        fadeTime = 0;
        messageActive = false;
        inGameMenu = false;
        eventFlag = false;
        eventDone = false;
        // A load runs before the new-game reset, so a new game always wins.
        if (loadSaved) {
            loadGame();
        }
        if (newGame) {
            mapVisited = null;
            savedLevel = -1;
            savedX = -1;
            savedY = -1;
            chapter = 0;
            resetUnlocks();
        }
        // Waits while the loading thread keeps painting.
        busyWait(400);
        // The actor pool is rebuilt before the scene header sets counts for it.
        createActors();
        loadScene(chapter);
        // The header must be parsed first because parseTileTable starts at the dataOffset it
        // leaves.
        parseSceneHeader();
        parseTileTable();
        // Each spawn-table animation and its images are loaded before the planes.
        for (int i = 0; i < spawnTable.length; i++) {
            loadAnimation(spawnTable[i]);
        }
        busyWait(50);
        // Plane data must be loaded before setupSceneCamera reads its sizes, and the map size
        // before createCamera sets the bounds.
        loadPlanes(0, chapter);
        setupSceneCamera();
        for (int i = 0; i < spawnTable.length; i++) {
            loadAnimImages(spawnTable[i]);
        }
        busyWait(50);
        createCamera();
        // actorTotal is counted again as scene actors are loaded.
        visibleCount = 0;
        actorTotal = 0;
        for (int i = 0; i < actorCount; i++) {
            // Each scene actor loads its record, takes one step, and joins the visible list in
            // slot order.
            actors[i].loadFromScene(i);
            actors[i].tick();
            addVisibleActor(i);
            actorTotal++;
        }
        setPlayer(Actor.player);
        // The true flag places the camera on the player at once instead of easing toward it.
        camera.followX(playerActor.posX, 0, 0, true);
        camera.followY(playerActor.posY, 0, 0, true);
        cameraDirty = camera.isMoving();
        // The larger layout also loads the HUD image and these animations; Actor.bgImage takes the
        // first frame image of animation 34.
        if (!isSmallScreen) {
            loadAnimation(23);
            loadAnimation(20);
            loadAnimation(21);
            loadAnimation(34);
            Actor.bgImage = animImages[animations[34].frames[0]];
            loadImage(42);
        }
        // One tick before the first frame places actors and the camera; the entry flags are
        // cleared afterwards.
        updateLevelTick();
        newGame = false;
        loadSaved = false;
    }

    private static void unloadLevelResources() {
        // Drops scene data, tiles, animations, actors, camera, planes, buffer and map, then
        // requests a collection.
        clearSceneBasics();
        clearTiles();
        clearAnims();
        resetActors();
        clearCamera();
        clearPlanes();
        clearAllPlanes();
        clearMapData();
        unloadImage(42);
        System.gc();
    }

    private void updateLevelTick() {
        // A queued switch to state 34 is requested and the tick goes on. A queued switch to state
        // 13, or to the high scores (12) after the last chapter, ends the tick at once.
        if (gameOverQueued) {
            enterState(34, 15, null);
            gameOverQueued = false;
        }
        if (chapterEndQueued) {
            enterState(chapter + 1 < SpriteTable.planeSets.length ? 13 : 12, 7, null);
            chapterEndQueued = false;
            return;
        }
        // Actors spawned during the previous tick wait in the spawn area at the top of the array,
        // where freeIndex counts down from maxActors. They are swapped into the live range here,
        // before any actor acts. Example with 10 live actors and spawns in slots 239 and 238: the
        // actor at 238 moves to slot 10, the one at 239 moves to slot 11, and freeIndex is back to
        // 240. The moved actor's slot field is set to its new slot, as it is used as the index.
        if (spawnPending > 0) {
            for (int i = 0; i < spawnPending; i++) {
                int slot = i + actorTotal;
                swapActors(actors, slot, freeIndex);
                actors[slot].slot = slot;
                actors[freeIndex].clearState();
                addVisibleActor(slot);
                freeIndex++;
            }
            actorTotal += spawnPending;
            spawnPending = 0;
        }
        // Every live actor acts before any is removed, so an actor flagged during this tick still
        // acted in it.
        for (int i = 0; i < actorTotal; i++) {
            actors[i].act();
        }
        for (int i = 0; i < actorTotal; i++) {
            // Flag 64 marks an actor for removal.
            if (actors[i].hasFlag(64)) {
                removeActor(actors[i].slot);
            }
        }
        // Sorted each tick so actors further down the map are drawn later.
        sortActors(visibleActors, visibleCount);
        // A camera target, when set, replaces the player; the vertical follow uses baseY rather
        // than posY.
        if (cameraTarget != null) {
            camera.followX(cameraTarget.posX, cameraTarget.speedX, cameraTarget.leadX, false);
            camera.followY(cameraTarget.baseY, cameraTarget.speedY, cameraTarget.leadY, false);
        } else {
            camera.followX(playerActor.posX, playerActor.speedX, playerActor.leadX, false);
            camera.followY(playerActor.baseY, playerActor.speedY, playerActor.leadY, false);
        }
        cameraDirty = camera.isMoving();
    }

    private void drawPlay(Level level, Graphics graphics) {
        // The shake offset is applied before anything is drawn this frame.
        shakeView(graphics);
        // Action states 25, 26 and 27 can flash the screen black and white on alternate frames
        // while Actor.screenFlash is set.
        if (Actor.player.actionState == 25) {
            // Action 69 starts a vertical shake for two cycles and skips the view for that frame.
            if (Actor.player.getActionId() == 69) {
                setShake(2, 2, true);
            } else {
                drawView(level, graphics);
            }
            if (Actor.screenFlash != null) {
                int action = Actor.player.getActionId();
                // In state 25 only these action ids flash; tickCount decides black on even counts
                // and white on odd ones.
                if (action == 42 || action == 45 || action == 54 || action == 57 || action == 68 || action == 70
                        || action == 114 || action == 119 || action == 124 || action == 130) {
                    Actor.tickCount++;
                    if (Actor.tickCount % 2 == 0) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    } else if (Actor.tickCount % 2 == 1) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 240, 320);
                    } else {
                        drawView(level, graphics);
                    }
                }
            } else {
                drawView(level, graphics);
            }
        } else if (Actor.player.actionState == 26) {
            if (Actor.screenFlash != null) {
                Actor.tickCount++;
                if (Actor.tickCount % 2 == 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 240, 320);
                }
            } else {
                drawView(level, graphics);
            }
        } else if (Actor.player.actionState == 27) {
            if (Actor.screenFlash != null) {
                Actor.tickCount++;
                if (Actor.tickCount % 2 == 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 240, 320);
                }
            } else {
                drawView(level, graphics);
            }
        } else {
            drawView(level, graphics);
        }
        // Actors are hidden while scrolling text covers the screen.
        if (!scrollActive) {
            for (int i = 0; i < visibleCount; i++) {
                visibleActors[i].render(level, graphics);
            }
        }
        if (!isSmallScreen) {
            drawHud(level, graphics);
        }
        // The mini-map is drawn last, over actors and HUD.
        drawMap(level, graphics);
    }

    private void updatePlay() {
        // The menu and pause keys only work when no overlay is active.
        if (!fadeActive && !inGameMenu && !scrollActive && !paused && !nameVisible) {
            // Mask 32 opens the in-game menu and mask 64 pauses, each clearing keys so the press
            // is not seen again.
            if (Input.isPressed(32)) {
                openInGameMenu();
                Input.clearKeys();
                return;
            }
            if (!skipTransition && Input.isPressed(64)) {
                pauseGame();
                Input.clearKeys();
            }
        }
    }

    /**
     * Bars are shown by clipping a full-length image. Health spans 100 pixels, mana spans 65
     * pixels measured against maxMana, and comboTimer spans 50 pixels for a full value of 20.
     * Example: 30 of 60 health clips to 50 pixels. maxHealth and maxMana must not be 0.
     */
    private static void drawHud(Level level, Graphics graphics) {
        level.drawImage(loadImage(42), 0, 0, 0, 0);
        // Clip widths scale the bars: mana 30 of 60 gives 32 pixels, and a comboTimer of 10 gives
        // 25.
        graphics.setClip(60, 46, Actor.player.health * 100 / Actor.player.maxHealth, 6);
        level.drawImage(loadImage(43), 60, 46, 0, 0);
        graphics.setClip(45, 57, Actor.player.mana * 65 / Actor.player.maxMana, 6);
        level.drawImage(loadImage(44), 45, 57, 0, 0);
        graphics.setClip(115, 22, Actor.player.comboTimer * 50 / 20, 14);
        level.drawImage(loadImage(45), 115, 22, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        level.drawImage(loadImage(38), 76, 4, 0, 0);
        // Score digits drawn at x 95 from image 35.
        level.drawDigits(loadImage(35), String.valueOf(Actor.player.score), "0123456789", 95, 5, 10, 11, 20, 3, 6);
    }

    public static void showText(String text, boolean clearScreen, boolean autoClose, Image image) {
        // Lines wrap at the full 240-pixel width, with '^' as a forced break.
        scrollLines = TextWrap.wrap(text, font, 240, '^');
        scrollHeight = scrollLines.length * lineHeight;
        // Starts just below the screen and scrolls up.
        scrollY = 320;
        scrollDone = false;
        scrollActive = true;
        scrollCounter = 0;
        GameScreen.clearBackground = clearScreen;
        GameScreen.scrollImage = image;
        GameScreen.scrollAuto = autoClose;
    }

    public static void showTextScroll(String text, boolean clearScreen, boolean autoClose, Image image) {
        scrollLines = TextWrap.wrap(text, font, 240, '^');
        scrollHeight = scrollLines.length * lineHeight;
        // Places the bottom of the text at y 224, above the 264 limit, so updateScroll leaves it
        // in place from the start.
        scrollY = -scrollHeight + 224;
        scrollDone = false;
        scrollActive = true;
        scrollCounter = 0;
        GameScreen.clearBackground = clearScreen;
        GameScreen.scrollImage = image;
        GameScreen.scrollAuto = autoClose;
    }

    private static void updateScroll() {
        // Moves up 2 pixels, then undoes it once the bottom would pass above y 264; 10 lines of 14
        // pixels starting at 320 stop after 99 ticks with their bottom at 264.
        scrollY -= 2;
        if (scrollY + scrollHeight < 264) {
            scrollY += 2;
            // Only resting text counts; auto-close fires on the 42nd resting tick.
            if (scrollAuto && scrollCounter++ > 40) {
                scrollDone = true;
                closeMessage();
            }
        }
    }

    private static void closeMessage() {
        scrollActive = false;
        scrollLines = null;
        scrollDone = true;
        // The text's image is dropped from the cache when it matches an entry.
        releaseImage(scrollImage);
        scrollImage = null;
        // A pending dialog turns the close into a return to the main menu with a fade.
        if (getInstance().pendingDialog) {
            getInstance().enterState(4, 15, null);
            getInstance().pendingDialog = false;
            startFadeOut();
        }
    }

    private static void drawMessageBody(Level level, Graphics graphics) {
        // Clears the screen only when the text was shown with clearScreen set.
        if (clearBackground) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (scrollImage != null) {
            level.drawImage(scrollImage, 120, 160, 0, 3);
        }
        for (int i = 0; i < scrollLines.length; i++) {
            // Each line is drawn in dark grey one pixel right and down, then in white, for a
            // shadow; anchor 17 is TOP with HCENTER.
            graphics.setColor(3355443);
            graphics.drawString(scrollLines[i], 121, scrollY + i * lineHeight + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(scrollLines[i], 120, scrollY + i * lineHeight, 17);
        }
    }

    private static void drawCenterLabel(Level level, Graphics graphics, String text, int textColor) {
        // Centres a box 4 pixels larger than the text; text 48 pixels wide with 14-pixel lines
        // gives a 52 by 18 box at (94, 151).
        int boxW = font.stringWidth(text) + 4;
        int boxH = lineHeight + 4;
        int boxX = 240 - (font.stringWidth(text) + 4) >> 1;
        int boxY = 320 - (lineHeight + 4) >> 1;
        drawPanel(graphics, boxX, boxY, boxW, boxH);
        graphics.setColor(textColor);
        graphics.drawString(text, boxX + 2, boxY + 2, 0);
    }

    private static void closeMessageScroll() {
        // Clearing keys keeps the same press from also acting in the state below.
        if (Input.isPressed(64)) {
            Input.clearKeys();
            closeMessage();
        }
    }

    private static void drawPanel(Graphics panelGraphics, int panelX, int panelY, int panelW, int panelH) {
        // Dark fill, then a lighter top edge and a darker left edge.
        panelGraphics.setColor(1118992);
        panelGraphics.fillRect(panelX, panelY, panelW, panelH);
        panelGraphics.setColor(6381914);
        panelGraphics.drawLine(panelX, panelY, panelX + panelW, panelY);
        panelGraphics.setColor(4144956);
        panelGraphics.drawLine(panelX, panelY, panelX, panelY + panelH);
    }

    private void clearNameText() {
        nameBuffer = null;
    }

    private void closeNameEntry() {
        nameVisible = false;
        clearNameText();
    }

    private void updateNameTimer() {
        // The timer only runs once the name is confirmed and closes the box after 30 ticks.
        if (nameConfirmed) {
            nameTimer++;
            if (nameTimer > 30) {
                closeNameEntry();
            }
        }
    }

    private void updateNameConfirm() {
        // Mask 112 cancels an editing box before it is confirmed.
        if (nameEditing && !nameConfirmed && Input.isPressed(112)) {
            closeNameEntry();
            Input.clearKeys();
        }
    }

    private void drawNameEntry(Level level, Graphics graphics) {
        if (!nameVisible) {
            return;
        }
        int boxW = font.stringWidth(nameBuffer) + 4;
        int boxH = lineHeight + 4;
        graphics.setColor(1118992);
        graphics.fillRect(nameX, nameY, boxW, boxH);
        graphics.setColor(16777215);
        // Outlined in white around a dark fill, with the text inset by 2 pixels.
        graphics.drawRect(nameX, nameY, boxW, boxH);
        graphics.setColor(16777215);
        graphics.drawString(nameBuffer, nameX + 2, nameY + 2, 0);
        // Corner icons only appear while the box is editing.
        if (nameEditing) {
            drawIconLeft(level);
            drawIconRight(level);
        }
    }

    private static void initInGameMenu() {
        // Entered with flag 4 only, so the level stays loaded and is drawn under the menu.
        inGameMenu = true;
        menuCursor = 0;
    }

    private void openInGameMenu() {
        Input.clearKeys();
        enterState(20, 4, null);
    }

    private void closeInGameMenu() {
        inGameMenu = false;
        // Flags 0 skip preparation, so enterLevelState is not run again and play continues where
        // it stopped.
        enterState(10, 0, null);
    }

    private void drawInGameMenu(Level level, Graphics graphics) {
        // The level is drawn first, then the menu box over it.
        drawPlay(level, graphics);
        graphics.setColor(13027014);
        // A light outer rectangle with a black inner one leaves a one-pixel border.
        graphics.fillRect(menuX, menuY, menuW, menuH);
        graphics.setColor(0);
        graphics.fillRect(menuX + 1, menuY + 1, menuW - 2, menuH - 2);
        for (int i = 0; i < menuItems.length; i++) {
            // The selected row uses the highlight colour.
            if (i == menuCursor) {
                graphics.setColor(14335377);
            } else {
                graphics.setColor(9026249);
            }
            graphics.drawString(menuItems[i], menuTextX, menuTextY + i * menuRowHeight, 0);
            if (i == 1) {
                if (musicOn) {
                    // Row 1 gets an on or off suffix placed right after its text.
                    graphics.drawString(" \u5f00", font.stringWidth(menuItems[i]) + menuTextX, menuTextY + i * menuRowHeight, 0);
                } else {
                    graphics.drawString(" \u5173", font.stringWidth(menuItems[i]) + menuTextX, menuTextY + i * menuRowHeight, 0);
                }
            }
        }
        drawIconLeft(level);
        drawIconRightBottom(level);
    }

    private void updateInGameMenu() {
        // Up, down and confirm are checked in that order and only one acts per frame.
        if (Input.isPressed(4)) {
            if (menuCursor > 0) {
                menuCursor--;
                return;
            }
        } else if (Input.isPressed(8)) {
            if (menuCursor + 1 < menuItems.length) {
                menuCursor++;
                return;
            }
        } else {
            if (Input.isPressed(48)) {
                switch (menuCursor) {
                    case 0:
                        closeInGameMenu();
                        return;
                    case 1:
                        musicOn = !musicOn;
                        if (musicOn) {
                            if (musicId == -1) {
                                musicId = 0;
                            }
                            playMusic(musicId, musicLoops);
                            return;
                        }
                        stopCurrentMusic();
                        return;
                    case 2:
                        // Help is entered with state 20 as its previous state, so it returns to
                        // this menu.
                        enterState(6, 4, new Integer[]{new Integer(20)});
                        return;
                    case 3:
                        // Both enterState calls see state 20 as current, so releaseState would
                        // free nothing; the level is therefore unloaded here.
                        closeInGameMenu();
                        unloadLevelResources();
                        enterState(4, 15, null);
                        return;
                    case 4:
                        exitRequested = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (Input.isPressed(64)) {
                // Mask 64 also closes the menu.
                closeInGameMenu();
            }
        }
    }

    private void pauseGame() {
        paused = true;
        // Music stops while paused and the track is kept for resumeFromPause.
        stopCurrentMusic();
        Input.clearKeys();
    }

    private void resumeFromPause() {
        paused = false;
        // Restarts the recorded track; playMusic does nothing if music is off.
        playMusic(musicId, musicLoops);
        Input.clearKeys();
    }

    private void drawPaused(Level level, Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u6682\u505c\u4e2d", 121, 161, 17);
        graphics.setColor(16777215);
        graphics.drawString("\u6682\u505c\u4e2d", 120, 160, 17);
        drawIconRight(level);
    }

    private void updatePaused() {
        if (Input.isPressed(64)) {
            resumeFromPause();
        }
    }

    private static void resetUnlocks() {
        // Entries 0 and 1 start at 1 and all others at 0.
        unlocks[0] = 1;
        unlocks[1] = 1;
        unlocks[2] = 0;
        unlocks[3] = 0;
        for (int i = 4; i < unlocks.length; i++) {
            unlocks[i] = 0;
        }
    }

    /**
     * Loads track musicIndex from sd.bin as MIDI once and keeps the player. entryLength must run
     * before closeStream, which drops the index table. Volume 80 is on the 0..100 scale of
     * VolumeControl.
     */
    private static void loadMusic(int musicIndex) {
        // Loaded once per track; the player stays cached in sounds.
        if (sounds[musicIndex] == null) {
            try {
                DataInputStream dis = openIndexedStream("/sd.bin", musicIndex);
                // The entry length must be read before closeStream clears the index table.
                byte[] buf = new byte[entryLength(musicIndex)];
                dis.readFully(buf);
                InputStream in = new ByteArrayInputStream(buf);
                sounds[musicIndex] = Manager.createPlayer(in, "audio/midi");
                sounds[musicIndex].realize();
                // The screen listens to each player so playerUpdate can start queued tracks.
                sounds[musicIndex].addPlayerListener(getInstance());
                VolumeControl vc = (VolumeControl) sounds[musicIndex].getControl("VolumeControl");
                vc.setLevel(80);
                in.close();
                closeStream(dis);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when loading fails, so the next start waits out the same 100 ms.
            lastSoundTime = System.currentTimeMillis();
        }
    }

    public static void playMusic(int musicIndex, int loopCount) {
        // Nothing plays while music is off or the screen is hidden; a negative track is ignored.
        if (musicOn && !gamePaused) {
            if (musicIndex < 0) {
                return;
            }
            if (sounds == null) {
                try {
                    // The first call opens sd.bin only to read its entry count, then sizes the
                    // player array to it.
                    openIndexedStream("/sd.bin", 0).close();
                    sounds = new Player[indexCount];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            loadMusic(musicIndex);
            // A player that is already running, or one that failed to load, first stops the current
            // track.
            if (sounds[musicIndex] == null || sounds[musicIndex].getState() == Player.STARTED) {
                stopCurrentMusic();
            }
            try {
                // Waits 100 ms when the last load or stop was under 100 ms ago.
                if (System.currentTimeMillis() - lastSoundTime < 100L) {
                    Thread.sleep(100L);
                }
                // Track and loop count are recorded before starting, so a resume replays the same
                // track.
                musicLoops = loopCount;
                musicId = musicIndex;
                sounds[musicIndex].setLoopCount(loopCount);
                sounds[musicIndex].start();
            } catch (Exception ex) {
                Log.error(ex, "pSd");
            }
        }
    }

    private static void stopMusic(int musicIndex) {
        // A negative index, an empty array or a track never loaded is skipped.
        if (musicIndex >= 0 && sounds != null && sounds[musicIndex] != null) {
            try {
                sounds[musicIndex].stop();
                lastSoundTime = System.currentTimeMillis();
            } catch (Exception exception) {
                Log.error(exception, "sSd");
            }
        }
    }

    public static void stopCurrentMusic() {
        stopMusic(musicId);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Any player event, not only the end of a track, starts the next queued pair.
        if (!soundQueue.isEmpty()) {
            int[] next = (int[]) soundQueue.get(0);
            soundQueue.remove(0);
            playMusic(next[0], next[1]);
        }
    }

    private static void loadStrings() {
        try {
            DataInputStream dis;
            int count;
            // s.bin holds an unsigned 2-byte count followed by that many UTF strings.
            strings = new String[count = (dis = new DataInputStream("".getClass()
                    .getResourceAsStream("/s.bin"))).readUnsignedShort()];
            for (int i = 0; i < count; i++) {
                strings[i] = dis.readUTF();
            }
            closeStream(dis);
        } catch (Exception e) {
            Log.error(e, "s");
        }
    }

    private static void loadScene(int sceneIndex) {
        try {
            // The chapter's entry in c.bin is read whole; its length must come from the index
            // table before closeStream.
            DataInputStream in = openIndexedStream("/c.bin", sceneIndex);
            int length;
            sceneData = new byte[length = entryLength(sceneIndex)];
            in.readFully(sceneData, 0, length);
            closeStream(in);
        } catch (Exception e) {
            Log.error(e, "scene");
        }
    }

    private static void parseSceneHeader() {
        int offset = 0;
        // Header layout: a count byte and that many bytes, a 2-byte spawn count and its 2-byte
        // animation indexes, then a 2-byte actor count and the actor records.
        sceneCount = readByte(sceneData, 0);
        offset++;
        sceneBytes = new byte[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            sceneBytes[i] = readByte(sceneData, offset);
            offset++;
        }
        spawnCount = readInt(sceneData, offset, 2);
        offset += 2;
        spawnTable = new short[spawnCount];
        int i = 0;
        while (i < spawnCount) {
            // readInt reads 2 bytes unsigned and the cast makes them signed.
            spawnTable[i] = (short) readInt(sceneData, offset, 2);
            i++;
            offset += 2;
        }
        actorCount = readInt(sceneData, offset, 2);
        offset += 2;
        actorPos = new int[actorCount];
        actorCells = new short[actorCount * 4];
        actorOffset = new int[actorCount];
        for (int j = 0; j < actorCount; j++) {
            actorPos[j] = offset;
            // Each actor record starts with a 2-byte length L, holds a 4-byte value at +4 and four
            // 2-byte values at +14 to +20.
            actorOffset[j] = readInt(sceneData, offset + 4, 4);
            actorCells[j * 4] = (short) readInt(sceneData, offset + 10 + 3 + 1, 2);
            actorCells[j * 4 + 1] = (short) readInt(sceneData, offset + 12 + 3 + 1, 2);
            actorCells[j * 4 + 2] = (short) readInt(sceneData, offset + 14 + 3 + 1, 2);
            actorCells[j * 4 + 3] = (short) readInt(sceneData, offset + 16 + 3 + 1, 2);
            // A record spans 6 + L bytes, so a record at 10 with L 30 ends at 46.
            offset += 6 + readInt(sceneData, offset, 2);
        }
        dataOffset = offset;
        // actorTotal starts at the scene actor count; enterLevelState resets and recounts it.
        actorTotal = actorCount;
    }

    private static void clearSceneBasics() {
        sceneCount = 0;
        sceneBytes = null;
        actorCount = 0;
        spawnCount = 0;
        spawnTable = null;
        actorOffset = null;
        actorPos = null;
        actorCells = null;
    }

    private static void clearTiles() {
        tileSetCount = 0;
        tileIds = null;
        tileMeta = null;
        tileCells = null;
        tileData = null;
    }

    private static void parseTileTable() {
        int offset = dataOffset;
        // Tile table: a set count, then per set a 2-byte id and a tile count, and per tile a
        // 2-byte value, a frame count and 10 bytes per frame.
        tileSetCount = readByte(sceneData, offset);
        // With no sets the arrays stay null.
        if (tileSetCount == 0) {
            return;
        }
        offset++;
        tileIds = new short[tileSetCount];
        tileMeta = new short[tileSetCount];
        tileCells = new short[tileSetCount][];
        tileData = new byte[tileSetCount][][];
        for (int j = 0; j < tileSetCount; j++) {
            tileIds[j] = readShort(sceneData, offset);
            offset += 2;
            byte tileCount = readByte(sceneData, offset);
            offset++;
            tileMeta[j] = tileCount;
            tileCells[j] = new short[tileCount];
            tileData[j] = new byte[tileCount][];
            for (int k = 0; k < tileCount; k++) {
                tileCells[j][k] = readShort(sceneData, offset);
                offset += 2;
                byte frameCount = readByte(sceneData, offset);
                offset++;
                // Each tile's frame bytes are copied into their own array, and the offset moves
                // past them.
                tileData[j][k] = new byte[frameCount * 10];
                copyBytes(sceneData, offset, tileData[j][k]);
                offset += tileData[j][k].length;
            }
        }
    }

    private static void clearAnims() {
        animImages = null;
        animations = null;
        animCount = 0;
        animFlags = null;
    }

    private static Animation loadAnimation(int animIndex) {
        try {
            // The first call reads the animation count from a.bin and sizes the arrays.
            if (animations == null) {
                DataInputStream size;
                animCount = (size = openStream("/a.bin")).readShort();
                closeStream(size);
                animations = new Animation[animCount];
                animFlags = new int[animCount];
            }
            // Each animation is parsed once; the unsigned short before its data is skipped.
            if (animations[animIndex] == null) {
                DataInputStream data;
                (data = openIndexedStream("/a.bin", animIndex)).readUnsignedShort();
                Animation anim;
                (anim = new Animation()).load(data);
                closeStream(data);
                animations[animIndex] = anim;
                animFlags[animIndex] = anim.flags;
            }
            // Images are loaded even when the animation was already cached.
            loadAnimImages(animIndex);
        } catch (Exception e) {
            Log.error(e, "anim");
        }
        return animations[animIndex];
    }

    public static void loadAnimImages(int animIndex) {
        if (animImages == null) {
            // The shared image array is created on first use, sized by SpriteTable.images.
            animImages = new Image[SpriteTable.images.length];
        }
        Animation anim;
        // Animations with flag bit 1 set load no images here.
        if (((anim = animations[animIndex]).flags & 1) == 0) {
            for (int i = 0; i < anim.frames.length; i++) {
                int imgIndex = anim.frames[i];
                try {
                    // Missing frame images are created from the sprite path; a failure is logged
                    // and the slot stays null.
                    if (animImages[imgIndex] == null) {
                        animImages[imgIndex] = Image.createImage(new StringBuffer("/").append(SpriteTable.images[imgIndex]).toString());
                    }
                } catch (IOException ioe) {
                    Log.error(ioe, "   error animation image");
                }
            }
            // Live actors of this type with a frame table receive the frame images in animation
            // order.
            for (int i = 0; i < actorTotal; i++) {
                if (actors[i] != null && actors[i].frameTable != null && actors[i].typeId == animIndex) {
                    actors[i].frameImages = new Image[anim.frames.length];
                    for (int j = 0; j < anim.frames.length; j++) {
                        actors[i].frameImages[j] = animImages[anim.frames[j]];
                    }
                }
            }
        }
    }

    private static void resetActors() {
        visibleCount = 0;
        actorTotal = 0;
        // Every slot is cleared and marked unused with slot -1, but the pool itself is kept.
        for (int i = 0; i < maxActors; i++) {
            actors[i].clearState();
            actors[i].frameImages = null;
            actors[i].slot = -1;
        }
    }

    private static void createActors() {
        visibleCount = 0;
        actorTotal = 0;
        // Builds a new pool of maxActors actors, all unused.
        actors = new Actor[maxActors];
        visibleActors = new Actor[maxActors];
        for (int i = 0; i < maxActors; i++) {
            actors[i] = new Actor();
            actors[i].slot = -1;
        }
        // Spawns take slots downward from here.
        freeIndex = maxActors;
        spawnPending = 0;
    }

    public static Actor spawnActor(int animIndex, int frameIndex) {
        // The animation and images are made ready before the actor is set up.
        loadAnimation(animIndex);
        loadAnimImages(animIndex);
        // Claims the next slot down; it joins the live range at the next updateLevelTick.
        freeIndex--;
        Actor result = actors[freeIndex].setup(freeIndex, animIndex, frameIndex);
        actors[freeIndex].tick();
        spawnPending++;
        return result;
    }

    public static Actor spawnActorBack(int animIndex, int frameIndex) {
        // Same as spawnActor, but the animation must already be loaded.
        freeIndex--;
        Actor result = actors[freeIndex].setup(freeIndex, animIndex, frameIndex);
        actors[freeIndex].tick();
        spawnPending++;
        return result;
    }

    private static void swapActors(Actor[] arr, int i, int j) {
        Actor temp = arr[j];
        arr[j] = arr[i];
        arr[i] = temp;
    }

    public static Actor actorAt(int index) {
        return actors[index];
    }

    private static void removeActor(int slot) {
        // Scene actors stay in their slots: they are cleared, keep their index and get flag 28, so
        // scene indexes stay stable.
        if (slot < actorCount) {
            actors[slot].clearState();
            actors[slot].slot = slot;
            actors[slot].setFlag(28, true);
        } else {
            // A spawned actor is moved toward the end of the live range and the live count drops
            // by one.
            for (int k = slot; k < actorTotal && slot < actorTotal; k++) {
                if (actors[k + 1].slot > -1) {
                    actors[k + 1].slot--;
                    actors[k].slot = -1;
                    actors[k].clearState();
                    Actor temp = actors[k + 1];
                    actors[k + 1] = actors[k];
                    actors[k] = temp;
                }
            }
            actorTotal--;
        }
        // The visible list is rebuilt after any removal.
        rebuildVisible();
    }

    /**
     * An actor is drawn only if its slot is in use (slot above -1), flag 80 is not set, and it
     * has a frame table whose flag bit 1 is clear.
     */
    private static void addVisibleActor(int index) {
        Actor a;
        // Checks the slot, flag 80 and frame table, then appends to the visible list.
        if ((a = actors[index]).slot > -1 && !a.hasFlag(80) && a.frameTable != null
                && (a.frameTable.flags & 1) == 0) {
            visibleActors[visibleCount] = a;
            visibleCount++;
        }
    }

    public static void rebuildVisible() {
        // Rebuilds the visible list from all live slots in order.
        visibleCount = 0;
        for (int k = 0; k < actorTotal; k++) {
            addVisibleActor(k);
        }
    }

    /**
     * Text wraps at 166 pixels, with '^' as a forced line break. A mugIndex of -1, or a
     * portraitImages entry of -1, shows no portrait; any other index must be 0..12.
     */
    public static void showMessage(int mugIndex, String speakerName, String msgText) {
        messageActive = true;
        messageDone = false;
        messageLine = 0;
        GameScreen.messageSpeaker = speakerName;
        // Message text wraps at 166 pixels, the space right of the portrait.
        messageLines = TextWrap.wrap(msgText, font, 166, '^');
        messageLineCount = messageLines.length;
        // A portrait also loads the box image 12 and image 13.
        if (mugIndex != -1 && portraitImages[mugIndex] != -1) {
            messageIcon = loadImage(portraitImages[mugIndex]);
            loadImage(12);
            loadImage(13);
        }
        // Cleared so the key that triggered the message does not skip its first page.
        Input.clearKeys();
    }

    private static void drawMessage(Level level, Graphics graphics) {
        if (messageActive) {
            if (messageIcon != null) {
                // The box image sits at y FADE_Y + FADE_W, and the portrait at (5, 239).
                level.drawImage(loadImage(12), 0, FADE_Y + FADE_W, 0, 0);
                level.drawImage(messageIcon, 5, 239, 0, 0);
                graphics.setColor(16777215);
                // The speaker name is centred in the 60-pixel column under the portrait.
                graphics.drawString(messageSpeaker, (60 - font.stringWidth(messageSpeaker)) / 2, 298, 0);
            }
            graphics.setColor(16777215);
            // Two lines per page, at x 64 from y 276, one lineHeight apart.
            for (int i = 0; i < 2; i++) {
                int idx;
                if ((idx = messageLine * 2 + i) < messageLineCount) {
                    graphics.drawString(messageLines[idx], 64, 276 + lineHeight * i, 0);
                }
            }
        }
    }

    private static void hideMessage() {
        messageActive = false;
        messageDone = true;
        messageLine = 0;
        messageLineCount = 0;
    }

    public static void clearMessage() {
        hideMessage();
        messageSpeaker = null;
        messageLines = null;
        releaseImage(messageIcon);
        messageIcon = null;
        unloadImage(12);
        unloadImage(13);
    }

    private static void updateMessage() {
        if (Input.isPressed(16)) {
            Input.clearKeys();
            // Pages are lines halved and rounded up; 5 lines give 3 pages.
            int n = messageLineCount % 2;
            if (messageLine + 1 < (n == 0 ? 0 : 1) + messageLineCount / 2) {
                messageLine++;
                return;
            }
            // The last page only sets messageDone; messageActive stays set until hideMessage or
            // clearMessage.
            messageDone = true;
        }
    }

    /**
     * In Java -1 % 2 is -1, so updateFade counts down from 0 and finishes on the next frame, and
     * drawFadeMask draws nothing for this mode.
     */
    private static void startFadeOut() {
        fadeMode = -1;
        fadeTime = 0;
        fadeActive = true;
        fadeDone = false;
    }

    public static void startFadeTo(int mode) {
        fadeMode = mode;
        fadeTime = 10;
        // Odd modes count up from 0, even modes count down from 10; mode 1 reaches full black
        // after 10 ticks.
        if (mode % 2 == 1) {
            fadeTime = 0;
        }
        fadeActive = true;
        fadeDone = false;
    }

    private static void updateFade() {
        if (fadeActive) {
            if (fadeMode % 2 == 1) {
                fadeTime++;
                // The fade ends at 10 and stays there.
                if (fadeTime >= 10) {
                    fadeDone = true;
                    fadeActive = false;
                    fadeTime = 10;
                    return;
                }
            } else {
                fadeTime--;
                // A counting-down fade ends once it passes 0.
                if (fadeTime < 0) {
                    fadeDone = true;
                    fadeActive = false;
                    fadeTime = 0;
                }
            }
        }
    }

    private static void drawFadeMask(Graphics graphics) {
        if (fadeMode == -1) {
            return;
        }
        graphics.setColor(0);
        // alpha scales fadeTime 0 to 10 into 0 to 65536.
        int alpha = Math.min(fadeTime * 65536 / 10, 65536);
        if (!fadeDone) {
            // Draws a 20 by 15 grid of 12 by about 21 pixel cells; each black cell grows from its
            // top-left corner.
            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 20; j++) {
                    int x0 = j * 240 / 20;
                    int y0 = i * 320 / 15;
                    int w = (j + 1) * 240 / 20 - x0;
                    int h = (i + 1) * 320 / 15 - y0;
                    // Cells grow faster toward the lower right: at fadeTime 5, cell row 0 is half
                    // size while cell (8, 8) is full.
                    int cell = Math.min(alpha + 2 * alpha * (i * j) / 64, 65536);
                    graphics.fillRect(x0, y0, w * cell / 65536, h * cell / 65536);
                }
            }
            return;
        }
        // A finished fade of an odd mode keeps the screen black; a finished even mode draws
        // nothing.
        if (fadeMode % 2 == 1) {
            graphics.fillRect(0, 0, 240, 320);
        }
    }

    private static void createCamera() {
        // The smaller layout keeps the camera 12 pixels inside the map edges.
        if (isSmallScreen) {
            camera = new Camera(0, 0, 240, 320, 120, 160);
            camera.setBounds(12, 12, mapPixelW - 12, mapPixelH - 12);
            return;
        }
        camera = new Camera(0, 0, 240, 320, 120, 256);
        camera.setBounds(0, 0, mapPixelW, mapPixelH);
    }

    private static void setPlayer(Actor a) {
        playerActor = a;
        // A missing player is replaced by a fresh actor so the camera calls still work.
        if (playerActor == null) {
            playerActor = new Actor();
        }
        camera.followX(playerActor.posX, 0, 0, true);
        camera.followY(playerActor.posY, 0, 0, true);
        cameraDirty = camera.isMoving();
        // A new focus means the whole tile buffer must be redrawn.
        needRedraw = true;
    }

    private static void clearCamera() {
        camera = null;
        playerActor = null;
    }

    public static void loadMapData(int mapId, int index) {
        GameScreen.mapIndex = index;
        // Index -1 turns the mini-map off.
        if (GameScreen.mapIndex == -1) {
            return;
        }
        tileImage = loadImage(48);
        if (mapVisited == null) {
            // Room for twelve map indexes, kept until a new game clears it.
            mapVisited = new boolean[12][][];
        }
        // The file is only read while mapTiles is null, so a different map needs clearMapData
        // first.
        if (mapTiles == null) {
            try {
                DataInputStream smd;
                (smd = openStream(new StringBuffer("/sm_").append(mapId).append(".bin").toString())).readByte();
                // Layout: one skipped byte, a value-size code, two skipped shorts, the column and
                // row counts, then one value per cell row by row.
                byte valueSize = smd.readByte();
                smd.readShort();
                smd.readShort();
                mapCols = smd.readShort();
                mapRows = smd.readShort();
                mapTiles = new short[mapRows][mapCols];
                // Visited flags of an index are kept across loads, so a revisited map keeps its
                // marks.
                if (mapVisited[index] == null) {
                    mapVisited[index] = new boolean[mapRows][mapCols];
                }
                for (int r = 0; r < mapRows; r++) {
                    for (int c = 0; c < mapCols; c++) {
                        mapTiles[r][c] = (short) readValue(smd, valueSize, true);
                    }
                }
                closeStream(smd);
            } catch (Exception e) {
                Log.error(e, "smd");
            }
        }
    }

    public static void setMapTile(int index, int row, int col) {
        GameScreen.cursorCol = col;
        GameScreen.cursorRow = row;
        GameScreen.mapIndex = index;
        // Marks the cell visited; mapVisited for this index must already exist.
        mapVisited[index][row][col] = true;
        viewCol = col;
        viewRow = row;
        // The 3 by 3 window is clamped inside the map; on 10 columns, column 9 gives viewCol 7.
        if (viewCol < 0) {
            viewCol = 0;
        } else if (viewCol >= mapCols - 3) {
            viewCol = mapCols - 3;
        }
        if (viewRow < 0) {
            viewRow = 0;
        } else if (viewRow >= mapRows - 3) {
            viewRow = mapRows - 3;
        }
    }

    private static void clearMapData() {
        tileImage = null;
        unloadImage(48);
        mapTiles = null;
        mapCols = 0;
        mapRows = 0;
        cursorCol = 0;
        cursorRow = 0;
        viewCol = 0;
        viewRow = 0;
        mapIndex = -1;
    }

    private static void drawMap(Level level, Graphics graphics) {
        if (mapIndex == -1) {
            return;
        }
        // Draws at most 3 by 3 cells, clamped to the map.
        int startX = viewCol;
        int endX = viewCol + 2;
        int startY = viewRow;
        int endY = viewRow + 2;
        if (startY < 0) {
            startY = 0;
        }
        if (endY >= mapRows) {
            endY = mapRows - 1;
        }
        if (startX < 0) {
            startX = 0;
        }
        if (endX >= mapCols) {
            endX = mapCols - 1;
        }
        graphics.setColor(2368549);
        for (int ty = startY; ty <= endY; ty++) {
            for (int tx = startX; tx <= endX; tx++) {
                short v;
                // Low 12 bits are the tile number plus one, so 0 means empty; the high 4 bits are
                // the draw transform.
                int tile = ((v = mapTiles[ty][tx]) & 0xfff) - 1;
                int flip = (v & 0xf000) >> 12;
                // 16-pixel cells placed from x 182 and y 2, at the top right of the screen.
                int sx = 184 + (tx << 4) - (viewCol << 4) - 2;
                int sy = 4 + (ty << 4) - (viewRow << 4) - 2;
                int srcX = tile << 4;
                // Only visited, non-empty cells are drawn, and the cursor cell gets an overlay
                // from x 112 of the sheet.
                if (tile >= 0 && mapVisited[mapIndex][ty][tx]) {
                    level.drawRegion(tileImage, srcX, 0, 16, 16, flip, sx, sy, 0);
                    if (cursorCol == tx && cursorRow == ty) {
                        level.drawRegion(tileImage, 112, 0, 16, 16, 0, sx, sy, 0);
                    }
                }
            }
        }
    }

    private static void clearPlanes() {
        tilesPerRow = null;
        planeRows = null;
        planeCols = null;
        planeTileW = null;
        planeTileH = null;
        planeCells = null;
    }

    private static void loadPlanes(int fileId, int chapterIndex) {
        try {
            // Sets chapter as a side effect, so the plane images match the loaded planes.
            GameScreen.chapter = chapterIndex;
            DataInputStream stream;
            planeCount = (stream = openIndexedStream(new StringBuffer("/p").append(fileId).append(".bin").toString(), chapterIndex))
                    .readUnsignedByte();
            planeLayer = new byte[planeCount];
            planeRows = new short[planeCount];
            planeCols = new short[planeCount];
            planeTileW = new byte[planeCount];
            planeTileH = new byte[planeCount];
            planeCells = new short[planeCount][][];
            for (int p = 0; p < planeCount; p++) {
                // Each plane has a layer byte, 2-byte column and row counts, and 1-byte tile width
                // and height, then its cells.
                planeLayer[p] = stream.readByte();
                planeCols[p] = stream.readShort();
                planeRows[p] = stream.readShort();
                planeTileW[p] = stream.readByte();
                planeTileH[p] = stream.readByte();
                planeCells[p] = new short[planeRows[p]][planeCols[p]];
                // The last plane stores one byte per cell, the others two.
                if (p + 1 == planeCount) {
                    for (int r = 0; r < planeRows[p]; r++) {
                        for (int c = 0; c < planeCols[p]; c++) {
                            planeCells[p][r][c] = stream.readByte();
                        }
                    }
                } else {
                    for (int r = 0; r < planeRows[p]; r++) {
                        for (int c = 0; c < planeCols[p]; c++) {
                            planeCells[p][r][c] = stream.readShort();
                        }
                    }
                }
            }
            closeStream(stream);
        } catch (Exception e) {
            Log.error(e, "plfd");
        }
    }

    private static void setupSceneCamera() {
        // The last plane's layer byte picks the layout; at least three planes are needed, since
        // plane 2 is read below.
        isSmallScreen = planeLayer[planeCount - 1] == 1;
        groundRows = planeRows[0];
        groundCols = planeCols[0];
        tileW = planeTileW[0];
        tileH = planeTileH[0];
        // Map pixel size comes from plane 0: 100 columns of 16 pixels give 1600.
        mapPixelW = groundCols * tileW;
        mapPixelH = groundRows * tileH;
        isoRows = planeRows[2];
        isoCols = planeCols[2];
        isoTileW = planeTileW[2];
        isoTileH = planeTileH[2];
        isoWidth = isoRows * isoTileW;
        // The buffer is one tile larger than the screen each way: 16-pixel tiles give 256 by 336.
        bufferW = (240 + 240 % tileW) / tileW * tileW + tileW;
        bufferH = (320 + 320 % tileH) / tileH * tileH + tileH;
        bufferRows = bufferH / tileH;
        bufferCols = bufferW / tileW;
        // Buffered drawing needs the image and its Graphics before drawView runs.
        if (useBuffer) {
            bufferImage = Image.createImage(bufferW, bufferH);
            bufferGraphics = bufferImage.getGraphics();
        }
        loadPlaneImages();
        // The smaller layout uses 16 by 8 pixel tiles, the other 16 by 16.
        if (isSmallScreen) {
            shiftX = 4;
            shiftY = 3;
        } else {
            shiftX = 4;
            shiftY = 4;
        }
        // The first frame redraws the whole buffer.
        needRedraw = true;
    }

    public static void loadPlaneImages() {
        // Images are only loaded once per level; clearAllPlanes resets them.
        if (planeImages == null) {
            planeImages = new Image[SpriteTable.planeSets[chapter].length];
            tilesPerRow = new byte[planeImages.length];
            for (int i = 0; i < planeImages.length; i++) {
                try {
                    int ref = SpriteTable.planeSets[chapter][i];
                    // A plane that uses the same image as the one before shares it.
                    if (i > 0 && SpriteTable.planeSets[chapter][i - 1] == ref) {
                        planeImages[i] = planeImages[i - 1];
                    } else {
                        planeImages[i] = Image.createImage(new StringBuffer("/").append(SpriteTable.planeFiles[ref]).toString());
                    }
                } catch (IOException ioe) {
                    Log.error(ioe, new StringBuffer("!!! /").append(SpriteTable.planeFiles[SpriteTable.planeSets[chapter][i]]).toString());
                }
                // Tiles per row are the sheet width over the plane's tile width: 128 pixels of
                // 16-pixel tiles give 8.
                tilesPerRow[i] = (byte) (planeImages[i].getWidth() / planeTileW[i]);
            }
        }
    }

    public static void releasePlaneImages() {
        planeImages = null;
        System.gc();
    }

    private static void clearAllPlanes() {
        planeCells = null;
        planeImages = null;
        planeRows = null;
        planeCols = null;
        planeTileW = null;
        planeTileH = null;
        bufferImage = null;
        bufferGraphics = null;
        renderTarget = null;
        System.gc();
    }

    private void drawView(Level level, Graphics graphics) {
        if (planeImages == null) {
            return;
        }
        // The clip size is saved so it can be restored after drawing.
        int savedW = graphics.getClipWidth();
        int savedH = graphics.getClipHeight();
        int camX = camera.getX();
        int camY = camera.getY();
        int vw = camera.viewW;
        int vh = camera.viewH;
        // First and last visible cells, clamped to the ground plane.
        int sc = camX >> shiftX;
        int ec = camX + vw >> shiftX;
        int sr = camY / tileH;
        int er = camY + vh >> shiftY;
        if (sr < 0) {
            sr = 0;
        }
        if (er >= groundRows) {
            er = groundRows - 1;
        }
        if (sc < 0) {
            sc = 0;
        }
        if (ec >= groundCols) {
            ec = groundCols - 1;
        }
        // No tiles are drawn under scrolling text.
        if (scrollActive) {
            return;
        }
        if (useBuffer) {
            renderTarget = wrapGraphics(bufferGraphics);
            // A full redraw fills the whole visible range into the buffer and records it.
            if (needRedraw) {
                drawX0 = sc;
                drawX1 = ec;
                drawY0 = sr;
                drawY1 = er;
                drawTiles(renderTarget, bufferGraphics, drawX0, drawY0, drawX1, drawY1, true, 0, 0);
                needRedraw = false;
            } else {
                // Otherwise only newly exposed columns are drawn: if ec grows from 15 to 16, only
                // column 16 is drawn, into buffer column 16 % bufferCols.
                if (sc != drawX0 || ec != drawX1) {
                    if (ec > drawX1) {
                        drawTiles(renderTarget, bufferGraphics, drawX1 + 1, sr, ec, er, true, 0, 0);
                    } else {
                        drawTiles(renderTarget, bufferGraphics, sc, sr, drawX0 - 1, er, true, 0, 0);
                    }
                    drawX0 = sc;
                    drawX1 = ec;
                }
                // Newly exposed rows are handled the same way.
                if (sr != drawY0 || er != drawY1) {
                    if (er > drawY1) {
                        drawTiles(renderTarget, bufferGraphics, sc, drawY1 + 1, ec, er, true, 0, 0);
                    } else {
                        drawTiles(renderTarget, bufferGraphics, sc, sr, ec, drawY0 - 1, true, 0, 0);
                    }
                    drawY0 = sr;
                    drawY1 = er;
                }
            }
            // The buffer wraps around, so the view may need up to four pieces.
            int sx = camX % bufferW;
            int sy = camY % bufferH;
            int bx = (camX + vw) % bufferW;
            int by = (camY + vh) % bufferH;
            // With bufferW 256, camX 100 and a 240-pixel view, sx is 100 and bx is 84, so the view
            // is 156 pixels from x 100 followed by 84 pixels from x 0.
            if (bx > sx) {
                if (by > sy) {
                    level.drawRegion(bufferImage, sx, sy, vw, vh, 0, 0, 0, 0);
                } else {
                    level.drawRegion(bufferImage, sx, sy, vw, vh - by, 0, 0, 0, 0);
                    level.drawRegion(bufferImage, sx, 0, vw, by, 0, 0, vh - by, 0);
                }
            } else if (by > sy) {
                level.drawRegion(bufferImage, sx, sy, vw - bx, vh, 0, 0, 0, 0);
                level.drawRegion(bufferImage, 0, sy, bx, vh, 0, vw - bx, 0, 0);
            } else {
                level.drawRegion(bufferImage, sx, sy, vw - bx, vh - by, 0, 0, 0, 0);
                level.drawRegion(bufferImage, sx, 0, vw - bx, by, 0, 0, vh - by, 0);
                level.drawRegion(bufferImage, 0, sy, bx, vh - by, 0, vw - bx, 0, 0);
                level.drawRegion(bufferImage, 0, 0, bx, by, 0, vw - bx, vh - by, 0);
            }
        } else {
            // Without a buffer, visible tiles are drawn straight to the screen, offset by the
            // camera.
            drawTiles(level, graphics, sc, sr, ec, er, false, camX, camY);
        }
        // Restores the clip, keeping the origin.
        graphics.setClip(0, 0, savedW, savedH);
    }

    private static void drawTiles(Level level, Graphics graphics, int sc, int sr, int ec, int er,
            boolean scrollable, int camX, int camY) {
        graphics.setColor(0);
        if (scrollable) {
            // Plane 0 is drawn first, then plane 1 over it, cell by cell.
            for (int pr = sr; pr <= er; pr++) {
                for (int pc = sc; pc <= ec; pc++) {
                    short v;
                    int tile = ((v = planeCells[0][pr][pc]) & 0xfff) - 1;
                    int flip = (v & 0xf000) >> 12;
                    // Buffer positions wrap: column 17 with 16 buffer columns goes to column 1.
                    int dx = pc % bufferCols << shiftX;
                    int dy = pr % bufferRows << shiftY;
                    // Source position in the sheet: tile 13 with 8 per row comes from (80, 16) for
                    // 16-pixel tiles.
                    int srcX = tile % tilesPerRow[0] << shiftX;
                    int srcY = tile / tilesPerRow[0] << shiftY;
                    // Negative tile numbers, from a stored 0, are empty and skipped.
                    if (tile >= 0) {
                        level.drawRegion(planeImages[0], srcX, srcY, tileW, tileH, flip, dx, dy, 0);
                    }
                    short v1;
                    int tile1 = ((v1 = planeCells[1][pr][pc]) & 0xfff) - 1;
                    int flip1 = (v1 & 0xf000) >> 12;
                    int dx1 = pc % bufferCols << shiftX;
                    int dy1 = pr % bufferRows << shiftY;
                    int srcX1 = tile1 % tilesPerRow[1] << shiftX;
                    int srcY1 = tile1 / tilesPerRow[1] << shiftY;
                    if (tile1 >= 0) {
                        level.drawRegion(planeImages[1], srcX1, srcY1, tileW, tileH, flip1, dx1, dy1, 0);
                    }
                }
            }
            return;
        }
        for (int pr = sr; pr <= er; pr++) {
            for (int pc = sc; pc <= ec; pc++) {
                short v;
                int tile = ((v = planeCells[0][pr][pc]) & 0xfff) - 1;
                int flip = (v & 0xf000) >> 12;
                int dx = pc * tileW - camX;
                int dy = pr * tileH - camY;
                int srcX = tile % tilesPerRow[0] << shiftX;
                int srcY = tile / tilesPerRow[0] << shiftY;
                if (tile >= 0) {
                    level.drawRegion(planeImages[0], srcX, srcY, tileW, tileH, flip, dx, dy, 0);
                }
                short v1;
                int tile1 = ((v1 = planeCells[1][pr][pc]) & 0xfff) - 1;
                int flip1 = (v1 & 0xf000) >> 12;
                int dx1 = (pc << shiftX) - camX;
                int dy1 = (pr << shiftY) - camY;
                int srcX1 = tile1 % tilesPerRow[1] << shiftX;
                int srcY1 = tile1 / tilesPerRow[1] << shiftY;
                if (tile1 >= 0) {
                    level.drawRegion(planeImages[1], srcX1, srcY1, tileW, tileH, flip1, dx1, dy1, 0);
                }
            }
        }
    }

    public final void showSaveScreen(boolean ask) {
        // Preparing state 33 resets saveState to 0, so the confirm state must be set after this
        // call.
        enterState(33, 4, null);
        if (ask) {
            saveState = 1;
            return;
        }
        saveState = 0;
    }

    private void returnToGame() {
        // Goes back to the state that opened the save screen, releasing nothing.
        enterState(previousState, 2, null);
    }

    private static void resetSaveState() {
        saveStep = 0;
        saveState = 0;
        saveFinished = false;
    }

    private void updateSaveState() {
        // In the confirm state, mask 48 starts the save and mask 64 cancels.
        if (saveState == 1) {
            if (Input.isPressed(48)) {
                saveState = 0;
                return;
            }
            if (Input.isPressed(64)) {
                returnToGame();
                saveFinished = true;
                return;
            }
        } else if (saveState == 2) {
            // On the result screen either key returns early.
            if (Input.isPressed(48)) {
                returnToGame();
                saveFinished = true;
                return;
            }
            if (Input.isPressed(64)) {
                returnToGame();
                saveFinished = true;
            }
        }
    }

    private void updateSaveProgress() {
        if (saveState == 0) {
            // The save runs on the fifth frame, after health and mana are refilled.
            saveStep++;
            if (saveStep == 5) {
                Actor.player.restoreHealth();
                Actor.player.restoreMana();
                saveGame();
                saveState = 2;
                return;
            }
        } else if (saveState == 2) {
            saveStep++;
            // The result stays until frame 21, 16 frames after the save.
            if (saveStep > 20) {
                returnToGame();
                saveFinished = true;
            }
        }
    }

    private void drawSave(Level level, Graphics graphics) {
        // One centred label per saveState.
        if (saveState == 1) {
            drawCenterLabel(level, graphics, "\u662f\u5426\u4fdd\u5b58\u6e38\u620f", 16777215);
        } else if (saveState == 0) {
            drawCenterLabel(level, graphics, "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f", 16777215);
        } else if (saveState == 2) {
            drawCenterLabel(level, graphics, "\u6e38\u620f\u4fdd\u5b58\u6210\u529f", 16777215);
        }
        drawIconLeft(level);
        drawIconRightBottom(level);
    }

    private static void saveGame() {
        try {
            // Store "xyzt" holds one record; record 1 is overwritten when present.
            RecordStore rs = RecordStore.openRecordStore("xyzt", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeInt(chapter);
            dos.writeInt(Actor.player.posX);
            dos.writeInt(Actor.player.posY);
            dos.writeInt(Actor.player.level);
            dos.writeInt(Actor.player.score);
            dos.writeInt(Actor.player.maxHealth);
            dos.writeInt(Actor.player.maxMana);
            dos.writeInt(Actor.player.maxHealth);
            dos.writeInt(Actor.player.maxMana);
            dos.writeShort(Actor.player.defence);
            dos.writeShort(Actor.player.attackPower);
            dos.writeInt(Actor.player.actionId);
            dos.writeInt(Actor.player.comboTimer);
            // Unlocks are a 2-byte count followed by one short each.
            dos.writeShort(unlocks.length);
            for (int i = 0; i < unlocks.length; i++) {
                dos.writeShort(unlocks[i]);
            }
            // The visited map is written as nested byte lengths, with 0 standing for a missing
            // array.
            if (mapVisited != null) {
                dos.writeByte(mapVisited.length);
                for (int i = 0; i < mapVisited.length; i++) {
                    if (mapVisited[i] != null) {
                        dos.writeByte(mapVisited[i].length);
                        for (int j = 0; j < mapVisited[i].length; j++) {
                            if (mapVisited[i][j] != null) {
                                dos.writeByte(mapVisited[i][j].length);
                                for (int k = 0; k < mapVisited[i][j].length; k++) {
                                    dos.writeBoolean(mapVisited[i][j][k]);
                                }
                            } else {
                                dos.writeByte(0);
                            }
                        }
                    } else {
                        dos.writeByte(0);
                    }
                }
            } else {
                dos.writeByte(0);
            }
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            // Writes fail quietly after logging; the record keeps its last good content.
            rs.closeRecordStore();
            dos.close();
        } catch (Exception e) {
            Log.error(e, "!!!save ");
        }
    }

    /**
     * Restored values go into the saved fields, not onto the player.
     * The saved unlock count must not exceed the 200 entries of unlocks.
     */
    private static void loadGame() {
        try {
            RecordStore rs;
            byte[] bytes = (rs = RecordStore.openRecordStore("xyzt", false)).getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            DataInputStream din;
            // Fields are read in the order saveGame writes them.
            chapter = (din = new DataInputStream(bin)).readInt();
            savedX = din.readInt();
            savedY = din.readInt();
            savedLevel = din.readInt();
            savedScore = din.readInt();
            savedMaxHealth = din.readInt();
            savedMaxMana = din.readInt();
            savedHealth = din.readInt();
            savedMana = din.readInt();
            savedDefence = din.readShort();
            savedAttackPower = din.readShort();
            savedActionId = din.readInt();
            savedComboTimer = din.readInt();
            short count = din.readShort();
            for (int i = 0; i < count; i++) {
                unlocks[i] = din.readShort();
            }
            byte len;
            // A length of 0 leaves that array null, matching the 0 written for missing arrays.
            if ((len = din.readByte()) > 0) {
                mapVisited = new boolean[len][][];
                for (int a = 0; a < len; a++) {
                    byte len2;
                    if ((len2 = din.readByte()) > 0) {
                        mapVisited[a] = new boolean[len2][];
                        for (int b = 0; b < len2; b++) {
                            byte len3;
                            if ((len3 = din.readByte()) > 0) {
                                mapVisited[a][b] = new boolean[len3];
                                for (int c = 0; c < len3; c++) {
                                    mapVisited[a][b][c] = din.readBoolean();
                                }
                            }
                        }
                    }
                }
            }
            rs.closeRecordStore();
            closeStream(din);
        } catch (Exception e) {
            // A failure part way leaves earlier fields restored.
            Log.error(e, "!!!lod");
        }
    }

    private static boolean hasSave() {
        try {
            // Opening without create fails when no store exists, which counts as no save.
            RecordStore rs = RecordStore.openRecordStore("xyzt", false);
            int records = rs.getNumRecords();
            rs.closeRecordStore();
            if (records <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Maps a pixel position to a diamond-shaped cell of the isometric plane.
    private static int gridCell(int x, int y) {
        int col = 0;
        int row = 0;
        // Centre of the rectangle cell holding the point.
        int cx = x / isoTileW * isoTileW + isoTileW / 2;
        int cy = y / isoTileH * isoTileH + isoTileH / 2;
        int dx = (x - cx) * isoTileH / 2;
        int dy = (y - cy) * isoTileW / 2;
        // A point inside the cell's diamond gets the even row; with 32 by 16 tiles, (40, 10) gives
        // column 1, row 0.
        if (Math.abs(dx) + Math.abs(dy) <= isoTileW * isoTileH / 4) {
            col = x / isoTileW;
            row = y / isoTileH * 2;
        } else {
            // Otherwise the offset grid gives an odd row.
            int sx = x - isoTileW / 2;
            int sy = y - isoTileH / 2;
            col = sx / isoTileW;
            row = sy / isoTileH * 2 + 1;
        }
        // Column in the high 16 bits, row in the low 16 bits.
        return col << 16 | row;
    }

    private static int pixelCell(int x, int y) {
        // Packs the rectangular cell as column << 16 | row; with 16-pixel tiles, (40, 20) gives
        // column 2, row 1.
        return x / tileW << 16 | y / tileH;
    }

    public static int pixelKey(int x, int y) {
        // Offsets the point by the map size, then splits it along the two diagonals in units of
        // half a tile width.
        int px = x + mapPixelW;
        int py = y + (mapPixelH + (isoTileH >> 1));
        int half = isoTileW >> 1;
        int sum = px >> 1;
        return ((py + sum) / half << 16) + (py - sum) / half;
    }

    public static int tileAt(int x, int y, int layer, boolean useGrid, boolean direct) {
        // In direct mode x and y are cell indexes checked against the ground plane size.
        if (direct) {
            if (x >= 0 && y >= 0 && x < groundCols && y < groundRows) {
                // Stored values are tile number plus one, so 0 returns -1 as empty.
                return planeCells[layer][y][x] - 1;
            }
            return -1;
        }
        // Plane 2 uses the isometric grid when useGrid is set, and rectangular cells otherwise.
        if (layer == 2) {
            int cell = pixelCell(x, y);
            if (useGrid) {
                cell = gridCell(x, y);
            }
            int col = (cell & ~0xffff) >> 16;
            int row = cell & 0xffff;
            if (col >= 0 && row >= 0 && col < isoCols && row < isoRows) {
                return planeCells[layer][row][col] - 1;
            }
            return -1;
        }
        int cell;
        // Other planes map pixels to rectangular cells; anything outside returns -1.
        int col = ((cell = pixelCell(x, y)) & ~0xffff) >> 16;
        int row = cell & 0xffff;
        if (col >= 0 && row >= 0 && col < groundCols && row < groundRows) {
            return planeCells[layer][row][col] - 1;
        }
        return -1;
    }

    /**
     * Orders the first count actors so that those further down the map draw later. The normal
     * layout merge-sorts by posY * depthScale. The small-screen layout compares pairs in isometric
     * cell space and swaps them when A's box reaches past B's start on both axes while A lies
     * wholly beyond B on one of them.
     */
    private void sortActors(Actor[] arr, int count) {
        if (count > 1) {
            // Each half is copied and sorted recursively.
            Actor[] sub1 = new Actor[count >> 1];
            Actor[] sub2 = new Actor[count - (count >> 1)];
            for (int k = 0; k < count >> 1; k++) {
                sub1[k] = arr[k];
            }
            for (int k = count >> 1; k < count; k++) {
                sub2[k - (count >> 1)] = arr[k];
            }
            sortActors(sub1, count >> 1);
            sortActors(sub2, count - (count >> 1));
            if (isSmallScreen) {
                for (int i = 0; i < count; i++) {
                    for (int j = i + 1; j < count; j++) {
                        int keyA;
                        short rowA = (short) ((keyA = pixelKey(arr[i].posX, arr[i].posY * arr[i].depthScale)) & 0xffff);
                        short colA;
                        int endColA = (colA = (short) (keyA >> 16 & 0xffff)) + arr[i].bounds[2];
                        int endRowA = rowA + arr[i].bounds[3];
                        int keyB;
                        short rowB = (short) ((keyB = pixelKey(arr[j].posX, arr[j].posY * arr[j].depthScale)) & 0xffff);
                        short colB;
                        int endColB = (colB = (short) (keyB >> 16 & 0xffff)) + arr[j].bounds[2];
                        int endRowB = rowB + arr[j].bounds[3];
                        if (endRowA > rowB && endColA > colB && (rowA >= endRowB || colA >= endColB)) {
                            Actor swap = arr[j];
                            arr[j] = arr[i];
                            arr[i] = swap;
                        }
                    }
                }
                return;
            }
            // The normal layout merges the two sorted halves back into arr.
            mergeActors(arr, sub1, sub2, count >> 1, count - (count >> 1));
        }
    }

    private void mergeActors(Actor[] arr, Actor[] left, Actor[] right, int leftCount, int rightCount) {
        int li = 0;
        int ri = 0;
        for (int k = 0; k < leftCount + rightCount; k++) {
            // Ties take the left actor first, since isBefore uses <=, so equal actors keep their
            // order.
            if (li < leftCount && ri < rightCount && isBefore(left[li], right[ri])) {
                arr[k] = left[li];
                li++;
            } else if (li < leftCount && ri < rightCount && !isBefore(left[li], right[ri])) {
                arr[k] = right[ri];
                ri++;
            } else if (li >= leftCount) {
                arr[k] = right[ri];
                ri++;
            } else if (ri >= rightCount) {
                arr[k] = left[li];
                li++;
            }
        }
    }

    private static boolean isBefore(Actor a, Actor b) {
        // Compares depth as posY times depthScale.
        if (a.posY * a.depthScale <= b.posY * b.depthScale) {
            return true;
        }
        return false;
    }

    public static short readShort(byte[] data, int offset) {
        // Big-endian signed 16 bits: bytes 1 and 2 give 258.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    private static byte[] copyBytes(byte[] src, int startIdx, byte[] dst) {
        // Fills all of dst from src, starting at startIdx.
        System.arraycopy(src, startIdx, dst, 0, dst.length);
        return dst;
    }

    public static Image loadImage(int index) {
        // Loads on first use; a failure is logged, null is returned, and the next call tries
        // again.
        if (imageCache[index] == null) {
            try {
                imageCache[index] = Image.createImage(Icons.paths[index]);
            } catch (IOException ioex) {
                Log.error(ioex, new StringBuffer("!!! ").append(Icons.paths[index]).toString());
            }
        }
        return imageCache[index];
    }

    private static void loadImages(int[] pathIndices) {
        for (int a = 0; a < pathIndices.length; a++) {
            loadImage(pathIndices[a]);
        }
    }

    private static void releaseImages(int[] indices) {
        for (int a = 0; a < indices.length; a++) {
            // Clears each listed slot, loaded or not.
            imageCache[indices[a]] = null;
        }
    }

    private static void releaseImage(Image imageObj) {
        if (imageObj != null) {
            for (int i = 0; i < imageCache.length; i++) {
                // Finds the first slot holding the same image and clears it.
                if (imageObj.equals(imageCache[i])) {
                    imageCache[i] = null;
                    return;
                }
            }
        }
    }

    private static void unloadImage(int index) {
        imageCache[index] = null;
    }

    public final void run() {
        // Each pass updates input and logic unless hidden, repaints and waits for the paint.
        while (!exitRequested) {
            try {
                frameStart = System.currentTimeMillis();
                if (!gamePaused) {
                    updateInput();
                    updateLogic();
                }
                repaint();
                serviceRepaints();
                frameStart = System.currentTimeMillis() - frameStart;
                // Aims for 50 ms per frame; during action states 25 to 27 with a screen flash it
                // waits 75 ms so each flash colour stays longer.
                if (frameStart < 50L) {
                    if (Actor.player != null) {
                        if (Actor.player.actionState != 25 && Actor.player.actionState != 26
                                && Actor.player.actionState != 27) {
                            Thread.sleep(50L - frameStart);
                            continue;
                        }
                        if (Actor.screenFlash != null) {
                            Thread.sleep(75L - frameStart);
                            continue;
                        }
                        Thread.sleep(50L - frameStart);
                        continue;
                    }
                    Thread.sleep(50L - frameStart);
                    continue;
                }
                // A frame that took 50 ms or more only yields.
                Thread.yield();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // On exit the current track stops before the app quits.
        stopMusic(musicId);
        app.quit();
    }

    private static void busyWait(int millis) {
        // Spins, yielding, until the given time has passed.
        long start = System.currentTimeMillis();
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - start < millis);
    }

    public final void hideNotify() {
        // Called when the screen is hidden: music stops and logic freezes.
        if (!gamePaused) {
            gamePaused = true;
            stopMusic(musicId);
        }
        // Also opens the pause screen, so after showNotify play waits for the pause key.
        if (!paused) {
            pauseGame();
        }
    }

    public final void showNotify() {
        if (gamePaused) {
            gamePaused = false;
            // Music only resumes here if the game was not left paused, which hideNotify normally
            // prevents.
            if (!paused) {
                playMusic(musicId, musicLoops);
            }
        }
    }

    private static DataInputStream openStream(String path) {
        // Opens a resource from the root; the caller must close it.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    // Opens a packed resource and skips to the start of the given entry.
    private static DataInputStream openIndexedStream(String streamPath, int entryIndex) throws Exception {
        DataInputStream dis;
        // The file starts with a 2-byte entry count and 6 bytes per entry: a 4-byte end offset and
        // a 2-byte reference.
        indexCount = (dis = new DataInputStream(streamPath.getClass().getResourceAsStream(streamPath))).readUnsignedShort();
        indexData = new byte[indexCount * 6];
        dis.readFully(indexData, 0, indexCount * 6);
        short ref;
        int offset;
        // Reference -1 means the entry starts where the one before it ends, walking back past
        // entries whose offset is -1; readInt gives 65535 for bytes FF FF and the cast makes it
        // -1.
        if ((ref = (short) readInt(indexData, entryIndex * 6 + 4, 2)) == -1) {
            offset = entryIndex > 0 ? readInt(indexData, (entryIndex - 1) * 6, 4) : 0;
            int i = entryIndex - 1;
            while (offset == -1) {
                offset = readInt(indexData, i-- * 6, 4);
            }
        } else {
            // Otherwise the entry starts where entry ref - 1 ends; ends of 100 and 250 with ref 1
            // start it at 100.
            offset = ref > 0 ? readInt(indexData, (ref - 1) * 6, 4) : 0;
            int i = ref - 1;
            while (offset == -1) {
                offset = readInt(indexData, i-- * 6, 4);
            }
        }
        // The table stays in indexData until closeStream, so entryLength has to be called between
        // this call and closeStream.
        dis.skip(offset);
        return dis;
    }

    /**
     * Also drops the index table, which ends the window in which entryLength can be used.
     */
    private static void closeStream(DataInputStream in) throws IOException {
        in.close();
        // Dropping the table means entryLength can no longer be used.
        indexData = null;
        System.gc();
    }

    private static int entryLength(int entryIndex) {
        int end = 0;
        // An entry's length is its end offset minus the one before; ends 100 and 250 give entry 1
        // a length of 150.
        if (entryIndex > 0) {
            end = readInt(indexData, (entryIndex - 1) * 6, 4);
        }
        return readInt(indexData, entryIndex * 6, 4) - end;
    }

    public static int readInt(byte[] data, int offset, int size) {
        int v = 0;
        for (int a = 0; a < size; a++) {
            // Big-endian and unsigned below four bytes; four bytes give a signed int.
            v = v << 8 | data[offset + a] & 0xff;
        }
        return v;
    }

    private static int readValue(DataInputStream s, int n, boolean unsigned) throws IOException {
        // Size code 1 reads a byte, 0 reads a short, any other value an int.
        if (n == 1) {
            if (unsigned) {
                return s.readUnsignedByte();
            }
            return s.readByte();
        }
        if (n == 0) {
            if (unsigned) {
                return s.readUnsignedShort();
            }
            return s.readShort();
        }
        return s.readInt();
    }

    private static void fillBackground(Graphics screen, int color) {
        screen.setColor(color);
        screen.fillRect(0, 0, 240, 320);
    }

    private static void drawIconLeft(Level level) {
        // Frames of image 47 in 18-pixel cells, placed in the bottom corners at x 0 or 222 and y
        // 302.
        level.drawFrame(1, loadImage(47), 0, 302, 0, 20, 18, 18);
    }

    private static void drawIconRight(Level level) {
        level.drawFrame(2, loadImage(47), 222, 302, 0, 20, 18, 18);
    }

    private static void drawIconLeftBottom(Level level) {
        level.drawFrame(3, loadImage(47), 0, 302, 0, 20, 18, 18);
    }

    private static void drawIconRightBottom(Level level) {
        level.drawFrame(4, loadImage(47), 222, 302, 0, 20, 18, 18);
    }

    private static void drawIconCenter(Level level) {
        // Frame 5 is centred on the screen.
        level.drawFrame(5, loadImage(47), 120, 160, 0, 3, 18, 18);
    }

    public final Level wrapGraphics(Graphics g) {
        return Gfx.wrap(g);
    }

    private static void drawHintText(Graphics dst) {
        // Shown during the first 40 frames while any hint flag is set, then never again until
        // blinkTick is reset.
        if (blinkTick < 40 && (hintB || hintA || hintC)) {
            short[] letters = {'H', 'i', 'Q', 'N'};
            dst.setColor(65280);
            for (int i = 0; i < letters.length; i++) {
                // Letters are spaced one Latin glyph width apart from x 120.
                dst.drawChar((char) letters[i], 120 + latinWidth * i, 160, 17);
            }
            blinkTick++;
        }
    }

    private void setShake(int mode, int duration, boolean force) {
        // -1 is allowed and means the shake never runs out.
        if (duration < -1) {
            return;
        }
        // The same mode does not restart unless forced.
        if (shakeMode != mode || force) {
            shakeMode = (byte) mode;
            shakeCount = (byte) duration;
            shakeStep = 0;
        }
    }

    private void shakeView(Graphics dst) {
        if (shakeCount != 0) {
            byte dx = 0;
            byte dy = 0;
            byte[] pattern = {-4, 4, -2, 2, -1, 1};
            // Modes 1 to 3 pick offsets; modes 4 and 5 only change the cycle length and move
            // nothing.
            switch (shakeMode) {
                case 1:
                    dx = pattern[shakeStep];
                    break;
                case 2:
                    dy = pattern[shakeStep];
                    break;
                case 3:
                    pattern = new byte[]{1, -1, -1, 0, 0, 0};
                    dx = pattern[shakeStep];
                    dy = pattern[shakeStep];
                    break;
                case 4:
                    pattern = new byte[]{1, -1};
                    break;
                case 5:
                    pattern = new byte[]{1, 0};
                    break;
                default:
                    break;
            }
            // Moves the drawing origin by this frame's offset.
            dst.translate(dx, dy);
            // A cycle ends after the last entry; with six entries it lasts six frames, so mode 2
            // with duration 2 shakes 12 frames.
            if (shakeStep++ > pattern.length - 2) {
                shakeStep = 0;
                if (shakeCount != -1) {
                    shakeCount--;
                }
            }
        }
    }

    private void initHighScoreState() {
        if (Actor.player != null) {
            pendingScore = Actor.player.score;
        }
        rankIndex = -1;
        loadHighScores();
        // rankIndex is the first place whose score is beaten.
        for (int i = 0; i < highScores.length; i++) {
            if (pendingScore > highScores[i]) {
                newHighScore = true;
                rankIndex = i;
                break;
            }
        }
        if (newHighScore) {
            nameCursor = 0;
            // Bubbles the last entry up to rankIndex while moving the others down one; 3000 in the
            // default table gives 10000, 5000, 3000, 2500, 1000.
            for (int i = highScores.length - 1; i > rankIndex; i--) {
                int temp = highScores[i];
                highScores[i] = highScores[i - 1];
                highScores[i - 1] = temp;
                String tempName = highNames[i];
                highNames[i] = highNames[i - 1];
                highNames[i - 1] = tempName;
            }
            highScores[rankIndex] = pendingScore;
        }
    }

    private void updateNameEntry() {
        // Two keys move between the three letters and two others step the letter, wrapping between
        // A and Z.
        if (Input.isPressed(54)) {
            if (nameCursor > 0) {
                nameCursor--;
            }
        } else if (Input.isPressed(55)) {
            if (nameCursor < nameChars.length - 1) {
                nameCursor++;
            }
        } else if (Input.isPressed(51)) {
            if (nameChars[nameCursor] == 'A') {
                nameChars[nameCursor] = 'Z';
            } else {
                nameChars[nameCursor]--;
            }
        } else if (Input.isPressed(62)) {
            if (nameChars[nameCursor] == 'Z') {
                nameChars[nameCursor] = 'A';
            } else {
                nameChars[nameCursor]++;
            }
        } else if (Input.isPressed(117)) {
            // A new high score stores the letters at its rank and saves; otherwise nothing is
            // saved.
            if (newHighScore) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < nameChars.length; i++) {
                    sb.append(nameChars[i]);
                }
                highNames[rankIndex] = new String(sb);
                highScores[rankIndex] = pendingScore;
                pendingScore = 0;
                saveHighScores();
                newHighScore = false;
            } else {
                newHighScore = false;
                pendingScore = 0;
            }
            // Either way the main menu follows, releasing this state.
            enterState(4, 2, null);
        }
    }

    private static void saveHighScores() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            // Store "High_Point" holds five ints then five UTF names in one record.
            RecordStore rs = RecordStore.openRecordStore("High_Point", true);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            for (int i = 0; i < highNames.length; i++) {
                out.writeUTF(highNames[i]);
            }
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Errors are ignored and the table stays in memory only.
            return;
        }
    }

    private static void loadHighScores() {
        RecordStore rs = null;
        try {
            // Opening creates the store if missing; an empty store has no record 1, and the
            // defaults stay.
            byte[] data = (rs = RecordStore.openRecordStore("High_Point", true)).getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = dis.readInt();
            }
            for (int i = 0; i < highNames.length; i++) {
                highNames[i] = dis.readUTF();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
            return;
        }
    }

    public static void resetItemNames() {
        // Restores the base names so refreshItemNames adds only one suffix.
        shopNames[0] = "\u65e0\u53cc\u795e\u529b";
        shopNames[1] = "\u7cbe\u94a2\u5b9d\u7532";
        shopNames[2] = "\u5fc3\u80f8\u5bbd\u5e7f";
        shopNames[3] = "\u8d85\u503c\u793c\u5305";
    }

    /**
     * Appends a suffix to each current name, so resetItemNames must run before each call. Every
     * call with item A or B owned multiplies attackPower or defence by 4 again.
     */
    public static void refreshItemNames() {
        // Owning item D marks A, B and C as owned and gives all four names the suffix owned items
        // get.
        if (ownsItemD) {
            if (!ownsItemA) {
                Actor.player.attackPower = 4 * Actor.player.attackPower;
                shopNames[0] = new StringBuffer(shopNames[0]).append("(\u62e5\u6709)").toString();
                ownsItemA = true;
            } else {
                Actor.player.attackPower = 4 * Actor.player.attackPower;
                shopNames[0] = new StringBuffer(shopNames[0]).append("(\u62e5\u6709)").toString();
            }
            if (!ownsItemB) {
                Actor.player.defence = 4 * Actor.player.defence;
                shopNames[1] = new StringBuffer(shopNames[1]).append("(\u62e5\u6709)").toString();
                ownsItemB = true;
            } else {
                Actor.player.defence = 4 * Actor.player.defence;
                shopNames[1] = new StringBuffer(shopNames[1]).append("(\u62e5\u6709)").toString();
            }
            if (!ownsItemC) {
                shopNames[2] = new StringBuffer(shopNames[2]).append("(\u62e5\u6709)").toString();
                ownsItemC = true;
            } else {
                shopNames[2] = new StringBuffer(shopNames[2]).append("(\u62e5\u6709)").toString();
            }
            shopNames[3] = new StringBuffer(shopNames[3]).append("(\u62e5\u6709)").toString();
            return;
        }
        // Otherwise each name gets the owned suffix or the other one from its flag, and item D
        // always gets the other one.
        if (ownsItemA) {
            Actor.player.attackPower = 4 * Actor.player.attackPower;
            shopNames[0] = new StringBuffer(shopNames[0]).append("(\u62e5\u6709)").toString();
        } else {
            shopNames[0] = new StringBuffer(shopNames[0]).append("(\u672a\u8d2d\u4e70)").toString();
        }
        if (ownsItemB) {
            Actor.player.defence = 4 * Actor.player.defence;
            shopNames[1] = new StringBuffer(shopNames[1]).append("(\u62e5\u6709)").toString();
        } else {
            shopNames[1] = new StringBuffer(shopNames[1]).append("(\u672a\u8d2d\u4e70)").toString();
        }
        if (ownsItemC) {
            shopNames[2] = new StringBuffer(shopNames[2]).append("(\u62e5\u6709)").toString();
        } else {
            shopNames[2] = new StringBuffer(shopNames[2]).append("(\u672a\u8d2d\u4e70)").toString();
        }
        shopNames[3] = new StringBuffer(shopNames[3]).append("(\u672a\u8d2d\u4e70)").toString();
    }
}
