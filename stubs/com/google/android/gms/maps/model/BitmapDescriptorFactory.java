// Stand-in for the Google Maps model class BitmapDescriptorFactory: play-services-maps is not
// served; wraps a bitmap or a drawable resource id in a BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes BitmapDescriptors.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }
}
