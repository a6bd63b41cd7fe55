// Stand-in for AChartEngine's GraphicalView: AChartEngine is not served from Maven Central; the
// view that draws a chart over its whole size and tells which item the last touch hit.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.RoundChart;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;

/**
 * Shows a chart. Touches are remembered while the renderer has clicks enabled, so a click listener
 * can ask getCurrentSeriesAndPoint() what was hit.
 */
public class GraphicalView extends View {
    private final RoundChart chart;
    private final Paint paint = new Paint();
    private Point lastTouch;

    public GraphicalView(Context context, RoundChart chart) {
        super(context);
        this.chart = chart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (chart.getRenderer().isClickEnabled()
                && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            lastTouch = new Point(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    /**
     * The item under the last touch, or null when nothing was touched or the touch missed.
     */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (lastTouch == null) {
            return null;
        }
        return chart.getSeriesAndPointForScreenCoordinate(lastTouch);
    }

    /**
     * Draws the chart again with its current data; may be called from any thread.
     */
    public void repaint() {
        postInvalidate();
    }
}
