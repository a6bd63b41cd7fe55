/*
 * Connects the phone to a device's Wi-Fi and, when automatic joining fails, steers the user to the
 * system Wi-Fi settings. Requests pass through connAndCallback into connAndCallbackInner, which
 * runs the callback at once, shows a settings dialog, or calls doConnect; doConnect hands a
 * ConfirmCallback to NetworkUtils to finish the attempt. Static fields carry state between calls:
 * isConnecting blocks overlapping attempts, errMap counts failures per devUuid, and
 * lastSystemConnectDevice with lastCallback let onResumeSystemConnect retry. A device counts as
 * joined through settings when a VParams flag for its BSSID is set or isTryOpenSystemWifiView is
 * true.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.service.GpsService;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.UiMsgId;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.util.HashMap;
import java.util.List;

public class DeviceConnectUtils {
    private static final String TAG = "DeviceConnectUtils";
    /**
     * Callback for onResumeSystemConnect to reuse. It is stored with lastSystemConnectDevice on
     * the settings paths and set to null just before a direct doConnect.
     */
    private static VCallBack lastCallback;
    /**
     * Device that onResumeSystemConnect retries; every assignment in this class stores a device,
     * none resets it to null.
     */
    public static Device lastSystemConnectDevice;
    /**
     * Last dialog shown by the three-argument showSettingWiFiDialog, kept so a second one is not
     * stacked on it and so dismissSettingWiFiDialog can close it.
     */
    private static InfoSimpleDlg connectWifiFailPopupView;
    /**
     * Session flag set when the user confirms the settings dialog and cleared when doConnect
     * starts an attempt. While it is true, isSystemConnectDevice(Device) holds for any non-null
     * device.
     */
    public static boolean isTryOpenSystemWifiView;
    private static boolean isConnecting;
    /**
     * Failed attempts per devUuid, raised on each nonzero result code and removed on success or by
     * errorClean.
     */
    private static final HashMap<String, Integer> errMap = new HashMap<>();
    /**
     * Finishes one attempt started by doConnect, holding the device, the context and the caller's
     * callback to run on success.
     */
    public static final class ConfirmCallback implements DlgCallBack {
        private Device device;
        private Context context;
        public VCallBack afterConnectedCallback;
        ConfirmCallback(Device device, VCallBack callback, Context context) {
            this.device = device;
            this.afterConnectedCallback = callback;
            this.context = context;
        }

        @Override
        public boolean numCallBack(Object value, boolean pos) {
            try {
                // A null or non-Integer value throws here. The catch logs it and finally still
                // clears isConnecting, so later attempts are not locked out.
                int code = (Integer) value;
                VLog.v(TAG, "DeviceFragment.ConfirmCallBack.numCallBack "+Integer.toHexString(code)+" "+pos);
                if (pos) {
                    if(code == 0) {
                        errorClean(device);
                        afterConnectedCallback.callBack(device);
                        checkSend(device);
                    } else {
                        Integer errCount = errMap.get(device.devUuid);
                        // The count is raised before recovery runs, so the next
                        // connAndCallbackInner already sees it.
                        errMap.put(device.devUuid, errCount == null ? 1 : errCount + 1);
                        // flag is true when the handler's last connection detail for this SSID
                        // equals 3, which makes errorStati open the device search screen.
                        boolean flag = (AppLib.getInstance().phoneMgr.netMgr
                                .wifiHandler
                                .getWifiLastConnDetailsBySsid(device.ssid) == 3);
                        // errorStati always returns false, so onConnNetFailed returns true and the
                        // toast follows the recovery step.
                        if (onConnNetFailed(device, code, flag, afterConnectedCallback, context)) {
                            String ss;
                            // Codes above 65808 get the device message and all others the network
                            // message. In VLog print mode the hex code is appended, so 70000 adds
                            // "(0x11170)".
                            if (code > 65808) {
                                ss = VApplication.getContext().getString(R.string.device_conncet_failed);
                            } else {
                                ss= VApplication.getContext().getString(R.string.device_network_conncet_failed);
                            }
                            if(GlobalConfig.IS_PRINTF_VLOG_MODE) {
                                ss = ss+ "(0x" + Integer.toHexString(code) + ")";
                            }
                            VToast.makeShort(ss);
                        }
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            } finally {
                isConnecting = false;
            }

            return true;
        }

        @Override
        public void isCancel() {
            VLog.v(TAG, "connect waitDialog is cancel");
            // Cancelling only releases the guard; no callback runs and the failure count is
            // unchanged.
            isConnecting = false;
        }
    }

    /**
     * Returns true when location service is on. Otherwise it shows a dialog and returns false at
     * once, without waiting for the user's choice.
     */
    public static boolean checkLocServiceEnable(final Context context) {
        if (!GpsService.isLocServiceEnable(context)) {
            final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(context, context.getString(R.string.device_search_gps_service_tip));
            dlg.setConfirmBtnText(context.getString(R.string.h265_warn_setting));
            dlg.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        VLog.e(TAG, e.toString());
                        // Reuses the same intent with only the action replaced, falling back to
                        // the general settings screen. The dialog is dismissed in every case.
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e2) {
                            VLog.e(TAG, e2);
                        }
                    } finally {
                        dlg.dismiss();
                    }

                }
            });
            dlg.show();
            return false;
        }

        return true;
    }

    /**
     * The device's unit is synced on a background VRunnable, and only when several length units
     * are supported.
     */
    public static void checkSend(final Device device) {
        if (GlobalConfig.isSupportMulticLengthUnit()) {
            new VRunnable("syn synUnit2Device") {
                @Override
                public void vrun() {
                    AppLib.getInstance().devMgr.synUnit2Device(device);
                }
            }.start();
        }
    }

    /**
     * 连接并调转到播放器界面
     *
     */
    public synchronized  static void connAndIntoPlayer(final  Device device, final Context context) {
        // When isWifiEnabledOrAndroidQBefore is false, the user is asked to enable Wi-Fi instead.
        // Otherwise android.R.id.checkbox becomes the message id later passed to onMsg.
        if(AppLib.getInstance().phoneMgr.netMgr.isWifiEnabledOrAndroidQBefore()) {
            connAndIntoPlayer(device, context, android.R.id.checkbox);
        } else {
            showSettingWiFiOpenWifDialog(device, context);
        }
    }
    /**
     *
     * @param device  设备
     * @param context 页面上下文
     */
    public synchronized static void connAndIntoPlayer(final Device device, final Context context, final int msg) {
        VLog.v(TAG,"connAndIntoPlayer" + device);
        connectDeviceWithMsg(device, msg);
    }

    /**
     * 连接设备 传递消息队列
     *
     */
    public static void connectDeviceWithMsg(final Device device, final  int msg) {
        VLog.v(TAG, "connectDevice" + device);
        VCallBack callBack = new VCallBack() {
            // The activity is captured when the callback is built, so the message goes to that
            // activity even if another is current later. It is dropped unless that activity
            // implements UiMsgId.
            final Activity activity = VApplication.getApplication().curActivity;

            @Override
            public Object callBack(Object result) {
                if (activity instanceof UiMsgId) {
                    ((UiMsgId) activity).onMsg(msg, device);
                }
                return null;
            }
        };
        connAndCallback(device, callBack);
    }

    /**
     * 连接设备
     *
     */
    public synchronized static void connAndCallback(final Device device, final VCallBack callBack) {
        if (device == null) {
            VLog.v(TAG, "连接设备，connAndCallback，device == null");
            return;
        }
        VLog.v(TAG, "连接设备，connAndCallback 直接连接");
        connAndCallbackInner(device, callBack);
    }

    private static void  connAndCallbackInner(Device device, VCallBack callBack) {
        // Runs before the isConnecting check, so the binding happens even when the attempt is then
        // refused.
        AppLib.getInstance().phoneMgr.netMgr.wifiHandler.bindProcessToWifiNetwork();

        if (isConnecting) {
            VLog.v(TAG, "device isConnecting, can not reconn.");
            return;
        }

        if (device == null) {
            VLog.v(TAG, "device == null");
        }

        // An already connected device only runs the callback and skips the checks and doConnect
        // below.
        if(device.isConnected){
            callBack.callBack(device);
            return;
        }

        //如果密码错误次数达到上限，引导用户进入系统设置-wifi界面手动连接。
        if(AppLib.getInstance().phoneMgr.netMgr.wifiHandler.isPasswordErrorNumberOfReach(device.bssid)) {
            DeviceConnectUtils.showSettingWiFiDialog(VApplication.getApplication().curActivity, VApplication.getApplication().curActivity.getString(R.string.tips_go_setting_wifi_dialog_conent2), device);
            return;
        }
        // 当前是否已连上目标相机wifi,没有的话就进行连接操作
        if (!AppLib.getInstance().phoneMgr.netMgr.isCameraWifiConnected(device)) {
            // A device marked for joining through settings is not connected here. It and the
            // callback are stored for onResumeSystemConnect, and the settings dialog is shown.
            if (isSystemConnectDevice(device)) {
                DeviceConnectUtils.lastSystemConnectDevice = device;
                lastCallback = callBack;
                DeviceConnectUtils.showSettingWiFiDialog(VApplication.getApplication().curActivity, VApplication.getApplication().curActivity.getString(R.string.tips_go_setting_wifi_dialog_conent2), device);
                return;
            }
            // errorCheck returns true only after storing the device and opening Wi-Fi settings;
            // the pairing dialog it may show does not stop the connection.
            if(errorCheck(device, callBack)) {
                return;
            }
        }

        lastCallback = null;
        doConnect(device, callBack);
    }

    private static boolean errorCheck(Device device, VCallBack callBack) {
        Integer errCount = errMap.get(device.devUuid);
        // Two earlier nonzero codes for this devUuid give count 2, so the third attempt opens
        // system Wi-Fi settings instead of connecting.
        if(errCount!=null && errCount>=2) {
            DeviceConnectUtils.lastSystemConnectDevice = device;
            lastCallback = callBack;
            DeviceConnectUtils.tryOpenSystemWifiView();
            return true;
        }
        // This uCode only adds the pairing dialog; false is still returned and connecting goes
        // ahead.
        if(device.uCode == 0x77000056)  {
            NetworkUtils.showRelievePairingDialog(VApplication.getApplication().curActivity, device);
        }
        return false;
    }

    public static void errorClean(Device device) {
        errMap.remove(device.devUuid);
    }

    /**
     *
     * @param code
     * @return true:需要弹框提示错误信息，false:不需要弹框提示错误信息
     */
    private static boolean onConnNetFailed(Device device, int code, boolean flag, VCallBack afterConnectedCallback, Context context) {
        if (errorStati(device, flag, afterConnectedCallback)) {
            return false;
        }
        return true;
    }

    private static boolean errorStati(Device device, boolean flag, VCallBack afterConnectedCallback) {
        // When flag is true, the count is cleared and the device search screen opens with the
        // device's UUID and BSSID, with the callback kept in lastCallback.
        if(flag) {
            errorClean(device);
            lastCallback = afterConnectedCallback;

            Intent intent = new Intent( VApplication.getApplication().curActivity,
                    DeviceSearchActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);//需要重新连接的uuid
            intent.putExtra("extra_bssid", device.bssid);//需要重新连接的bssid

            VApplication.getApplication().curActivity.startActivity(intent);
        }else {
            // Otherwise this acts only if the device is in the camera Wi-Fi list and not already
            // connected. A settings-marked device gets the help dialog; any other is stored and
            // shown the settings dialog.
            if (isNotAlreadyConnectedAndNearBy(device, false)) {
                if(isSystemConnectDevice(device)) {
                    DeviceConnectUtils.showConnectErrorDialog(VApplication.getApplication().curActivity);
                } else {
                    lastSystemConnectDevice = device;
                    lastCallback = afterConnectedCallback;
                    DeviceConnectUtils.showSettingWiFiDialog(VApplication.getApplication().curActivity, VApplication.getApplication().curActivity.getString(R.string.tips_go_setting_wifi_dialog_conent2), device);
                }
            }
        }
        return false;
    }

    public static boolean tryOpenSystemWifiView() {
        try {
            Context context = VApplication.getApplication().curActivity;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            // The screen starts only if some activity resolves the intent. False covers both no
            // match and any exception.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && !list.isEmpty()) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return false;
    }

    public static void doConnect(Device device, final VCallBack callback) {
        if (AppLib.getInstance().phoneMgr.netMgr.isWifiEnabledOrAndroidQBefore()) {
            // A new attempt clears the session flag, so isSystemConnectDevice then depends on the
            // VParams entry alone.
            isTryOpenSystemWifiView = false;
            VLog.v(TAG, "doConnect isTryOpenSystemWifiView:"+isTryOpenSystemWifiView);
            isConnecting = true;
            Activity currentActivity = VApplication.getApplication().curActivity;
            NetworkUtils.doNetworkActivate(currentActivity, device, new ConfirmCallback(device, callback, currentActivity), true);
        } else {
            VLog.v(TAG, "doConnect isTryOpenSystemWifiView:"+isTryOpenSystemWifiView);
            showSettingWiFiOpenWifDialog(device, VApplication.getApplication().curActivity);
        }
    }

    /**
     * 引导用户进入系统wifi设置wifi打开
     */
    public static void showSettingWiFiOpenWifDialog(final Device device, final Context context) {
        InfoSimpleDlg dlg = new InfoSimpleDlg(context, context.getString(R.string.camera_guide_rear_des) + context.getString(R.string.camera_guide_suffix), -1, -2);
        dlg.setConfirmBtnText(context.getString(R.string.common_go_setting));
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastSystemConnectDevice = device;
                DeviceConnectUtils.tryOpenSystemWifiView();
            }
        });
        dlg.setCancelCallBack(new VCallBack() {
            @Override
            public Object callBack(Object result) {
                AppLib.getInstance().devMgr.notifyMessage(
                        143427, null);
                return null;
            }
        });

        dlg.show();
    }

    public synchronized static void onResumeSystemConnect() {
        // Retries with the stored callback, which is null after a direct attempt cleared it. A
        // null stored device gives false here.
        if (isSystemConnectDevice(lastSystemConnectDevice)) {
            doConnect(lastSystemConnectDevice, lastCallback);
        }
    }

    public static void showConnectErrorDialog(final Context context) {
        InfoSimpleDlg dlg = new InfoSimpleDlg(context, context.getString(R.string.device_search_connected_help_text), 1);
        dlg.setTitle(context.getString(R.string.device_title_nearby_nofound_device));
        dlg.setConfirmBtnText(context.getString(R.string.dialog_content_connect_help));
        dlg.setCancelBtnText(context.getString(R.string.dialog_cancel_try_again));
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceConnectUtils.intoConnectHelp(context);
            }
        });
        dlg.setCancelCallBack(new VCallBack() {
            @Override
            public Object callBack(Object result) {
                return null;
            }
        });
        dlg.show();
    }

    public static void intoConnectHelp(Context context) {
        // A connect task is started with a null argument before the help page opens. CLEAR_TOP
        // brings back an existing WebActivity in the task and closes those above it.
        AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
        // 进入帮助界面
        Intent intent = new Intent(context, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", context.getString(R.string.device_connect_url));
        intent.putExtra("title", context.getString(R.string.device_search_connected_help_text));
        context.startActivity(intent);
    }

    public static boolean isNotAlreadyConnectedAndNearBy(@NonNull Device device, boolean search) {
        // Despite @NonNull, a null device yields false.
        if (device == null) {
            return false;
        }
        // The scan runs on another thread, so the list read below is what the handler holds now,
        // not this scan's result.
        new VRunnable("") {
            @Override
            public void vrun() {
                AppLib.getInstance().phoneMgr.netMgr.wifiHandler.startScan(); //udpdate BSSID
            }
        }.start();
        WifiHandler wifiHandler;

        VLog.v(TAG, device.toString());

        wifiHandler = AppLib.getInstance().phoneMgr.netMgr.wifiHandler;
        List<WifiHandler.VWifi> cameraWifiList = wifiHandler
                .getCameraWifiList();
        VLog.v(TAG, "cameraWifiList:"+cameraWifiList.toString());
        boolean isSearchDevice = false;
        for (WifiHandler.VWifi vWifi : cameraWifiList) {
            // The first BSSID match decides: true means nearby and not already connected. With
            // search true, such a device is also stored and shown the settings dialog.
            if(vWifi.BSSID.equals(device.bssid)) {
                isSearchDevice = !isAlreadyConnected(wifiHandler.wifiMgr, device.bssid);
                if(isSearchDevice ) {
                	if(search) {
                        lastSystemConnectDevice = device;
                        showSettingWiFiDialog(VApplication.getApplication().curActivity, "", device);
                    }
                }
                return isSearchDevice;
            }
        }
        // When no BSSID matches, a long toast shows the first string of update_failed_for_conn and
        // false is returned.
        VToast.makeLong(VApplication.getApplication().curActivity.getResources()
                .getStringArray(R.array.update_failed_for_conn)[0]);
        return false;
    }


    /**
     * 显示设置wifi界面弹窗
     */
    public static InfoSimpleDlg showSettingWiFiDialog(final Context context, final Device device) {
        final InfoSimpleDlg dlg = DialogUitls.showSettingWiFiDialogHaveContent(context, R.layout.dialog_common_connect_wifi_fail, "");
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                tryOpenSystemWifiView();
                // Concatenation happens before formatting, so BSSID aa:bb gives the key
                // try_system_wifi_connect_deviceaa:bb_tagboolean, which
                // isSystemConnectDevice(String) rebuilds the same way. The flag is set even if no
                // settings screen opened.
                VParams.putParam(String.format("try_system_wifi_connect_device%s_tag"
                        + Boolean.class.getSimpleName().toLowerCase(), device.bssid), true);
                isTryOpenSystemWifiView = true;
            }
        });
        dlg.show();
        return dlg;
    }

    /**
     * 显示设置wifi界面弹窗
     */
    public static void showSettingWiFiDialog(final Context context, final String content, final Device device) {

        // At most one such dialog shows at a time. The content argument is not passed on; the
        // dialog gets an empty string.
        if (connectWifiFailPopupView != null && connectWifiFailPopupView.isShowing()) return;
        InfoSimpleDlg dlg;
        dlg = showSettingWiFiDialog(context, device);
        connectWifiFailPopupView = dlg;
    }

    /**
     * 隐藏设置wifi界面弹窗
     */
    public static void dismissSettingWiFiDialog() {
        if (connectWifiFailPopupView != null) {
            connectWifiFailPopupView.dismiss();
        }
    }

    public static boolean unsupportedHandlerWIFIApi() {
        return GlobalConfig.unsupportedHandlerWIFIApi();
    }

    /** 判断与设备是否已经连接*/
    public static boolean isAlreadyConnected(@Nullable WifiManager wifi, @Nullable String bssid) {
        if(!WifiHandler.isUseWifiNetworkSpecifier()) {
            return false;
        }
        // Connected means the current BSSID equals the given one and an IP address other than 0 is
        // assigned.
        if (bssid != null &&wifi != null && wifi.getConnectionInfo() != null
                && wifi.getConnectionInfo().getBSSID() != null
                && wifi.getConnectionInfo().getIpAddress()!=0
                && bssid
                .equals(wifi.getConnectionInfo().getBSSID())) {
            VLog.v(TAG, "Already connected to: " + wifi.getConnectionInfo().getSSID() + "  BSSID: "+wifi.getConnectionInfo().getBSSID());
            return true;
        }
        VLog.v("DeviceConnectUtils","isAlreadyConnected false");
        return false;
    }

    private static boolean isSystemConnectDevice(Device device) {
        VLog.v("DeviceConnectUtils","isSystemConnectDevice:"+device);
        // True for a BSSID marked in VParams, or for any non-null device while
        // isTryOpenSystemWifiView is set.
        return device != null && (isSystemConnectDevice(device.bssid) || isTryOpenSystemWifiView);
    }

    public static boolean isSystemConnectDevice(String bssid) {
        // An empty BSSID gives false. Otherwise the stored value is read, defaulting to false.
        return !StringUtils.isEmpty(bssid) && (Boolean) VParams.getParam(String.format("try_system_wifi_connect_device%s_tag"
                + Boolean.class.getSimpleName().toLowerCase(), bssid), Boolean.FALSE);
    }
}
