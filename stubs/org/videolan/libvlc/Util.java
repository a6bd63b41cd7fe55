// Stand-in for libVLC's old Util: the old libVLC Android API is not served; answers the platform
// version and navigation-bar checks the app makes, from the running Android system.
package org.videolan.libvlc;

import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Android version checks, and whether the device draws an on-screen navigation bar.
 */
public class Util {

    /** Android 3.0 (API 11) or later. */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /** Android 4.1 (API 16) or later. */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** Android 4.2 (API 17) or later. */
    public static boolean isJelly_Bean_Mr1OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    /**
     * A device without hardware back and home keys shows them on an on-screen navigation bar.
     */
    public static boolean hasNavBar() {
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }
}
