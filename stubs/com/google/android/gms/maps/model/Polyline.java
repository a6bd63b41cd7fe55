// Stand-in for the Google Maps model class Polyline: play-services-maps is not served (a map
// renderer is not rebuilt); holds the points, width, z-index, geodesic flag and visibility the
// app sets and reads.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map, made from PolylineOptions by whatever adds it to a map.
 */
public final class Polyline extends MapShape {
    private List<LatLng> points;
    private int color;
    private float width;
    private boolean geodesic;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
        this.width = options.width;
        setZIndex(options.zIndex);
        setVisible(options.visible);
    }

    /**
     * A copy: changing it changes the line only once it is handed back to setPoints.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }
}
