// Stand-in for the Google Maps model class Marker: play-services-maps is not served (a map
// renderer is not rebuilt); holds the position, icon, snippet and visibility the app sets and reads.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made from MarkerOptions by whatever adds it to a map.
 */
public final class Marker extends MapShape {
    private LatLng position;
    private BitmapDescriptor icon;
    private String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        setVisible(options.visible);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
