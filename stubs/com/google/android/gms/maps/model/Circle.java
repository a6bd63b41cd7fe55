// Stand-in for the Google Maps model class Circle: play-services-maps is not served (a map
// renderer is not rebuilt); holds the z-index and visibility the app sets and reads.
package com.google.android.gms.maps.model;

/**
 * A circle on the map.
 */
public final class Circle extends MapShape {
}
