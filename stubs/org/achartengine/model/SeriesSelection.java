// Stand-in for AChartEngine's SeriesSelection: AChartEngine is not served from Maven Central; the
// chart item found under a screen point.
package org.achartengine.model;

/**
 * Which item of the series was hit, and its value.
 */
public class SeriesSelection {
    private final int pointIndex;
    private final double value;

    public SeriesSelection(int pointIndex, double value) {
        this.pointIndex = pointIndex;
        this.value = value;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getValue() {
        return value;
    }
}
