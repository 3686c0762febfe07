package unnamed;

/**
 * The view over the map. It keeps its target at the focus point of the view, inside the bounds and
 * never below 0. A follow without snap moves at most the target's speed plus 2 pixels a tick, so it
 * catches up with a moving target and eases to a stopped one.
 */
public final class Camera {

    public int viewW;
    public int viewH;
    private int x;
    private int y;
    private final int focusX;
    private final int focusY;
    private int minX;
    private int minY;
    private int maxX = Integer.MAX_VALUE;
    private int maxY = Integer.MAX_VALUE;
    private boolean movedX;
    private boolean movedY;

    public Camera(int x, int y, int viewW, int viewH, int focusX, int focusY) {
        this.x = x;
        this.y = y;
        this.viewW = viewW;
        this.viewH = viewH;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    /**
     * The view stays within minX..maxX and minY..maxY.
     */
    public void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public void followX(int target, int speed, int lead, boolean snap) {
        int to = follow(x, target + lead - focusX, minX, maxX - viewW, speed, snap);
        movedX = to != x;
        x = to;
    }

    public void followY(int target, int speed, int lead, boolean snap) {
        int to = follow(y, target + lead - focusY, minY, maxY - viewH, speed, snap);
        movedY = to != y;
        y = to;
    }

    private static int follow(int from, int to, int min, int max, int speed, boolean snap) {
        if (to > max) {
            to = max;
        }
        if (to < min) {
            to = min;
        }
        if (to < 0) {
            to = 0;
        }
        int step = Math.abs(speed) + 2;
        if (!snap && to > from + step) {
            return from + step;
        }
        if (!snap && to < from - step) {
            return from - step;
        }
        return to;
    }

    /**
     * True when the last follows moved the view.
     */
    public boolean isMoving() {
        return movedX || movedY;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
