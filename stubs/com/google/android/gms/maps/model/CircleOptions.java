// Stand-in for the Google Maps model class CircleOptions: play-services-maps is not served; the app
// only names the type (its circle option builds none), so it holds nothing.
package com.google.android.gms.maps.model;

/**
 * Options of a circle; the app sets none.
 */
public final class CircleOptions {
}
