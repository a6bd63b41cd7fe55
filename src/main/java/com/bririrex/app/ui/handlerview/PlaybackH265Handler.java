/*
 * Gives H.265 codec advice for one device, based on the phone's decode support and the device's
 * current video_codec. checkAndSettingH265Dialog offers to switch to h265, and its confirm button
 * calls openH265, whose task saves the codec and reports through H265Callback.
 * checkCloseH265Dialog shows a warning instead when the device first connects already on codec 1
 * and the phone reports SF_DECODE. Both methods share mH265SettingDialog and mark the device's
 * isH265AdviceOpen flag, so each bails out while a dialog object is held. destroy sets isFinish to
 * block further offers and closes a showing dialog.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

public class PlaybackH265Handler {
    private H265Callback callback;
    private Device device;
    private InfoSimpleDlg mH265SettingDialog;
    private boolean isCheckUpdate;
    private boolean isFinish = false;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private final static boolean IS_MUST_SHOW = false;

    public PlaybackH265Handler(Device device, boolean isCheckUpdate, H265Callback callback) {
        this.device = device;
        this.isCheckUpdate = isCheckUpdate;
        this.callback = callback;
    }

    private void closeH265SettingDialog() {
        // The field is cleared only when the dialog is showing; the confirm handlers dismiss
        // without clearing it, so after one dialog neither check method shows another from this
        // instance.
        if (mH265SettingDialog != null && mH265SettingDialog.isShowing()) {
            mH265SettingDialog.dismiss();
            mH265SettingDialog = null;
        }
    }

    private void openH265() {
        new VTask() {
            @Override
            protected Object doBackground(Object param) {
                GeneralParam setParam = new GeneralParam();
                setParam.strParam.put("video_codec", "h265");
                // The device's faultNo is passed to doPost, where 0 counts as success.
                return AppLib.getInstance().devMgr.generalSaveParams(device, setParam).faultNo;
            }

            @Override
            protected void doPost(Object result) {
                // instanceof already rules out null, so any non-Integer result is ignored without
                // a message.
                if (null != result && result instanceof Integer) {
                    int retVal = ((Integer) result).intValue();
                    if (retVal == 0) {
                        // Mirrors the saved value locally, so isOpenH265 and isNeedShow see codec
                        // 1 without asking the device again.
                        device.params.video_codec = 1;
                        if (callback != null) {
                            callback.onConfigH265(true);
                        }
                    } else {
                        VToast.makeShort(R.string.comm_msg_set_failed);
                    }
                }
            }

        };
    }

    public void checkAndSettingH265Dialog(Activity activity) {
        if (!isNeedShow()) {
            return;
        }
        if (mH265SettingDialog != null) {
            return;
        }
        // Set before showing, so isNeedShow returns false from now on whether the user confirms or
        // not.
        device.isH265AdviceOpen = true;
        mH265SettingDialog = DialogUitls.createConfirmDlg2(activity, activity.getString(R.string.h265_dialog_content));
        mH265SettingDialog.setConfirmBtnText(activity.getString(R.string.h265_dialog_confirm_text));
        mH265SettingDialog.setCancelBtnText(activity.getString(R.string.h265_dialog_cancel_text));
        mH265SettingDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mH265SettingDialog.dismiss();
                openH265();
            }
        });
        mH265SettingDialog.show();
    }

    public void checkCloseH265Dialog(Activity activity) {

        if (!isNeedClose()) {
            return;
        }
        if (mH265SettingDialog != null) {
            return;
        }
        device.isH265AdviceOpen = true;
        // Clearing the first-connect flag makes isNeedClose return false from now on.
        device.isFistConnect = false;
        mH265SettingDialog = DialogUitls.createConfirmDlg2(activity, activity.getString(R.string.h265_warn_text));
        mH265SettingDialog.setConfirmBtnText(activity.getString(R.string.comm_btn_confirm1));
        mH265SettingDialog.setCancelVisible(false);
        mH265SettingDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mH265SettingDialog.dismiss();
            }
        });
        mH265SettingDialog.show();

    }

    public void destroy() {
        isFinish = true;
        closeH265SettingDialog();
    }


    /**
     * True only on first connect, with no advice yet, a device on codec 1, and a phone reporting
     * SF_DECODE; each check returns early in that order.
     */
    public boolean isNeedClose() {
        if (!device.isFistConnect) {
            return false;
        }

        if (device.isH265AdviceOpen) {
            return false;
        }

        if (device.params.video_codec != 1) {
            return false;
        }

        return PhoneMgr.supportHardDecode == PhoneMgr.SF_DECODE;
    }

    /**
     * Needs an unfinished handler, no earlier advice, and a phone reporting HD_DECODE; then codec
     * 0 or -1 gives false, codec 1 also marks the advice done, and any other value, e.g. 2, gives
     * true.
     */
    public boolean isNeedShow() {

        if (isFinish) {
            return false;
        }

        if (device.isH265AdviceOpen) {
            return false;
        }

        if (PhoneMgr.supportHardDecode != PhoneMgr.HD_DECODE) {
            return false;
        }

        int curVideoV = device.params.video_codec;
        if (curVideoV == 0 || curVideoV == -1) {
            return false;
        } else if (curVideoV == 1) {
            device.isH265AdviceOpen = true;
            return false;
        }
        return true;
    }

    public boolean isOpenH265() {
        return device.params.video_codec == 1;
    }


    /**
     * Caller-supplied hooks; onConfigH265(true) is called after the device accepts the h265
     * setting.
     */
    public abstract static class H265Callback {
        public abstract String getPlaybackUrl();

        public abstract boolean isPreview();

        public abstract void onConfigH265(boolean isSuc);
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
