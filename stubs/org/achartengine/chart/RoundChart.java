// Stand-in for AChartEngine's RoundChart: AChartEngine is not served from Maven Central; the base
// of the app's PieChart, with the legend, background, label and title drawing that PieChart calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

import java.text.NumberFormat;
import java.util.List;

/**
 * A chart drawn around a centre from a CategorySeries. Angles are in degrees clockwise from three
 * o'clock, as Canvas.drawArc takes them.
 */
public abstract class RoundChart {
    protected CategorySeries mDataset;
    protected DefaultRenderer mRenderer;
    /** The centre; Integer.MAX_VALUE until the chart places it. */
    protected int mCenterX = Integer.MAX_VALUE;
    protected int mCenterY = Integer.MAX_VALUE;

    public RoundChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    public abstract SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint);

    public DefaultRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Height of the legend band below the chart: 0 with the legend hidden, else the renderer's
     * legend height (defaultHeight when that is 0) plus extraHeight.
     */
    protected int getLegendSize(DefaultRenderer renderer, int defaultHeight, float extraHeight) {
        if (!renderer.isShowLegend()) {
            return 0;
        }
        int legendHeight = renderer.getLegendHeight() > 0 ? renderer.getLegendHeight() : defaultHeight;
        return (int) (legendHeight + extraHeight);
    }

    /**
     * Draws the legend in the band of legendSize pixels at the bottom of the area: a square in the
     * item's colour and its title per entry, flowing left to right in rows. With calculate set it
     * only measures. Returns the height the entries need (legendSize when the legend is hidden).
     */
    protected int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left,
            int right, int y, int width, int height, int legendSize, Paint paint, boolean calculate) {
        if (!renderer.isShowLegend()) {
            return legendSize;
        }
        float textSize = renderer.getLegendTextSize();
        float lineHeight = textSize * 1.5f;
        float square = textSize * 0.8f;
        float gap = textSize / 2;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        float currentX = left + gap;
        float baseline = y + height - legendSize + lineHeight;
        int rows = 1;
        int rendererCount = renderer.getSeriesRendererCount();
        for (int i = 0; i < titles.length; i++) {
            float entryWidth = square + gap + paint.measureText(titles[i]) + 2 * gap;
            if (currentX + entryWidth > right && currentX > left + gap) {
                currentX = left + gap;
                baseline += lineHeight;
                rows++;
            }
            if (!calculate) {
                paint.setColor(rendererCount > 0 ? renderer.getSeriesRendererAt(i % rendererCount).getColor()
                        : renderer.getLabelsColor());
                canvas.drawRect(currentX, baseline - square, currentX + square, baseline, paint);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(titles[i], currentX + square + gap, baseline, paint);
            }
            currentX += entryWidth;
        }
        return Math.round(rows * lineHeight + lineHeight / 2);
    }

    /**
     * Fills the area with the given colour when newColor is set, else with the renderer's
     * background colour if it is to be applied.
     */
    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y, int width,
            int height, Paint paint, boolean newColor, int color) {
        if (newColor || renderer.isApplyBackgroundColor()) {
            paint.setColor(newColor ? color : renderer.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /**
     * The value as text: through the format when there is one, else a whole number without
     * decimals and any other number as it is.
     */
    protected String getLabel(NumberFormat format, double label) {
        if (format != null) {
            return format.format(label);
        }
        if (label == Math.rint(label) && !Double.isInfinite(label)) {
            return String.valueOf((long) label);
        }
        return String.valueOf(label);
    }

    /**
     * Draws a slice's label on the bisector of its arc. With display set it is centred inside the
     * slice at shortRadius; otherwise it goes outside the pie, beyond longRadius, on the side the
     * slice faces, kept within left..right and moved down past the labels already drawn; with line
     * set a leader runs to it from shortRadius. The label's box is added to prevLabelsBounds.
     */
    protected void drawLabel(Canvas canvas, String labelText, DefaultRenderer renderer,
            List<RectF> prevLabelsBounds, int centerX, int centerY, float shortRadius,
            float longRadius, float currentAngle, float angle, int left, int right, int color,
            Paint paint, boolean line, boolean display) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float textWidth = paint.measureText(labelText);
        double middle = Math.toRadians(currentAngle + angle / 2);
        float cos = (float) Math.cos(middle);
        float sin = (float) Math.sin(middle);
        RectF bounds;
        if (display) {
            float cx = centerX + cos * shortRadius;
            float cy = centerY + sin * shortRadius;
            bounds = new RectF(cx - textWidth / 2, cy - textHeight / 2, cx + textWidth / 2, cy + textHeight / 2);
        } else {
            float x1 = centerX + cos * shortRadius;
            float y1 = centerY + sin * shortRadius;
            float x2 = centerX + cos * longRadius;
            float y2 = centerY + sin * longRadius;
            float run = renderer.getLabelsTextSize();
            boolean rightSide = cos >= 0;
            float x3 = rightSide ? x2 + run : x2 - run;
            float textLeft = rightSide ? x3 + run / 4 : x3 - run / 4 - textWidth;
            bounds = new RectF(textLeft, y2 - textHeight / 2, textLeft + textWidth, y2 + textHeight / 2);
            if (bounds.right > right) {
                bounds.offset(right - bounds.right, 0);
            }
            if (bounds.left < left) {
                bounds.offset(left - bounds.left, 0);
            }
            boolean moved = true;
            while (moved) {
                moved = false;
                for (RectF prev : prevLabelsBounds) {
                    if (RectF.intersects(prev, bounds)) {
                        bounds.offset(0, prev.bottom - bounds.top + 1);
                        moved = true;
                    }
                }
            }
            if (line) {
                float y3 = bounds.centerY();
                canvas.drawLine(x1, y1, x2, y3, paint);
                canvas.drawLine(x2, y3, x3, y3, paint);
            }
        }
        canvas.drawText(labelText, bounds.left, bounds.bottom - metrics.descent, paint);
        prevLabelsBounds.add(bounds);
    }

    /**
     * Draws the renderer's chart title, if any, centred at the top of the area.
     */
    public void drawTitle(Canvas canvas, int x, int y, int width, Paint paint) {
        String title = mRenderer.getChartTitle();
        if (title != null && title.length() > 0) {
            paint.setColor(mRenderer.getTitleLabelsColor());
            paint.setTextSize(mRenderer.getChartTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, x + width / 2f, y + mRenderer.getChartTitleTextSize(), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
