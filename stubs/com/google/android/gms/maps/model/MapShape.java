// Stand-in, not part of play-services-maps: what the stand-in map objects share.
package com.google.android.gms.maps.model;

/**
 * The z-index, visibility and removal every stand-in map object holds.
 */
abstract class MapShape {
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
     * Takes the object off its map; isRemoved() tells the map holding it.
     */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
