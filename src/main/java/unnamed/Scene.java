/*
 * Declares what the layout code needs from a scene: a height share in percent, a repaint level,
 * focus, painting, timed updates, key handling, position, layout and bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    public int getHeightPercent();

    public void setHeightPercent(int percent);

    public void setRepaintLevel(int level);

    public int getRepaintLevel();

    public boolean isFocusable();

    public void setFocused(boolean focused);

    public void paint(Graphics g);

    public void update(long elapsedTime, long totalTime);

    public int handleKeys(int keys, int held);

    public void setPosition(int x, int y);

    public void layout(int width, int height);

    public Rect getBounds();
}
