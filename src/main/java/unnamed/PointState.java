/*
 * Holder with getters only, pairing a Point with visible and enabled flags; the constructor sets
 * all three, overriding the field defaults of true.
 */
package unnamed;

import android.graphics.Point;

public class PointState {
    private Point point;
    private boolean visible = true;
    private boolean enabled = true;

    public PointState(Point point, boolean visible, boolean enabled) {
        this.point = point;
        this.visible = visible;
        this.enabled = enabled;
    }

    public Point getPoint() {
        return point;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }
}
