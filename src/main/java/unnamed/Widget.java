/*
 * Base list item that keeps its bounds, margins, optional background, focus state and a repaint
 * level clamped to 0 to 3. Subclasses lay themselves out and paint in local coordinates. This base
 * paints the background over the whole bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget implements Scene
{

    public Widget(int itemId, int itemValue) {
        owner = null;
        bounds = new Rect();
        clipRect = null;
        background = null;
        repaintLevel = 0;
        focusable = false;
        focused = false;
        this.itemId = -1;
        this.itemValue = -1;
        heightPercent = 0;
        // EMPTY_MARGINS is one instance shared by every widget without its own margins, so
        // changing its fields would change them for all of those widgets.
        margins = EMPTY_MARGINS;
        this.itemId = itemId;
        this.itemValue = itemValue;
    }

    public final int getHeightPercent()
    {
        return heightPercent;
    }

    public final void setHeightPercent(int percent)
    {
        heightPercent = percent;
    }

    public final void setBackground(BaseView view)
    {
        background = view;
        // With no background the level is set to 3.
        setRepaintLevel(background != null ? background.getMode() : 3);
    }

    public final void setMargins(Margins newMargins)
    {
        if(newMargins != null)
            margins = newMargins;
    }

    public void setRepaintLevel(int level)
    {
        repaintLevel = level;
        if(repaintLevel < 0)
            repaintLevel = 0;
        if(repaintLevel > 3)
            repaintLevel = 3;
    }

    public final int getRepaintLevel()
    {
        return repaintLevel;
    }

    public final boolean isFocusable()
    {
        return focusable;
    }

    public void setFocused(boolean focused)
    {
        // Focus is ignored on items that are not focusable.
        if(focusable)
            this.focused = focused;
    }

    public void paint(Graphics g)
    {
        if(background != null)
            background.paint(g, 0, 0, bounds.width, bounds.height, 0, focused);
    }

    public void update(long deltaT, long sysT)
    {
    }

    public int handleKeys(int keys, int held)
    {
        // Key bits 0x100 or 0x2000 on a focusable item with an owner dispatch its id and value and
        // return 0 to mark the keys as used; all other cases return 1.
        if(focusable && owner != null && ((keys & 0x100) != 0 || (keys & 0x2000) != 0)){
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

    public final Rect getBounds()
    {
        return bounds;
    }

    public AlpineMain owner;
    public Rect bounds;
    public Rect clipRect;
    public BaseView background;
    public int repaintLevel;
    public boolean focusable;
    public boolean focused;
    public int itemId;
    public int itemValue;
    public int heightPercent;
    public Margins margins;
    public static final Margins EMPTY_MARGINS = new Margins();
}
