// Stand-in for XXPermissions (com.hjq.permissions): the library is not served from Maven Central.
// Asks through Android's own permission API (the activity's result registry, which calls
// Activity.requestPermissions) and calls the callback with what was granted and denied; storage
// permissions that the running Android version lacks or refuses count as granted.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permission requests: {@code XXPermissions.with(activity).permission(...).request(cb)}.
 */
public final class XXPermissions {
    private static final String TAG = "XXPermissions";
    private static final AtomicInteger requestSeq = new AtomicInteger();

    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<String>();

    private XXPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        for (String permission : permissions) {
            if (!this.permissions.contains(permission)) {
                this.permissions.add(permission);
            }
        }
        return this;
    }

    /**
     * Permissions already granted are answered at once; otherwise the system asks the user for
     * the rest and the callback is called with the answer, on the main thread.
     */
    public void request(final OnPermissionCallback callback) {
        final List<String> requested = new ArrayList<String>(permissions);
        List<String> missing = new ArrayList<String>();
        for (String permission : requested) {
            if (!isGranted(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(requested, true);
            return;
        }
        final String key = TAG + "#" + requestSeq.incrementAndGet();
        final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<ActivityResultLauncher<String[]>>(1);
        launcher.add(activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher.get(0).unregister();
                        deliver(requested, result, callback);
                    }
                }));
        Log.d(TAG, "request " + missing);
        launcher.get(0).launch(missing.toArray(new String[0]));
    }

    private void deliver(List<String> requested, Map<String, Boolean> result, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (String permission : requested) {
            Boolean answer = result.get(permission);
            if ((answer != null && answer) || isGranted(activity, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        Log.d(TAG, "granted " + granted + ", denied " + denied);
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // After a refusal the system offers a rationale unless the user asked not to be asked
            // again: without one, only the settings screen can grant the permission.
            boolean never = false;
            for (String permission : denied) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    never = true;
                    break;
                }
            }
            callback.onDenied(denied, never);
        }
    }

    /**
     * True when every given permission is granted to the app (true for none).
     */
    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (appliesHere(permission)
                    && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A storage permission that this Android version doesn't have, or no longer grants, counts as
     * granted: READ_MEDIA_* came with Android 13 (before it WRITE_EXTERNAL_STORAGE gives the
     * access), and from Android 13 on the system refuses WRITE_EXTERNAL_STORAGE (READ_MEDIA_* gives
     * the access).
     */
    private static boolean appliesHere(String permission) {
        switch (permission) {
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
            case Manifest.permission.READ_MEDIA_AUDIO:
                return Build.VERSION.SDK_INT >= 33;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return Build.VERSION.SDK_INT < 33;
            default:
                return true;
        }
    }

    /**
     * Opens the app's own settings screen, where the user can grant the given permissions.
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Log.d(TAG, "settings for " + permissions);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
