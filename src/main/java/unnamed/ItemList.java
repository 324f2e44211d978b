/*
 * Abstract widget holding an ordered Vector of Scene children with at most one focused index. It
 * paints only the children whose repaint level is nonzero, clipped to its clip rectangle.
 * findNextItem and findPrevItem compute a candidate index that setFocus then applies.
 * previousIndex remembers the last focus after focus is cleared, so navigation can resume from
 * there. raiseRepaintLevel folds child repaint levels into the widget's own level.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ItemList
  extends Widget
{
  public Vector items = null;
  
  /**
   * -1 when no child is focused.
   */
  public int focusIndex = -1;
  
  /**
   * Set only when setFocus(-1) clears focus; it is the search start while focusIndex is -1.
   */
  public int previousIndex = -1;
  
  public ItemList(int paramInt1, int paramInt2)
  {
    super(paramInt1, paramInt2);
    this.items = new Vector();
  }
  
  public final void add(Scene item, int heightPercent)
  {
    this.items.addElement(item);
    item.setHeightPercent(heightPercent);
    // Only the first focusable child added takes focus; later additions leave focus alone.
    if ((this.focusIndex == -1) && (item.isFocusable()))
    {
      this.focusIndex = (this.items.size() - 1);
      item.setFocused(true);
      this.focusable = true;
    }
  }
  
  public final Scene getItem(int index)
  {
    return (Scene)this.items.elementAt(index);
  }
  
  public void paint(Graphics g)
  {
    int i;
    if ((i = this.repaintLevel) == 0) {
      return;
    }
    // Levels 2 and 3 repaint the widget's own background and force every child to a full repaint.
    boolean repaintAll = (this.repaintLevel == 2) || (this.repaintLevel == 3);
    if (repaintAll) {
      super.paint(g);
    }
    g.translate(this.clipRect.left, this.clipRect.top);
    // The clip is saved here and restored after the children are drawn, since clipTo narrows it
    // for each child.
    Rect oldClip = Rect.fromClip(g);
    Rect visible;
    if ((visible = this.clipRect.intersection(oldClip, false)) != null)
    {
      Rect itemBounds = null;
      for (i = 0; i < this.items.size(); i++)
      {
        Scene localScene = getItem(i);
        itemBounds = localScene.getBounds();
        if (repaintAll) {
          localScene.setRepaintLevel(2);
        }
        if ((localScene.getRepaintLevel() != 0) && (visible.clipTo(g, itemBounds, true)))
        {
          g.translate(itemBounds.left, itemBounds.top);
          localScene.paint(g);
          g.translate(-itemBounds.left, -itemBounds.top);
        }
        // Reset even for children that were not drawn, so pending changes outside the visible area
        // are dropped.
        localScene.setRepaintLevel(0);
      }
    }
    oldClip.clip(g);
    g.translate(-this.clipRect.left, -this.clipRect.top);
    setRepaintLevel(0);
  }
  
  public void update(long paramLong1, long paramLong2)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      Scene localScene;
      // Only children overlapping the clip rectangle are updated and can raise this widget's
      // level.
      if (this.clipRect.intersects((localScene = getItem(i)).getBounds(), false))
      {
        localScene.update(paramLong1, paramLong2);
        raiseRepaintLevel(localScene.getRepaintLevel());
      }
    }
  }
  
  public void layout(int paramInt1, int paramInt2)
  {
    this.bounds.width = paramInt1;
    this.bounds.height = paramInt2;
    // The clip rectangle is the inner area left after the margins.
    this.clipRect = new Rect(this.margins.left, this.margins.top, paramInt1 - this.margins.left - this.margins.right, paramInt2 - this.margins.top - this.margins.bottom);
  }
  
  // paramInt == 0 searches forward without wrapping; any other value wraps around the list
  public final int findNextItem(int paramInt)
  {
    int i = -1;
    if ((this.previousIndex == -1) && (this.focusIndex == -1)) {
      return -1;
    }
    // With nothing focused the search includes previousIndex itself; otherwise it starts one past
    // the focused item.
    int i2 = this.focusIndex == -1 ? this.previousIndex : this.focusIndex;
    if (paramInt == 0)
    {
      for (int j = this.focusIndex == -1 ? i2 : i2 + 1; j < this.items.size(); j++) {
        if (((Scene)this.items.elementAt(j)).isFocusable())
        {
          i = j;
          break;
        }
      }
    }
    else {
      for (int k = 0; k < this.items.size(); k++)
      {
        // For size 5 and start 3 this visits 4, 0, 1, 2, 3, so the current item is the last
        // candidate.
        int j = (k + i2 + 1) % this.items.size();
        if (((Scene)this.items.elementAt(j)).isFocusable())
        {
          i = j;
          break;
        }
      }
    }
    // If the only focusable item found is the current one, -1 signals that no move is possible.
    if ((this.focusIndex != -1) && (i == i2)) {
      return -1;
    }
    return i;
  }
  
  // paramInt == 0 searches backward without wrapping; any other value wraps around the list
  public final int findPrevItem(int paramInt)
  {
    int i = -1;
    if ((this.previousIndex == -1) && (this.focusIndex == -1)) {
      return -1;
    }
    int i2 = this.focusIndex == -1 ? this.previousIndex : this.focusIndex;
    if (paramInt == 0)
    {
      for (int j = this.focusIndex == -1 ? i2 : i2 - 1; j >= 0; j--) {
        if (((Scene)this.items.elementAt(j)).isFocusable())
        {
          i = j;
          break;
        }
      }
    }
    else {
      for (int k = 0; k < this.items.size(); k++)
      {
        int j;
        // Java's % keeps the sign, so start 0 with k = 0 gives -1, which becomes 4 for size 5.
        if ((j = (i2 - k - 1) % this.items.size()) < 0) {
          j += this.items.size();
        }
        if (((Scene)this.items.elementAt(j)).isFocusable())
        {
          i = j;
          break;
        }
      }
    }
    if ((this.focusIndex != -1) && (i == i2)) {
      return -1;
    }
    return i;
  }
  
  /**
   * Focuses the new item, unfocuses the old one and raises the repaint level for both.
   * previousIndex is recorded only when focus is cleared with -1.
   */
  public final void setFocus(int index)
  {
    if (index != -1)
    {
      Scene localScene = (Scene)this.items.elementAt(index);
      localScene.setFocused(true);
      raiseRepaintLevel(localScene.getRepaintLevel());
    }
    if (this.focusIndex != -1)
    {
      Scene localScene;
      localScene = (Scene)this.items.elementAt(this.focusIndex);
      localScene.setFocused(false);
      raiseRepaintLevel(localScene.getRepaintLevel());
      if (index == -1) {
        this.previousIndex = this.focusIndex;
      }
    }
    this.focusIndex = index;
  }
  
  /**
   * Child levels 1 and 2 map to 1. Level 3 maps to 2 when the background mode is 2 and to 3
   * otherwise. The level only ever rises: a child at 3 with own level 1 and background mode 2
   * yields 2.
   */
  public final void raiseRepaintLevel(int paramInt)
  {
    if (paramInt == 0) {
      return;
    }
    int i = this.repaintLevel;
    int j = 0;
    if (paramInt > i)
    {
      if ((paramInt == 1) || (paramInt == 2)) {
        j = 1;
      } else if (paramInt == 3) {
        j = (this.background != null) && (this.background.getMode() == 2) ? 2 : 3;
      }
    }
    if (j > i) {
      setRepaintLevel(j);
    }
  }
}
