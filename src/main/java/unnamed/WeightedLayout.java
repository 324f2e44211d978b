/*
 * Splits the inner width among child items by percentage weights, laying each child out and
 * placing it left to right, then sizes itself to the tallest child plus margins.
 */
package unnamed;

// Weighted layout with columns sized by percentage from weights array
public final class WeightedLayout extends ItemList {
    private int[] weights;
    private int[] widths;
    private int columnCount;

    public WeightedLayout(int x, int y, int[] weights) {
        super(x, y);
        this.columnCount = weights.length;
        // The array is kept, not copied, so changing it later affects the next layout.
        this.weights = weights;
        this.widths = new int[weights.length];
    }

    public final void layout(int totalWidth, int lineHeight) {
        int innerWidth = totalWidth - margins.left - margins.right;
        int remainingWidth = innerWidth;
        int currentX = 0;
        int maxHeight = 0;

        // Lays out only as many children as both the column count and the item count allow; with
        // fewer items than columns, no child receives the remainder.
        for (int i = 0; i < columnCount && i < items.size(); i++) {
            int columnWidth;
            // The last column's weight is ignored and it takes whatever the rounding left: an
            // inner width of 101 with weights {50, 50} gives 50 and 51.
            if (i == columnCount - 1) {
                columnWidth = remainingWidth; // last column gets remainder
            } else {
                columnWidth = (innerWidth * weights[i]) / 100;
                remainingWidth -= columnWidth;
            }
            widths[i] = columnWidth;

            Scene child = (Scene) items.elementAt(i);
            if (child != null) {
                child.layout(columnWidth, lineHeight);
                child.setPosition(currentX, 0);
                int childHeight = child.getBounds().height;
                if (childHeight > maxHeight) {
                    maxHeight = childHeight;
                }
            }
            currentX += columnWidth;
        }

        bounds.width = totalWidth;
        bounds.height = maxHeight + margins.top + margins.bottom;
        // The clip height comes from the lineHeight argument, not from the computed height.
        clipRect = new Rect(margins.left, margins.top,
                totalWidth - margins.left - margins.right,
                lineHeight - margins.top - margins.bottom);
    }
}
