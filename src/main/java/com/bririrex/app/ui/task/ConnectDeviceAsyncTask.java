/*
 * Joins a device's Wi-Fi access point in the background, finds the device on that network and
 * starts connecting to it, then reports the outcome on the UI thread. onPreExecute must run first
 * because it creates the waiting dialog. doInBackground polls that dialog for cancellation and
 * updates its text. onResult reads the same dialog and the device field that the background step
 * sets. The background step returns an integer code: 0 opens the live player, some other codes
 * pick a specific message, and a cancelled dialog makes onResult show nothing.
 */
package com.bririrex.app.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.widget.WAysnTask;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;

import java.util.List;

public class ConnectDeviceAsyncTask extends WAysnTask<Context>{

    private static final String TAG = "ConnectDeviceAsyncTask";
    private final WifiHandler.VWifi wifi;
    private Device device;
    protected PhoneMgr phoneMgr;
    protected NetworkMgr networkMgr;
    //等待加载对话框
    private WaittingCancelDlg mWaitingDialog;
    //连接超时 10s
    private static final int CONNECT_TIME_OUT = 10*1000;

    /**
     * Takes the shared PhoneMgr and its NetworkMgr from the AppLib singleton. The wifi argument
     * supplies the SSID, BSSID and password used in every later step.
     */
    public ConnectDeviceAsyncTask(Context t, final WifiHandler.VWifi wifi) {
        super(t);
        this.wifi = wifi;
        phoneMgr = AppLib.getInstance().phoneMgr;
        networkMgr  = phoneMgr.netMgr;
    }
    private String getString(int id){
        return getT().getString(id);
    }

    @Override
    protected Integer doInBackground(Object... t) {
        Integer rstCode;
        try {
            //先保存相关的wifi信息
            phoneMgr.setTempDeviceWifiInfo(wifi.BSSID, wifi.SSID);
            networkMgr.wifiHandler.connectToWifi(wifi.SSID, wifi.wifiPwd, wifi.BSSID);
            boolean isConn = false;
            long nst = System.currentTimeMillis();
            String ipAddr = NetworkContast.VYOU_DFT_IPADDR;
            // Camera SSIDs are probed at the default address from NetworkContast. Any other SSID
            // is probed at a fixed alternate address.
            if(!VerConstant.isCameraWifi(wifi.SSID)) {
                ipAddr = "192.168.1.254";
            }
            // Polls every 500 ms while less than CONNECT_TIME_OUT has elapsed, so about 20
            // attempts. Cancelling the dialog ends the loop early with 65801.
            for(int i=1; System.currentTimeMillis()-nst < CONNECT_TIME_OUT;i++) {
                if(mWaitingDialog.isCancel()) {
                    return 65801;
                }
                if(i%6 == 0) {//每3s 重新发连接wifi请求一次
                    networkMgr.wifiHandler.weakConnToWifi(wifi.SSID);
                }
                if(networkMgr.wifiHandler.isCameraWifiOk(wifi.SSID, 0, ipAddr)) {
                    VLog.v(TAG, "connect to ap "+wifi.SSID+" success.");
                    isConn = true;
                    break;
                }
                TimeUtils.sleep(500);
            }
            // Checked again because a cancel can land during the last sleep, after the loop has
            // ended by timeout or success.
            if(mWaitingDialog.isCancel()) {
                return 65801;
            }
            if(!isConn) {
                // On timeout the code comes from the current Wi-Fi state: still authenticating,
                // still obtaining an address, access point not nearby, or otherwise a general
                // failure.
                NetworkInfo.DetailedState curState = networkMgr.getCurrentWifiState();
                if(curState == NetworkInfo.DetailedState.AUTHENTICATING) {
                    rstCode = 65793;
                } else if(curState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    rstCode = 65795;
                } else if(!networkMgr.wifiHandler.isNearby(wifi.SSID)) {
                    rstCode = 65797;
                } else {
                    rstCode =  65796;
                }
                return rstCode;
            }
            TimeUtils.sleep(300);
            mWaitingDialog.updateContentText(getString(R.string.device_con_connect_device));
            // Searches the newly joined network. An empty result returns the same code as an
            // access point that is not nearby.
            List<Device> devs = networkMgr.searchDevice(false,wifi);
            if(mWaitingDialog.isCancel()) {
                return 65801;
            }
            if(devs.isEmpty()) {
                return 65797;
            }

            //连接设备期间禁用取消
            mWaitingDialog.setCancelButtonEnable(false);
            device = devs.get(0);
            //断开当前已连接的设备
            AppLib.getInstance().devMgr.deviceDisconnected(AppLib.getInstance().devMgr.getCurConnectDev());
            device.macAddr = device.bssid = wifi.BSSID;
            device.wifiPwd = wifi.wifiPwd;
            device.ssid = wifi.SSID;
            IOVWifiUtils.getThirdPartyWifi(device);
            device.isFistConnect = true;
            AppLib.getInstance().devMgr.connectToDevWhenAdd(device);
            // The device's uCode becomes the result, so onResult treats the connection as
            // successful only when uCode is 0.
            return device.uCode;

        }catch (Exception e) {
            VLog.e(TAG, e);
        }
        return 131585;
    }

    @Override
    protected void onPreExecute() {
        final Context context = getT();
        if(context == null) {
            return;
        }
        mWaitingDialog = new WaittingCancelDlg(context, context.getString(R.string.device_con_network_init));
        mWaitingDialog.show(35);
        mWaitingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });
    }

    @Override
    protected void onResult(Object object) {
        Integer rstCode = (Integer)object;
        VLog.v(TAG, "rstCode: "+rstCode+"   isCancel: "+mWaitingDialog.isCancel());
        // A cancelled dialog suppresses all feedback, whatever the code.
        if(mWaitingDialog.isCancel()) {
            return;
        }
        mWaitingDialog.dismiss();
        if(rstCode == 0) {
            if(getT() != null) {
                VToast.makeLong(R.string.device_add_success);
                VLog.v(TAG, "intoPlayView ,device uuid : "+device.devUuid + "  bssid:" +device.bssid);
                // Opens the live player with the connected device's uuid and bssid.
                // FLAG_ACTIVITY_SINGLE_TOP reuses an instance that is already on top of the stack.
                Intent intent = new Intent(getT(), LivePlayerActivity.class);
                intent.putExtra("extra_uuid", device.getCurConnectDev().devUuid);//，需要uuid
                intent.putExtra("extra_bssid", device.getCurConnectDev().bssid);//，需要BSSID
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getT().startActivity(intent);
            }
            return;
        }
        // Codes not matched below keep the generic failure text.
        String errorStr = getString(R.string.device_add_fail);
        if(rstCode == 131842){
            errorStr = getString(R.string.device_add_unsupport);
        }
        //wifi 密码错误
        else if(rstCode == 65794){
            errorStr = getString(R.string.wifi_pwd_error);
        }
        else if(rstCode == 131332){
            errorStr = getString(R.string.device_msg_login_rejectee);
        }
        else if(rstCode == 131841){
            errorStr = getString(R.string.device_msg_login_illegal);
        }
        //接入用户超过上限
        else if(rstCode == 131334){
            errorStr = getString(R.string.device_msg_login_over_num);
        }
        // In verbose-log mode the raw code is added in hex, so 65794 shows as "(0x10102)".
        if(GlobalConfig.IS_PRINTF_VLOG_MODE) {
            errorStr += "(0x"+Integer.toHexString(rstCode).toString()+")";
        }
        VToast.makeLong(errorStr);
    }
}
