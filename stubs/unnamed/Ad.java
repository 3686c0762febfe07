package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Stand-in for the operator's billing SDK, which sells the full game. It shows the offer text until
 * it is dismissed and then returns to the given screen. It sells nothing and calls no URL, so the
 * game stays unpaid: isShown() is always false.
 */
public class Ad {

    private boolean shown;

    public Ad(int id) {
    }

    /**
     * True once the full game is bought; never, here.
     */
    public boolean isShown() {
        return shown;
    }

    public void show(Display display, Canvas back, int leftSoftKey, int rightSoftKey, String offer, Object listener,
            String orderUrl, boolean flag, int width, int height, int a, int b) {
        Alert alert = new Alert(null, offer, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, back);
    }
}
