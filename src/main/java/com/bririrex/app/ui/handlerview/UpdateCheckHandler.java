/*
 * Checks whether the app or a device's firmware needs an update, prompts the user with an update
 * dialog, and sends a confirmed prompt to the matching update screen. Construction reads the
 * shared device and update managers and may show a one-time prompt for an app update. It then
 * registers this object for update-manager and device-manager messages and for device state and
 * update callbacks. Device callbacks, message arrivals and clicks on the content view all lead to
 * showConfirmUpdateDlg, mostly through Runnables posted to uiHandler. onResume and onPause gate
 * automatic prompts through isViewPageShow, and onDestroy undoes the registrations made in
 * initListener.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.DevVerConst;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.IDeviceUpdateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.update.model.UpdateInfo;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.UpdateActivity;
import com.bririrex.app.ui.activity.UpdateWarnActivity;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 版本升级信息检测
 * 
 */
public class UpdateCheckHandler extends AbsHandler implements View.OnClickListener, IMsgObserver, IDeviceStateListener,IDeviceUpdateListener{
    private final static String TAG = "UpdateCheckHandler";
    /**进度对话框显示时间*/
    private static final int DLG_SHOW_TIME  = 3*60;
    /**
     * The one update prompt this handler owns; showConfirmUpdateDlg builds no new one while it is
     * showing, and isShowUpdateDlg reports its state.
     */
    private InfoSimpleDlg updateInfo;

    /**
     * Set when doVersionCheck starts a refresh; the 459011 message shows a result only while this
     * is true, and clears it so each user-started check gets one result.
     */
    private boolean isUserOpt = false;
    private DeviceService devMgr;
    private UpdateMgr updateMgr;
    private View newestImg;
    private  boolean isViewPageShow = false; //UpadateCheckHandler 是否处于页面展示中。
    /**
     * Stays true only when no content view is given, because init clears it otherwise;
     * checkDevUpdate and the 262150 message prompt only while it is true.
     */
    private  boolean isCheckOnBg = true; 

    /**
     * Static, so it is shared by every instance: the app-update prompt in init appears at most
     * once per process, however many handlers are created.
     */
    private static boolean isAreadyForceShowOnBg=false;
    /**
     * Used here only to post Runnables from listener callbacks so that dialogs and badge changes
     * run on the handler's thread; destroyed in onDestroy.
     */
    private WeakHandler<UpdateCheckHandler> uiHandler = new WeakHandler<UpdateCheckHandler>(this) {
        public void handleMessage(Message msg) {
            int mtype = msg.what;

        };
    };

    public UpdateCheckHandler(Context context, View contentView) {
        super(context, contentView);

        // init reads contentView, so it must run after the superclass constructor.
        init();
    }

    private void init() {
        devMgr = AppLib.getInstance().devMgr;
        updateMgr = AppLib.getInstance().updateMgr;
        
        // With a content view this handler backs a clickable entry: clicks start a check,
        // automatic background prompts are turned off, and the badge shows whether any update
        // infos are pending.
        if(contentView != null){
            isCheckOnBg = false;
            contentView.setOnClickListener(this);
            
            newestImg = findViewById(R.id.personal_ver_new);
            
            if(newestImg != null){
                // The badge is visible exactly when allNeedDownInfos is non-empty; the 459009,
                // 459011 and 459266 messages apply the same rule again.
                newestImg.setVisibility(updateMgr.allNeedDownInfos.isEmpty()?View.GONE:View.VISIBLE);
            }
        }
        // The static flag is set before the dialog is shown, so a second handler created later
        // skips this block; the prompt also needs GlobalConfig to allow update dialogs and the app
        // itself to need an update.
        if(!isAreadyForceShowOnBg&&GlobalConfig.isSupportUpdateShowDlg()){
            if(updateMgr.appNeedUpdate()){
                isAreadyForceShowOnBg=true;
                showConfirmUpdateDlg(20,null);
            }
        }
        
        // Listeners are registered last, so no callback can reach this object before devMgr and
        // updateMgr are set.
        initListener();
        
    }
    private void initListener() {
        // secondListener is a single field, so assigning it here replaces whichever listener held
        // it before.
        devMgr.secondListener = this;
        devMgr.registerDeviceUpdateListener(this);
        // Every code registered here needs a matching case in msgArrival, which ignores any other
        // code.
        updateMgr.register(459009,this);
        updateMgr.register(459011,this);
        updateMgr.register(459266,this);
        devMgr.register(262150,this);
    }

