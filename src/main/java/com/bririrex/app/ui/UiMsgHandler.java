/*
 * Listens for global messages from the app's phone, device, alarm, track, push and call services
 * and turns them into toasts, dialogs and a call-answer prompt on the current activity. The
 * constructor takes each service from AppLib and registers this object for a fixed set of message
 * ids, and onDestroy removes it from those same services. msgArrival switches on the id: some
 * cases post a dialog to the global UI handler, and others set a toast text that is shown once
 * after the switch. Incoming call requests are queued in callRequestList while a single answer
 * dialog is open. The agree or reject button answers every queued request at once, and dismissing
 * that dialog empties the queue.
 */
package com.bririrex.app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.gpsmgr.service.TrackService;
import com.bririrex.app.sdk.bz.livemgr.service.LiveVideoService;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.CallRequestMsg;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.ShareCameraStopDialog;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * ui层全局消息处理
 *
 */
public class UiMsgHandler implements IMsgObserver {
    private static final String TAG = "UiMsgHandler";

    /**
     * Used both as the notification id given to notify and as the badge number, so each new alarm
     * notification replaces the previous one that has the same id.
     */
    private static final int NOTIFICATION_FLAG = 1;

    private LocalResService localResMgr;
    private PhoneMgr phoneMgr;
    private DeviceService devMgr;
    private LiveVideoService liveMgr;
    private AlarmService alarmMgr;
    private TrackService trackMgr;
    private VPushService pushMgr;
    private Context context;
    /**
     * The agree and reject click handlers synchronize on this while they start their background
     * task; the lock covers only the start, not the task's run.
     */
    private Object lock = new Object();

    /**
     * Passed as the seconds argument to the answer dialog's show(int) each time a call prompt
     * opens.
     */
    private int timeOut = 15;
    /**
     * The dialog is created once and then reused, while the view fields below are re-inflated for
     * every new prompt by initVodAnswerView.
     */
    private VDialog vodAnswerDialog;
    private View vodAnswerInfoView;
    private EmojiconTextView vodNickname;
    private CircleNetworkImageView vodHeadIv;
    private ImageView agreeView, rejectView;
    /**
     * A copy-on-write list lets the button handlers' background loops iterate over a snapshot
     * while msgArrival appends from another thread, without a ConcurrentModificationException;
     * VodAnswerDialog.dismiss empties it.
     */
    private List<CallRequestMsg> callRequestList = new CopyOnWriteArrayList<CallRequestMsg>();


    /**
     * AppLib's services must already be initialised, because they are read here and registration
     * happens at once, so messages can arrive as soon as the constructor returns.
     */
    public UiMsgHandler(Context context) {
        super();
        this.context = context;
        phoneMgr = AppLib.getInstance().phoneMgr;
        liveMgr = AppLib.getInstance().liveMgr;
        localResMgr = AppLib.getInstance().localResMgr;
        devMgr = AppLib.getInstance().devMgr;
        alarmMgr = AppLib.getInstance().alarmMgr;
        trackMgr = AppLib.getInstance().trackMgr;
        pushMgr = AppLib.getInstance().pushMgr;

        registerMsgId();
    }

    /**
     * Each id is registered on the service that emits it; vodService is optional and is used only
     * when it is non-null, and onDestroy repeats the same null check.
     */
    private void registerMsgId() {
        phoneMgr.register(132097, this);
        phoneMgr.register(132353, this);
        devMgr.register(263170, this);
        devMgr.register(263171, this);
        devMgr.register(1114114, this);
        devMgr.register(262146, this);
        devMgr.register(17825811, this);
        devMgr.register(17825813, this);

        alarmMgr.register(327937, this);
        alarmMgr.register(AlarmService.ALARM_APP_STORAGE_DOORSILL, this);
        trackMgr.register(720897, this);

        pushMgr.register(917507, this);
        pushMgr.register(917509, this);
        devMgr.register(917511, this);

        if (AppLib.getInstance().vodService != null) {
            VLog.v("UiMsgHandler", "AppLib.getInstance().vodService.register(GlobalMsgID.VOD_CALL_REQUEST, this);");
            AppLib.getInstance().vodService.register(1114121, this);
            AppLib.getInstance().vodService.register(1114122, this);
        }

    }

