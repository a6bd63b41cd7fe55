// Stand-in for XXPermissions' OnPermissionCallback: XXPermissions is not served from Maven Central;
// the answer to one XXPermissions request.
package com.hjq.permissions;

import android.util.Log;

import java.util.List;

/**
 * Told which of the requested permissions were granted and which denied.
 */
public interface OnPermissionCallback {

    /**
     * @param permissions the permissions granted
     * @param all         true when every requested permission was granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param permissions the permissions denied
     * @param never       true when the user chose not to be asked again for one of them, so only
     *                    the app's settings screen can grant it
     */
    default void onDenied(List<String> permissions, boolean never) {
        Log.w("XXPermissions", "denied " + permissions + (never ? " for good" : ""));
    }
}
