package com.bririrex.app.ui.widget.chart;

import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * The renderer class for a series of values.
 */
public class StorageSeriesRenderer extends SimpleSeriesRenderer {
	
    /** Whether to display chart values. */
    private boolean mDisplayValues = true;

    /**
     * Returns whether to display the values.
     * 
     * @return whether to display chart values
     */
    public boolean isDisplayValues() {
		return mDisplayValues;
	}

    /**
     * This hides only this series' inner value label. Turning it on has no effect unless the chart
     * renderer also displays values.
     */
    public void setDisplayValues(boolean mDisplayValues) {
		this.mDisplayValues = mDisplayValues;
	}
	
}
