// Stand-in for AChartEngine's SimpleSeriesRenderer: AChartEngine is not served from Maven Central;
// holds how one slice is drawn (colour, gradient, highlight, value format) for the pie chart.
package org.achartengine.renderer;

import android.graphics.Color;

import java.text.NumberFormat;

/**
 * Drawing settings of one series item.
 */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean gradientEnabled;
    private int gradientStartColor;
    private int gradientStopColor;
    private boolean highlighted;
    private boolean displayBoundingPoints = true;
    private NumberFormat chartValuesFormat;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isGradientEnabled() {
        return gradientEnabled;
    }

    public void setGradientEnabled(boolean enabled) {
        this.gradientEnabled = enabled;
    }

    public int getGradientStartColor() {
        return gradientStartColor;
    }

    public void setGradientStartColor(int color) {
        this.gradientStartColor = color;
    }

    public int getGradientStopColor() {
        return gradientStopColor;
    }

    public void setGradientStopColor(int color) {
        this.gradientStopColor = color;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Kept as set: a pie slice has no bounding points to draw.
     */
    public void setDisplayBoundingPoints(boolean display) {
        this.displayBoundingPoints = display;
    }

    /**
     * The format of the value labels; null shows the plain number.
     */
    public NumberFormat getChartValuesFormat() {
        return chartValuesFormat;
    }

    public void setChartValuesFormat(NumberFormat format) {
        this.chartValuesFormat = format;
    }
}
