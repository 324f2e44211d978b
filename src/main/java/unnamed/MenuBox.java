/*
 * Paints a framed box: the parent view fills the inside, shrunk by inset on every side, then the
 * frame is cut from one image, with its middle edge strips tiled along the box's sides and its
 * corner squares set at the box's corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The framed box around menus: the parent fills the inside, then the image's corners
// and edges (border pixels wide) are drawn around it
public final class MenuBox extends BaseView {
    public Image image;
    public int border;
    public int inset;

    public MenuBox(BaseView parent, Image image, int border, int inset) {
        super(parent);
        this.image = image;
        this.border = border;
        this.inset = inset;
    }

    public final void paint(Graphics g, int x, int y, int w, int h, int state, boolean focused) {
        if (parent != null) {
            parent.paint(g, x + inset, y + inset, w - 2 * inset, h - 2 * inset, state, focused);
        }
        int b = border;
        int iw = image.getWidth();
        int ih = image.getHeight();
        // Top and bottom strips are tiled in steps of iw - 2b, the last cut short: with iw 20, b 4
        // and w 50, pieces start at x+4, 16, 28, 40 with widths 12, 12, 12, 6.
        for (int ex = x + b; ex < x + w - b; ex += iw - 2 * b) {
            int len = Math.min(iw - 2 * b, x + w - b - ex);
            DrawUtil.drawRegion(g, image, b, 0, len, b, ex, y, Graphics.TOP | Graphics.LEFT);
            DrawUtil.drawRegion(g, image, b, ih - b, len, b, ex, y + h - b, Graphics.TOP | Graphics.LEFT);
        }
        // Left and right strips tile the same way downwards, in steps of ih - 2b.
        for (int ey = y + b; ey < y + h - b; ey += ih - 2 * b) {
            int len = Math.min(ih - 2 * b, y + h - b - ey);
            DrawUtil.drawRegion(g, image, 0, b, b, len, x, ey, Graphics.TOP | Graphics.LEFT);
            DrawUtil.drawRegion(g, image, iw - b, b, b, len, x + w - b, ey, Graphics.TOP | Graphics.LEFT);
        }
        // Each b-by-b image corner goes flush with the matching box corner.
        DrawUtil.drawRegion(g, image, 0, 0, b, b, x, y, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawRegion(g, image, iw - b, 0, b, b, x + w - b, y, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawRegion(g, image, 0, ih - b, b, b, x, y + h - b, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawRegion(g, image, iw - b, ih - b, b, b, x + w - b, y + h - b, Graphics.TOP | Graphics.LEFT);
    }
}