    /**
     * Unregisters from the same services that registerMsgId used, so no further msgArrival calls
     * reach this instance.
     */
    public void onDestroy() {
        phoneMgr.unRegister(this);
        devMgr.unRegister(this);
        alarmMgr.unRegister(this);
        pushMgr.unRegister(this);
        trackMgr.unRegister(this);
        if (AppLib.getInstance().vodService != null) {
            AppLib.getInstance().vodService.unRegister(this);
        }
    }

    /**
     * Resolves resources against the context given to the constructor, not against the current
     * activity.
     */
    public String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * tmp collects the text of at most one short toast; cases that show dialogs leave it empty,
     * and an empty tmp means no toast is shown.
     */
    @Override
    public boolean msgArrival(int msgId, Object obj) {
        String tmp = "";
        switch (msgId) {
            case 132097:
                // obj is formatted into the connected-wifi string; if the result ends with
                // "_ddp_rear", tmp stays empty and no toast is shown.
                String wifiIpNo = String.format(getString(R.string.wifi_connetected), obj);
                tmp = wifiIpNo.endsWith("_ddp_rear") ? "" : wifiIpNo;
                break;

            case 132353:
                // The dialog is posted to the global UI handler so that it is built on that
                // handler's thread rather than on the caller's.
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {

                    @Override
                    public void run() {
                        // 显示切换到WIFI的提示框
                        showMobileDataAlarmDialog();
                    }
                });
                break;

            case 263171:
                // The device is null-checked before its model is matched; models in this fixed
                // list get the alternative success text, and every other device gets the default
                // one.
                if (devMgr.getCurConnectDev() != null && VerConstant.isModelsMatch(devMgr.getCurConnectDev(),
                        "BelteTix Mini3", "VOLVO M7", "BelteTix D711", "VOLVO D317", "VOLVO D317G", "VOLVO D317G2",
                        "VOLVO D317B2", "VOLVO D317T")) {
                    showGeneralDlg(getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok_emmc));
                } else {
                    showGeneralDlg(getString(R.string.storage_msg_dev_sdcard_format_and_reset_ok));
                }
                break;

            case 263170:
                showGeneralDlg(getString(R.string.storage_msg_dev_sdcard_format_fail));
                break;
            case 327937:
                // Only an alarm whose state is 1 produces a long toast, shown immediately; any
                // other state is ignored.
                Alarm alarm1 = (Alarm) obj;
                if (alarm1.state == 1) {
                    VToast.makeLong(R.string.storage_file_space_tf_error);
                }
                break;
            case AlarmService.ALARM_APP_STORAGE_DOORSILL:
                // A state of 1 sets the short toast text shown after the switch; other states
                // leave tmp empty.
                Alarm alarm2 = (Alarm) obj;
                if (alarm2.state == 1) {
                    tmp = getString(R.string.storage_msg_arrive_doorsill_hint);
                }
                break;

            case 917507:
                VLog.d("UiMsgHandler", "PUSH_MSG_NEW_CAMERA_ALARM");
                break;
            case 917509:
                // The authority dialog is built directly on the calling thread; then, for a
                // logged-on user only, the remote device authority is re-queried on a thread-pool
                // worker.
                createAuthorityChangeDlg((VPushMsg) obj);
                final User user = AppLib.getInstance().userMgr.getUser();
                if (user != null && user.isLogon) {
                    VThreadPool.start(new VRunnable("PUSH_MSG_DEVICE_AUTHORITY_CHANGE") {
                        @Override
                        public void vrun() {
                            AppLib.getInstance().vodService.queryRemoteDevAuthority(user);
                        }
                    });
                }
                break;

            case 917511:
                VLog.d("UiMsgHandler", "GlobalMsgID.PARKING_LOCAL_ALARM_SHOW_DLG");
                break;

            case 262146:
                // obj must be a non-null Boolean, since it is unboxed here; true selects the
                // pair-success text and false the pair-fail text.
                boolean isWifiChanged = (Boolean) obj;
                if (isWifiChanged) {
                    tmp = getString(R.string.setting_msg_camera_match_pair_success);
                } else {
                    tmp = getString(R.string.setting_msg_camera_match_pair_fail);
                }
                break;

