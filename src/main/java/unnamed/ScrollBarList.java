/*
 * Vertical list that stacks its items, centers each one horizontally, and when their total height
 * exceeds the clip, scrolls in steps and draws a scroll bar. layout measures the items (in two
 * passes when fitToView turns out too tall), derives scrollStep and positions the items through
 * layoutItems. Up and down keys get a candidate from findPrevItem or findNextItem, and
 * resolveFocus then scrolls toward it and decides whether it may take focus. paint draws the bar
 * from scrollOffset and contentHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBarList
  extends ItemList
{
  public int contentHeight = 0;
  
  public int minItemHeight = Integer.MAX_VALUE;
  
  /**
   * y of the first item within the clip: zero or negative while scrollable, a positive centering
   * gap otherwise.
   */
  public int scrollOffset = 0;
  
  public int scrollStep = 30;
  
  public int scrollBarWidth = 6;
  
  public int gap = 1;
  
  // focused frame, focused thumb, unfocused frame, unfocused thumb; -1 skips drawing
  public int[] scrollBarColors = null;
  
  public boolean scrollable = false;
  
  /**
   * When true, the first layout pass uses the full width with no bar; it is cleared for good once
   * the content proves too tall.
   */
  public boolean fitToView = false;
  
  public ScrollBarList(int itemId, int itemValue, int scrollBarWidth, int gap, int[] scrollBarColors, boolean fitToView)
  {
    super(itemId, itemValue);
    this.scrollBarWidth = scrollBarWidth;
    this.gap = gap;
    this.fitToView = fitToView;
    if (scrollBarColors != null)
    {
      // Shorter arrays are padded with -1 and longer ones truncated to four entries; null gives
      // white frames and no thumb fill.
      if (scrollBarColors.length != 4)
      {
        this.scrollBarColors = new int[4];
        int i;
        for (i = 0; (i < scrollBarColors.length) && (i < 4); i++) {
          this.scrollBarColors[i] = scrollBarColors[i];
        }
        for (; i < 4; i++) {
          this.scrollBarColors[i] = -1;
        }
      }
      else {
        this.scrollBarColors = scrollBarColors;
      }
    }
    else {
      this.scrollBarColors = new int[] { 16777215, -1, 16777215, -1 };
    }
  }
  
  /**
   * Returns the index to focus, or -1. A fully visible target needs no scroll. Otherwise, if its
   * near edge is less than a step away, it scrolls just enough to reveal that edge and focuses it.
   * If only its far edge is within a step, it scrolls to that edge without focusing. Otherwise it
   * scrolls one step and focuses the target only if at least half its area becomes visible.
   */
  private int resolveFocus(boolean up, int index)
  {
    int offset = this.scrollOffset;
    Rect rect;
    if (index != -1)
    {
      rect = getItem(index).getBounds();
      if (!this.clipRect.contains(rect, false))
      {
        int j;
        int k;
        Rect rectIntersect;
        if (up)
        {
          // j is how far the item's top lies above the clip and k how far its bottom does; with
          // step 100, a top at -60 gives j = 60, so the list scrolls 60 and the item is focused.
          j = -rect.top;
          k = j - rect.height;
          if (j < this.scrollStep) {
            offset += j;
          } else if ((k < this.scrollStep) && (k > 0)) {
            offset += k;
            index = -1;
          } else {
            offset += this.scrollStep;
            if (((rectIntersect = this.clipRect.intersection(rect.left, rect.top + this.scrollStep, rect.width, rect.height, false)) == null) || (rect.width * rect.height / 2 > rectIntersect.width * rectIntersect.height)) {
              index = -1;
            }
          }
        }
        else
        {
          // Mirror of the upward case: j is how far the top lies below the clip's bottom and k how
          // far the bottom does.
          j = rect.top - this.clipRect.height;
          k = j + rect.height;
          if (k < this.scrollStep) {
            offset -= k;
          } else if ((j < this.scrollStep) && (j > 0)) {
            offset -= j;
            index = -1;
          } else {
            offset -= this.scrollStep;
            if (((rectIntersect = this.clipRect.intersection(rect.left, rect.top - this.scrollStep, rect.width, rect.height, false)) == null) || (rect.width * rect.height / 2 > rectIntersect.width * rectIntersect.height)) {
              index = -1;
            }
          }
        }
      }
    }
    else if (up) {
      // With no candidate the list still scrolls one step.
      offset += this.scrollStep;
    } else {
      offset -= this.scrollStep;
    }
    // layoutItems clamps the offset and reports whether the items moved; if they did, the whole
    // list is repainted.
    if (layoutItems(offset)) {
      setRepaintLevel((this.background != null) && (this.background.getMode() == 2) ? 2 : 3);
    }
    // A rejected target keeps the current focus while any part of it stays in view; otherwise
    // focus is cleared.
    if ((index == -1) && (this.focusIndex != -1))
    {
      rect = getItem(this.focusIndex).getBounds();
      if (this.clipRect.intersects(rect, false)) {
        index = this.focusIndex;
      }
    }
    return index;
  }
  
  private boolean layoutItems(int offset)
  {
    // Content that fits needs no bar, so it takes the full width and is centered: a clip of 200
    // with content of 120 gives offset 40.
    if (this.contentHeight < this.clipRect.height)
    {
      this.scrollable = false;
      this.clipRect.width = (this.bounds.width - this.margins.left - this.margins.right);
      offset = (this.clipRect.height - this.contentHeight) / 2;
    }
    else
    {
      this.scrollable = true;
      if (!this.focusable) {
        this.focusable = true;
      }
      this.clipRect.width = (this.bounds.width - this.margins.left - this.margins.right - this.gap - this.scrollBarWidth);
      // Clamps the offset to [clip height - contentHeight, 0]; a clip of 200 with content of 500
      // allows -300 to 0.
      if (offset > 0) {
        offset = 0;
      }
      if (offset + this.contentHeight < this.clipRect.height) {
        offset = this.clipRect.height - this.contentHeight;
      }
    }
    if (offset != this.scrollOffset)
    {
      this.scrollOffset = offset;
      for (int i = 0; i < this.items.size(); i++)
      {
        // Items are placed one below another starting at offset, each centered in the clip width.
        Scene localScene;
        (localScene = getItem(i)).setPosition((this.clipRect.width - localScene.getBounds().width) / 2, offset);
        offset += localScene.getBounds().height;
      }
      return true;
    }
    return false;
  }
  
  public final void setFocused(boolean paramBoolean)
  {
    super.setFocused(paramBoolean);
    if (this.focusable) {
      setRepaintLevel((this.background != null) && (this.background.getMode() == 2) ? 2 : 3);
    }
  }
  
  /**
   * Returns 0 when the key was consumed and 1 otherwise. The focused item gets the keys first.
   * 0x100 reports a selection to the owner. 0x2 moves backward and 0x40 forward.
   */
  public final int handleKeys(int keys, int held)
  {
    int result = 1;
    int newFocus;
    if (this.focusIndex != -1)
    {
      if (getItem(this.focusIndex).handleKeys(keys, held) != 1) {
        return 0;
      }
      if ((keys & 0x100) != 0)
      {
        if (this.owner != null) {
          this.owner.onItemSelected(this.itemId, this.focusIndex);
        }
        return 0;
      }
    }
    if (((keys & 0x2) != 0) || ((keys & 0x40) != 0))
    {
      newFocus = -1;
      int oldOffset = this.scrollOffset;
      if ((keys & 0x2) != 0) {
        newFocus = resolveFocus(true, findPrevItem(0));
      } else if ((keys & 0x40) != 0) {
        newFocus = resolveFocus(false, findNextItem(0));
      }
      if (newFocus != this.focusIndex)
      {
        setFocus(newFocus);
        if (this.owner != null) {
          this.owner.onItemFocused(this.itemId, this.focusIndex);
        }
        result = 0;
      }
      // Scrolling without a focus change still counts as consumed.
      if (oldOffset != this.scrollOffset) {
        result = 0;
      }
    }
    return result;
  }
  
  public final void paint(Graphics g)
  {
    super.paint(g);
    if ((this.scrollable) && (this.contentHeight > this.clipRect.height))
    {
      int barX = this.margins.left + this.clipRect.width + this.gap;
      // Thumb position and size are proportional over clip height minus 2. A clip of 200 with
      // content of 500 at offset -150 gives thumbY = top + 59 and thumbHeight = 79 + 2 = 81.
      int thumbY = this.margins.top + -this.scrollOffset * (this.clipRect.height - 2) / this.contentHeight;
      int thumbHeight = this.clipRect.height * (this.clipRect.height - 2) / this.contentHeight + 2;
      // When the division is exact, the thumb is one pixel shorter.
      if (this.clipRect.height * (this.clipRect.height - 2) % this.contentHeight == 0) {
        thumbHeight--;
      }
      int color;
      // Entries 0 and 1 apply when focused, 2 and 3 otherwise; the frame color outlines both the
      // track and the thumb.
      if ((color = this.focused ? this.scrollBarColors[0] : this.scrollBarColors[2]) != -1)
      {
        g.setColor(color);
        g.drawRect(barX, this.margins.top, this.scrollBarWidth - 1, this.clipRect.height - 1);
        g.drawRect(barX + 1, thumbY, this.scrollBarWidth - 2, thumbHeight);
      }
      if ((color = this.focused ? this.scrollBarColors[1] : this.scrollBarColors[3]) != -1)
      {
        g.setColor(color);
        g.fillRect(barX + 1, thumbY + 1, this.scrollBarWidth - 2, thumbHeight - 1);
      }
    }
  }
  
  public final void layout(int width, int height)
  {
    this.bounds.width = width;
    this.bounds.height = height;
    boolean again = true;
    // a second pass reserves room for the scroll bar when the items do not fit
    while (again)
    {
      // Rebuilt on every pass so the second pass starts again from the full inner size.
      this.clipRect = new Rect(this.margins.left, this.margins.top, width - this.margins.left - this.margins.right, height - this.margins.top - this.margins.bottom);
      if (!this.fitToView) {
        this.clipRect.width -= this.gap + this.scrollBarWidth;
      }
      this.contentHeight = 0;
      this.minItemHeight = Integer.MAX_VALUE;
      for (int i = 0; i < this.items.size(); i++)
      {
        // Each item is offered its height percent of the clip height, so 25% of 200 offers 50.
        Scene localScene;
        (localScene = getItem(i)).layout(this.clipRect.width, localScene.getHeightPercent() * this.clipRect.height / 100);
        this.contentHeight += localScene.getBounds().height;
        if (localScene.getBounds().height < this.minItemHeight) {
          this.minItemHeight = localScene.getBounds().height;
        }
        if ((this.focusIndex == -1) && (localScene.isFocusable()))
        {
          this.focusIndex = i;
          localScene.setFocused(true);
          this.focusable = true;
        }
      }
      // A second pass runs only when fitToView was set and the content did not fit; clearing it
      // makes that pass reserve room for the bar.
      if ((!this.fitToView) || (this.contentHeight <= this.clipRect.height)) {
        again = false;
      } else {
        this.fitToView = false;
      }
    }
    // Scroll step is the clip height minus the smallest item, clamped between one and two thirds
    // of the clip: a clip of 300 with a smallest item of 40 gives 260, clamped to 200.
    this.scrollStep = (this.clipRect.height - this.minItemHeight);
    if (this.scrollStep > 2 * this.clipRect.height / 3) {
      this.scrollStep = (2 * this.clipRect.height / 3);
    }
    if (this.scrollStep < 1 * this.clipRect.height / 3) {
      this.scrollStep = (1 * this.clipRect.height / 3);
    }
    // An impossible previous offset makes layoutItems always see a change and position every item.
    this.scrollOffset = Integer.MIN_VALUE;
    layoutItems(0);
    setRepaintLevel(3);
  }
}
