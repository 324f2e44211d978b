/*
 * Axis-aligned rectangle with non-negative size, used for layout and clipping. With abs true, the
 * overlap and containment tests place this rectangle at its own position; with abs false they
 * place it at the origin, so a widget's local rectangle can be tested against coordinates measured
 * from its own corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Rect
{
    public Rect()
    {
        this.left = 0;
        this.top = 0;
        this.width = 0;
        this.height = 0;
    }

    public Rect(int x, int y, int w, int h)
    {
        left = 0;
        top = 0;
        width = 0;
        height = 0;
        // A non-positive size moves the origin back by that amount, so Rect(10, 0, -4, 5) becomes
        // left 6, width 4.
        if(w > 0){
            left = x;
            width = w;
        } else{
            left = x + w;
            width = -w;
        }
        if(h > 0){
            top = y;
            height = h;
        } else{
            top = y + h;
            height = -h;
        }
    }

    private boolean overlaps(int x, int y, int w, int h, boolean abs)
    {
        return ((abs && left < x + w && left + width > x && top < y + h && top + height > y)
             || (!abs && 0 < x + w && 0 + width > x && 0 < y + h && 0 + height > y));
    }

    public final boolean intersects(Rect rect, boolean abs)
    {
        return overlaps(rect.left, rect.top, rect.width, rect.height, abs);
    }

    public final Rect intersection(int x, int y, int w, int h, boolean abs)
    {
        // Returns null rather than an empty Rect when the overlap has no area; 0,0,10,10 against
        // 5,5,10,10 with abs gives left 5, top 5, width 5, height 5.
        int l = abs ? left : 0;
        int t = abs ? top : 0;
        int r = l;
        int b = t;
        l = l < x ? x : l;
        t = t < y ? y : t;
        r = r + width < x + w ? r + width : x + w;
        r -= l;
        b = b + height < y + h ? b + height : y + h;
        b -= t;
        return r > 0 && b > 0 ? new Rect(l, t, r, b) : null;
    }

    public final Rect intersection(Rect rect, boolean abs)
    {
        return intersection(rect.left, rect.top, rect.width, rect.height, abs);
    }

    private boolean contains(int x, int y, int w, int h, boolean abs)
    {
        // Edges are inclusive here, so a rectangle contains itself.
        return ((abs && left <= x && left + width >= x + w && top <= y && top + height >= y + h)
             || (!abs && 0 <= x && 0 + width >= x + w && 0 <= y && 0 + height >= y + h));
    }

    public final boolean contains(Rect rect, boolean abs)
    {
        return contains(rect.left, rect.top, rect.width, rect.height, abs);
    }

    public final void clip(Graphics g)
    {
        g.setClip(left, top, width, height);
    }

    /**
     * Narrows the clip to this rectangle intersected with rect, or with the current clip when rect
     * is null. When that intersection is empty the clip is left unchanged and false tells the
     * caller to skip drawing.
     */
    public final boolean clipTo(Graphics g, Rect rect, boolean abs)
    {
        int cl = 0, ct = 0, cw = 0, ch = 0;
        if(rect != null){
            cl = rect.left;
            ct = rect.top;
            cw = rect.width;
            ch = rect.height;
        } else{
            cl = g.getClipX();
            ct = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();
        }
        int l = abs ? left : 0;
        int t = abs ? top : 0;
        int r = l;
        int b = t;
        l = l < cl ? cl : l;
        t = t < ct ? ct : t;
        r = r + width < cl + cw ? r + width : cl + cw;
        r -= l;
        b = b + height < ct + ch ? b + height : ct + ch;
        b -= t;
        if(r > 0 && b > 0){
            g.setClip(l, t, r, b);
            return true;
        }
        return false;
    }

    public static final Rect fromClip(Graphics g)
    {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public int left;
    public int top;
    public int width;
    public int height;
}
