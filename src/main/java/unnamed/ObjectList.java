package unnamed;

import java.util.Vector;

/**
 * A list of objects in order, used as the music queue.
 */
public final class ObjectList {

    private final Vector items = new Vector();

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Object get(int index) {
        return items.elementAt(index);
    }

    public void remove(int index) {
        items.removeElementAt(index);
    }
}
