package unnamed;

/**
 * Image files of the game world. images are the actor frames that Animation.frames index; planeFiles
 * are the tile sheets, and planeSets gives, for each chapter, the sheet of planes 0 and 1. There is
 * one row of planeSets per chapter.
 */
public final class SpriteTable {

    public static final String[] images = {"player.png", "enemy.png", "person.png", "save.png", "exit.png",
            "hit.png", "flash.png"};

    public static final String[] planeFiles = {"ground0.png", "wall.png", "ground1.png"};

    public static final int[][] planeSets = {{0, 1}, {2, 1}};
}
