package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    public int getWidth2();

    public void setWidth(int width);

    public void setHeight(int hight);

    public int getHeight2();

    public boolean isVisible();

    public void setVisible(boolean visible);

    public void paint2(Graphics g);

    public void update(long elapsedTime, long totalTime);

    public int indexAt(int posX, int posY);

    public void setPosition(int destPosX, int destPosY);

    public void moveBy(int dx, int dy);

    public Rect reset();
}
