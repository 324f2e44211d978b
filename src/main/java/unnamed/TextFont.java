/*
 * Base for fonts that draw and measure strings at a Graphics anchor, exposing their size metrics
 * as public fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextFont {
    public abstract boolean drawText(Graphics g, String str, int x, int y, int anchor);
    public abstract int measureText(String str);

    public int width;
    public int height;
    public int ascent;
    public int descent;
    public int leading;
    public int baseline;
}
