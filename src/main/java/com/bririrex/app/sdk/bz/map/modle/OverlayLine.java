/*
 * Wraps a drawn polyline together with the VLatLng list it was built from, and keeps the two in
 * step. addPoint, addPoints and setPoints update the local list and, when a Google Polyline is
 * held, push the converted coordinates to it as well. The other accessors forward to the Google
 * polyline and fall back to 0, false or no action when only the Baidu object is held.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.bririrex.app.sdk.bz.map.util.MapUtils;

import java.util.List;

public class OverlayLine<Google extends Polyline, Baidu>
        implements VOverlay<Google, Baidu> {

    private Google       google;
    /**
     * This is the same list object the caller passed in, not a copy, so changes show up on both
     * sides. It must be non-null and mutable for addPoint and addPoints to work.
     */
    private List<VLatLng> points;
    private Baidu        baidu;

    public OverlayLine(Baidu baidu, List<VLatLng> points) {
        super();
        this.baidu = baidu;
        this.points = points;
    }

    public OverlayLine(Google google, List<VLatLng> points) {
        super();
        this.google = google;
        this.points = points;
    }

    public OverlayLine addPoint(VLatLng option) {
        // The local list is updated even without a Google polyline, so getPoints stays complete in
        // the Baidu case.
        points.add(option);
        if (this.google != null) {
            // getPoints() returns a copy, so the modified list has to be set back
            List<LatLng> latLngs = this.google.getPoints();
            latLngs.add(option.getGoogle());
            this.google.setPoints(latLngs);
        }
        return this;
    }

    public OverlayLine addPoints(List<VLatLng> options) {
    	// New points are appended after the existing ones, so 3 held plus 2 added gives 5, both
    	// locally and on the Google polyline.
    	points.addAll(options);
        if (this.google != null) {
            // This is the same read-modify-write as addPoint, since setPoints on the polyline
            // replaces the whole vertex list.
            List<LatLng> latLngs = this.google.getPoints();
            latLngs.addAll(MapUtils.getGGLatlng(options));
            this.google.setPoints(latLngs);
        } 
        return this;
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
            index = (int) this.google.getZIndex();
        } 
        return index;
    }

    public List<VLatLng> getPoints() {
        return points;
    }

    public int getWidth() {
        int width = 0;
        if (this.google != null) {
            // The Google width is a float in pixels, and truncation turns 6.5 into 6.
            width = (int) this.google.getWidth();
        } 
        return width;
    }

    public boolean isGeodesic() {
        boolean geodesic = false;
        if (this.google != null) {
            geodesic = this.google.isGeodesic();
        } 
        return geodesic;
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

    public void setGeodesic(boolean geodesic) {
        if (this.google != null) {
            this.google.setGeodesic(geodesic);
        } 
    }

    @Override
    public void setIndex(int index) {
        if (this.google != null) {
            this.google.setZIndex(index);
        } 
    }

    public OverlayLine setPoints(List<VLatLng> options) {
        // Stores the reference without copying, so later addPoint calls modify the caller's
        // options list.
        this.points = options;
        if (this.google != null) {
            // All points are converted in one MapUtils.getGGLatlng call and replace every existing
            // vertex.
            this.google.setPoints(MapUtils.getGGLatlng(options));
        } 
        return this;
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.google != null) {
            this.google.setVisible(visible);
        } 
    }

    public void setWidth(int width) {
        if (this.google != null) {
            this.google.setWidth(width);
        } 
    }

}
