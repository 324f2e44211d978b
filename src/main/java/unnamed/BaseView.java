/*
 * Forms a chain of views in which a view defers to its parent: getMode and paint both walk up to
 * the root, which reports mode 3 and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseView {
    public BaseView parent = null;

    public BaseView(BaseView parent) {
        this.parent = parent;
    }

    public int getMode() {
        if (this.parent != null) {
            return this.parent.getMode();
        }
        return 3;
    }

    public void paint(Graphics graphics, int x, int y, int w, int h, int state, boolean focused) {
        if (this.parent != null) {
            this.parent.paint(graphics, x, y, w, h, state, focused);
        }
    }
}
