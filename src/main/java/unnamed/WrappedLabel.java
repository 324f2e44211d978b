/*
 * Multi-line text label: layout wraps the text to the width inside the margins, sets the height
 * from the line count, and turns the alignment into an x position and top-based anchor. paint then
 * draws the stored lines downward from the top margin, so layout must run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedLabel extends Widget {
    public String text = null;
    public String[] lines = null;
    public int x = 0;
    public TextFont font = null;
    public TextFont focusFont = null;
    public int align = 0;

    public WrappedLabel(int itemId, int itemValue, String text, TextFont font, int align) {
        super(itemId, itemValue);
        this.text = text;
        this.font = font;
        this.align = align;
    }

    private void raiseRepaintLevel() {
        // Level 2 when the background is in mode 2, otherwise 3; a null background also gives 3.
        setRepaintLevel((background != null && background.getMode() == 2) ? 2 : 3);
    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focusable) {
            raiseRepaintLevel();
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (clipRect.clipTo(graphics, null, true)) {
            // The focus font applies only while focused and when it is set.
            TextFont activeFont = focused && focusFont != null ? focusFont : font;
            int paintY = margins.top;
            for (int index = 0; index < lines.length; index++) {
                activeFont.drawText(graphics, lines[index], x, paintY, align);
                // Rows step by ascent alone: top margin 4 and ascent 10 put two lines at y 4 and
                // 14.
                paintY = paintY + activeFont.ascent;
            }
        }
        // Reset even when the clip test fails and nothing was drawn.
        setRepaintLevel(0);
    }

    public final void layout(int width, int height) {
        lines = TextLayout.wrapText(font, text, new int[] { 0, 0, width - margins.left - margins.right, 0, 0 }, 0);
        bounds.width = width;
        // For example, margins 2 and 2 with three lines of ascent 10 give a height of 34.
        bounds.height =  margins.top + margins.bottom + lines.length * font.ascent;
        clipRect = margins.inset(0, 0, bounds.width, bounds.height);
        // Anchor becomes TOP combined with LEFT (20), HCENTER (17) or RIGHT (24)
        if ((align & Graphics.LEFT) != 0) {
            x = clipRect.left;
            align = Graphics.TOP | Graphics.LEFT;
        } else if ((align & Graphics.HCENTER) != 0) {
            x = clipRect.left + clipRect.width / 2;
            align = Graphics.TOP | Graphics.HCENTER;
        } else if ((align & Graphics.RIGHT) != 0) {
            // Minus one keeps the right anchor on the last pixel inside the clip; alignment
            // without any of the three bits leaves x and align unchanged.
            x = clipRect.left + clipRect.width - 1;
            align = Graphics.TOP | Graphics.RIGHT;
        }
    }
}
