// Stand-in for the Google Maps model class GroundOverlayOptions: play-services-maps is not served;
// holds the bounds, image and transparency the app sets for an image laid on the ground.
package com.google.android.gms.maps.model;

/**
 * What a new GroundOverlay starts with.
 */
public final class GroundOverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;
    float transparency;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    /**
     * 0 is opaque, 1 fully transparent.
     */
    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) {
            throw new IllegalArgumentException("transparency must be in [0, 1]: " + transparency);
        }
        this.transparency = transparency;
        return this;
    }
}
