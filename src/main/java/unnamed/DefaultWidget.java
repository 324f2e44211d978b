/*
 * Concrete BaseView built by passing null to its constructor, adding nothing.
 */
package unnamed;

public final class DefaultWidget extends BaseView {
    public DefaultWidget() {
        super(null);
    }
}
