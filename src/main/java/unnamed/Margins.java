/*
 * Holds four non-negative margin widths and shrinks a rectangle by them; inset(0, 0, 100, 20) with
 * left 4 and right 6 gives a Rect at x 4 with width 90.
 */
package unnamed;

public final class Margins 
{
    public Margins() 
    {
        this.left = 0;
        this.right = 0;
        this.top = 0;
        this.bottom = 0;
    }

    public Margins(int t, int b, int l, int r) 
    {
        this.left = 0;
        this.right = 0;
        this.top = 0;
        this.bottom = 0;
        this.left = l;
        this.right = r;
        this.top = t;
        this.bottom = b;
        // Negative arguments are stored as their absolute value.
        if (this.left < 0)
            this.left = -this.left;
        if (this.right < 0)
            this.right = -this.right;
        if (this.top < 0)
            this.top = -this.top;
        if (this.bottom < 0)
            this.bottom = -this.bottom;
    }

    public final Rect inset(int x, int y, int w, int h) 
    {
        return new Rect(x + this.left, y + this.top, w - this.left - this.right, h - this.top - this.bottom);
    }
    
    public int left, right, top, bottom;
}
