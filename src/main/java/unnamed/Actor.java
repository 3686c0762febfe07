package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing on the map: the player, an enemy, a person, a save point, the exit, or a hit effect.
 * GameScreen keeps 240 of them and reuses them. A scene record (see GameScreen.parseSceneHeader)
 * holds, from its start: the length, the animation index, the actorOffset int (the speaker's index
 * in GameScreen.strings, whose text follows it), x, y, the role, the box (x, y, w and h from the
 * position), then health, worth, attack power, defence and level, all shorts. The position is the
 * foot point: frames are drawn above it, centred.
 */
public final class Actor {

    private static final int NONE = 0;
    private static final int PLAYER = 1;
    private static final int ENEMY = 2;
    private static final int PERSON = 3;
    private static final int SAVE_POINT = 4;
    private static final int EXIT = 5;
    private static final int EFFECT = 6;
    // Pixels a tick: the player walks at 3, enemies at 2.
    private static final int SPEED = 3;
    // Fire reaches, and enemies strike, this many pixels on each axis.
    private static final int REACH = 24;
    // Enemies walk to a player closer than this, counting both axes.
    private static final int SIGHT = 120;
    // The player's mana at the start of a new game.
    private static final int MANA = 60;
    // Ticks a skill lasts, and its action: 42 is one of those drawPlay flashes the screen for.
    private static final int SKILL_TICKS = 10;
    private static final int SKILL_ACTION = 42;

    public static Actor player;
    public static int killCount;
    public static int comboCount;
    public static Image screenFlash;
    public static int tickCount;
    public static Image bgImage;

    public int slot;
    public int typeId;
    public Animation frameTable;
    public Image[] frameImages;
    public int posX;
    public int posY;
    public int baseY;
    public int speedX;
    public int speedY;
    public int leadX;
    public int leadY;
    public int depthScale = 1;
    public int[] bounds = new int[4];
    public int actionState;
    public int health;
    public int maxHealth;
    public int mana;
    public int maxMana;
    // The score for the player, the worth of an enemy.
    public int score;
    public int level;
    public int defence;
    public int attackPower;
    public int actionId;
    // Ticks left in which the next hit counts as a combo, 20 after each hit.
    public int comboTimer;
    private int flags;
    private int role;
    private int message;
    private int frame;
    private int frameTick;
    private int timer;

    public void loadFromScene(int index) {
        byte[] d = GameScreen.sceneData;
        int p = GameScreen.actorPos[index];
        clearState();
        slot = index;
        typeId = GameScreen.readShort(d, p + 2);
        frameTable = GameScreen.animations[typeId];
        message = GameScreen.actorOffset[index];
        posX = GameScreen.readShort(d, p + 8);
        posY = baseY = GameScreen.readShort(d, p + 10);
        role = GameScreen.readShort(d, p + 12);
        for (int k = 0; k < 4; k++) {
            bounds[k] = GameScreen.actorCells[index * 4 + k];
        }
        health = maxHealth = GameScreen.readShort(d, p + 22);
        score = GameScreen.readShort(d, p + 24);
        attackPower = GameScreen.readShort(d, p + 26);
        defence = GameScreen.readShort(d, p + 28);
        level = GameScreen.readShort(d, p + 30);
        if (role == PLAYER) {
            player = this;
            mana = maxMana = MANA;
            comboTimer = 0;
            // A loaded game puts back what saveGame wrote; -1 means there is none. The place is
            // -1 after an exit, so the next chapter starts at its own entry.
            if (GameScreen.savedX >= 0) {
                posX = GameScreen.savedX;
                posY = baseY = GameScreen.savedY;
            }
            if (GameScreen.savedLevel >= 0) {
                level = GameScreen.savedLevel;
                score = GameScreen.savedScore;
                maxHealth = GameScreen.savedMaxHealth;
                maxMana = GameScreen.savedMaxMana;
                health = GameScreen.savedHealth;
                mana = GameScreen.savedMana;
                defence = GameScreen.savedDefence;
                attackPower = GameScreen.savedAttackPower;
                actionId = GameScreen.savedActionId;
                comboTimer = GameScreen.savedComboTimer;
            }
            GameScreen.loadMapData(GameScreen.chapter, GameScreen.chapter);
            // The first act marks the starting cell of the minimap.
            GameScreen.cursorCol = -1;
            // The level starts faded out (mode 1); it fades in once the player is in place.
            GameScreen.startFadeTo(0);
        }
    }