            case 1114114:
                // The share-over dialog appears only when the device's vodRelativeDev reports that
                // it is no longer sharing.
                Device device = (Device) obj;
                if (!device.vodRelativeDev.isSharing()) {
                    createShareVideoOverDlg(device);
                }
                break;

            case 1114122:
                // Dismissing goes through VodAnswerDialog.dismiss, which also empties
                // callRequestList.
                if (vodAnswerDialog != null && vodAnswerDialog.isShowing()) {
                    vodAnswerDialog.dismiss();
                }
                break;
            case 1114121:
                // Each request is queued first; if the dialog is already showing, the request just
                // waits and is answered together with the others. Example: request A opens the
                // dialog, B arrives and is only queued, and one press of agree answers both A and
                // B.
                callRequestList.add((CallRequestMsg) obj);
                VLog.v("UiMsgHandler", "GlobalMsgID.VOD_CALL_REQUEST");

                if (vodAnswerDialog != null && vodAnswerDialog.isShowing()) {
                    break;
                }
                // No dialog is open, so a fresh view for this request is inflated and then shown.
                initVodAnswerView((CallRequestMsg) obj);
                createVodAnswerDialog(vodAnswerInfoView);
                break;

            case 17825813:
                // obj is the wifi name inserted into the dialog text.
                showWifiStateChangeDlg((String) obj);
                break;