    /**
     * Builds and shows the update prompt; a null device means an app-level prompt. It does nothing
     * when the update manager returns an empty message or when the previous prompt is still
     * showing, so prompts never stack. A positive delayTime uses the delayed show, and any other
     * value shows at once.
     */
    private void showConfirmUpdateDlg(int delayTime,Device device){
        VLog.i(TAG, "showConfirmUpdateDlg");
        String msg = updateMgr.getUpdateShowInfo(getString(R.string.about_update_no_des),device);
        if(StringUtils.isEmpty(msg)){
            return;
        }
        if (updateInfo!=null&&updateInfo.isShowing()) {
        	return;
        }

        // Since && binds tighter than ||, style 3 applies when (files are not ready and there is
        // no internet Wi-Fi) or when the device needs a forced-update tip; style 3 adds the hint
        // text and the resized dialog below.
        int dialogStyle = 1;
        //有升级版本，但是发现文件未下载，也弹窗提示升级。
        if(!updateMgr.isAllUpdateFileReady() && !appLib.isInternetWifiConnected()||
                isDeviceNedForUpdateTip(device)){
            dialogStyle = 3; 
        }
        updateInfo = new InfoSimpleDlg(context, msg, dialogStyle);
        updateInfo.setTileText(getString(R.string.about_update_info));
        updateInfo.setConfirmBtnText(getString(R.string.about_goto_update));
        updateInfo.setCancelBtnText(getString(R.string.about_after_update));
        updateInfo.setNoteText();
        if(dialogStyle==3){
            updateInfo.setHintText(getString(R.string.about_update_hint));
        }
        // For a forced update the cancel button is hidden and the back key cannot cancel, so
        // confirming is the only way out. The slave's info is checked second and wins when both
        // apply; if neither applies, a fixed fallback version string is shown.
        if(isDeviceNedForUpdateTip(device)){
            UpdateInfo info = null;
            if(device!=null && device.isNeedForceUpdate()&&updateMgr.isOnlyDevNedUpdate(device)){
                info = updateMgr.getDevUpdateInfo(device);
            }
            // When isAssociaParentSelf is true, getSlaveDev() is dereferenced, so a parent device
            // must always have a slave device.
            if(device!=null && device.isAssociaParentSelf() && device.getSlaveDev().isNeedForceUpdate()&&updateMgr.isOnlyDevNedUpdate(device.getSlaveDev())){
                info =updateMgr.getDevUpdateInfo(device.getSlaveDev());
            }
            String verion=info!=null?info.version:"v3.1.5.1";
            //belteTix force tips
            updateInfo.setCancelVisible(false);
            updateInfo.isBackCancel  =   false;
            updateInfo.setHintText(getString(R.string.about_update_force_update_info, "BelteTix M6/BelteTix M6C "+verion));

        }
        TextView msgView = updateInfo.getMsgTextView();
        msgView.setGravity(Gravity.CENTER_VERTICAL);
        // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX to avoid
        // scaling it twice.
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_size_14));
        updateInfo.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VLog.d(TAG," showConfirmUpdateDlg updateMgr.isAllUpdateFileReady()"+updateMgr.isAllUpdateFileReady());
                doGotoActivity(updateInfo);
            }
        });
        // Swapping for landscape keeps the dialog the same size in both orientations: 1080x1920
        // gives 864x864 (0.8*1080, 0.45*1920), and 1920x1080 gives 0.8*1080=864 by 0.45*1920=864.
        if(dialogStyle==3){
            DisplayMetrics outMetrics = context.getResources().getDisplayMetrics(); 
            int width = (int)(outMetrics.widthPixels * 0.8);
            int height = (int)(0.45 * outMetrics.heightPixels);
            //横屏时设置宽高颠倒
            if(outMetrics.widthPixels > outMetrics.heightPixels){
                width = (int)(outMetrics.heightPixels * 0.8);
                height = (int)(0.45 * outMetrics.widthPixels);
            }
            updateInfo.updateDialogSize(width, height);
        }
        if(delayTime>0){
            updateInfo.show(delayTime);
        }else{
            updateInfo.show();
        }

    }
    /**是否需要在更新页面增加友好提示*/
    private boolean isDeviceNedForUpdateTip(Device device){
        if(device!=null&& !device.isAssociated()&&device.isNeedForceUpdate()){
            if(updateMgr.isOnlyDevNedUpdate(device)){
                return true;
            }
        }
        if(device!=null&&device.isAssociaParentSelf()){
            if(device.isNeedForceUpdate()&&updateMgr.isOnlyDevNedUpdate(device) || device.getSlaveDev().isNeedForceUpdate()&&updateMgr.isOnlyDevNedUpdate(device.getSlaveDev())){
                return true;
            }
        }
        if(device!=null&&device.isAssociaChildSelf()){
            if(device.isNeedForceUpdate()&&updateMgr.isOnlyDevNedUpdate(device)){
                return true;
            }
        }
        return false;
    }

    /**
     * An app update takes priority and opens UpdateActivity in mode 0. Otherwise the nearby device
     * is looked up: if there is none, the prompt closes with a toast. Both device branches use
     * mode 1; they differ only in whether the SD-card warning screen comes first.
     */
    private void doGotoActivity(final InfoSimpleDlg updinfo){
        if(updateMgr.getAppUpdateInfo().isNeedUpdate){
            //App 升级
            Intent intent = new Intent(VApplication.getApplication().curActivity, UpdateActivity.class);
            intent.putExtra("extra_update_mode", 0);
            updinfo.dismiss();
            context.startActivity(intent);
        }else{
            Device device=findLastNearByDevice();
            if(device==null){
                updinfo.dismiss();
                VToast.makeShort(R.string.device_title_nearby_nofound_device);
                return ;
            }
            // Starts true when the device itself needs no update. For an associated parent, a
            // positive judgeDeviceNeedUpdate on itself or on associationdevList.get(0) sets it
            // false, which requires that list to be non-empty; for a child, only its own result
            // counts.
            boolean isUpdateEDog = false;
            isUpdateEDog=!updateMgr.isDeviceNeedUpdate(device);
            if(device.isAssociated()){
                isUpdateEDog=!updateMgr.isDeviceNeedUpdate(device);
                if(device.isAssociaParentSelf()&&(updateMgr.judgeDeviceNeedUpdate(device)||updateMgr.judgeDeviceNeedUpdate(device.associationdevList.get(0)))){
                    isUpdateEDog = false;
                }
                if(device.isAssociaChildSelf()&&updateMgr.judgeDeviceNeedUpdate(device)){
                    isUpdateEDog = false;
                }
            }
            VLog.d(TAG, "----isUpdateEDog---:"+isUpdateEDog);
            final Intent intent = new Intent(VApplication.getApplication().curActivity, UpdateActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);
            intent.putExtra("extra_bssid",device.bssid);
            if(isUpdateEDog){
                intent.putExtra("extra_update_mode", 1);
                updinfo.dismiss();
                context.startActivity(intent);
            } else {
                intent.putExtra("extra_update_mode", 1);
                // When this update formats the SD card, UpdateWarnActivity opens first and its
                // result decides the flow. Confirm closes the prompt and starts the update;
                // decline closes the prompt only when no forced tip applies, so a forced prompt
                // stays on screen. The callback is a static field, so each call replaces the
                // previous one.
                if(DevVerConst.isUpdateFormatSDCard(device)) {
                	final boolean hasTip = isDeviceNedForUpdateTip(device);
                	UpdateWarnActivity.userChooseCallBack = new VCallBack() {
                	    @Override
                	    public Object callBack(Object result) {
                	        boolean isConfirm = (Boolean) result;
                	        if(isConfirm) {
                	            updinfo.dismiss();
                	            context.startActivity(intent);
                	        } else {
                	            if(!hasTip)
                	            	updinfo.dismiss();
                	        }
                	        return null;
                	    }
                	};
                	final Intent intent1 = new Intent(VApplication.getApplication().curActivity, UpdateWarnActivity.class);
                    intent1.putExtra("action_warn_type", 1);
                	context.startActivity(intent1);
                } else {
                	updinfo.dismiss();
                    context.startActivity(intent);
                }
            }
        }
    }

    //返回同一型号，最近一次登入的设备
    private Device findLastNearByDevice() {
        List<Device> sameDevices = new ArrayList<Device>();
        List<Device> stores = new ArrayList<Device>();
        // Iteration runs over new lists filled from the managers, so the loops never walk the
        // managers' own list objects.
        stores.addAll(AppLib.getInstance().devMgr.getDevs());
        List<UpdateInfo> updateStores = new ArrayList<UpdateInfo>();
        updateStores.addAll(updateMgr.allNeedDownInfos);

        for (Device device : stores) {
            for (UpdateInfo updateInfo : updateStores) {
                boolean isSameDevice=false;
                if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD) {
                    isSameDevice = updateInfo.model.equalsIgnoreCase(device.updateSourceUrl);
                }else{
                    isSameDevice = updateInfo.model.equalsIgnoreCase(device.model)
                            || updateInfo.model.equalsIgnoreCase(device.eDogModel);
                }
                if (isSameDevice && (UpdateMgr.isLower(device.version, updateInfo.version)|| UpdateMgr.isLower(device.eDogVersion, updateInfo.version)|| device.eDogStatus==1)) {
                    if(device.isAssociaChildSelf()&&!judgeDevNearBy(device)){
                        device= device.getParentDev();
                    }
                    if(judgeDevNearBy(device)){
                        sameDevices.add(device);
                    }
                    break;
                }
            }

        }
        // Returns null when no nearby candidate exists; otherwise the first device with
        // isLastLogin, or the first candidate if none has it. For example, with A (not last login)
        // and B (last login) the result is B, and with neither flagged it is A.
        if (sameDevices.isEmpty())
            return null;

        Device lastDev = sameDevices.get(0);
        for (Device dev : sameDevices) {
            if(dev.isLastLogin){
                VLog.d(TAG, "lastDev dev:"+dev.toString());
                lastDev = dev;
                break;
            }
        }
        return lastDev;
    }

    /**
     * A device is nearby when its BSSID equals one in the wifiHandler's nearby list; device.bssid
     * must be non-null, because equals is called on it.
     */
    private boolean judgeDevNearBy(Device device){
        for (WifiHandler.VWifi wifi : appLib.wifiHandler.getNearbyWifis()) {
            if (device.bssid.equals(wifi.BSSID)) {
                return true;
            }
        }
        return false;
    }

    private boolean judgeDeviceEdogUpgrade(Device device){
        boolean isEdogNeedUpdate = false;
        VLog.d(TAG, " dev.eDogModel :"+device.eDogModel+"dev:"+device.toString()+" dev.eDogModel"+device.eDogModel);
        VLog.d(TAG, " updateMgr.allNeedDownInfos :"+updateMgr.allNeedDownInfos.toString());
        for (UpdateInfo updateInfo : updateMgr.allNeedDownInfos) {
            if ( updateInfo.model.equals(device.eDogModel) && UpdateMgr.isLower(device.eDogVersion, updateInfo.version)) {
                isEdogNeedUpdate = true;
            }
        }
        return isEdogNeedUpdate;
    }
