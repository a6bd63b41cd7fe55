// Stand-in for the Google Maps model class Polygon: play-services-maps is not served (a map
// renderer is not rebuilt); holds the outline, fill colour, z-index and visibility.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled area on the map, made from PolygonOptions by whatever adds it to a map.
 */
public final class Polygon extends MapShape {
    private final List<LatLng> points;
    private final int fillColor;

    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        this.fillColor = options.fillColor;
        setZIndex(options.zIndex);
        setVisible(options.visible);
    }
}
