// Stand-in for AChartEngine's Point: AChartEngine is not served from Maven Central; a screen point
// handed to a chart's hit test.
package org.achartengine.model;

/**
 * A point on the screen, in pixels.
 */
public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
