// Stand-in for AChartEngine's PieMapper: AChartEngine is not served from Maven Central; keeps the
// angles of the pie's slices and finds the slice under a screen point.
package org.achartengine.chart;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Hit-testing for a pie: the pie's centre and radius, and each slice's start and sweep angle in
 * degrees clockwise from three o'clock (the angles Canvas.drawArc takes).
 */
public class PieMapper {
    private final List<PieSegment> segments = new ArrayList<PieSegment>();
    private int radius;
    private int centerX;
    private int centerY;

    public void setDimensions(int radius, int centerX, int centerY) {
        this.radius = radius;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * True when there is one stored slice for each of count items.
     */
    public boolean areAllSegmentPresent(int count) {
        return segments.size() == count;
    }

    public void clearPieSegments() {
        segments.clear();
    }

    public void addPieSegment(int dataIndex, float value, float startAngle, float angle) {
        segments.add(new PieSegment(dataIndex, value, startAngle, angle));
    }

    /**
     * The slice under the point, or null when the point lies outside the pie.
     */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint) {
        float dx = screenPoint.getX() - centerX;
        float dy = screenPoint.getY() - centerY;
        if (dx * dx + dy * dy > (float) radius * radius) {
            return null;
        }
        // Screen y grows downwards, so atan2 gives the clockwise angle from three o'clock.
        double touchAngle = Math.toDegrees(Math.atan2(dy, dx));
        for (PieSegment segment : segments) {
            double fromStart = ((touchAngle - segment.startAngle) % 360 + 360) % 360;
            if (fromStart < segment.angle) {
                return new SeriesSelection(segment.dataIndex, segment.value);
            }
        }
        return null;
    }

    private static class PieSegment {
        final int dataIndex;
        final float value;
        final float startAngle;
        final float angle;

        PieSegment(int dataIndex, float value, float startAngle, float angle) {
            this.dataIndex = dataIndex;
            this.value = value;
            this.startAngle = startAngle;
            this.angle = angle;
        }
    }
}
