package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedLabel extends Widget {
    public String text = null;
    public String[] lines = null;
    public int x = 0;
    public TextFont font = null;
    public TextFont focusFont = null;
    public int align = 0;

    public WrappedLabel(int x, int y, String text, TextFont font, int align) {
        super(x, y);
        this.text = text;
        this.font = font;
        this.align = align;
    }

    private void updateState() {
        setHeight((background != null && background.getMode() == 2) ? 2 : 3);
    }

    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        if (active) {
            updateState();
        }
    }

    public final void paint2(Graphics graphics) {
        super.paint2(graphics);
        if (clipRect.clipTo(graphics, null, true)) {
            TextFont activeFont = focused && focusFont != null ? focusFont : font;
            int paintY = margins.top;
            for (int index = 0; index < lines.length; index++) {
                activeFont.drawText(graphics, lines[index], x, paintY, align);
                paintY = paintY + activeFont.ascent;
            }
        }
        setHeight(0);
    }

    public final void moveBy(int width, int y) {
        lines = TextLayout.wrapText(font, text, new int[] { 0, 0, width - margins.left - margins.right, 0, 0 }, 0);
        bounds.width = width;
        bounds.height =  margins.top + margins.bottom + lines.length * font.ascent;
        clipRect = margins.inset(0, 0, bounds.width, bounds.height);
        // Anchor becomes TOP combined with LEFT (20), HCENTER (17) or RIGHT (24)
        if ((align & 4) != 0) {
            x = clipRect.left;
            align = 20;
        } else if ((align & 1) != 0) {
            x = clipRect.left + clipRect.width / 2;
            align = 17;
        } else if ((align & 8) != 0) {
            x = clipRect.left + clipRect.width - 1;
            align = 24;
        }
    }
}
