/*
 * Fills a paint rectangle by repeating one region of an image in a grid, clipping the first and
 * last row and column. The grid is shifted by offsetX and offsetY measured in absolute
 * coordinates, so the pattern stays fixed as the layer's position or the graphics translation
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImageLayer extends BaseView {
    public Image tileImage;
    public Rect tileRect;
    public int offsetX;
    public int offsetY;

    public TiledImageLayer(BaseView parentView, Image tileImage, Rect tileRect) {
        super(parentView);
        this.tileImage = null;
        this.tileRect = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.tileImage = tileImage;
        this.tileRect = tileRect;
        if (this.tileRect == null) {
            this.tileRect =
                    new Rect(0, 0, tileImage.getWidth(), tileImage.getHeight());
        }
        // The region, or the whole image when none is given, is intersected with the image's own
        // rectangle before use.
        this.tileRect = this.tileRect.intersection(
                0, 0, tileImage.getWidth(), tileImage.getHeight(), true);
    }

    public final int getMode() {
        return 2;
    }

    public final void paint(Graphics g, int x, int y, int w, int h,
            int state, boolean focused) {
        // Tile counts start as the ceiling of the area size over the tile size.
        int tilesH =
                ((w % tileRect.width) != 0)
                        ? ((w / tileRect.width) + 1)
                        : (w / tileRect.width);
        int tilesV =
                ((h % tileRect.height) != 0)
                        ? ((h / tileRect.height) + 1)
                        : (h / tileRect.height);
        // Subtracting the drawing position and the translation turns the offset into a phase
        // relative to where this call draws.
        int offX = offsetX - x - g.getTranslateX();
        int offY = offsetY - y - g.getTranslateY();
        if (offX != 0) {
            // Java's % keeps the dividend's sign, so a positive remainder is shifted down by one
            // tile; with width 16, 5 becomes -11 and -21 becomes -5, giving a phase from -15 to 0.
            // Shifting the grid left can uncover the right edge, hence the extra tile.
            if ((offX = offX % tileRect.width) > 0) {
                offX -= tileRect.width;
            }
            if ((tilesH * tileRect.width) + offX < w) {
                tilesH++;
            }
        }
        if (offY != 0) {
            if ((offY = offY % tileRect.height) > 0) {
                offY -= tileRect.height;
            }
            if ((tilesV * tileRect.height) + offY < h) {
                tilesV++;
            }
        }
        int tileInX = 0;
        int tileInY = 0;
        int screenX = 0;
        int screenY = 0;
        int blitWidth = 0;
        int blitHeight = 0;
        for (int v = 0; v < tilesV; ++v) {
            tileInY = tileRect.top;
            blitHeight = tileRect.height;
            screenY = y + (v * tileRect.height) + offY;
            if (v == 0) {
                tileInY -= offY;
                blitHeight += offY;
                screenY -= offY;
            }
            blitHeight = (v == (tilesV - 1)) ? (h - (screenY - y))
                                             : blitHeight;
            for (int j = 0; j < tilesH; ++j) {
                tileInX = tileRect.left;
                blitWidth = tileRect.width;
                screenX = x + (j * tileRect.width) + offX;
                // The first column starts offX pixels into the tile and is that much narrower, and
                // screenX is moved back to x; for example, with w 40, tile 16 and offX -11, the
                // four columns are 5, 16, 16 and 3 pixels wide at x, x+5, x+21 and x+37.
                if (j == 0) {
                    tileInX -= offX;
                    blitWidth += offX;
                    screenX -= offX;
                }
                // The last column is cut to end exactly at x + w, and rows get the same treatment
                // through blitHeight.
                blitWidth =
                        (j == (tilesH - 1)) ? (w - (screenX - x)) : blitWidth;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so screenX and screenY are the
                // top-left corner of each piece.
                DrawUtil.drawRegion(g, tileImage, tileInX, tileInY,
                        blitWidth, blitHeight, screenX, screenY, 20);
            }
        }
    }
}
