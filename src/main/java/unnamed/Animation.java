package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation of a.bin: a flags byte (bit value 1: no images, not drawn), a frame count byte, one
 * short per frame (an index into SpriteTable.images), and the ticks each frame shows.
 */
public final class Animation {

    public int flags;
    public int[] frames;
    public int delay;

    public void load(DataInputStream in) throws IOException {
        flags = in.readUnsignedByte();
        frames = new int[in.readUnsignedByte()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
        delay = in.readUnsignedByte();
    }
}
