/*
 * Wraps a drawn polygon for either map backend and keeps whichever object its constructor got.
 * z-index, visibility and removal are forwarded only to the Google Polygon. Without it, getIndex
 * returns 0, isVisible returns false and the mutators do nothing.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.Polygon;

public class OverlayPolygon<Google extends Polygon, Baidu>
        implements VOverlay<Google, Baidu> {

    private Google google;
    private Baidu  baidu;

    public OverlayPolygon(Baidu baidu) {
        super();
        this.baidu = baidu;
    }

    public OverlayPolygon(Google google) {
        super();
        this.google = google;
    }

    @Override
    public Baidu getBaidu() {
        return this.baidu;
    }

    @Override
    public Google getGoogle() {
        return this.google;
    }

    @Override
    public int getIndex() {
        int index = 0;
        if (this.google != null) {
            // The float z-index is truncated, so the -1 used for background polygons reads back as
            // -1, while -1.5 would become -1.
            index = (int) this.google.getZIndex();
        }
        return index;
    }

    @Override
    public boolean isVisible() {
        boolean visible = false;
        if (this.google != null) {
            visible = this.google.isVisible();
        }
        return visible;
    }

    @Override
    public void remove() {
        if (this.google != null) {
            this.google.remove();
        }
    }

    @Override
    public void setIndex(int index) {
        if (this.google != null) {
            this.google.setZIndex(index);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.google != null) {
            this.google.setVisible(visible);
        }
    }

}
