package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrap {

    /**
     * Cuts text into lines: a line ends at each breakChar, which is dropped, and before any char
     * that would make it wider than width. Lines break between any two chars, as Chinese text
     * does. The text after the last break is always a line, so "a^" gives "a" and "".
     */
    public static String[] wrap(String text, Font font, int width, char breakChar) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineW = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int w = font.charWidth(c);
            if (c == breakChar || lineW + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineW = 0;
                if (c == breakChar) {
                    continue;
                }
            }
            line.append(c);
            lineW += w;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
