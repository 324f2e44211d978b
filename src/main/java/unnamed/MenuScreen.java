package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu screen: a title, its content list in the frame, and two soft keys; without a
// background and content it is the title screen, where any key goes on
public final class MenuScreen extends TransitionScreen {
    // Time the game has run, in milliseconds; the backdrops scroll with it
    public static long gameTime = 0L;
    public String title;
    public TextFont font;
    public BaseView frame;
    public ScrollBarList content = null;
    public Rect contentRect = new Rect();
    public String leftLabel = null;
    public String rightLabel = null;
    public int leftId = -1;
    public int rightId = -1;
    // Fire, when the content does not take it, acts as the left soft key
    public boolean fireSelects = false;
    // The soft key labels are drawn in the frame
    public boolean framedKeys = false;
    // A first-run question: drawn over the title backdrop instead of the menu background
    public boolean modal = false;
    /**
     * The content is laid out at its own height and centred in the space it has
     */
    public boolean centered = false;

    /**
     * itemId is sent to the owner with each command: with itemValue from the title screen, with a
     * soft key's id otherwise
     */
    public MenuScreen(int itemId, int itemValue, String title, TextFont font, BaseView frame) {
        super(itemId, itemValue);
        this.title = title;
        this.font = font;
        this.frame = frame;
    }

    // mode 1 gives the content the focus
    public final void setContent(ScrollBarList list, int mode) {
        content = list;
        content.setFocused(mode == 1);
    }

    public final void setSoftKeys(String left, String right, int leftId, int rightId, boolean fireSelects, boolean framedKeys) {
        this.leftLabel = left;
        this.rightLabel = right;
        this.leftId = leftId;
        this.rightId = rightId;
        this.fireSelects = fireSelects;
        this.framedKeys = framedKeys;
    }

