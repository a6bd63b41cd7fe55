// Stand-in for the Google Maps model class MarkerOptions: play-services-maps is not served; holds
// the position, icon and visibility the app sets for a marker before it is added to a map.
package com.google.android.gms.maps.model;

/**
 * What a new Marker starts with.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
