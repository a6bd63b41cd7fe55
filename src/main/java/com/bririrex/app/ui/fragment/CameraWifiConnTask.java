/*
 * Retry step run by a Timer for a CamerasFragment. It reads and writes that fragment's fields
 * directly. If the screen is shown and no connection is in progress, it takes the playing device
 * or else the last logged-in one. If that device's BSSID is missing from the nearby Wi-Fi list, it
 * starts a new scan. Once a recorded player error is at least 50 seconds old, it clears it and
 * reopens the play view on the UI thread.
 */
package com.bririrex.app.ui.fragment;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.NetworkUtils;

import java.util.TimerTask;

/**
 * 相机连接失败重试任务 
 */
class CameraWifiConnTask extends TimerTask{
    /**
     * Must be set before the task is scheduled; every step reads through it.
     */
    CamerasFragment owner;
    
    @Override
    public void run() {
        VLog.e("CamerasFragment","CameraWifiConnTimer*************************");
        VLog.v("CamerasFragment", "isShowing:"+owner.visible+" isVisible:"+owner.isVisible()+" isActivityShow:"+owner.mActivity.isActivityShow());
        //一直扫描wifi,直到连接成功或退出登录
        if(!owner.visible||!owner.isVisible()||!owner.mActivity.isActivityShow()) {
            return;
        }
        //连接目标wifi
        Device dev = owner.curPlayDev;
        if(dev==null) {
            dev = owner.devMgr.getLastLoginDev();
        }
        boolean isNearby = false;
        VLog.v("CamerasFragment", "dev:"+(dev==null)+" isConnecting:"+NetworkUtils.isConnecting());
        if(dev==null||NetworkUtils.isConnecting()){
            return;
        }
        for(WifiHandler.VWifi wifi:owner.phoneMgr.wifiHandler.getNearbyWifis()) {
            // Matches the device's stored bssid against each scanned BSSID; bssid is assumed
            // non-null here.
            if(dev.bssid.equals(wifi.BSSID)) {
                isNearby = true;
                break;
            }
        }
        VLog.v("CamerasFragment", "isNearby:"+isNearby);
        //设备不在附近，所以重新扫描一次
        if(!isNearby){
            owner.phoneMgr.wifiHandler.startScan();
            return;
        }
        
        //播放出错50秒后重新连接
        if(owner.mediaPlayerEncounteredErrorTime==0) {
            return;
        }
        // With an error recorded at time t, a run at t+30 s returns; the first run at t+50 s or
        // later goes on.
        if(System.currentTimeMillis() - owner.mediaPlayerEncounteredErrorTime < 50000) {
            return;
        }
        // Reset before posting, so one error leads to a single reconnect attempt.
        owner.mediaPlayerEncounteredErrorTime = 0;
        final Device d = dev;
        owner.uiHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Checked again on the UI thread, since the screen may have hidden between posting
                // and running.
                if(!owner.visible||!owner.isVisible()||!owner.mActivity.isActivityShow()) {
                    return;
                }
                owner.intoPlayView(d,null,false,false);
            }
        });
    }
    
}
