/*
 * A single line of text in a list, laid out within margins. When the text is wider than the space,
 * it scrolls left and right while focused. layout must run before paint or update, since it
 * creates textRect and clipRect. Scrolling and focus changes raise the repaint level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget
{
    public TextItem(int itemId, int itemValue, String label, TextFont textFont, int align)
    {
        super(itemId, itemValue);
        text = null;
        font = null;
        highlightFont = null;     
        alignment = 0;
        textRect = null;
        scrolling = false;
        scrollingForward = true;
        pausing = true;
        elapsed = 0L;
        scrollOffset = 0;
        text = label;
        font = textFont;
        alignment = align;
    }    

    public final void setHighlightFont(TextFont font)
    {
        highlightFont = font;
        // Setting a highlight font is what makes the item focusable, so it can take focus and
        // dispatch commands.
        focusable = true;
    }

    private void raiseRepaintLevel()
    {
        // Uses 2 when the background reports mode 2, and the maximum 3 otherwise, including when
        // there is no background.
        setRepaintLevel((background != null) && (background.getMode() == 2) ? 2 : 3);
    }

    public final void setFocused(boolean focused){
        super.setFocused(focused);

        if(focusable){
            raiseRepaintLevel();

            // the focus given as the list is built, before it is laid out, is not the player's
            if(focused && (owner != null) && (clipRect != null))
                owner.onItemFocused(itemId, itemValue);
        }

        // Any focus change resets the scroll timer and puts the text back at its left end.
        elapsed = 0L;
        scrollOffset = 0;
    }

    public final void paint(Graphics g){
        super.paint(g);
        // clipRect is in the item's own coordinates and is intersected with the current clip. The
        // constructor's font draws the focused text, and highlightFont, once set, draws it while
        // unfocused.
        if(clipRect.clipTo(g, null, true)){
            if(focused || (highlightFont == null))
                font.drawText(g, text, textRect.left + scrollOffset, textRect.top, Graphics.TOP | Graphics.LEFT);
            else
                highlightFont.drawText(g, text, textRect.left + scrollOffset, textRect.top, Graphics.TOP | Graphics.LEFT);
        }    
    }

    // Scrolls text that does not fit back and forth, pausing at each end.
    public final void update(long deltaT, long sysT)
    {
        if(scrolling && focused){
            if(!pausing){
                elapsed += deltaT;
                // Moves one pixel per 150 ms and carries the remainder, so 400 ms elapsed gives 2
                // pixels and leaves 100 ms.
                int pixels = (int)((elapsed * 2L) / 300L);
                elapsed -= (300 * pixels) / 2;
                if(scrollingForward){
                    scrollOffset -= pixels;
                    // Stops once the text's right end comes one pixel inside the clip width, snaps
                    // to that offset and pauses for 1.5 seconds; the backward pass does the same
                    // at offset 0.
                    if((scrollOffset + textRect.width) < (clipRect.width - 1)){
                        scrollingForward = false;
                        scrollOffset = clipRect.width - textRect.width - 1;
                        pausing = true;
                        elapsed = 0L;
                    }
                }
                else{
                    scrollOffset += pixels;
                    if(scrollOffset > 0){
                        scrollingForward = true;
                        scrollOffset = 0;
                        pausing = true;
                        elapsed = 0L;
                    }
                }
                raiseRepaintLevel();
            }
            else{
                elapsed += deltaT;
                if(elapsed > 1500L){
                    elapsed = 0L;
                    pausing = false;
                }
            }
        }
    }    

    public final void layout(int w, int h)
    {
        // The text is as tall as the font's ascent, and the item's height is that plus the top and
        // bottom margins; its width is whatever the caller passes.
        textRect = new Rect(margins.left, margins.top, font.measureText(text), font.ascent);
        bounds.width = w;
        bounds.height = textRect.height + margins.top + margins.bottom;
        clipRect = margins.inset(0, 0, bounds.width, bounds.height);
        // text that does not fit scrolls from the left; text that fits keeps the item's alignment
        scrolling = textRect.width > clipRect.width;
        int align = scrolling ? Graphics.LEFT : alignment;
        // Centering uses the full width and ignores margins: width 100 and text 40 put the text at
        // 30.
        if((align & Graphics.HCENTER) != 0)
            textRect.left = (bounds.width - textRect.width) / 2;
        else
        if((align & Graphics.RIGHT) != 0)
            textRect.left = bounds.width - textRect.width - margins.right - 1;    
    }


    public String text;
    public TextFont font;
    public TextFont highlightFont;
    public int alignment;
    public Rect textRect;
    public boolean scrolling;
    public boolean scrollingForward;
    public boolean pausing;
    public long elapsed;
    public int scrollOffset;   
}
