// Stand-in for the Google Maps model class GroundOverlay: play-services-maps is not served (a map
// renderer is not rebuilt); holds the bounds, image, transparency, z-index and visibility.
package com.google.android.gms.maps.model;

/**
 * An image laid over a box of the map, made from GroundOverlayOptions by whatever adds it to a map.
 */
public final class GroundOverlay {
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;
    private final float transparency;
    private float zIndex;
    private boolean visible = true;
    private boolean removed;

    public GroundOverlay(GroundOverlayOptions options) {
        this.bounds = options.bounds;
        this.image = options.image;
        this.transparency = options.transparency;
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
     * Takes the image off its map; isRemoved() tells the map holding it.
     */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
