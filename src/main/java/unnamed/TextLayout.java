/*
 * Lays out text for a TextFont: wrapText breaks a string into lines no wider than a given width,
 * using splitWord for words that cannot fit on any line. drawLines then paints a window of those
 * lines inside a box, aligned by Graphics anchor bits. It returns the clamped first line, so the
 * caller can keep its scroll position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    public static final String[] wrapText(TextFont font, String text,
            int[] bounds, int flags) {
        // bounds[2] is the available width; an optional bounds[4] is subtracted from it below.
        if ((bounds.length < 4) || (bounds[2] <= 0)) {
            throw new IllegalArgumentException();
        }
        // Flag bit 1 keeps runs of spaces: each extra space after a word is added to the line
        // instead of being dropped.
        boolean keepSpaces = (flags & 1) != 0;
        int pos = -1;
        int lastPos = 0;
        int newLinePos = 0;
        int nextSpacePos = 0;
        int len = text.length();
        int lineLen = 0;
        int wordLen = 0;
        StringBuffer lineBuffer = new StringBuffer();
        Vector lines = new Vector();
        // The width a separating space adds is taken as the measured space minus the font's
        // leading twice.
        int spaceLen =
                font.measureText(" ") - font.leading - font.leading;
        int maxWidth = bounds[2];
        if (bounds.length > 4) {
            maxWidth -= bounds[4];
        }
        String word;
        // pos starts at -1 so the loop runs at least once, and it ends after the pass where no
        // separator is left and pos becomes the text length.
        while (pos < len) {
            newLinePos = text.indexOf(172, lastPos);
            nextSpacePos = text.indexOf(32, lastPos);
            pos = (nextSpacePos == -1) ? -1 : nextSpacePos;
            // The nearer of the next space and the next character code 172 ends the current word,
            // and code 172 forces a line break after it.
            pos = ((newLinePos != -1) && ((pos == -1) || (newLinePos < pos)))
                    ? newLinePos
                    : pos;
            if (pos == -1) {
                pos = text.length();
            }
            if (lastPos != pos) {
                word = text.substring(lastPos, pos);
                wordLen = font.measureText(word);
                // A word joins a line that has content only if it fits with a space, and starts an
                // empty line only if strictly narrower than maxWidth; for example, with maxWidth
                // 100 and spaceLen 4, words of 50 and 50 give 104, so the second goes to a new
                // line.
                if (((lineLen > 0) && ((lineLen + spaceLen + wordLen) <= maxWidth)) ||
                        ((lineLen == 0) && (wordLen < maxWidth))) {
                    if (lineLen > 0) {
                        lineBuffer.append(' ');
                        lineLen += spaceLen;
                    }
                    lineBuffer.append(word);
                    // When the word ends at a forced break, the line is emitted at once, so
                    // lineLen need not grow.
                    if (pos != newLinePos) {
                        lineLen += wordLen;
                    } else {
                        lines.addElement(lineBuffer.toString());
                        lineBuffer.setLength(0);
                        lineLen = 0;
                    }
                } else {
                    if (lineBuffer.length() > 0) {
                        lines.addElement(lineBuffer.toString());
                    }
                    // For an overlong word, every piece but the last becomes its own line, and the
                    // last piece carries on as the current word with its width measured again.
                    if (wordLen > maxWidth) {
                        String[] words = splitWord(font, word, maxWidth, 0);
                        for (int i = 0; i < (words.length - 1); ++i) {
                            lines.addElement(words[i]);
                        }
                        word = words[words.length - 1];
                        wordLen = font.measureText(word);
                    }
                    if (pos != newLinePos) {
                        lineBuffer.setLength(0);
                        lineBuffer.append(word);
                        lineLen = wordLen;
                    } else {
                        lines.addElement(word);
                        lineBuffer.setLength(0);
                        lineLen = 0;
                    }
                }
            } else if (pos == newLinePos) {
                // A break with no word before it, such as two breaks in a row, emits the current
                // line even if it is empty, giving a blank line.
                lines.addElement(lineBuffer.toString());
                lineBuffer.setLength(0);
                lineLen = 0;
            } else if (((pos == nextSpacePos) && (lineLen > 0)) &&
                    (keepSpaces)) {
                lineBuffer.append(' ');
                lineLen += spaceLen;
            }
            // Skipping the separator character; on the final pass pos equals the text length, so
            // any text left in the buffer is emitted here.
            lastPos = pos + 1;
            if ((pos == len) && (lineBuffer.length() > 0)) {
                lines.addElement(lineBuffer.toString());
            }
        }
        String[] finalLines = new String[lines.size()];
        lines.copyInto(finalLines);
        return finalLines;
    }

    /**
     * Cuts a word into pieces each at most maxWidth wide where possible, first the left piece,
     * then recursing on the right remainder until it is narrower than maxWidth.
     */
    private static String[] splitWord(TextFont font, String word, int maxWidth,
            int recDepth) {
        if ((word == null) || (word.length() < 2)) {
            return new String[] {word};
        }
        int textWidth = font.measureText(word);
        if (textWidth <= maxWidth) {
            return new String[] {word};
        }
        // Starting cut from the width ratio: for a 10-character word 200 wide with maxWidth 80,
        // this gives 9*80/200 = 3 characters.
        int charCnt = ((word.length() - 1) * maxWidth) / textWidth;
        StringBuffer left = new StringBuffer(word.substring(0, charCnt));
        StringBuffer right = new StringBuffer(word.substring(charCnt));
        int leftWidth = font.measureText(left.toString());
        // Grows the left part until it reaches maxWidth, then hands the last character back, so
        // the left part ends just under the limit.
        if (leftWidth < maxWidth) {
            while (leftWidth < maxWidth) {
                left.append(right.charAt(0));
                right.deleteCharAt(0);
                leftWidth = font.measureText(left.toString());
            }
            right.insert(0, left.charAt(left.length() - 1));
            left.deleteCharAt(left.length() - 1);
        } else {
            // Otherwise characters move to the right part until the left part is no wider than
            // maxWidth.
            while (leftWidth > maxWidth) {
                right.insert(0, left.charAt(left.length() - 1));
                left.deleteCharAt(left.length() - 1);
                leftWidth = font.measureText(left.toString());
            }
        }
        // a first letter wider than maxWidth still goes on the left line, so each split gets shorter
        if (left.length() == 0) {
            left.append(right.charAt(0));
            right.deleteCharAt(0);
        }
        String rsplit = right.toString();
        if (font.measureText(rsplit) < maxWidth) {
            return new String[] {left.toString(), rsplit};
        } else {
            String[] rightSplitResult =
                    splitWord(font, rsplit, maxWidth, recDepth);
            if (rightSplitResult != null) {
                String[] fullSplitResult =
                        new String[rightSplitResult.length + 1];
                fullSplitResult[0] = left.toString();
                for (int i = 0; i < rightSplitResult.length; ++i) {
                    fullSplitResult[i + 1] = rightSplitResult[i];
                }
                return fullSplitResult;
            } else {
                return new String[] {left.toString(), rsplit};
            }
        }
    }

    /**
     * Returns -1 for null or empty lines, otherwise the first line actually drawn; each line is
     * font.ascent pixels high.
     */
    public static final int drawLines(Graphics g, TextFont font,
            String[] lines, int topLine, int x, int y, int w, int h,
            int anchor) {
        if ((lines == null) || (lines.length <= 0)) {
            return -1;
        }
        int endLine = lines.length;
        int yOffset = 0;
        // Clamping keeps the last page full: with 10 lines and room for 4, topLine is limited to
        // 6, then raised to 0 if negative.
        int maxLines = h / font.ascent;
        if (topLine > endLine - maxLines) {
            topLine = endLine - maxLines;
        }
        if (topLine < 0) {
            topLine = 0;
        }
        // Vertical centring and bottom alignment position the drawn block, whose height is the
        // smaller of all lines and maxLines.
        if ((anchor & Graphics.VCENTER) != 0) {
            yOffset = (endLine <= maxLines)
                    ? ((h - (endLine * font.ascent))) >> 1
                    : ((h - (maxLines * font.ascent))) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            yOffset = (endLine <= maxLines) ? (h - (endLine * font.ascent))
                                            : (h - (maxLines * font.ascent));
        }
        int alignment = Graphics.TOP | Graphics.LEFT;
        // Right alignment anchors at the box's last pixel column, x + w - 1, while centring
        // anchors at its middle.
        if ((anchor & Graphics.RIGHT) != 0) {
            x += w - 1;
            alignment = Graphics.TOP | Graphics.RIGHT;
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            x += w >> 1;
            alignment = Graphics.TOP | Graphics.HCENTER;
        }
        int lineY = yOffset + y;
        for (int i = topLine;
                (i < endLine) && (i < (topLine + maxLines));
                ++i) {
            font.drawText(g, lines[i], x, lineY, alignment);
            lineY += font.ascent;
        }
        return topLine;
    }
}
