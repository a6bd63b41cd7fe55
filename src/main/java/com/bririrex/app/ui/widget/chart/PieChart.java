/*
 * Draws a pie chart from a category series. It sums the values and sizes the pie to the space the
 * legend leaves. It then sweeps one filled wedge per category in proportion to its share, with the
 * value inside the wedge and the title outside it. Each wedge's angles are stored in a PieMapper,
 * and touch lookups are answered from there. A StorageSeriesRenderer can hide the value label of a
 * single series.
 */
package com.bririrex.app.ui.widget.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PieMapper;
import org.achartengine.chart.RoundChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * The pie chart rendering class.
 */
public class PieChart extends RoundChart {
    /** The pie mapper. */
    private final PieMapper mPieMapper = new PieMapper();

    /**
     * Builds a new pie chart instance.
     * 
     * @param dataset the category series
     * @param mRenderer the renderer
     */
    public PieChart(CategorySeries dataset, DefaultRenderer mRenderer) {
        super(dataset, mRenderer);
    }

    /**
     * The graphical representation of the pie chart.
     * 
     * @param canvas the canvas to paint to
     * @param x the top left X position of the view
     * @param y the top left Y position of the view
     * @param width the width of the view
     * @param height the height of the view
     * @param paint the paint
     */
    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        // A first legend height, capped at a fifth of the view height; when the legend must fit,
        // the measuring pass below replaces it.
        int legendSize = getLegendSize(mRenderer, height / 5, 0);
        int sLength = 0;
        int right = x + width;
        sLength = mDataset.getItemCount();
        String[] titles = new String[sLength];
        double total = 0.0;
        for (int i = 0; i < sLength; i++) {
            total += mDataset.getValue(i);
            titles[i] = mDataset.getCategory(i);
        }
        if (mRenderer.isFitLegend()) {
            // The final true only measures the legend, so the pie can be sized to the remaining
            // height; the real legend is drawn after the wedges.
            legendSize = drawLegend(canvas, mRenderer, titles, x, right, y, width, height,
                    legendSize, paint, true);
        }
        int bottom = y + height - legendSize;
        drawBackground(mRenderer, canvas, x, y, width, height, paint, false, 0);
        float currentAngle = mRenderer.getStartAngle();
        // 35% of the smaller side of the area above the legend, times the renderer scale: a 400 by
        // 500 view with a 100 px legend gives min(400, 400) * 0.35 = 140.
        int mRadius = (int) (Math.min(Math.abs(right - x), Math.abs(bottom - y)) * 0.35 * mRenderer
                .getScale());
        // Integer.MAX_VALUE marks a center not yet chosen; once set, the same center is kept on
        // later draws.
        if (mCenterX == Integer.MAX_VALUE) {
            mCenterX = (x + right) / 2;
        }
        if (mCenterY == Integer.MAX_VALUE) {
            mCenterY = (bottom + y) / 2;
        }
        mPieMapper.setDimensions(mRadius, mCenterX, mCenterY);
        // Wedge records are rebuilt only when the mapper reports it lacks some for this item
        // count.
        boolean build = !mPieMapper.areAllSegmentPresent(sLength);
        if (build) {
            mPieMapper.clearPieSegments();
        }
        // Radius factors for drawLabel: values are placed at half of these (inside the wedge),
        // titles at the full values (around the rim).
        float labelDistance = 0.9f;
        float labelsDistance = 1.10f;
        RectF arcRectF = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius,
                mCenterY + mRadius);
        List<RectF> prevLabelsBounds = new ArrayList<RectF>();
        for (int i = 0; i < sLength; i++) {
            SimpleSeriesRenderer renderer = mRenderer.getSeriesRendererAt(i);
            if (renderer.isGradientEnabled()) {
                RadialGradient gradient = new RadialGradient(mCenterX, mCenterY, mRadius
                        * labelsDistance, renderer.getGradientStartColor(),
                        renderer.getGradientStopColor(), Shader.TileMode.MIRROR);
                paint.setShader(gradient);
            }
            else {
                paint.setColor(renderer.getColor());
            }
            float value = (float) mDataset.getValue(i);
            // Each wedge sweeps its share of 360 degrees: values 30 and 10 give 270 and 90.
            float angle = (float) (value / total * 360);
            if (renderer.isHighlighted()) {
                // A highlighted wedge is pushed out by a tenth of the radius along its middle
                // angle. sin(90 - mid) and cos(90 - mid) equal cos(mid) and sin(mid), so a wedge
                // centered at 0 degrees moves straight right. The rect is moved back afterwards
                // because later wedges share it.
                double las = 90f - (currentAngle + angle / 2f);
                double lar = Math.toRadians(las);
                double percent = mRadius * 0.1;
                float tx = (float) ((percent) * Math.sin(lar));
                float ty = (float) ((percent) * Math.cos(lar));
                arcRectF.offset(tx, ty);
                canvas.drawArc(arcRectF, currentAngle, angle, true, paint);
                arcRectF.offset(-tx, -ty);
            }
            else {
                canvas.drawArc(arcRectF, currentAngle, angle, true, paint);
            }
            // Drops any gradient so the labels use the plain series color.
            paint.setColor(renderer.getColor());
            paint.setShader(null);
            String label = getLabel(renderer.getChartValuesFormat(), mDataset.getValue(i));
            boolean isDisplayValues = true;
            if (renderer instanceof StorageSeriesRenderer) {
                isDisplayValues = ((StorageSeriesRenderer) renderer).isDisplayValues();
            }
            if (mRenderer.isDisplayValues() && isDisplayValues) {
                drawLabel(canvas, label, mRenderer, prevLabelsBounds, mCenterX, mCenterY,
                        labelDistance * mRadius / 2, labelsDistance * mRadius / 2, currentAngle,
                        angle, x, right, mRenderer.getLabelsColor(), paint, false, true);
            }
            // The value is appended to the title, so both the outer label and the legend show it.
            titles[i] += " " + label;
            drawLabel(canvas, titles[i], mRenderer, prevLabelsBounds, mCenterX, mCenterY,
                    labelDistance * mRadius, labelsDistance * mRadius, currentAngle, angle, x,
                    right, mRenderer.getLabelsColor(), paint, true, false);
            if (build) {
                mPieMapper.addPieSegment(i, value, currentAngle, angle);
            }
            currentAngle += angle;
        }
        prevLabelsBounds.clear();
        drawLegend(canvas, mRenderer, titles, x, right, y, width, height, legendSize, paint, false);
        drawTitle(canvas, x, y, width, paint);
    }

    /**
     * Gets the series and point
     * Handles selection and highlight events on screen
     * 
     * @param screenPoint the screen point
     * @return the selected series index and point index
     */
    @Override
    public SeriesSelection getSeriesAndPointForScreenCoordinate(Point screenPoint) {
        // Answers from the wedge records that draw stores in the mapper.
        return mPieMapper.getSeriesAndPointForScreenCoordinate(screenPoint);
    }

}
