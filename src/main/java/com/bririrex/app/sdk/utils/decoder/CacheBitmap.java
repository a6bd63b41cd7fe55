package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;

/**
 * One slot of a decoder's picture cache: the decoded picture and its time stamp. A free slot
 * holds no picture.
 */
public class CacheBitmap {
    public Bitmap bitmap;
    /** Stream time of the picture, ms. */
    public long pts;
    public boolean isFree = true;

    public void set(Bitmap bitmap, long pts) {
        this.bitmap = bitmap;
        this.pts = pts;
        this.isFree = false;
    }

    public void free() {
        isFree = true;
        bitmap = null;
    }
}