    /**
     * Makes this a spawned effect of animation animIndex in slot slot.
     */
    public Actor setup(int slot, int animIndex, int action) {
        clearState();
        this.slot = slot;
        typeId = animIndex;
        frameTable = GameScreen.animations[animIndex];
        actionId = action;
        role = EFFECT;
        return this;
    }

    /**
     * Drops what the actor is doing and what it is, but keeps its place and stats, which the
     * results and saveGame read after the level is released.
     */
    public void clearState() {
        flags = 0;
        role = NONE;
        frameTable = null;
        actionState = 0;
        actionId = 0;
        speedX = 0;
        speedY = 0;
        frame = 0;
        frameTick = 0;
        timer = 0;
    }

    /**
     * True when any flag of mask is set.
     */
    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public void restoreHealth() {
        health = maxHealth;
    }

    public void restoreMana() {
        mana = maxMana;
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * Advances the frame after delay ticks.
     */
    public void tick() {
        if (frameTable != null && ++frameTick >= frameTable.delay) {
            frameTick = 0;
            frame = (frame + 1) % frameTable.frames.length;
        }
    }

    /**
     * One level tick. An actor flagged for removal does nothing more.
     */
    public void act() {
        if (hasFlag(64)) {
            return;
        }
        if (role == PLAYER) {
            actPlayer();
        } else if (role == ENEMY) {
            actEnemy();
        } else if (role == EFFECT && ++timer >= frameTable.frames.length * frameTable.delay) {
            setFlag(64, true);
        }
        tick();
    }

    public void render(Level level, Graphics graphics) {
        level.drawImage(GameScreen.animImages[frameTable.frames[frame]], posX - GameScreen.camera.getX(),
                posY - GameScreen.camera.getY(), 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void actPlayer() {
        // The level ticks again once the last page of a message is read.
        if (GameScreen.messageActive) {
            GameScreen.clearMessage();
        }
        if (comboTimer > 0) {
            comboTimer--;
        }
        if (actionState != 0) {
            if (--timer <= 0) {
                actionState = 0;
                actionId = 0;
                screenFlash = null;
            }
            return;
        }
        int keys = Input.held;
        speedX = ((keys & 2) != 0 ? SPEED : 0) - ((keys & 1) != 0 ? SPEED : 0);
        speedY = ((keys & 8) != 0 ? SPEED : 0) - ((keys & 4) != 0 ? SPEED : 0);
        move(speedX, speedY);
        if (Input.isPressed(16)) {
            fire();
        } else if (Input.isPressed(128 << 1)) {
            startSkill(25);
        } else if (Input.isPressed(128 << 3)) {
            startSkill(26);
        } else if (Input.isPressed(128 << 7)) {
            startSkill(27);
        }
        int col = posX * GameScreen.mapCols / GameScreen.mapPixelW;
        int row = posY * GameScreen.mapRows / GameScreen.mapPixelH;
        if (col != GameScreen.cursorCol || row != GameScreen.cursorRow) {
            GameScreen.setMapTile(GameScreen.chapter, row, col);
        }
        for (int i = 0; i < GameScreen.actorTotal; i++) {
            Actor a = GameScreen.actors[i];
            if (a.role == EXIT && posX >= a.posX + a.bounds[0] && posX < a.posX + a.bounds[0] + a.bounds[2]
                    && posY >= a.posY + a.bounds[1] && posY < a.posY + a.bounds[1] + a.bounds[3]) {
                posX = -1;
                GameScreen.getInstance().chapterEndQueued = true;
                return;
            }
        }
    }

    /**
     * Talks to a person or opens the save screen beside one, and otherwise hits every enemy in
     * reach.
     */
    private void fire() {
        for (int i = 0; i < GameScreen.actorTotal; i++) {
            Actor a = GameScreen.actors[i];
            if (Math.abs(a.posX - posX) > REACH || Math.abs(a.posY - posY) > REACH || a.hasFlag(64)) {
                continue;
            }
            if (a.role == PERSON) {
                GameScreen.showMessage(a.level, GameScreen.strings[a.message], GameScreen.strings[a.message + 1]);
                return;
            }
            if (a.role == SAVE_POINT) {
                GameScreen.getInstance().showSaveScreen(true);
                return;
            }
            if (a.role == ENEMY) {
                hit(a, attackPower);
            }
        }
    }

    /**
     * Skills 25, 26 and 27 cost 10, 20 and 30 mana and hit every enemy in view two, three and four
     * times as hard as fire.
     */
    private void startSkill(int state) {
        if (mana < (state - 24) * 10) {
            return;
        }
        mana -= (state - 24) * 10;
        actionState = state;
        actionId = SKILL_ACTION;
        timer = SKILL_TICKS;
        screenFlash = bgImage;
        Camera c = GameScreen.camera;
        for (int i = 0; i < GameScreen.actorTotal; i++) {
            Actor a = GameScreen.actors[i];
            if (a.role == ENEMY && !a.hasFlag(64) && a.posX >= c.getX() && a.posX < c.getX() + c.viewW
                    && a.posY >= c.getY() && a.posY < c.getY() + c.viewH) {
                hit(a, attackPower * (state - 23));
            }
        }
    }

    /**
     * Defence takes off attack power, but a hit always costs 1. A hit in the combo window counts
     * as a combo; a killed enemy adds its worth to the score.
     */
    private void hit(Actor enemy, int power) {
        enemy.health -= Math.max(1, power - enemy.defence);
        Actor effect = GameScreen.spawnActorBack(20, 0);
        effect.posX = enemy.posX;
        effect.posY = effect.baseY = enemy.posY + 1;
        if (comboTimer > 0) {
            comboCount++;
        }
        comboTimer = 20;
        if (enemy.health <= 0) {
            killCount++;
            score += enemy.score;
            enemy.setFlag(64, true);
        }
    }

    /**
     * Walks to a player in sight and strikes him in reach, once every 20 ticks. At health 0 the
     * game is over.
     */
    private void actEnemy() {
        int dx = player.posX - posX;
        int dy = player.posY - posY;
        if (timer > 0) {
            timer--;
        }
        if (Math.abs(dx) <= REACH && Math.abs(dy) <= REACH) {
            if (timer == 0 && player.health > 0) {
                player.health = Math.max(0, player.health - Math.max(1, attackPower - player.defence));
                timer = 20;
                if (player.health == 0) {
                    GameScreen.getInstance().gameOverQueued = true;
                }
            }
        } else if (Math.abs(dx) + Math.abs(dy) < SIGHT) {
            move(dx > 0 ? 2 : dx < 0 ? -2 : 0, dy > 0 ? 2 : dy < 0 ? -2 : 0);
        }
    }

    /**
     * Moves on each axis unless that would leave the map or enter a cell of the collision plane.
     */
    private void move(int dx, int dy) {
        if (isFree(posX + dx, posY)) {
            posX += dx;
        }
        if (isFree(posX, posY + dy)) {
            posY += dy;
        }
        baseY = posY;
    }

    private static boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < GameScreen.mapPixelW && y < GameScreen.mapPixelH
                && GameScreen.tileAt(x, y, 2, false, false) < 0;
    }
}
