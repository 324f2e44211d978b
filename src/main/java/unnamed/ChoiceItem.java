/*
 * Edits one player name kept in GameState. The text starts as the stored name, and each arrow
 * press changes it and writes it back once it is long enough. update blinks the cursor, and paint
 * draws the label and name centred, with the cursor letter in its own font and underlined.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The name entry: up and down change the letter at the cursor through the given letters,
// left and right move the cursor (right past the end adds a letter); slot -1 edits the
// solo player's name, 0..3 the multi-player names. Fire and the left soft key finish.
public final class ChoiceItem extends Widget {
    public static final int MAX_LENGTH = 10;
    public TextFont font;
    public TextFont textFont;
    public TextFont cursorFont;
    public String label;
    public String letters;
    public int slot;
    public int minLength;
    public StringBuffer text;
    public int cursor = 0;
    // A new name: the first change replaces the default name with one letter
    public boolean replaceName = false;
    public long elapsed = 0L;
    public boolean cursorShown = true;

    public ChoiceItem(int itemId, int itemValue, TextFont font, String label, int slot, String letters, int minLength, TextFont textFont, TextFont cursorFont) {
        super(itemId, itemValue);
        this.font = font;
        this.label = label;
        this.slot = slot;
        this.letters = letters;
        this.minLength = minLength;
        this.textFont = textFont;
        this.cursorFont = cursorFont;
        this.text = new StringBuffer(getName());
        this.focusable = true;
    }

    private String getName() {
        GameState state = GameState.getInstance();
        return slot < 0 ? state.soloNames[0] : state.playerNames[slot];
    }

    private void saveName() {
        String name = text.toString().trim();
        if (name.length() < minLength) {
            return;
        }
        GameState state = GameState.getInstance();
        if (slot < 0) {
            state.soloNames[0] = name;
        } else {
            state.playerNames[slot] = name;
        }
    }

    public final int handleKeys(int keys, int held) {
        // Bits 0x2, 0x40, 0x4 and 0x20 are 1 << gameAction for UP, DOWN, LEFT and RIGHT; any other
        // key, fire included, goes to the base widget.
        if ((keys & (0x2 | 0x40 | 0x4 | 0x20)) == 0) {
            return super.handleKeys(keys, held);
        }
        if (replaceName) {
            replaceName = false;
            text.setLength(0);
            text.append(letters.charAt(0));
            cursor = 0;
        }
        if ((keys & (0x2 | 0x40)) != 0) {
            // A letter missing from letters gives index -1, so up turns it into the first letter.
            // Adding the length before the modulo wraps the ends: with three letters, down from
            // index 0 gives (-1 + 3) % 3 = 2, the last letter.
            int letterIndex = letters.indexOf(text.charAt(cursor));
            letterIndex = (keys & 0x2) != 0 ? letterIndex + 1 : letterIndex - 1;
            text.setCharAt(cursor, letters.charAt((letterIndex + letters.length()) % letters.length()));
        } else if ((keys & 0x4) != 0) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (cursor < text.length() - 1) {
            cursor++;
        } else if (text.length() < MAX_LENGTH) {
            text.append(letters.charAt(0));
            cursor++;
        }
        // A trimmed name shorter than minLength is not stored, so GameState keeps its last
        // long-enough name while the shown text is shorter.
        saveName();
        cursorShown = true;
        elapsed = 0L;
        setRepaintLevel(3);
        return 0;
    }

    public final void update(long deltaT, long sysT) {
        elapsed += deltaT;
        // Toggles the cursor once more than 400 ms have built up, then counts again from zero; a
        // key press also restarts this count with the cursor shown.
        if (elapsed > 400L) {
            elapsed = 0L;
            cursorShown = !cursorShown;
            setRepaintLevel(3);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (clipRect.clipTo(g, null, true)) {
            String name = text.toString();
            // The starting x centres the label and the name, measured in font and textFont, within
            // the clip width.
            int x = clipRect.left + (clipRect.width - font.measureText(label) - textFont.measureText(name)) / 2;
            int y = clipRect.top;
            font.drawText(g, label, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.measureText(label);
            for (int i = 0; i < name.length(); i++) {
                String ch = name.substring(i, i + 1);
                TextFont charFont = i == cursor ? cursorFont : textFont;
                charFont.drawText(g, ch, x, y, Graphics.TOP | Graphics.LEFT);
                int charWidth = charFont.measureText(ch);
                if (i == cursor && cursorShown) {
                    g.setColor(0xFFDD1F);
                    // The underline is one pixel high, as wide as the cursor letter, and placed at
                    // ascent - 1 below the top of the line.
                    g.fillRect(x, y + charFont.ascent - 1, charWidth, 1);
                }
                x += charWidth;
            }
        }
        setRepaintLevel(0);
    }

    public final void layout(int w, int h) {
        bounds.width = w;
        // One line of font plus the margins and two pixels.
        bounds.height = font.ascent + margins.top + margins.bottom + 2;
        clipRect = margins.inset(0, 0, bounds.width, bounds.height);
    }
}
