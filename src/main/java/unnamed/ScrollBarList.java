package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBarList
  extends ItemList
{
  public int contentHeight = 0;
  
  public int minItemHeight = Integer.MAX_VALUE;
  
  public int scrollOffset = 0;
  
  public int thumbHeight = 30;
  
  public int scrollBarWidth = 6;
  
  public int gap = 1;
  
  // focused frame, focused thumb, unfocused frame, unfocused thumb; -1 skips drawing
  public int[] scrollBarColors = null;
  
  public boolean scrollable = false;
  
  public boolean fitToView = false;
  
  public ScrollBarList(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt, boolean paramBoolean)
  {
    super(paramInt1, paramInt2);
    this.scrollBarWidth = paramInt3;
    this.gap = paramInt4;
    this.fitToView = paramBoolean;
    if (paramArrayOfInt != null)
    {
      if (paramArrayOfInt.length != 4)
      {
        this.scrollBarColors = new int[4];
        int i;
        for (i = 0; (i < paramArrayOfInt.length) && (i < 4); i++) {
          this.scrollBarColors[i] = paramArrayOfInt[i];
        }
        for (; i < 4; i++) {
          this.scrollBarColors[i] = -1;
        }
      }
      else {
        this.scrollBarColors = paramArrayOfInt;
      }
    }
    else {
      this.scrollBarColors = new int[] { 16777215, -1, 16777215, -1 };
    }
  }
  
  private int resolveFocus(boolean paramBoolean, int paramInt)
  {
    int i = this.scrollOffset;
    Rect rect;
    if (paramInt != -1)
    {
      rect = getItem(paramInt).getBounds();
      if (!this.clipRect.contains(rect, false))
      {
        int j;
        int k;
        Rect rectIntersect;
        if (paramBoolean)
        {
          j = -rect.top;
          k = j - rect.height;
          if (j < this.thumbHeight) {
            i += j;
          } else if ((k < this.thumbHeight) && (k > 0)) {
            i += k;
            paramInt = -1;
          } else {
            i += this.thumbHeight;
            if (((rectIntersect = this.clipRect.intersection(rect.left, rect.top + this.thumbHeight, rect.width, rect.height, false)) == null) || (rect.width * rect.height / 2 > rectIntersect.width * rectIntersect.height)) {
              paramInt = -1;
            }
          }
        }
        else
        {
          j = rect.top - this.clipRect.height;
          k = j + rect.height;
          if (k < this.thumbHeight) {
            i -= k;
          } else if ((j < this.thumbHeight) && (j > 0)) {
            i -= j;
            paramInt = -1;
          } else {
            i -= this.thumbHeight;
            if (((rectIntersect = this.clipRect.intersection(rect.left, rect.top - this.thumbHeight, rect.width, rect.height, false)) == null) || (rect.width * rect.height / 2 > rectIntersect.width * rectIntersect.height)) {
              paramInt = -1;
            }
          }
        }
      }
    }
    else if (paramBoolean) {
      i += this.thumbHeight;
    } else {
      i -= this.thumbHeight;
    }
    if (layoutItems(i)) {
      setRepaintLevel((this.background != null) && (this.background.getMode() == 2) ? 2 : 3);
    }
    if ((paramInt == -1) && (this.focusIndex != -1))
    {
      rect = getItem(this.focusIndex).getBounds();
      if (this.clipRect.intersects(rect, false)) {
        paramInt = this.focusIndex;
      }
    }
    return paramInt;
  }
  
  private boolean layoutItems(int paramInt)
  {
    if (this.contentHeight < this.clipRect.height)
    {
      this.scrollable = false;
      this.clipRect.width = (this.bounds.width - this.margins.left - this.margins.right);
      paramInt = (this.clipRect.height - this.contentHeight) / 2;
    }
    else
    {
      this.scrollable = true;
      if (!this.focusable) {
        this.focusable = true;
      }
      this.clipRect.width = (this.bounds.width - this.margins.left - this.margins.right - this.gap - this.scrollBarWidth);
      if (paramInt > 0) {
        paramInt = 0;
      }
      if (paramInt + this.contentHeight < this.clipRect.height) {
        paramInt = this.clipRect.height - this.contentHeight;
      }
    }
    if (paramInt != this.scrollOffset)
    {
      this.scrollOffset = paramInt;
      for (int i = 0; i < this.items.size(); i++)
      {
        Scene localScene;
        (localScene = getItem(i)).setPosition((this.clipRect.width - localScene.getBounds().width) / 2, paramInt);
        paramInt += localScene.getBounds().height;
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
  
  public final int handleKeys(int paramInt1, int paramInt2)
  {
    int result = 1;
    int i;
    if (this.focusIndex != -1)
    {
      Scene localScene;
      int j;
      if ((j = (localScene = getItem(this.focusIndex)).handleKeys(paramInt1, paramInt2)) != 1) {
        return 0;
      }
      if ((paramInt1 & 0x100) != 0)
      {
        if (this.owner != null) {
          this.owner.onItemSelected(this.itemId, this.focusIndex);
        }
        return 0;
      }
    }
    if (((paramInt1 & 0x2) != 0) || ((paramInt1 & 0x40) != 0))
    {
      i = -1;
      int k = this.scrollOffset;
      if ((paramInt1 & 0x2) != 0) {
        i = resolveFocus(true, findPrevItem(0));
      } else if ((paramInt1 & 0x40) != 0) {
        i = resolveFocus(false, findNextItem(0));
      }
      if (i != this.focusIndex)
      {
        setFocus(i);
        if (this.owner != null) {
          this.owner.handleKey(this.itemId, this.focusIndex);
        }
        result = 0;
      }
      if (k != this.scrollOffset) {
        result = 0;
      }
    }
    return result;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    super.paint(paramGraphics);
    if ((this.scrollable) && (this.contentHeight > this.clipRect.height))
    {
      int i = this.margins.left + this.clipRect.width + this.gap;
      int j = this.margins.top + -this.scrollOffset * (this.clipRect.height - 2) / this.contentHeight;
      int k = this.clipRect.height * (this.clipRect.height - 2) / this.contentHeight + 2;
      if (this.clipRect.height * (this.clipRect.height - 2) % this.contentHeight == 0) {
        k--;
      }
      int n;
      if ((n = this.focused ? this.scrollBarColors[0] : this.scrollBarColors[2]) != -1)
      {
        paramGraphics.setColor(n);
        paramGraphics.drawRect(i, this.margins.top, this.scrollBarWidth - 1, this.clipRect.height - 1);
        paramGraphics.drawRect(i + 1, j, this.scrollBarWidth - 2, k);
      }
      if ((n = this.focused ? this.scrollBarColors[1] : this.scrollBarColors[3]) != -1)
      {
        paramGraphics.setColor(n);
        paramGraphics.fillRect(i + 1, j + 1, this.scrollBarWidth - 2, k - 1);
      }
    }
  }
  
  public final void layout(int paramInt1, int paramInt2)
  {
    this.bounds.width = paramInt1;
    this.bounds.height = paramInt2;
    boolean bool = true;
    // a second pass reserves room for the scroll bar when the items do not fit
    while (bool)
    {
      this.clipRect = new Rect(this.margins.left, this.margins.top, paramInt1 - this.margins.left - this.margins.right, paramInt2 - this.margins.top - this.margins.bottom);
      if (!this.fitToView) {
        this.clipRect.width -= this.gap + this.scrollBarWidth;
      }
      this.contentHeight = 0;
      this.minItemHeight = Integer.MAX_VALUE;
      for (int i = 0; i < this.items.size(); i++)
      {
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
      if ((!this.fitToView) || (this.contentHeight <= this.clipRect.height)) {
        bool = false;
      } else {
        this.fitToView = false;
      }
    }
    this.thumbHeight = (this.clipRect.height - this.minItemHeight);
    if (this.thumbHeight > 2 * this.clipRect.height / 3) {
      this.thumbHeight = (2 * this.clipRect.height / 3);
    }
    if (this.thumbHeight < 1 * this.clipRect.height / 3) {
      this.thumbHeight = (1 * this.clipRect.height / 3);
    }
    this.scrollOffset = Integer.MIN_VALUE;
    layoutItems(0);
    setRepaintLevel(3);
  }
}
