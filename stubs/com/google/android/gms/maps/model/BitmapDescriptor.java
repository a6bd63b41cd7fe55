// Stand-in for the Google Maps model class BitmapDescriptor: play-services-maps is not served;
// holds the image a marker or ground overlay is drawn with (a bitmap or a drawable resource id).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for map objects, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
