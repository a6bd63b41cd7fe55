/*
 * Cancellable waiting dialog that sends its show, dismiss, text and button changes through a
 * main-looper Handler, so any thread may call them. Each instance registers with devMgr for three
 * message codes, and all three end in setManualCancel. setManualCancel acts only once: it sets
 * isCancel, disables the cancel view, and posts onCancel (empty here) followed by dismiss. dismiss
 * unregisters the observer, so device messages stop once the dialog closes.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.OsUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * 等待可取消对话框
 *
 */

public class WaittingCancelDlg extends VDialog implements IMsgObserver {
    private TextView  cancel,text;

    /** 是否已经取消，手动点击了取消按钮*/
    private boolean isCancel;
    private DisplayMetrics dm;
    
 
    
    /**
     * Codes used by uiHandler's switch, one per UI action posted from other threads.
     */
    private static final int UPATE_TEXT = 0;
    
    private static final int DISMISS_DLG = 2;
    private static final int SHOW_DLG = 3;
    private static final int SHOW_TIME_DLG = 4;
    private static final int UPATE_BUTTON = 1;
    /** 需要连接的设备信息 **/
    private Device device;
    /**
     * Bound to the main looper, so every message and Runnable here touches views on the UI thread
     * whatever thread posted it.
     */
    private  Handler       uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPATE_TEXT:
                    text.setText((String)msg.obj);
                    break;
                case DISMISS_DLG:
                    // Calls the superclass dismiss rather than the override below, so the devMgr
                    // unregister already done by the caller is not repeated.
                    WaittingCancelDlg.super.dismiss();
                    break;
                case SHOW_DLG:
                    // Same order as the main-thread branch of show(): dismissDialog with the
                    // shared tag first, then the real show.
                    dismissDialog("waiting_cancel_dlg");
                    WaittingCancelDlg.super.show();
                    break;
                case SHOW_TIME_DLG:
                    dismissDialog("waiting_cancel_dlg");
                    // arg1 carries the showTimeMs value packed in show(int).
                    WaittingCancelDlg.super.show(msg.arg1);
                    break;
                case UPATE_BUTTON:
                    // obj is the Boolean boxed by setCancelButtonEnable; only clickability
                    // changes, and the view stays visible.
                    boolean enabled = (Boolean)msg.obj;
                    cancel.setClickable(enabled);
                default:
                    break;
            }
        };
    };
  
    /**
     * Construct a WaittingCancelDlg
     * @param context the context which the dialog show in
     * @param content such as "连接设备"
     */
    public WaittingCancelDlg(Context context, String content) {
        // This constructor leaves device null, so the 143412 and 132354 paths pass null on.
        super(context, "waiting_cancel_dlg");
        dm = context.getResources().getDisplayMetrics();
        View root = VViewInflate.inflate(context,GlobalConfig.isCarVersion()?R.layout.widget_dialog_waiting_cancel_car:R.layout.widget_dialog_waiting_cancel, null);
        // Portrait uses 60% of the width and 40% of the height; in landscape the screen sides are
        // swapped so the shape stays the same. On a 1920x1080 landscape screen that gives 648x768,
        // and the car version replaces it with 480x518.
        int width = (int) (dm.widthPixels * 0.6);
        int height = (int) (dm.heightPixels * 0.4);
        if (dm.widthPixels > dm.heightPixels) {
            width = (int) (dm.heightPixels * 0.6);
            height = (int) (dm.widthPixels * 0.4);
            if (GlobalConfig.isCarVersion()) {
                width = (int) (dm.widthPixels * 0.25);
                height = (int) (dm.heightPixels * 0.48);
            }
        }
        this.setContentView(root, new ViewGroup.LayoutParams(width, height));
        setWindowWrapCenter();
        cancel = (TextView) this.findViewById(R.id.cancel_btn);
        text = (TextView) this.findViewById(R.id.waitting_text);
        text.setText(content);
        initListen();
    }

    private void initListen() {
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setManualCancel();
            }
        });
        // Registered per instance and removed only in dismiss, so a dialog that is never dismissed
        // keeps receiving these codes.
        AppLib.getInstance().devMgr.register(143413,this);
        AppLib.getInstance().devMgr.register(143412,this);
        AppLib.getInstance().devMgr.register(132354,this);
    }

    @Override
    public void dismiss() {
        // Unregistering below runs straight away on the calling thread, even when the dismiss
        // itself is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.dismiss();
        } else {
            Message msg = uiHandler.obtainMessage(DISMISS_DLG);
            uiHandler.sendMessage(msg);
        }
        AppLib.getInstance().devMgr.unRegister(this);
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void onCancel(){}


    @Override
    public boolean msgArrival(int msg, Object obj) {
        switch (msg) {
            case 143413:
                // setManualCancel already posts its work to the main thread, so this code needs no
                // extra posting.
                setManualCancel();
                break;
            case 143412:
                VLog.i("VDialog","GO_TO_SYSTEM_WIFI_SETTING_CONNECT");
                // Posted because it touches the current activity and opens a dialog, which must
                // happen on the main thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setManualCancel();
                        if (VApplication.getApplication().curActivity instanceof DeviceSearchActivity){
                            ((DeviceSearchActivity)VApplication.getApplication().curActivity).saveWifiSystemConnected();
                        }
                        DeviceConnectUtils.showSettingWiFiDialog(VApplication.getApplication().curActivity,"",device);
                    }
                });
                break;
            case 132354:
                VLog.i("VDialog","PHONE_WIFI_CONNECTED_ERROR_AUTHENTICATING ");
                // Unlike 143412, this branch builds and shows InfoSimpleDlg on the thread that
                // delivered the message.
                setManualCancel();
                if(VApplication.getApplication().curActivity instanceof DeviceSearchActivity){
                    // Only a confirm button labelled reinput is shown, and it just closes the
                    // dialog.
                    InfoSimpleDlg infoDialog = new InfoSimpleDlg(getContext(), getContext().getString(R.string.wifi_pwd_error), 0);
                    infoDialog.setCancelVisible(false);
                    infoDialog.setConfirmBtnText(getContext().getString(R.string.reinput));
                    infoDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            infoDialog.dismiss();
                        }
                    });
                    infoDialog.show();
                    if (OsUtils.isHarmonyVersion4Last()) {
                        // Sent only when OsUtils.isHarmonyVersion4Last() returns true, after the
                        // password-error dialog is shown.
                        AppLib.getInstance().devMgr.notifyMessage(132356,device);
                    }
                }else {
                    //以提示升级失败的
                    VToast.makeLong(VApplication.getApplication().curActivity.getResources().getStringArray(R.array.update_failed_for_conn)[1]);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Set the cancel button enable or not
     * @param enbale  if true the button cancel will be clickable;else unclickable;
     */
    public void setCancelButtonEnable(boolean enbale) {
        // Always posted, even from the main thread, so the change applies after the current
        // message finishes.
        Message msg = uiHandler.obtainMessage(UPATE_BUTTON,enbale);
        uiHandler.sendMessage(msg);
    }

    /**
     * set manual cancel
     */
    public void setManualCancel() {
        // isCancel is never reset, so only the first call through the button or a device code does
        // anything; later calls return at once. onCancel runs before dismiss within the same
        // posted Runnable.
        if (!this.isCancel) {
            this.isCancel = true;
            setCancelButtonEnable(false);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    WaittingCancelDlg.this.onCancel();
                    WaittingCancelDlg.this.dismiss();
                }
            });
        }
    }


    @Override
    public void show() {
        // On the main thread the dialog shows directly; from any other thread SHOW_DLG repeats the
        // same steps on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissDialog("waiting_cancel_dlg");
            super.show();
        }else {
            Message msg = uiHandler.obtainMessage(SHOW_DLG);
            uiHandler.sendMessage(msg);
        }

    }
    /**
     * Updata the content text
     * @param content the describe text 
     */
