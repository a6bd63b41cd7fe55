// Stand-in for the Google Maps model class GroundOverlay: play-services-maps is not served (a map
// renderer is not rebuilt); holds the bounds, image, transparency, z-index and visibility.
package com.google.android.gms.maps.model;

/**
 * An image laid over a box of the map, made from GroundOverlayOptions by whatever adds it to a map.
 */
public final class GroundOverlay extends MapShape {
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;
    private final float transparency;

    public GroundOverlay(GroundOverlayOptions options) {
        this.bounds = options.bounds;
        this.image = options.image;
        this.transparency = options.transparency;
    }
}
