package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
    void setSize(int w, int h);
    void reset2();
    void hide();
    void setPosition2(int x, int y);
    boolean isFullScreen();
    int getMaxFrameTime();
    int getMinFrameTime();
    void update2(long deltaT, long sysT);
    void paint3(Graphics g);
}
