package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget implements Scene
{

    public Widget(int itemId, int itemValue) {
        owner = null;
        bounds = new Rect();
        clipRect = null;
        background = null;
        state = 0;
        active = false;
        focused = false;
        this.itemId = -1;
        this.itemValue = -1;
        index = 0;
        margins = EMPTY_MARGINS;
        this.itemId = itemId;
        this.itemValue = itemValue;
    }

    public final int getWidth2()
    {
        return index;
    }

    public final void setWidth(int w)
    {
        index = w;
    }

    public final void setBackground(BaseView view)
    {
        background = view;
        setHeight(background != null ? background.getMode() : 3);
    }

    public final void setMargins(Margins newMargins)
    {
        if(newMargins != null)
            margins = newMargins;
    }

    public void setHeight(int s)
    {
        state = s;
        if(state < 0)
            state = 0;
        if(state > 3)
            state = 3;
    }

    public final int getHeight2()
    {
        return state;
    }

    public final boolean isVisible()
    {
        return active;
    }

    public void setVisible(boolean vis)
    {
        if(active)
            focused = vis;
    }

    public void paint2(Graphics g)
    {
        if(background != null)
            background.paint(g, 0, 0, bounds.width, bounds.height, 0, focused);
    }

    public void update(long deltaT, long sysT)
    {
    }

    public int indexAt(int keyCode, int eventType)
    {
        if(active && owner != null && ((keyCode & 0x100) != 0 || (keyCode & 0x2000) != 0)){
            owner.dispatchCommand(itemId, itemValue);
            return 0;
        } else{
            return 1;
        }
    }

    public final void setPosition(int x, int y)
    {
        bounds.left = x;
        bounds.top = y;
    }

    public final Rect reset()
    {
        return bounds;
    }

    public AlpineMain owner;
    public Rect bounds;
    public Rect clipRect;
    public BaseView background;
    public int state;
    public boolean active;
    public boolean focused;
    public int itemId;
    public int itemValue;
    public int index;
    public Margins margins;
    public static final Margins EMPTY_MARGINS = new Margins();
}
