// Stand-in for AChartEngine's DefaultRenderer: AChartEngine is not served from Maven Central; holds
// the chart-wide drawing settings and the per-item renderers that the pie chart reads.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart-wide settings: labels, legend, title, start angle, scale, interaction flags, and one
 * SimpleSeriesRenderer per item (renderer i styles item i).
 */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private String chartTitle = "";
    private float chartTitleTextSize = 15;
    private int titleLabelsColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private float labelsTextSize = 10;
    private boolean showLegend = true;
    private float legendTextSize = 12;
    private int legendHeight;
    private boolean fitLegend;
    private boolean displayValues;
    private boolean antialiasing = true;
    private float startAngle;
    private float scale = 1;
    private boolean zoomEnabled;
    private boolean panEnabled;
    private boolean clickEnabled;
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeAllRenderers() {
        renderers.clear();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String title) {
        this.chartTitle = title;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        this.chartTitleTextSize = size;
    }

    public int getTitleLabelsColor() {
        return titleLabelsColor;
    }

    public void setTitleLabelsColor(int color) {
        this.titleLabelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean show) {
        this.showLegend = show;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendTextSize(float size) {
        this.legendTextSize = size;
    }

    /**
     * The legend band's height in pixels; 0 lets the chart choose.
     */
    public int getLegendHeight() {
        return legendHeight;
    }

    public void setLegendHeight(int height) {
        this.legendHeight = height;
    }

    /**
     * Whether the legend band is measured to fit its entries before the chart is laid out.
     */
    public boolean isFitLegend() {
        return fitLegend;
    }

    public void setFitLegend(boolean fit) {
        this.fitLegend = fit;
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setDisplayValues(boolean display) {
        this.displayValues = display;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    /**
     * Where the first slice starts, in degrees clockwise from three o'clock.
     */
    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float angle) {
        this.startAngle = angle;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Kept as set: this chart view neither zooms nor pans.
     */
    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
    }

    /**
     * Whether touches on the chart view select items (see GraphicalView.getCurrentSeriesAndPoint).
     */
    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }
}
