/*
 * Wraps a map marker for either backend. Visibility and removal forward to the Google Marker when
 * one is held. The z-order is not tracked on either backend: getIndex returns 0 and setIndex
 * ignores its argument.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.Marker;

public class OverlayMarker<Google extends Marker, Baidu>
        implements VOverlay<Google, Baidu> {

    private Google google;
    private Baidu  baidu;

    public OverlayMarker(Baidu baidu) {
        super();
        this.baidu = baidu;
    }

    public OverlayMarker(Google google) {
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
        return 0;
    }

    @Override
    public boolean isVisible() {
        boolean visible = false;
        // Without a Google marker this reports false, even if a Baidu object is held.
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

    }

    @Override
    public void setVisible(boolean visible) {
        if (this.google != null) {
            this.google.setVisible(visible);
        } 
    }

}
