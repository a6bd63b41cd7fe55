// Stand-in for libVLC's old LibVlcUtil: the old libVLC Android API is not served; answers the
// platform version check the app makes from the running Android version.
package org.videolan.libvlc;

import android.os.Build;

/**
 * Android version checks.
 */
public class LibVlcUtil {

    /** Android 4.0 (API 14) or later. */
    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