public void updateContentText(String content) {
        // Always posted, so text updates are applied in the order they were sent.
        Message msg = uiHandler.obtainMessage(UPATE_TEXT,content);
        uiHandler.sendMessage(msg);   
}
    
    @Override
    public void show(int showTimeMs) {
        // Same split as show(), with the duration carried in arg1 when posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissDialog("waiting_cancel_dlg");
            super.show(showTimeMs);
        }else {
            Message msg = uiHandler.obtainMessage(SHOW_TIME_DLG);
            msg.arg1 = showTimeMs;
            uiHandler.sendMessage(msg);
        }
    }
    /**
     * Construct a WaittingCancelDlg
     * @param context the context which the dialog show in
     * @param content such as "连接设备"
     * @param device 用于标识是哪个设备
     */
    public WaittingCancelDlg(Context context, String content,Device device) {
        // Same layout and sizing as the other constructor, but stores device first so the Wi-Fi
        // setting dialog and the 132356 notice get a device.
        super(context, "waiting_cancel_dlg");
        this.device = device;
        dm = context.getResources().getDisplayMetrics();
        View root = VViewInflate.inflate(context,
                GlobalConfig.isCarVersion() ? R.layout.widget_dialog_waiting_cancel_car : R.layout.widget_dialog_waiting_cancel, null);
        int width = (int) (dm.widthPixels * 0.6);
        int height = (int) (dm.heightPixels * 0.4);
        if (dm.widthPixels > dm.heightPixels) {
            width = (int) (dm.heightPixels * 0.6);
            height = (int) (dm.widthPixels * 0.4);
            if (GlobalConfig.isCarVersion()) {
                width = (int) (dm.widthPixels * 0.25);
                height = (int) (dm.heightPixels * 0.48);
            }
        }
        this.setContentView(root, new ViewGroup.LayoutParams(width, height));
        setWindowWrapCenter();
        cancel = (TextView) this.findViewById(R.id.cancel_btn);
        text = (TextView) this.findViewById(R.id.waitting_text);
        text.setText(content);
        initListen();
    }

}
