// Stand-in for the Google Maps model class Polygon: play-services-maps is not served (a map
// renderer is not rebuilt); holds the outline, fill colour, z-index and visibility.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled area on the map, made from PolygonOptions by whatever adds it to a map.
 */
public final class Polygon {
    private final List<LatLng> points;
    private final int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.fillColor = options.fillColor;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Takes the area off its map; isRemoved() tells the map holding it.
     */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