/*-----------------------界面回调--------------------------*/

    @Override
    public void disconnected(Device device) {}

    @Override
    public void connected(Device device) {
        VLog.d(TAG, "connected device");
        checkDevUpdate(device);
    }

    @Override
    public void checkDeviceUpdate(Device device) {
        VLog.d(TAG,  "checkDeviceUpdates");
        checkDevUpdate(device);
    }

    /**
     * Prompts automatically only in background mode, while the page is shown, when the update
     * screen is not open and all update files are ready. The device must also need an update:
     * itself when unassociated or a child, and itself or its slave when a parent. The dialog is
     * posted to uiHandler.
     */
    private void checkDevUpdate(final Device dev) {
        VLog.d(TAG, "UpdateCheckHandler connected:isViewPageShow:"+isViewPageShow+" isCheckOnBg:"+isCheckOnBg);
        if(!isViewPageShow || !isCheckOnBg|| updateMgr.isOnUpdateActivity){
            return;
        }
        if(!updateMgr.isAllUpdateFileReady()) {
            VLog.d(TAG, "UpdateCheckHandler connected updateMgr.isAllUpdateFileReady():");
            return;
        }

        // Each of these checks covers one association case, so an associated device passes this
        // first check and is judged by the parent or child check below.
        if(!dev.isAssociated()&&!updateMgr.isDevNedUpdate(dev)){
            VLog.d(TAG, "UpdateCheckHandler connected !device.isAssociated():");
            return;
        }
        if(dev.isAssociaParentSelf()&&(!updateMgr.isDevNedUpdate(dev)&&!updateMgr.isDevNedUpdate(dev.getSlaveDev()))){
            VLog.d(TAG, "UpdateCheckHandler device.isAssociaParentSelf():");
            return;
        }
        if(dev.isAssociaChildSelf()&&!updateMgr.isDevNedUpdate(dev)){
            VLog.d(TAG, "UpdateCheckHandler connected device.isAssociaChildSelf():");
            return;
        }
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                showConfirmUpdateDlg(-1,dev);
            }
        });
    }

    @Override
    public void refreshUI() {

    }


    @Override
    public boolean msgArrival(int msgType, final Object obj) {
        // Each case posts its UI work to uiHandler; the method always returns false.
        switch (msgType) {
            case 459009:
              uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                      if (newestImg != null) {
                          newestImg.setVisibility(updateMgr.allNeedDownInfos.isEmpty() ? View.GONE
                                  : View.VISIBLE);
                      }
                  }
              });
                break;
            // obj is a Boolean result of the version check. Without a user-started check, only the
            // badge is refreshed. False shows a toast that the version is newest; true with
            // pending infos shows the prompt; true with none closes all dialogs and shows a
            // single-button "newest" dialog.
            case 459011:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newestImg != null) {
                            newestImg.setVisibility(updateMgr.allNeedDownInfos.isEmpty() ? View.GONE
                                    : View.VISIBLE);
                        }
                        if (!isUserOpt)
                            return;
                        isUserOpt = false;
                        WaitingDialog.dismissGeneralDialog();
                        boolean isUpdate = (Boolean) obj;
                        if (!isUpdate) {
                            VToast.makeLong(R.string.about_con_version_newest);
                        } else {
                            if (updateMgr.allNeedDownInfos.size() > 0) {
                                showConfirmUpdateDlg(-1,null);
                            } else {
                                VDialog.dismissAll();
                                final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(context,
                                        getString(R.string.about_con_version_newest));
                                dlg.setCancelVisible(false);
                                dlg.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                    }
                                });
                                dlg.show();
                            }
                        }
                    }
                });
                break;
            // obj is a Boolean success flag: failure shows a network-error toast, and success
            // prompts only when infos are pending but not all update files are ready.
            case 459266:
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newestImg != null) {
                            newestImg.setVisibility(updateMgr.allNeedDownInfos.isEmpty() ? View.GONE
                                    : View.VISIBLE);
                        }
                        boolean isSuc = (Boolean) obj;
                        if (!isSuc) {
                            VToast.makeLong(R.string.svr_network_err);
                        } else {
                            if (updateMgr.allNeedDownInfos.size() > 0&&!updateMgr.isAllUpdateFileReady()) {
                                showConfirmUpdateDlg(-1,null);
                            }
                        }
                    }
                });
                break;
            // obj is cast to Device; a prompt appears only in background mode and only when its
            // eDogStatus is 1.
            case 262150:{
                final Device device = (Device)obj;
                if(isCheckOnBg&&device.eDogStatus == 1) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showConfirmUpdateDlg(-1,device);
                        }
                    });
                }
                break;
            }
        }
        return false;
    }

    /**
     * The update code for the current device is computed in the background, and onPostExecute
     * handles the result. -1 shows the prompt; 1 clears the list and shows the "newest" dialog; 0
     * and 2 clear the list and start a fresh version check; any other code does nothing.
     */
    @Override
    public void onClick(View v) {
        if (updateMgr.allNeedDownInfos == null) {
            return;
        }
        // infos refers to the manager's own list, so infos.clear() empties
        // updateMgr.allNeedDownInfos itself.
        final List<UpdateInfo> infos = updateMgr.allNeedDownInfos;
        SystemUtils.asyncTaskExec(new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                int returnCode = -1;
                returnCode = updateMgr.checkDeviceNowUpdateCode(devMgr.getCurConnectDev());
                return returnCode;
            };

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                VLog.i(TAG, "code = " + result);
                switch ((Integer) result) {
                    case -1:
                        showConfirmUpdateDlg(-1,AppLib.getInstance().devMgr.getCurConnectDev());
                        break;
                    case 1:
                        VDialog.dismissAll();
                        infos.clear();
                        final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(context,
                                getString(R.string.about_con_version_newest));
                        dlg.setCancelVisible(false);
                        dlg.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                            }
                        });
                        dlg.show();
                        break;
                    case 0:
                    case 2:
                        infos.clear();
                        doVersionCheck();
                        break;
                }
            };
        });

    }

    /**
     * Makes sure the internet is reachable before asking the update manager to refresh all version
     * info. onPreConn starts the refresh at once when already connected, otherwise shows a
     * waiting-for-switch message, and in both cases shows the waiting dialog. When the connection
     * fails, the Wi-Fi settings dialog's callback runs doVersionCheck again.
     */
    public void doVersionCheck() {
        appLib.startInternetConnectTask(new NetworkConnectListener() {

            @Override
            public void onConnectResult(boolean success, boolean isInterConnect) {
                if (!success) {
                    WaitingDialog.dismissGeneralDialog();
                    // The cast requires context to be an Activity whenever the connection fails.
                    DialogUitls.showSettingInternetWiFiDialog((Activity) context,
                            new com.bririrex.app.sdk.utils.VCallBack() {
                                @Override
                                public Object callBack(Object param1) {
                                    doVersionCheck();
                                    return null;
                                }
                            });
                } else {
                    // Setting isUserOpt before the refresh lets the resulting 459011 message
                    // dismiss the waiting dialog and show the outcome.
                    isUserOpt = true;
                    updateMgr.asynUpdateAllUpdateVerInfo();
                    WaitingDialog.updateGeneralDialogText(getString(R.string.about_con_version_check));
                }
            }

            @Override
            public void onException(int code) {
            }

            @Override
            public boolean onPreConn(boolean success, boolean isInterConnect) {
                String showMsg = getString(R.string.about_con_version_check);
                if (success) {
                    isUserOpt = true;
                    updateMgr.asynUpdateAllUpdateVerInfo();
                } else {
                    showMsg = getString(R.string.comm_con_wait_internet_switch);
                }
                // All other dialogs are closed first, so the waiting dialog is the only one on
                // screen during the check.
                VDialog.dismissAll();
                WaitingDialog.createGeneralDialog(context, showMsg).show(DLG_SHOW_TIME);
                return success;
            }

            @Override
            public boolean onConnecting() {
                return false;
            }
        });
    }
	
    /**
     * True only when a prompt has been built and is still showing.
     */
    public boolean isShowUpdateDlg(){
    	if(updateInfo != null){
    		return updateInfo.isShowing();
    	}
    	return false;
    }
    
/*-----------------页面生命周期回调--------------------------*/
    
    @Override
    public void onPause() {
        // Clearing this stops checkDevUpdate from prompting while the page is hidden; onResume
        // sets it again.
        isViewPageShow = false;
    }

    @Override
    public void onResume() {
        isViewPageShow = true;
    }

    @Override
    public void onDestroy() {
        // Undoes every registration made in initListener and destroys uiHandler, so this must be
        // the last call on the handler.
        updateMgr.unRegister(this);
        devMgr.unRegister(this);
        devMgr.unRegisterDeviceStateListener(this);
        devMgr.unRegisterDeviceUpdateListener(this);
        uiHandler.destroy();
    }
    
}
