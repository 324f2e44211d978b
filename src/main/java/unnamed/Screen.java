/*
 * Methods a screen implements to be sized, shown, given key states, advanced by elapsed time and
 * painted each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
    void setSize(int w, int h);
    void invalidate();
    void onShow();
    void keysPressed(int pressed, int held);
    boolean isFullScreen();
    int getMaxFrameTime();
    int getMinFrameTime();
    void tick(long deltaT, long sysT);
    void paintFrame(Graphics g);
}
