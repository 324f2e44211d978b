/*
 * Draws a rectangular frame of up to four solid edges, each in its own color, and fills the whole
 * area with a last color when the frame has no parent. The constructor sizes the color array to
 * one entry per enabled edge plus the fill. paint then reads the entries in the fixed order top,
 * bottom, left, right, fill. While focused it uses focusColors instead, when they are set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderFrame extends BaseView
{
    // Edge flags: 0x10 top, 0x20 bottom, 4 left, 8 right; one color per edge plus a fill color.
    public BorderFrame(BaseView parent, int colors[], int edgeFlags, int lineWidth)
    {
        super(parent);
        this.colors = null;
        focusColors = null;
        edges = 0;
        thickness = 0;
        edges = edgeFlags;
        thickness = lineWidth;
        // Starts at 1 to reserve the last slot for the fill color, so all four edges give 5
        // entries.
        int cnt = 1;
        if((edges & 0x10) != 0)
            cnt++;
        if((edges & 0x20) != 0)
            cnt++;
        if((edges & 4) != 0)
            cnt++;
        if((edges & 8) != 0)
            cnt++;
        // A null or short array is copied into a new one, and the missing slots are padded with
        // 0xff00ff; an array that is long enough is kept as given, not copied.
        if(colors == null || cnt > colors.length){
            int i = 0;
            this.colors = new int[cnt];
            if(colors != null){
                for(i = 0; i < colors.length; i++)
                    this.colors[i] = colors[i];
            }
            do
                this.colors[i] = 0xff00ff;
            while(++i < this.colors.length);
        } else{
            this.colors = colors;
        }
    }

    public final int getMode()
    {
        return parent != null ? parent.getMode() : 2;
    }

    public final void paint(Graphics g, int x, int y, int w, int h, int mode, boolean focus)
    {
        super.paint(g, x, y, w, h, mode, focus);
        int colors[] = null;
        int k = 0;
        boolean t = false;
        boolean b = false;
        colors = focus ? focusColors == null ? this.colors : focusColors : this.colors;
        if(parent == null){
            g.setColor(colors[colors.length - 1]);
            g.fillRect(x, y, w, h);
        }
        if((edges & 0x10) != 0){
            g.setColor(colors[k++]);
            g.fillRect(x, y, w, thickness);
            t = true;
        }
        if((edges & 0x20) != 0){
            g.setColor(colors[k++]);
            g.fillRect(x, (y + h) - thickness, w, thickness);
            b = true;
        }
        if((edges & 4) != 0){
            g.setColor(colors[k++]);
            // When a top or bottom edge is drawn, the side is drawn one pixel column at a time.
            // Each column starts one row lower per step under a top edge and is shortened per step
            // for each horizontal edge, so the sides meet the top and bottom diagonally.
            if(t || b){
                for(int l1 = 0; l1 < thickness; l1++)
                    g.fillRect(x + l1, (y + l1 * (t ? 1 : 0)) + (t ? 1 : 0), 1, (h - l1 * ((b ? 1 : 0) + (t ? 1 : 0))) - 1);

            } else{
                g.fillRect(x, y, thickness, h);
            }
        }
        if((edges & 8) != 0){
            g.setColor(colors[k]);
            if(t || b){
                for(int i1 = 0; i1 < thickness; i1++)
                    g.fillRect((x + w) - i1 - 1, y + i1 * (t ? 1 : 0), 1, (h - i1 * ((b ? 1 : 0) + (t ? 1 : 0))) - (b ? 1 : 0));

            } else{
                g.fillRect((x + w) - thickness, y, thickness, h);
            }
        }
    }

    public int edges;
    public int thickness;
    public int colors[];
    public int focusColors[];
}