    /**
     * Repaints the whole screen, since the labels sit outside the content
     */
    public final void setSoftKeyLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
        setRepaintLevel(3);
    }

    // Lays the screen out for the display it will be shown on
    public final void build() {
        layout(GameManager.displayWidth, GameManager.displayHeight);
    }

    public final int getDuration() {
        return 300;
    }

    public final void onShow() {
        setRepaintLevel(3);
    }

    // The backdrop scrolls, so it is drawn anew every frame
    public final boolean isFullScreen() {
        return background == null || modal;
    }

    public final int getMaxFrameTime() {
        return 200;
    }

    public final int getMinFrameTime() {
        return 50;
    }

    /**
     * Zero when there is no label. Otherwise the labels are drawn 3 px below the top of this strip
     */
    private int softKeyHeight() {
        return leftLabel == null && rightLabel == null ? 0 : font.ascent + 6;
    }

    /**
     * The content gets 4 px margins left and right and 4 px below. With h 208, ascent 12 and a key
     * strip of 18: top 20, height 208 - 20 - 18 - 4 = 166. When centred with an inner height of
     * 100, top becomes 20 + 33 = 53
     */
    public final void layout(int w, int h) {
        bounds.width = w;
        bounds.height = h;
        clipRect = new Rect(0, 0, w, h);
        if (content == null) {
            return;
        }
        int top = title != null ? font.ascent + 8 : 4;
        int height = h - top - softKeyHeight() - 4;
        content.layout(w - 8, height);
        // The height the list needs, its margins included
        int inner = content.contentHeight + content.margins.top + content.margins.bottom;
        if (centered && inner < height) {
            content.layout(w - 8, inner);
            top += (height - inner) / 2;
            height = inner;
        }
        contentRect = new Rect(4, top, w - 8, height);
        content.setPosition(4, top);
    }

    /**
     * With no content this is the title screen, whose backdrop scrolls every frame
     */
    public final void update(long deltaT, long sysT) {
        if (content != null) {
            content.update(deltaT, sysT);
            if (content.getRepaintLevel() != 0) {
                setRepaintLevel(3);
            }
        } else {
            setRepaintLevel(3);
        }
    }

    /**
     * Returns 0 when the key is used and 1 otherwise. The content goes first, so a list can take
     * fire before fire stands for the left soft key
     */
    public final int handleKeys(int keys, int held) {
        if (content != null && content.handleKeys(keys, held) == 0) {
            setRepaintLevel(3);
            return 0;
        }
        // Title screen: any key sends this screen's own itemId and itemValue
        if (content == null && leftLabel == null && rightLabel == null) {
            if (keys != 0 && owner != null) {
                owner.dispatchCommand(itemId, itemValue);
                return 0;
            }
            return 1;
        }
        // 0x100 is the key fireSelects turns into the left soft key; 0x2000 and 0x4000 are the
        // left and right soft keys
        if ((keys & 0x2000) != 0 || ((keys & 0x100) != 0 && fireSelects)) {
            return softKey(leftLabel, leftId);
        }
        if ((keys & 0x4000) != 0) {
            return softKey(rightLabel, rightId);
        }
        return 1;
    }

    // id -1 selects the focused item of the content
    private int softKey(String label, int id) {
        // A soft key without a label does nothing
        if (label == null) {
            return 1;
        }
        if (id == -1) {
            if (content == null || content.focusIndex == -1) {
                return 1;
            }
            // The focused item gets the same press as the 0x100 key
            return content.getItem(content.focusIndex).handleKeys(0x100, 0);
        }
        if (owner != null) {
            owner.dispatchCommand(itemId, id);
        }
        return 0;
    }

    public final void paint(Graphics g) {
        int w = bounds.width;
        int h = bounds.height;
        g.setClip(0, 0, w, h);
        if (background != null && !modal) {
            super.paint(g);
        } else {
            paintBackdrop(g, w, h);
        }
        if (title != null) {
            font.drawText(g, title, w / 2, 3, Graphics.TOP | Graphics.HCENTER);
        }
        if (content != null) {
            g.translate(contentRect.left, contentRect.top);
            g.setClip(0, 0, contentRect.width, contentRect.height);
            // Forces a full repaint of the content, because the screen beneath it has just been
            // redrawn
            content.setRepaintLevel(3);
            content.paint(g);
            // The translation and clip are restored before the soft keys, which are drawn in
            // screen coordinates
            g.translate(-contentRect.left, -contentRect.top);
            g.setClip(0, 0, w, h);
        }
        int keyHeight = softKeyHeight();
        if (keyHeight > 0) {
            if (framedKeys && frame != null) {
                frame.paint(g, 0, h - keyHeight, w, keyHeight, 0, false);
            }
            if (leftLabel != null) {
                font.drawText(g, leftLabel, 4, h - keyHeight + 3, Graphics.TOP | Graphics.LEFT);
            }
            if (rightLabel != null) {
                font.drawText(g, rightLabel, w - 4, h - keyHeight + 3, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    // The title screen: the sky, the mountains and forests scrolling with the game time, and the logo
    private void paintBackdrop(Graphics g, int w, int h) {
        // Gradient over the top half; the lower half is filled white below
        DrawUtil.fillGradient(g, 0, 0, w, h / 2, 0x1234FF, 0x9ABCFF, 2, 16);
        g.setColor(0xFFFFFF);
        g.fillRect(0, h / 2, w, h - h / 2);
        int y = h / 2;
        for (int i = 0; i < 3; i++) {
            Image img = AlpineMain.getImage(i == 0 ? 0 : (i == 1 ? 2 : 1));
            // The layers divide the time by 50, 40 and 30, so later layers move faster. The offset
            // lies in [-width, -1], so the first tile starts left of the screen: t 10000 and width
            // 100 give 200 % 100 - 100 = -100
            int offset = (int) ((gameTime / (50 - 10 * i)) % img.getWidth()) - img.getWidth();
            // Layer 0 rests on the middle line; layers 1 and 2 stack at the bottom, at h - 2 *
            // height and h - height
            y = i == 0 ? h / 2 - img.getHeight() : h - img.getHeight() * (3 - i);
            for (int x = offset; x < w; x += img.getWidth()) {
                DrawUtil.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        Image logo = AlpineMain.getImage(4);
        DrawUtil.drawRegion(g, logo, 0, 0, logo.getWidth(), logo.getHeight(), w / 2, h / 4, Graphics.HCENTER | Graphics.VCENTER);
    }
}