            case 17825811:
                // The collect-data dialog is posted only when all five tests pass: the device was
                // first added, GPS is supported, collection is not yet allowed, the dialog has not
                // been shown for this device, and the community feature is supported.
                if (devMgr.getCurConnectDev().isFirstAdded && FeatureSupportChecker.isSuporGps(null)
                        && !AppLib.getInstance().configMgr.isAllowCollectDriveData()
                        && !devMgr.getCurConnectDev().isHasShowCollectDataDlg && GlobalConfig.isSupportBeltetixCommunity()) {
                    VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            createCollectDataCofirmDlg();
                        }
                    });
                }
                break;

            // Both ids are only logged.
            case 17825814:
            case 17825815:
                VLog.d("UiMsgHandler", "SIM_EVENT_UCPAAS_ACTIVITE or SIM_EVENT_CHANGE");
                break;

        }

        // This is the single point where a toast is shown for the cases that set tmp.
        if (!StringUtils.isEmpty(tmp)) {
            VToast.makeShort(tmp);
        }
        // Every case returns false.
        return false;
    }

    /**
     * Builds a notification whose tap opens MainActivity from the current activity, plays the
     * default sound, and cancels itself when tapped.
     */
    private void createAlarmNotifacation() {
        VLog.d("devtrace", "createAlarmNotifacation()");
        NotificationManager notificationManager = (NotificationManager) VApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(VApplication.getApplication().curActivity, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(VApplication.getContext(), 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(VApplication.getContext());
        builder.setSmallIcon(R.drawable.slide_about_logo);
        builder.setTicker(context.getText(R.string.camera_alarm_notification_content));
        builder.setContentTitle(context.getText(R.string.camera_alarm_notification_title));
        builder.setContentText(context.getText(R.string.camera_alarm_notification_content));
        builder.setContentIntent(pi);
        builder.setNumber(NOTIFICATION_FLAG);
        Notification notification = builder.getNotification();
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_FLAG, notification);
    }

    /**
     * An empty message is ignored. Otherwise every open VDialog is closed first, so that only this
     * confirm-only dialog remains.
     */
    private void showGeneralDlg(final String message) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

            @Override
            public void run() {
                VDialog.dismissAll();
                final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(VApplication.getApplication().curActivity, message);
                dlg.setCancelVisible(false);
                dlg.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        // On the device settings screen, confirming marks the current device as
                        // disconnected, when one exists, and finishes that activity.
                        if (VApplication.getApplication().curActivity instanceof DeviceSettingActivity) {
                            if (devMgr.getCurConnectDev() != null) {
                                devMgr.getCurConnectDev().isConnected = false;
                            }
                            VApplication.getApplication().curActivity.finish();
                        }
                    }
                });
                dlg.show();
            }
        });
    }

    /**
     * All open VDialogs are closed, and the wifi-change dialog is sized to 80% of the shorter
     * screen side.
     */
    private void showWifiStateChangeDlg(final String wifiName) {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

            @Override
            public void run() {
                VDialog.dismissAll();
                final VDialog dialog = new VDialog(VApplication.getApplication().curActivity,
                        "general_single_button_dlg");
                View view = VViewInflate.inflate(context, R.layout.dialog_wifi_state_change, null);
                TextView tv = (TextView) view.findViewById(R.id.tv_dlg_iov);
                tv.setText(String.format(IOVWifiUtils.ToDBC(getString(R.string.wifi_sta_change)), wifiName));
                view.findViewById(R.id.btn_dialog_wifi_sta_change).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int widthPixels = dm.widthPixels;
                int heightPixels = dm.heightPixels;
                // Example: a portrait screen of 1080x1920 gives 1080*0.8 = 864; a landscape screen
                // of 1920x1080 takes the height and also gives 864.
                if (widthPixels > heightPixels) {
                    // 需要考虑横屏时不同截屏高度，所以用屏幕高度
                    widthPixels = (int) (heightPixels * 0.8);
                } else {
                    widthPixels = (int) (widthPixels * 0.8);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
                dialog.setContentView(view, layoutParams);
                dialog.show();
            }
        });
    }

    /**
     * Keeps the last mobile-data dialog so that a second trigger while it is still showing does
     * nothing.
     */
    private InfoSimpleDlg mobileDataAlarmDialog;

    // 显示切换到WIFI的网络状态更改提示
    public void showMobileDataAlarmDialog() {
        String contect = context.getResources().getString(R.string.device_con_wifi_useless);

        // Without a current activity there is nothing to attach the dialog to, so the call returns
        // silently.
        Activity curActivity = VApplication.getApplication().curActivity;
        if (curActivity == null) {
            return;
        }

        if ((mobileDataAlarmDialog != null && mobileDataAlarmDialog.isShowing())) {
            return;
        }

        mobileDataAlarmDialog = DialogUitls.createConfirmDlg(curActivity, contect);

        mobileDataAlarmDialog.setConfirmBtnText(getString(R.string.comm_btn_setting));
        mobileDataAlarmDialog.setCancelBtnText(getString(R.string.comm_btn_cancel));
        mobileDataAlarmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileDataAlarmDialog.dismiss();

                // The current activity is read again at click time, because it may differ from the
                // one that showed the dialog.
                Activity curActivity = VApplication.getApplication().curActivity;
                if (curActivity == null) {
                    return;
                }
                // Opens the system data-roaming settings screen.
                Intent i = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                curActivity.startActivity(i);
            }
        });
        mobileDataAlarmDialog.show();
    }

    /**
     * Reached only through the UI handler post in msgArrival. The per-device flag is set before
     * the dialog is shown, so that the condition in msgArrival fails on later messages. Confirming
     * stores permission to collect drive data; backing out leaves the setting unchanged.
     */
    private void createCollectDataCofirmDlg() {
        final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(VApplication.getApplication().curActivity, getString(R.string.track_data_allow_collect_tip));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                AppLib.getInstance().configMgr.setAllowCollectDriveData(true);
            }
        });
        devMgr.getCurConnectDev().isHasShowCollectDataDlg = true;
        dlg.show();
    }


    /**
     * The watched-count query runs on a background thread, and the share-stopped dialog is shown
     * once that query returns.
     */
    private void createShareVideoOverDlg(final Device device) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                int queryTotalWatchedNum = AppLib.getInstance().vodService.queryTotalWatchedNum(device.vodRelativeDev);
                return queryTotalWatchedNum == 0 ? true : false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                ShareCameraStopDialog dialog = new ShareCameraStopDialog(context, device);
                dialog.show();
            }
        });

    }

    /**
     * A new view is inflated for each prompt and the view fields are overwritten, so the click
     * handlers are bound to this view's buttons.
     */
    private void initVodAnswerView(final CallRequestMsg request) {
        vodAnswerInfoView = VViewInflate.inflate(context, R.layout.vod_answer_dialog_layout, null);
        vodHeadIv = (CircleNetworkImageView) vodAnswerInfoView.findViewById(R.id.requester_head_img);
        vodNickname = (EmojiconTextView) vodAnswerInfoView.findViewById(R.id.requester_nickname_tv);
        agreeView = (ImageView) vodAnswerInfoView.findViewById(R.id.yes_iv);
        rejectView = (ImageView) vodAnswerInfoView.findViewById(R.id.no_iv);

        // The requester's profile is fetched in the background; if the query throws, user becomes
        // null and the head image is left as it is.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, User>() {

            @Override
            protected User doInBackground(Object... params) {
                User user = new User();
                user.id = request.userid;
                try {
                    user = AppLib.getInstance().userMgr.queryUser(user);
                } catch (Exception e) {
                    e.printStackTrace();
                    user = null;
                }
                return user;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user != null) {
                    vodHeadIv.setImageUrl(user.coverPath);
                }
            }
        });
        // The nickname comes straight from the request and is shown without waiting for the
        // profile query.
        vodNickname.setString(request.nick);

        // Agree answers every queued request with true. The result is 0 if any single response
        // returned 0, and -1 otherwise. Example: three requests returning -1, 0 and -1 give 0, so
        // no failure toast is shown. The dialog is dismissed either way, which empties the queue.
        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VLog.v("UiMsgHandler", "onClick agreeView");
                synchronized (lock) {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            int ret = -1;
                            for (CallRequestMsg msg : callRequestList) {
                                if (AppLib.getInstance().vodService.responeCallRequest(msg, true) == 0) {
                                    ret = 0;
                                }
                            }
                            return ret;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (result != 0) {
                                VToast.makeLong(R.string.comm_msg_set_failed);
                            }
                            vodAnswerDialog.dismiss();
                        }

                    });
                }
            }
        });

        // Mirrors the agree handler, but answers each queued request with false; the failure toast
        // appears only if no response returned 0.
        rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VLog.v("UiMsgHandler", "onClick rejectView");
                synchronized (lock) {
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Object... params) {
                            int ret = -1;
                            for (CallRequestMsg msg : callRequestList) {
                                if (AppLib.getInstance().vodService.responeCallRequest(msg, false) == 0) {
                                    ret = 0;
                                }
                            }
                            return ret;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (result != 0) {
                                VToast.makeLong(R.string.comm_msg_set_failed);
                            }
                            vodAnswerDialog.dismiss();
                        }

                    });
                }
            }
        });
    }

    /**
     * Runs on the current activity's UI thread. It reuses the single dialog instance, swaps in the
     * new content view and sizes it with the same 80% shorter-side rule used for the wifi dialog.
     */
    private void createVodAnswerDialog(final View infoView) {
        VApplication.getApplication().curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vodAnswerDialog = vodAnswerDialog == null ? new VodAnswerDialog(context,
                        "live_broadcast_dialog") : vodAnswerDialog;
                int width = 0;
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int widthPixels = dm.widthPixels;
                int heightPixels = dm.heightPixels;
                if (widthPixels > heightPixels) {
                    // 需要考虑横屏时不同截屏高度，所以用屏幕高度
                    width = (int) (heightPixels * 0.8);
                } else {
                    width = (int) (widthPixels * 0.8);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                vodAnswerDialog.setContentView(infoView, layoutParams);
                vodAnswerDialog.show(timeOut);
            }
        });
    }

    /**
     * Its dismiss also empties callRequestList, so the next request finds no showing dialog and
     * opens a fresh prompt instead of only being queued.
     */
    class VodAnswerDialog extends VDialog {
        public VodAnswerDialog(Context context, String type) {
            super(context, type);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            callRequestList.clear();
        }

        @Override
        public void show(int seconds) {
            super.show(seconds);
        }
    }

    /**
     * 权限变更提示
     */
    private void createAuthorityChangeDlg(VPushMsg msg) {
        // msgContent must be JSON that carries a deviceName key. Any exception, such as bad JSON
        // or a missing key, is only logged, and no dialog appears.
        try {
            JSONObject object = new JSONObject(msg.msgContent);
            String name = object.getString("deviceName");
            String message = context.getString(R.string.g4_dev_authority_by_other_tip, name);
            final InfoSimpleDlg dlg = new InfoSimpleDlg(VApplication.getApplication().curActivity, message, 0);
            dlg.setConfirmBtnText(context.getString(R.string.comm_btn_confirm1));
            dlg.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        } catch (Exception e) {
            VLog.e("UiMsgHandler", e.toString());
        }

    }
}
