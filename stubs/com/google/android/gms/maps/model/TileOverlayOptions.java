// Stand-in for the Google Maps model class TileOverlayOptions: play-services-maps is not served;
// the app only names the type (its text option builds none), so it holds nothing.
package com.google.android.gms.maps.model;

/**
 * Options of a tile overlay; the app sets none.
 */
public final class TileOverlayOptions {
}
