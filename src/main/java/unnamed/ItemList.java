package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ItemList
  extends Widget
{
  public Vector items = null;
  
  public int focusIndex = -1;
  
  public int previousIndex = -1;
  
  public ItemList(int paramInt1, int paramInt2)
  {
    super(paramInt1, paramInt2);
    this.items = new Vector();
  }
  
  public final void add(Scene paramWidget, int paramInt)
  {
    this.items.addElement(paramWidget);
    paramWidget.setWidth(paramInt);
    if ((this.focusIndex == -1) && (paramWidget.isVisible()))
    {
      this.focusIndex = (this.items.size() - 1);
      paramWidget.setVisible(true);
      this.active = true;
    }
  }
  
  public final Scene getItem(int paramInt)
  {
    return (Scene)this.items.elementAt(paramInt);
  }
  
  public void paint2(Graphics paramGraphics)
  {
    int i;
    if ((i = this.state) == 0) {
      return;
    }
    boolean bool = (this.state == 2) || (this.state == 3);
    if (bool) {
      super.paint2(paramGraphics);
    }
    paramGraphics.translate(this.clipRect.left, this.clipRect.top);
    Rect localRect1 = Rect.fromClip(paramGraphics);
    Rect localRect3;
    if ((localRect3 = this.clipRect.intersection(localRect1, false)) != null)
    {
      Rect localRect2 = null;
      for (i = 0; i < this.items.size(); i++)
      {
        Scene localScene = getItem(i);
        localRect2 = localScene.reset();
        if (bool) {
          localScene.setHeight(2);
        }
        if ((localScene.getHeight2() != 0) && (localRect3.clipTo(paramGraphics, localRect2, true)))
        {
          paramGraphics.translate(localRect2.left, localRect2.top);
          localScene.paint2(paramGraphics);
          paramGraphics.translate(-localRect2.left, -localRect2.top);
        }
        localScene.setHeight(0);
      }
    }
    localRect1.clip(paramGraphics);
    paramGraphics.translate(-this.clipRect.left, -this.clipRect.top);
    setHeight(0);
  }
  
  public void update(long paramLong1, long paramLong2)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      Scene localScene;
      if (this.clipRect.intersects((localScene = getItem(i)).reset(), false))
      {
        localScene.update(paramLong1, paramLong2);
        updateState(localScene.getHeight2());
      }
    }
  }
  
  public void moveBy(int paramInt1, int paramInt2)
  {
    this.bounds.width = paramInt1;
    this.bounds.height = paramInt2;
    this.clipRect = new Rect(this.margins.left, this.margins.top, paramInt1 - this.margins.left - this.margins.right, paramInt2 - this.margins.top - this.margins.bottom);
  }
  
  // paramInt == 0 searches forward without wrapping; any other value wraps around the list
  public final int findNextItem(int paramInt)
  {
    int i = -1;
    if ((this.previousIndex == -1) && (this.focusIndex == -1)) {
      return -1;
    }
    int i2 = this.focusIndex == -1 ? this.previousIndex : this.focusIndex;
    if (paramInt == 0)
    {
      for (int j = this.focusIndex == -1 ? i2 : i2 + 1; j < this.items.size(); j++) {
        if (((Scene)this.items.elementAt(j)).isVisible())
        {
          i = j;
          break;
        }
      }
    }
    else {
      for (int k = 0; k < this.items.size(); k++)
      {
        int j = (k + i2 + 1) % this.items.size();
        if (((Scene)this.items.elementAt(j)).isVisible())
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
        if (((Scene)this.items.elementAt(j)).isVisible())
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
        if ((j = (i2 - k - 1) % this.items.size()) < 0) {
          j += this.items.size();
        }
        if (((Scene)this.items.elementAt(j)).isVisible())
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
  
  public final void setFocus(int paramInt)
  {
    if (paramInt != -1)
    {
      Scene localScene = (Scene)this.items.elementAt(paramInt);
      localScene.setVisible(true);
      updateState(localScene.getHeight2());
    }
    if (this.focusIndex != -1)
    {
      Scene localScene;
      localScene = (Scene)this.items.elementAt(this.focusIndex);
      localScene.setVisible(false);
      updateState(localScene.getHeight2());
      if (paramInt == -1) {
        this.previousIndex = this.focusIndex;
      }
    }
    this.focusIndex = paramInt;
  }
  
  public final void updateState(int paramInt)
  {
    if (paramInt == 0) {
      return;
    }
    int i = this.state;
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
      setHeight(j);
    }
  }
}
