// Stand-in for the Google Maps model class Circle: play-services-maps is not served (a map
// renderer is not rebuilt); holds the z-index and visibility the app sets and reads.
package com.google.android.gms.maps.model;

/**
 * A circle on the map.
 */
public final class Circle {
    private float zIndex;
    private boolean visible = true;
    private boolean removed;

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
     * Takes the circle off its map; isRemoved() tells the map holding it.
     */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
