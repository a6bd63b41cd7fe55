// Stand-in for the Google Maps model class TileOverlay: play-services-maps is not served (a map
// renderer is not rebuilt); holds the z-index and visibility the app sets and reads.
package com.google.android.gms.maps.model;

/**
 * A layer of tiles over the map.
 */
public final class TileOverlay extends MapShape {
}
