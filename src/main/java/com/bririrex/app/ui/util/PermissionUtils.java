/*
 * Wraps runtime-permission handling built on XXPermissions. It checks whether a set of permissions
 * is granted, requests location with a toast or go-to-settings fallback, and shows go-to-settings
 * dialogs for storage and location. Those dialogs are kept in static fields so closeExternalDlg
 * and closeLocationDlg can dismiss them later, once every needed permission has been granted.
 * getPermissionInfo builds the icon, title and explanation rows shown for a given permission set.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.fennera.peksunny.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.callback.VoidAction;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Each field holds the most recently created dialog of its kind. Showing a new one replaces
     * the reference, so only that latest dialog can be closed through these methods.
     */
    static InfoSimpleDlg storageDlg;
    static InfoSimpleDlg locationDlg;
    public static final String[] cameraPermission = new String[]{"android.permission.CAMERA"};
    public static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Stops at the first permission not granted. An empty argument list returns true, because the
     * loop never runs.
     */
    public static boolean isAllGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!XXPermissions.isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves the storage dialog open unless every StorageMgr permission is now granted. A partial
     * grant keeps it on screen.
     */
    public static void closeExternalDlg(Activity activity) {
        if (null != storageDlg && storageDlg.isShowing()) {
            StorageMgr storeMgr = AppLib.getInstance().phoneMgr.storeMgr;
            if (isAllGranted(activity, StorageMgr.permissions)) {
                storageDlg.dismiss();
            }
        }
    }

    public static void closeLocationDlg(Activity activity) {
        if (null != locationDlg && locationDlg.isShowing()) {
            if (isAllGranted(activity, locationPermissions)) {
                locationDlg.dismiss();
            }
        }
    }

    /**
     * The callback runs only when every location permission is granted. A partial grant shows a
     * short toast and skips the callback.
     */
    public static void requestLocationPermission(FragmentActivity activity, final VoidAction callback){
        XXPermissions.with(activity).permission(locationPermissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        if (all) {
                            callback.invoke();
                        } else {
                           VToast.makeShort(activity.getString(R.string.request_permissions_result_tip));
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        // never means the user blocked further prompts, so the only route left is
                        // the system settings page for the denied permissions. Otherwise a long
                        // toast is shown and the request can be retried.
                        if (never) {
                            locationDlg = DialogUitls.createConfirmDlg(activity, activity.getString(R.string.permission_need_to_go_setting_location));
                            locationDlg.setConfirmBtnText(activity.getString(R.string.common_go_setting));
                            locationDlg.setCancelBtnText(activity.getString(R.string.common_cancel));
                            locationDlg.setConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    XXPermissions.startPermissionActivity(activity, permissions);
                                }
                            });
                            locationDlg.show();
                        } else {
                            VToast.makeLong(R.string.request_permissions_result_tip);
                        }
                    }
                });
    }

    /**
     * The confirm button opens the settings page for the given permissions without dismissing the
     * dialog. closeExternalDlg closes it once the permissions come back granted.
     */
    public static void showFilPermissionDialog(final Activity activity, final List<String> permissions){
        storageDlg = DialogUitls.createConfirmDlg(activity, activity.getString(R.string.permission_need_to_go_setting_storage));
        storageDlg.setConfirmBtnText(activity.getString(R.string.common_go_setting));
        storageDlg.setCancelBtnText(activity.getString(R.string.common_cancel));
        storageDlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XXPermissions.startPermissionActivity(activity, permissions);
            }
        });
        storageDlg.show();
    }

    /**
     * Index 0 gives storage and location rows, 1 gives storage only and 2 gives location only. Any
     * other index gives an empty list.
     */
    public static List<PermissionInfo> getPermissionInfo(int index){
        List<PermissionInfo> infos = new ArrayList<>();
        switch (index) {
            case 0:
                infos.add(new PermissionInfo(R.drawable.ic_permission_storage, R.string.common_storage, R.string.common_permission_explain_storage));
                infos.add(new PermissionInfo(R.drawable.ic_permission_location, R.string.common_location, R.string.common_permission_explain_location_add_device));
                break;
            case 1:
                infos.add(new PermissionInfo(R.drawable.ic_permission_storage, R.string.common_storage, R.string.common_permission_explain_storage));
                break;
            case 2:
                infos.add(new PermissionInfo(R.drawable.ic_permission_location, R.string.common_location, R.string.common_permission_explain_location_add_device));
                break;
            default:
                break;
        }
        return infos;
    }

    /**
     * Holds resource ids for one permission row: an icon drawable, a title string and an
     * explanation string.
     */
    public static class PermissionInfo{
        @DrawableRes
        public int resId;
        @StringRes
        public int title;
        @StringRes
        public int info;

        public PermissionInfo(int resId, int title, int info) {
            this.resId = resId;
            this.title = title;
            this.info = info;
        }
    }
}
