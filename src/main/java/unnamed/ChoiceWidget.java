/*
 * Draws and drives a focusable form row made of a small icon and a text label, with the icon shape
 * chosen by style 1 to 6. layout must run before paint, because it creates textBounds and
 * iconBounds and sets the static offsetX and flags that paint reads. The colors, offsetX, maxWidth
 * and flags are static, so every instance shares them. setColors resets the shared width, and each
 * layout widens maxWidth and recomputes offsetX, so rows line up on the widest row laid out so
 * far. handleKeys changes itemValue for styles 3 and 4, tells the owner, and asks for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A form item that draws a small icon of the given style next to its text label.
public final class ChoiceWidget extends Widget {
    /**
     * All instances share these colors; setColors replaces them and derives the two shade colors
     * from the focus and normal colors.
     */
    public static int borderColor = 0;
    public static int focusColor = 16777215;
    public static int normalColor = 14548797;
    public static int focusShade = 12105897;
    public static int normalShade = 10401836;
    /**
     * Shared layout state: maxWidth only grows across layout calls until setColors puts it back to
     * 0, and offsetX holds the value from the latest layout.
     */
    public static int offsetX = 0;
    public static int maxWidth = 0;
    public int style = 0;
    public String label = null;
    /**
     * Text anchor for drawText; layout overwrites it with TOP|RIGHT or TOP|LEFT, so a value passed
     * to setColors only decides which of the two the next layout picks.
     */
    public static int flags = 0;
    public TextFont primarySkin = null;
    public TextFont secondarySkin = null;
    public Rect textBounds = null;
    public Rect iconBounds = null;
    /**
     * Number of bars for style 4; layout lowers it to 3 for icons 7 pixels wide or less and never
     * raises it back.
     */
    public int maxLevel = 5;

    public ChoiceWidget(int itemId, int itemValue, int style, String label, TextFont primarySkin, TextFont secondarySkin) {
        super(itemId, itemValue);
        this.style = style;
        this.label = label;
        this.primarySkin = primarySkin;
        this.secondarySkin = secondarySkin;
        this.focusable = true;
    }

    /**
     * Zeroing offsetX and maxWidth starts a fresh alignment group, so widgets laid out after this
     * call align only with each other.
     */
    public static final void setColors(int borderColor, int focusColor, int normal, int flags) {
        ChoiceWidget.borderColor = borderColor;
        ChoiceWidget.focusColor = focusColor;
        normalColor = normal;
        focusShade = DrawUtil.scaleBrightness(ChoiceWidget.focusColor, 70);
        normalShade = DrawUtil.scaleBrightness(normalColor, 70);
        offsetX = 0;
        maxWidth = 0;
        ChoiceWidget.flags = flags;
    }

    /**
     * The level chosen here passes through the setRepaintLevel override, which applies the same
     * background check, so the superclass receives 2 or 3.
     */
    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        setRepaintLevel(background != null && background.getMode() == 2 ? 2 : 3);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // Nothing is drawn unless clipRect.clipTo returns true; the repaint level is still reset
        // at the end either way.
        if (clipRect.clipTo(g, null, true)) {
            // Focus swaps both the fill color and its shade, so every style below shows focus
            // through those two colors plus borderColor.
            int fillColor = focused ? focusColor : normalColor;
            int shadeColor = focused ? focusShade : normalShade;
            Graphics g1;
            int gx;
            int gy;
            int gw;
            int gh;
            int span;
            switch (style) {
                case 1: {
                    // Icons taller than 9 pixels get a fixed 8 by 10 pixel figure, centered
                    // horizontally and resting on the bottom of the icon box; for width 12 the
                    // figure starts 2 pixels in.
                    if (iconBounds.height > 9) {
                        int x = offsetX + iconBounds.left + (iconBounds.width - 8) / 2;
                        int y = iconBounds.top + iconBounds.height - 10;
                        g.setColor(borderColor);
                        g.fillRect(x + 3, y, 2, 1);
                        g.fillRect(x + 2, y + 1, 4, 5);
                        g.fillRect(x + 1, y + 2, 6, 2);
                        g.fillRect(x + 1, y + 6, 6, 2);
                        g.fillRect(x, y + 8, 8, 2);
                        g.setColor(shadeColor);
                        g.fillRect(x + 2, y + 2, 4, 2);
                        g.fillRect(x + 3, y + 1, 2, 4);
                        g.fillRect(x + 2, y + 6, 4, 2);
                        g.fillRect(x + 1, y + 8, 6, 1);
                        g.setColor(fillColor);
                        g.fillRect(x + 3, y + 2, 2, 2);
                        g1 = g;
                        gx = x + 3;
                        gy = y + 7;
                        gw = 2;
                        gh = 1;
                        g1.fillRect(gx, gy, gw, gh);
                        break;
                    } else {
                        // Smaller icons become a square as wide as the icon box, so the horizontal
                        // centering term is always 0; the three overlapping drawRect calls leave
                        // the corners cut.
                        int size = iconBounds.width;
                        int x = offsetX + (iconBounds.width - size) / 2 + iconBounds.left;
                        int y = (iconBounds.height - size) / 2 + iconBounds.top;
                        g.setColor(borderColor);
                        g.drawRect(x + 1, y + 1, size - 3, size - 3);
                        g.drawRect(x + 2, y, size - 5, size - 1);
                        g.drawRect(x, y + 2, size - 1, size - 5);
                        g.setColor(fillColor);
                        g.fillRect(x + 2, y + 1, size - 4, size - 2);
                        g.fillRect(x + 1, y + 2, size - 2, size - 4);
                        g.setColor(borderColor);
                        g.fillRect(x + 2, y + 2, 1, 2);
                        g.fillRect(x + 4, y + 2, 1, 2);
                        g1 = g;
                        gx = x + 3;
                        gy = y + 4;
                        gw = 1;
                        gh = 1;
                        g1.fillRect(gx, gy, gw, gh);
                        break;
                    }
                }
                case 2: {
                    // Three columns of width/3 pixels are centered in the box; width 10 gives cell
                    // 3, span 9 and an offset of 0, because (10-9)/2 truncates. The middle column
                    // starts one pixel higher and takes fillColor, while the outer two take the
                    // shade.
                    int cell = iconBounds.width / 3;
                    int cellSpan = 3 * cell;
                    int x0 = offsetX + (iconBounds.width - cellSpan) / 2 + iconBounds.left;
                    int y0 = (iconBounds.height - cellSpan) / 2 + iconBounds.top;
                    g.setColor(borderColor);
                    g.drawRect(x0, y0 + 1, 0, cellSpan - 1);
                    g.drawRect(x0, y0 + 1, cell - 1, 2 * cell - 1);
                    g.drawRect(x0 + cell, y0, cell - 1, 2 * cell - 1);
                    g.drawRect(x0 + 2 * cell, y0 + 1, cell - 1, 2 * cell - 1);
                    g.setColor(shadeColor);
                    g.fillRect(x0 + 1, y0 + 2, cell - 1, 2 * cell - 2);
                    g.fillRect(x0 + 2 * cell, y0 + 2, cell - 1, 2 * cell - 2);
                    g.setColor(fillColor);
                    g1 = g;
                    gx = x0 + cell;
                    gy = y0 + 1;
                    gw = cell;
                    span = 2 * cell;
                    gh = span - 2;
                    g1.fillRect(gx, gy, gw, gh);
                    break;
                }
                case 3: {
                    // Same cut-corner square as the small style 1 icon, with an inner fillColor
                    // square inset by 2; the mark is drawn only when itemValue is positive.
                    int size = iconBounds.width;
                    int x = offsetX + (iconBounds.width - size) / 2 + iconBounds.left;
                    int y = (iconBounds.height - size) / 2 + iconBounds.top;
                    g.setColor(borderColor);
                    g.drawRect(x + 1, y + 1, size - 3, size - 3);
                    g.drawRect(x + 2, y, size - 5, size - 1);
                    g.drawRect(x, y + 2, size - 1, size - 5);
                    g.setColor(shadeColor);
                    g.fillRect(x + 2, y + 1, size - 4, size - 2);
                    g.fillRect(x + 1, y + 2, size - 2, size - 4);
                    g.setColor(fillColor);
                    g.fillRect(x + 2, y + 2, size - 4, size - 4);
                    if (itemValue > 0) {
                        g.setColor(borderColor);
                        int inner = size - 4;
                        int inset = (size - inner) / 2;
                        Graphics g2;
                        int x1;
                        int y1;
                        int x2;
                        int y2;
                        // Boxes with more than 3 inner pixels get a two-segment mark. Size 10
                        // gives inner 6, inset 2, ax 3 and ay 3, bumped to 4 because 6-3 is odd,
                        // so the segments run from (3,5) to (4,6) and from (5,5) to (6,4) relative
                        // to x and y.
                        if (inner > 3) {
                            int ax = inset + (inner - 4) / 2;
                            int ay = inset + (inner - 3) / 2;
                            if ((inner - 3) % 2 == 1) {
                                ay++;
                            }
                            g.drawLine(x + ax, y + ay + 1, x + ax + 1, y + ay + 2);
                            g2 = g;
                            x1 = x + ax + 2;
                            y1 = y + ay + 1;
                            x2 = x + ax + 3;
                            y2 = y + ay;
                        } else {
                            // Smaller boxes get a cross of one horizontal and one vertical line
                            // through the middle; size 7 gives inner 3 and inset 2, so both lines
                            // sit at offset 3.
                            g.drawLine(x + inset, y + inset + inner / 2, x + inset + inner - 1, y + inset + inner / 2);
                            g2 = g;
                            x1 = x + inset + inner / 2;
                            y1 = y + inset;
                            x2 = x + inset + inner / 2;
                            y2 = y + inset + inner - 1;
                        }
                        g2.drawLine(x1, y1, x2, y2);
                    }
                    break;
                }
                case 4: {
                    int cell;
                    // Each bar is one cell wide, keeping a one pixel gap when cell exceeds 1, and
                    // bar k is 3 + k*step pixels tall, rising from the bottom of the box. Width
                    // 10, height 11 and maxLevel 5 give cell 2, w 1, step 2 and heights 3, 5, 7,
                    // 9, 11, and the startX offset (10-11)/2 truncates to 0.
                    int w = (cell = iconBounds.width / maxLevel) > 1 ? cell - 1 : 1;
                    int start = 0;
                    int step = (iconBounds.height - 3) / (maxLevel - 1);
                    int startX = offsetX + iconBounds.left + (iconBounds.width - (maxLevel * cell + 1)) / 2;
                    int bottomY = iconBounds.top + iconBounds.height;
                    // A zero value shows only one filled square at the bottom left instead of
                    // empty bars.
                    if (itemValue == 0) {
                        g.setColor(borderColor);
                        g1 = g;
                        gx = startX;
                        gy = bottomY - cell - 1;
                        gw = cell + 1;
                        gh = cell + 1;
                        g1.fillRect(gx, gy, gw, gh);
                        break;
                    } else {
                        for (int k = 0; k < maxLevel; k++) {
                            g.setColor(borderColor);
                            g.drawRect(startX + k * cell, bottomY - 3 - k * step, w + 1, 3 + k * step - 1);
                            Graphics g2;
                            int lineColor;
                            // Bars below itemValue take fillColor and the rest take the shade, so
                            // the number of bright bars equals the level.
                            if (k < itemValue) {
                                g2 = g;
                                lineColor = fillColor;
                            } else {
                                g2 = g;
                                lineColor = shadeColor;
                            }
                            g2.setColor(lineColor);
                            g.fillRect(startX + k * cell + 1, bottomY - 3 - k * step + 1, w, 3 + k * step - 2);
                        }
                        break;
                    }
                }
                case 5: {
                    int size;
                    // The height is forced odd so each column can grow by two pixels and stay
                    // centered. Height 10 gives size 9 and count 7: five tapered columns of 1, 3,
                    // 5, 7 and 9 pixels, followed by a two pixel wide block.
                    int count = ((size = iconBounds.height % 2 == 0 ? iconBounds.height - 1 : iconBounds.height) - 1) / 2 + 3;
                    int x = offsetX + iconBounds.left + (iconBounds.width - count) / 2;
                    int y = iconBounds.top + iconBounds.height - size;
                    int barHeight = 0;
                    for (int col = 0; col < count - 2; col++) {
                        barHeight = 1 + 2 * col;
                        g.setColor(borderColor);
                        g.fillRect(x + col, y + (size - barHeight) / 2, 1, barHeight);
                        // fillRect draws nothing for a zero or negative height, so the shade and
                        // fill layers only show on columns taller than 2 and 4 pixels.
                        g.setColor(shadeColor);
                        g.fillRect(x + col, y + (size - barHeight) / 2 + 1, 1, barHeight - 2);
                        g.setColor(fillColor);
                        g.fillRect(x + col, y + (size - barHeight) / 2 + 2, 1, barHeight - 4);
                    }
                    // barHeight still holds the last column's height, which equals size, so the
                    // closing block spans the full odd height.
                    g.setColor(borderColor);
                    g.fillRect(x + count - 2, y, 2, barHeight);
                    g.setColor(shadeColor);
                    g1 = g;
                    gx = x + count - 2;
                    gy = y + 1;
                    gw = 1;
                    span = barHeight;
                    gh = span - 2;
                    g1.fillRect(gx, gy, gw, gh);
                    break;
                }
                case 6: {
                    // As in style 1, tall boxes get a fixed 8 by 10 pixel figure on the bottom of
                    // the box, and smaller ones get a figure scaled from the box width.
                    if (iconBounds.height > 9) {
                        int x = offsetX + iconBounds.left + (iconBounds.width - 8) / 2;
                        int y = iconBounds.top + iconBounds.height - 10;
                        g.setColor(borderColor);
                        g.fillRect(x + 3, y, 2, 7);
                        g.fillRect(x + 2, y + 1, 4, 4);
                        g.fillRect(x + 1, y + 2, 6, 2);
                        g.fillRect(x + 1, y + 7, 6, 1);
                        g.fillRect(x, y + 8, 8, 2);
                        g.setColor(shadeColor);
                        g.fillRect(x + 2, y + 2, 4, 2);
                        g.fillRect(x + 3, y + 1, 2, 4);
                        g.fillRect(x + 1, y + 8, 6, 1);
                        g.setColor(fillColor);
                        g1 = g;
                        gx = x + 3;
                        gy = y + 2;
                        gw = 2;
                        gh = 2;
                        g1.fillRect(gx, gy, gw, gh);
                        break;
                    } else {
                        int size = iconBounds.width;
                        int x = offsetX + (iconBounds.width - size) / 2 + iconBounds.left;
                        int y = (iconBounds.height - size) / 2 + iconBounds.top;
                        g.setColor(borderColor);
                        g.drawRect(x + size / 2 - 1, y, size / 2 - 2, size / 2);
                        g.drawRect(x + size / 2 - 2, y + 1, size / 2, size / 2 - 2);
                        g.fillRect(x + 2, y + size - 3, 1, 1);
                        g.fillRect(x + 1, y + size - 2, size - 3, 1);
                        g.fillRect(x, y + size - 1, size - 1, 1);
                        g.setColor(shadeColor);
                        g.fillRect(x + size / 2 - 1, y + 1, size / 2 - 1, size / 2 - 1);
                        g.setColor(fillColor);
                        g1 = g;
                        gx = x + size / 2 - 1;
                        gy = y + 1;
                        gw = size / 2 - 2;
                        span = size / 2;
                        gh = span - 2;
                        g1.fillRect(gx, gy, gw, gh);
                        break;
                    }
                }
            }
            // Unfocused rows use secondarySkin when one was given; focused rows, and rows without
            // one, use primarySkin, which is the skin layout measured.
            if (!this.focused && this.secondarySkin != null) {
                this.secondarySkin.drawText(g, this.label, this.offsetX + this.textBounds.left, this.textBounds.top, flags);
            } else {
                this.primarySkin.drawText(g, this.label, this.offsetX + this.textBounds.left, this.textBounds.top, flags);
            }
        }
        // The override turns this 0 into 2 when the background mode is 2 and into 3 otherwise, so
        // the superclass never receives 0.
        setRepaintLevel(0);
    }

    public final void layout(int width, int height) {
        // Fresh rectangles are built on each call. The text box height adds the skin's width and
        // height fields, and the square icon box starts baseline pixels below the top margin, with
        // width minus baseline as its side.
        this.textBounds = new Rect();
        this.iconBounds = new Rect();
        textBounds.top = this.margins.top;
        this.textBounds.width = this.primarySkin.measureText(this.label);
        this.textBounds.height = this.primarySkin.width + this.primarySkin.height;
        this.iconBounds.top = this.margins.top + this.primarySkin.baseline;
        this.iconBounds.height = this.primarySkin.width - this.primarySkin.baseline;
        this.iconBounds.width = this.iconBounds.height;
        if (this.iconBounds.width <= 7) {
            this.maxLevel = 3;
        }
        // The row takes the full given width; its height comes from the text box plus the top and
        // bottom margins.
        this.bounds.width = width;
        this.bounds.height = this.textBounds.height + this.margins.top + this.margins.bottom;
        this.clipRect = this.margins.inset(0, 0, this.bounds.width, this.bounds.height);
        int spaceWidth = this.primarySkin.measureText(" ");
        int total;
        // maxWidth keeps the widest icon-space-text run of any row laid out since setColors, which
        // centers all rows as one block.
        if ((total = this.iconBounds.width + spaceWidth + this.textBounds.width) > maxWidth) {
            maxWidth = total;
        }
        // Flags without LEFT or HCENTER give a right-aligned row: the icon sits just left of
        // offsetX and the text ends one space before it. Clip width 100, maxWidth 60 and right
        // margin 4 give offsetX 100 - 20 - 4 = 76. Because flags becomes TOP|RIGHT or TOP|LEFT
        // here, later layouts keep the side this choice picked, and HCENTER ends up as LEFT.
        if ((flags & Graphics.LEFT) == 0 && (flags & Graphics.HCENTER) == 0) {
            flags = Graphics.TOP | Graphics.RIGHT;
            this.iconBounds.left = -this.iconBounds.width;
            this.textBounds.left = -this.iconBounds.width - spaceWidth;
            offsetX = this.clipRect.width - (this.clipRect.width - maxWidth) / 2 - this.margins.right;
        } else {
            // Left alignment puts the icon at offsetX and the text one space after it; left margin
            // 4, clip width 100 and maxWidth 60 give offsetX 24.
            flags = Graphics.TOP | Graphics.LEFT;
            this.iconBounds.left = 0;
            this.textBounds.left = this.iconBounds.width + spaceWidth;
            offsetX = this.margins.left + (this.clipRect.width - maxWidth) / 2;
        }
        // Style 4 values pass through mapStep here; with maxLevel 3 a value of 2 becomes 3, and
        // each further layout call maps the stored value again.
        if (this.style == 4) {
            this.itemValue = this.mapStep(this.itemValue);
        }
    }

    /**
     * Returns 0 when the key bits were consumed and 1 when they were not. The tests run in a fixed
     * order and the first match returns, so each call makes at most one change.
     */
    public final int handleKeys(int keys, int held) {
        if (this.style == 4) {
            // Bit 0x4 lowers and bit 0x20 raises the level within 0 to maxLevel. At either end the
            // bit is ignored, and unless 0x100 or 0x2000 is also set, the call returns 1.
            if ((keys & 0x4) != 0 && this.itemValue > 0) {
                itemValue--;
                if (this.owner != null) {
                    // The owner receives the mapped value, not the raw step; with three bars, step
                    // 2 is reported as 3.
                    this.owner.onValueChanged(this.itemId, this.mapStep(this.itemValue));
                }
                this.setRepaintLevel(3);
                return 0;
            }
            if ((keys & 0x20) != 0 && this.itemValue < this.maxLevel) {
                itemValue++;
                if (this.owner != null) {
                    this.owner.onValueChanged(this.itemId, this.mapStep(this.itemValue));
                }
                this.setRepaintLevel(3);
                return 0;
            }
            if ((keys & 0x100) != 0 || (keys & 0x2000) != 0) {
                // Bit 0x100 or 0x2000 cycles the level and wraps past the top; with maxLevel 3,
                // level 3 goes back to 0.
                this.itemValue = (this.itemValue + 1) % (this.maxLevel + 1);
                if (this.owner != null) {
                    this.owner.onValueChanged(this.itemId, this.mapStep(this.itemValue));
                }
                this.setRepaintLevel(3);
                return 0;
            }
        } else if (this.style == 3 && ((keys & 0x100) != 0 || (keys & 0x2000) != 0)) {
            int next;
            if (this.itemValue == 0) {
                next = 1;
            } else {
                next = 0;
            }
            this.itemValue = next;
            if (this.owner != null) {
                this.owner.onValueChanged(this.itemId, this.itemValue);
            }
            this.setRepaintLevel(2);
            return 0;
        } else if (((keys & 0x100) != 0 || (keys & 0x2000) != 0) && this.owner != null) {
            this.owner.onItemSelected(this.itemId, this.itemValue);
            return 0;
        }
        return 1;
    }

    /**
     * Collapses any request to 2 or 3: 2 when asked for 2 or when the background's mode is 2,
     * otherwise 3.
     */
    public final void setRepaintLevel(int level) {
        int effectiveLevel;
        if (this.background != null && this.background.getMode() == 2 || level == 2) {
            effectiveLevel = 2;
        } else {
            effectiveLevel = 3;
        }
        super.setRepaintLevel(effectiveLevel);
    }

    /**
     * With three bars, maps steps 0, 1, 2 and anything higher to 0, 1, 3 and 5; for any other
     * maxLevel it returns the step unchanged.
     */
    private int mapStep(int step) {
        if (this.maxLevel == 3) {
            if (step <= 1) {
                return step;
            } else if (step <= 2) {
                return 3;
            } else {
                return 5;
            }
        }
        return step;
    }
}
