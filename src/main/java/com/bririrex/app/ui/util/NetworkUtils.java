/*
 * Gets the phone onto a network that can reach a device (the camera's own Wi-Fi, or internet or
 * mobile data), then logs in to the device, showing waiting dialogs and reporting the outcome
 * through a DlgCallBack. doNetworkActivate first checks whether the current network is already
 * good enough. If it is, it logs in on a background VRunnable. If not, it starts a NetworkMgr
 * connect task whose listener shows a dialog, watches for cancellation and logs in once the
 * network is up. The static isConnecting flag is set on entry and cleared just before each call to
 * the callback, so other code can poll whether an activation is still in progress.
 */
package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.phone.AbsNetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.fragment.CamerasFragment;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Shared across all callers and threads. It stays true from the start of doNetworkActivate
     * until one of its paths reports a result.
     */
    static boolean isConnecting = false;

    /**
     * Hands the listener straight to the network manager's internet connect task, which drives it
     * through onPreConn and onConnectResult.
     */
    public static void doInternetActivate(NetworkConnectListener listener) {
        AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(listener);
    }

    /**
     * useInternet only matters for devType 2 devices. showCancelDlg picks a cancellable waiting
     * dialog over the general one. The callback receives a result code and a flag that is false
     * only when the user cancelled the network switch.
     */
    public static void doNetworkActivate(final Context context, final Device device, final DlgCallBack back,
                                         final boolean useInternet, final boolean showCancelDlg) {
        IOVWifiUtils.wifiIsNearby(device);
        isConnecting = true;
        NetworkMgr netMgr = AppLib.getInstance().phoneMgr.netMgr;

        boolean alreadyOk = false;
        // A devType 2 device not forced onto internet counts as reachable over internet Wi-Fi or
        // mobile data. Any other device needs the phone on the camera's own Wi-Fi, matched by
        // BSSID, SSID and IP address.
        if (device.devType == 2 && !useInternet) {
            if (netMgr.wifiHandler.isInternetWifiOK() || netMgr.isMobileNetworkConnected()) {
                alreadyOk = true;
            }
        } else {
            alreadyOk = netMgr.wifiHandler.isCameraWifiOK(device.bssid, device.ssid, device.ipAddrStr);
        }
        if (alreadyOk) {
            netMgr.notifyCameraNetworkOk(false, device);
            VLog.v(TAG, "device.isConnected:" + device.isConnected);
            // The network is fine but the device has no session yet, so only the login step is
            // left to do.
            if (!device.isConnected) {
                final String text = context.getString(R.string.comm_con_wait_camera_network_switch);
                final WaittingCancelDlg cancelDlg = new WaittingCancelDlg(context, text, device);
                cancelDlg.show(35);
                // vrun does the login with the device's loginLevel. b() clears the flag, closes
                // the dialog and reports device.uCode with true.
                new VRunnable("devMgr_connectToDev") {
                    int connectResult = -1;

                    @Override
                    public void vrun() {
                        DeviceService devMgr = AppLib.getInstance().devMgr;
                        connectResult = devMgr.connectToDev(device, device.loginLevel, false);
                        // These two result codes get special handling, a device notification or a
                        // rejected-login toast. Other results only show up through device.uCode in
                        // b().
                        if (connectResult == 8194) {
                            AppLib.getInstance().devMgr.notifyMessage(264451, device);
                        } else if (connectResult == 1996488789) {
                            VToast.makeShort(R.string.device_msg_login_rejectee);
                        }
                    }

                    @Override
                    protected void b() {
                        NetworkUtils.isConnecting = false;
                        cancelDlg.dismiss();
                        if (back != null) {
                            back.numCallBack(device.uCode, true);
                        }
                    }
                }.start();
            } else {
                // Both network and device session are already up, so success is reported at once
                // as code 0.
                isConnecting = false;
                if (back != null) {
                    back.numCallBack(0, true);
                }
            }
        } else {
            // Waits 20000 ms by default. An offline device whose devType is not 2 gets 10000 ms,
            // so an offline devType 1 camera waits 10 s.
            long timeout = 20000;
            if (!device.isOnLine && device.devType != 2) {
                timeout = 10000;
            }
            netMgr.startNetworkConnectTask(device, timeout, new NetworkConnectListener() {
                // Stays null when showCancelDlg is false or when onPreConn reports an existing
                // connection. In those cases the general WaitingDialog is used and no cancellation
                // can be seen.
                WaittingCancelDlg cancelDlg;

                @Override
                public void onException(int uCode) {

                }

                @Override
                public boolean onConnecting() {
                    if (cancelDlg != null) {
                        return cancelDlg.isCancel();
                    }
                    return false;
                }

                @Override
                public boolean onPreConn(boolean isConnected, boolean success) {
                    if (!isConnected) {
                        String text = context.getString(R.string.comm_con_wait_camera_network_switch);
                        if (showCancelDlg) {
                            cancelDlg = new WaittingCancelDlg(context, text, device);
                            cancelDlg.show(35);
                        } else {
                            WaitingDialog.createGeneralDialog(context, text).show(35);
                        }
                    } else {
                        NetworkUtils.isConnecting = false;
                        if (back != null) {
                            back.numCallBack(0, true);
                        }
                    }
                    return isConnected;
                }

                @Override
                public void onConnectResult(boolean success, boolean isShowDialog) {
                    // A user cancel wins over any result: it reports the listener's uCode with
                    // false, and no login is tried.
                    if (cancelDlg != null && cancelDlg.isCancel()) {
                        NetworkUtils.isConnecting = false;
                        if (back != null) {
                            back.numCallBack(getUCode(), false);
                        }
                        return;
                    }
                    // The network came up but the device is not logged in. The login runs in the
                    // background, and its completion is posted through the application's global UI
                    // handler, where the dialogs are dismissed and the callback runs.
                    if (!device.isConnected && success) {
                        new VRunnable("devMgr_connectToDev") {
                            int connectResult = -1;

                            @Override
                            protected void b() {
                                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NetworkUtils.isConnecting = false;
                                        if (back != null) {
                                            back.numCallBack(device.uCode, true);
                                        }
                                        if (cancelDlg != null) {
                                            cancelDlg.dismiss();
                                        } else {
                                            // Closes the general dialog shown when no cancellable
                                            // dialog was created.
                                            WaitingDialog.dismissGeneralDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void vrun() {
                                DeviceService devMgr = AppLib.getInstance().devMgr;
                                connectResult = devMgr.connectToDev(device, device.loginLevel, false);
                                if (connectResult == 8194) {
                                    AppLib.getInstance().devMgr.notifyMessage(264451, device);
                                } else if (connectResult == 1996488789) {
                                    VToast.makeShort(R.string.device_msg_login_rejectee);
                                }
                            }
                        }.start();
                    } else {
                        NetworkUtils.isConnecting = false;
                        if (back != null) {
                            // Success reports code 0. Failure reports the listener's uCode. Either
                            // way the flag is true, because the user did not cancel.
                            back.numCallBack(success ? 0 : getUCode(), true);
                        }
                        if (cancelDlg != null) {
                            cancelDlg.dismiss();
                        } else {
                            WaitingDialog.dismissGeneralDialog();
                        }
                        if (success) {
                            VLog.d(TAG, "notifyDeviceCheckUpdate dev.isConnected:" + device.isConnected + " isUserClickPlayBtn:" + CamerasFragment.isUserClickPlayBtn);
                            // The update tip is checked only after a play press or
                            // resume-triggered playback. Both flags are reset, so each such
                            // request triggers at most one check.
                            if (device.isConnected && (CamerasFragment.isUserClickPlayBtn || CamerasFragment.isOnresumePlay)) {
                                CamerasFragment.isUserClickPlayBtn = false;
                                CamerasFragment.isOnresumePlay = false;
                                if (AppLib.getInstance().updateMgr.isDeviceNedForUpdateTip(device)) {
                                    AppLib.getInstance().devMgr.notifyDeviceCheckUpdate(device);
                                }
                            }
                        } else {
                            // Android withholds Wi-Fi scan results while location services are
                            // off. An empty nearby list with location off therefore gets the
                            // location-service tip.
                            boolean gpsEnable = DeviceConnectUtils.checkLocServiceEnable(context);
                            if (!gpsEnable && netMgr.wifiHandler.getNearbyWifis().isEmpty()) {
                                VToast.makeLong(R.string.device_search_gps_service_tip_1);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resets loginLevel to 0 before delegating, and never asks for internet mode.
     */
    public static void doNetworkActivate(Context context, Device device, DlgCallBack back, boolean showCancelDlg) {
        device.loginLevel = 0;
        doNetworkActivate(context, device, back, false, showCancelDlg);
    }

    public static boolean isConnecting() {
        return isConnecting;
    }

    public static boolean isInternetConnected() {
        return AppLib.getInstance().phoneMgr.netMgr.isInternetConnected();
    }

    public static void showRelievePairingDialog(Context context, Device device) {
        // The format string gets the device name first and its SSID second.
        InfoSimpleDlg dlg = new InfoSimpleDlg(context, String.format(context.getString(R.string.connect_device_fail_info), device.getName(), device.ssid), 1);
        dlg.setTitle(R.string.connect_device_fail);
        dlg.setCancelBtnText(context.getString(R.string.comm_btn_cancel));
        dlg.setConfirmBtnText(context.getString(R.string.comm_connect));
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                boolean iSearch = context instanceof DeviceSearchActivity;
            }
        });
        dlg.show();
    }

    /**
     * Switches the phone to internet, tells the caller the outcome through VCallBack, and shows a
     * waiting dialog while the switch is in progress.
     */
    public static void doInternetActivate(Activity activity, VCallBack callBack) {
        doInternetActivate(new AbsNetworkConnectListener() {
            @Override
            public boolean onPreConn(boolean isFinish, boolean run) {
                // Already on internet: the result is reported immediately as success.
                if (isFinish) {
                    onConnectResult(true, run);
                } else {
                    // Where the Wi-Fi handling API is unsupported, the settings dialog takes over
                    // and receives callBack. Returning true ends the task's own handling.
                    if (DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
                        DialogUitls.showSettingInternetWiFiDialog(activity, callBack);
                        return true;
                    }
                    WaitingDialog.createGeneralDialog(activity, activity.getString(R.string.comm_con_wait_internet_switch)).show();
                }
                return isFinish;
            }

            @Override
            public void onConnectResult(boolean success, boolean canceled) {
                // Dismissed unconditionally, including when no waiting dialog was shown, as in the
                // already-finished case.
                WaitingDialog.dismissGeneralDialog();
                if (callBack != null) {
                    callBack.callBack(success);
                }
            }
        });
    }

}
