package com.bririrex.app.ui.widget.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Blurred copy of a picture, for frosted backgrounds: the picture is scaled down by scale and
 * then box-blurred with the given radius in both directions.
 */
public class FastBlur {

    public static Bitmap getFlurBitmap(Context context, int drawableId, int scale, int radius) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / scale),
                Math.max(1, src.getHeight() / scale), true);
        return blur(small.copy(Bitmap.Config.ARGB_8888, true), radius);
    }

    public static Bitmap blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, radius, 1, w);
        boxBlur(pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel with its neighbours along one direction: len pixels per line, step apart,
     * lines lineStep apart.
     */
    private static void boxBlur(int[] pix, int len, int lines, int radius, int step, int lineStep) {
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                line[i] = pix[base + i * step];
            }
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                pix[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
