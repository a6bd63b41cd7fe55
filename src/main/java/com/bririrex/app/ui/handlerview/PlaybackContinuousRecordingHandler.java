/*
 * Shows a tip dialog about discontinuous recording when the device manager delivers a message for
 * this observer. The constructor registers the observer, and msgArrival posts to the app's UI
 * handler, which calls showDialog unless destroy has already run. showDialog shows the dialog only
 * while the device's showDiscontinuousRecordingTip flag is set, and clears that flag as it shows.
 * The Callback hears when the dialog opens and when its confirm button closes it. destroy
 * dismisses any open dialog and unregisters the observer.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

public class PlaybackContinuousRecordingHandler implements IMsgObserver {
    private final Context context;
    private final Device device;
    private Callback callback;
    private InfoSimpleDlg infoSimpleDlg;
    /**
     * Written by destroy and read inside the posted runnable; volatile makes the write visible to
     * whichever thread runs that runnable.
     */
    private volatile boolean destroyed;

    public PlaybackContinuousRecordingHandler(Context context, Device device,Callback callback) {
        this.context = context;
        this.device = device;
        this.callback= callback;
        // any message arriving for this id shows the tip dialog
        AppLib.getInstance().devMgr.register(265488, this);
    }

    public void destroy() {
        destroyed = true;
        if (infoSimpleDlg != null) {
            infoSimpleDlg.dismiss();
        }
        AppLib.getInstance().devMgr.unRegister(this);
    }

    public boolean isNeedShow() {
        return  device.showDiscontinuousRecordingTip;
    }

    @Override
    public boolean msgArrival(int msgId, Object obj1) {
        VApplication.getApplication().globalUiHanlder.post(new VRunnable("DEVICE_SWITCH_LANGUAGE_SUCCESS_tip") {
            @Override
            public void vrun() {
                // Checked when the runnable runs, so a message that arrived just before destroy
                // shows nothing afterwards.
                if (destroyed) {
                    return;
                }
                showDialog();
            }
        });
        return false;
    }

    public void showDialog() {
        if (!isNeedShow()) {
            return;
        }
        if (callback != null) {
            callback.onDialogShow();
        }
        // Closes any earlier dialog before the field is replaced.
        if (infoSimpleDlg != null) {
            infoSimpleDlg.dismiss();
        }

        // Cleared before showing, so later messages stop at isNeedShow.
        device.showDiscontinuousRecordingTip = false;
        infoSimpleDlg = DialogUitls.createConfirmDlg(context, context.getString(R.string.tip_discontinuous_recording_force_switch));
        infoSimpleDlg.setCancelVisible(false);
        infoSimpleDlg.setConfirmBtnText(context.getString(R.string.comm_btn_confirm1));
        infoSimpleDlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoSimpleDlg.dismiss();
                if (callback != null) {
                    callback.onDialogHide();
                }
            }
        });
        infoSimpleDlg.show();
    }

    public interface Callback {
        void onDialogShow();

        void onDialogHide();
    }
}
