/*
 * Shows the storage state of one connected device card and lets the user format it. initData loads
 * statistics in the background into the shared remoteStatis and pieInfos for the card chosen by
 * indexView. Its result is shown either as a smart-card health view or as a per-day usage line
 * chart, and updateAralm then turns the alarms held by the alarm service into warning texts.
 * Formatting runs from a confirm dialog to a device request to a wait dialog whose progress a
 * timer advances through uiHandler. setParameters must run before the view is built; onResume and
 * every registered message trigger a reload.
 */
package com.bririrex.app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.devmgr.DevVerConst;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.RemoteResStatis;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.ArcProgressView;
import com.bririrex.app.ui.widget.CircleChartView;
import com.bririrex.app.ui.widget.LineChartView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.SdcardFormattingDig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Implements IMsgObserver so the device and alarm services can call msgArrival for the ids
 * subscribed in registerMsg. Every method depends on the device, service and statistics references
 * set in setParameters.
 */
public class SettingDeviceStorageNewFrament extends AbsFragment implements IMsgObserver {
    private String tag = "SettingDeviceStorageNewFrament";

    /** 设备 */
    private Device device;
    /** 设备相关业务 */
    private DeviceService devService;
    /**
     * Per-day usage entries for the selected card, replaced by setParameters and by each initData
     * run. The normal-card branch sorts them by date before charting, and setCurLastStorageUsed
     * reads only the first two.
     */
    private List<RemoteResStatis.ShowCameraInfo> pieInfos;
    /** 设备信息 */
    private DeviceParamInfo info;
    /**
     * Only the first load after creation may show the query-failure toast; later reloads from
     * resume, card switching or messages stay silent.
     */
    private boolean isFirstInitData = true;
    /** 告警业务 */
    private AlarmService alarmMgr;
    /** sdcard信息 */
    private LinearLayout curLastSizelayout;
    private TextView totalSizeTv;
    private TextView formatTv;
    private TextView sdWarnTv;
    private TextView smartWarnTv;
    private CircleChartView storageStatisticInfo;
    private TextView curUsedSizeTv;
    private TextView lastUsedSizeTv;
    private LineChartView oldSizeUsedChart;
    private RelativeLayout newSdcardInfo;
    private ArcProgressView newSdHealthCheckChart;
    /**
     * Health score from 0 to 100 set by initNewSdcardInfo; it is also the end point of the health
     * animation and the divisor of that timer's period.
     */
    private int newSdHealthScore;
    /** 老卡状态 */
    private boolean isContainWarn;
    /** 新卡状态 */
    private boolean isSmartCardWarn;
    private InfoSimpleDlg confirmDlg;
    public static final int FRESH_FORMAT_PTROGRESS = 0x2;
    public static final int HEALTH_SCORE_FRESH = 0x1;
    /**
     * The format wait dialog gets one step per tick of 40000 / 100 = 400 ms, so 100 steps span
     * about 40 seconds.
     */
    public static final int FRESH_FORMAT_PROGRESS_DURATION = 40000;
    /**
     * Total length of the health-score animation, spread over one tick per score point; for
     * example, a score of 50 gives a tick every 100 ms.
     */
    public static final int HEALTH_SCORE_FRESH_TIME = 5000;
    private VTimer formatTimer;
    private VTimer healthScroeTimer;
    private RemoteResStatis remoteStatis;
    private TextView smartSpareLifeTimeTv;
    private TextView smartConcumLifeTmTv;
    private TextView smSpareBuclokcNumTv;
    private TextView smConcumNumTv;
    private ImageView sdcardTypeIcon;
    private SdcardFormattingDig formatWaitDlg;
    private ImageView lastFlg;
    private ImageView nextFlg;

    /** 0为第一个视图，既为内置外置卡中内置的卡，1为第二个视图，既为外置的卡 */
    private int indexView = 0;
    /**
     * lastView and nextView are the arrows that switch indexView. switchViewLayout is visible only
     * when the device has external storage. waitInd is shown while initData runs, and it stays
     * null when the placeholder layout was inflated.
     */
    private View lastView, nextView, switchViewLayout, waitInd;
    private TextView storageTitle;

    /**
     * Creates a new dialog on each call and replaces the old reference, so callers dismiss the
     * previous one first, as updateFormatState does.
     */
    private void createFormatWaitDlg() {
        formatWaitDlg = new SdcardFormattingDig(activity, "sdcard_storage_format_wait");
        formatWaitDlg.setWindowWrapCenter();
        formatWaitDlg.show(70);
    }

    /**
     * Resetting formatProgress here makes the next wait dialog start counting from zero. The
     * reference is kept, so a later isShowing check still works.
     */
    private void disMissFormatWaitDlg() {
        formatProgress = 0;
        if (formatWaitDlg != null) {
            formatWaitDlg.dismiss();
        }
    }

    /**
     * Sends the format request for the card chosen by indexView off the UI thread. A faultNo of 0
     * counts as accepted and marks formatting in progress, so updateFormatState opens the wait
     * dialog and timer. Any other value shows the failure toast. A disconnected device gets no
     * request and no message.
     */
    private void doFormatSDCard() {
        if (device.isConnected) {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                @Override protected Integer doInBackground(Object... params) {
                    return devService.formatDeviceSDCard(device, indexView).faultNo;
                }

                @Override protected void onPostExecute(Integer result) {
                    // The request can outlive the screen, so results that arrive after the
                    // fragment is hidden are dropped instead of touching views.
                    if (!isVisible()) {
                        return;
                    }
                    if (result.intValue() == 0) {
                        remoteStatis.isSDcardFormating = true;
                        updateFormatState();
                    } else {
                        VToast.makeLong(R.string.storage_msg_dev_sdcard_format_fail);
                    }
                }

            });
        }
    }

    /**
     * Averages remaining lifetime share and spare backup-block share. For example, lifeTime 1000
     * with consumeLifeTime 200 gives 0.8, and 6 spare plus 2 used blocks gives 0.75; (0.8 + 0.75)
     * / 2 * 100 = 77.5, which the int cast truncates to 77. A zero lifetime or zero block total
     * returns 0 instead of dividing by zero.
     */
    private int getNewSdcardScore() {
        /** 两个算法求平均 （1 - 寿命使用/总共寿命）和 (剩余备用区/所有备用区数量) */
        double spartlifetimescore = 0.0;
        double backupscore = 0.0;
        if (0 == remoteStatis.lifeTime) {
            return 0;
        }
        if ((remoteStatis.backUpBlockSpareNum + remoteStatis.backUpBlockUsedNum) == 0) {
            return 0;
        }
        spartlifetimescore = (double) (remoteStatis.lifeTime - remoteStatis.consumeLifeTime) / remoteStatis.lifeTime;
        backupscore =
                (double) remoteStatis.backUpBlockSpareNum
                        / (remoteStatis.backUpBlockSpareNum + remoteStatis.backUpBlockUsedNum);
        return (int) ((spartlifetimescore + backupscore) / 2 * 100);

    }

    /**
     * Mirror of getNewSdcardScore that measures the consumed share instead of the remaining share.
     * The same inputs give (200/1000 + 2/8) / 2 * 100 = 22.5, truncated to 22. The same zero
     * guards return 0.
     */
    private int getNewcardBadScore() {
        double spartlifetimescore = 0.0;
        double backupscore = 0.0;
        if (0 == remoteStatis.lifeTime) {
            return 0;
        }
        if ((remoteStatis.backUpBlockSpareNum + remoteStatis.backUpBlockUsedNum) == 0) {
            return 0;
        }
        spartlifetimescore = (double) remoteStatis.consumeLifeTime / remoteStatis.lifeTime;
        backupscore =
                (double) remoteStatis.backUpBlockUsedNum
                        / (remoteStatis.backUpBlockSpareNum + remoteStatis.backUpBlockUsedNum);
        return (int) ((spartlifetimescore + backupscore) / 2 * 100);

    }

    /**
     * Parses a yyyy-MM-dd string into epoch milliseconds in the default time zone. On a parse
     * failure it keeps the Date created above, so an unparsable entry sorts as the current time.
     */
    private long getTimeFromDataStr(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date();
        try {
            d = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d.getTime();
    }

    /**
     * Returns early while a confirm dialog is already showing, so repeated taps open only one. The
     * hint is chosen in order: edogStatus 1 or 3 gets the edog text, one model string gets the
     * eMMC text, and all other cases get the generic text.
     */
    private void handleFormatSDCard() {
        if (confirmDlg != null && confirmDlg.isShowing()) {
            return;
        }
        String tipText;
        if (device.params.edogStatus == 1 || device.params.edogStatus == 3) {
            tipText = getStrings(R.string.storage_con_dev_sdcard_format_edog_hint);
        } else {
            if (VerConstant.modeMatchMethod(device).equals("BelteTix Mini3")) {
                tipText = getStrings(R.string.storage_con_dev_sdcard_format_confirm_emmc);
            } else {
                tipText = getStrings(R.string.storage_con_dev_sdcard_format_confirm);
            }
        }
        confirmDlg = DialogUitls.createConfirmDlg(getActivity(), tipText);
        confirmDlg.setConfirmBtnText(getString(R.string.comm_confirm));
        confirmDlg.setCancelBtnText(getString(R.string.comm_btn_cancel));
        confirmDlg.setConfirmListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing confirmDlg after the first tap makes further taps on the same dialog
                // return, so one confirmation sends only one format request.
                if (confirmDlg == null) {
                    return;
                }
                confirmDlg.dismiss();
                confirmDlg = null;
                doFormatSDCard();
            }
        });
        confirmDlg.setCancelCallBack(new VCallBack() {
            @Override public Object callBack(Object result) {
                if (confirmDlg == null) {
                    return null;
                }
                confirmDlg.dismiss();
                confirmDlg = null;
                return null;
            }
        });
        // Lets the back key cancel the dialog as well as the cancel button.
        confirmDlg.isBackCancel = true;
        confirmDlg.show();
    }

    /**
     * Fetches statistics in the background and renders them on the UI thread. When the device is
     * disconnected, doInBackground leaves remoteStatis and pieInfos unchanged, and onPostExecute
     * renders the existing values.
     */
    @SuppressLint("StaticFieldLeak")
    private void initData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
            @Override protected Void doInBackground(Object... params) {
                if (device.isConnected) {
                    remoteStatis = devService.getRemoteStorageStatis(device);
                    // When isUpdateFormatSDCard holds, the per-day list is built from the playback
                    // list the live manager already has. Otherwise the event count, file sizes and
                    // playback list are queried from the device first, and the list is built for
                    // the card chosen by indexView.
                    if (DevVerConst.isUpdateFormatSDCard(device)) {
                        pieInfos = remoteStatis.getNewShowInfoList(AppLib.getInstance().liveMgr.getDevPlaybackList(device));
                    } else {
                        devService.getDeviceEventNum(device);
                        devService.getDevieStorageFileSize(device);
                        AppLib.getInstance().liveMgr.queryPlaybackList(device);
                        remoteStatis.isUseNewStatis = true;
                        pieInfos = remoteStatis.getNewShowInfoList(device, indexView);
                    }
                    VLog.d(tag, "pieInfos:" + pieInfos + "pieInfos.size():" + pieInfos.size());
                }
                return null;
            }

            @Override protected void onPostExecute(Void result) {
                if (!isVisible()) {
                    return;
                }
                waitInd.setVisibility(View.GONE);
                VLog.d(tag, "remoteStatis.isDataValid():" + remoteStatis.isDataValid());
                // The failure toast is gated on the first load only; the flag is cleared whether
                // or not the data is valid.
                if (isFirstInitData) {
                    isFirstInitData = false;
                    if (!remoteStatis.isDataValid()) {
                        VToast.makeLong(R.string.query_fail);
                    }
                }
                // With external storage, the title names the card chosen by indexView; otherwise
                // it uses the generic all-size label. The total shown comes from ext_storeAllSize
                // when indexView is 1. One build flavor appends it to the title, and the others
                // use totalSizeTv.
                boolean hasExt = device.isHasExtStorage();
                if (hasExt) {
                    storageTitle.setText(indexView == 0 ? R.string.storage_file_space_emmc : R.string.storage_file_space_tf);
                } else {
                    storageTitle.setText(R.string.storage_lable_camera_allsize_pre);
                }
                String fileSizeString = FileUtils.showFileSize(remoteStatis.storeAllSize);
                if (indexView == 1) {
                    fileSizeString = FileUtils.showFileSize(remoteStatis.ext_storeAllSize);
                }
                if (GlobalConfig.isVolvoPekSunnyVersion()) {
                    storageTitle.append(fileSizeString);
                } else {
                    totalSizeTv.setText(fileSizeString);
                }
                VLog.d(tag, "remoteStatis.isSmartCard:" + remoteStatis.isSmartCard);
                // Smart cards get the health and lifetime panel plus the current/last usage row.
                // Other cards get the usage line chart fed with the date-sorted per-day list.
                if (remoteStatis.isSmartCard) {
                    newSdcardInfo.setVisibility(View.VISIBLE);
                    oldSizeUsedChart.setVisibility(View.GONE);
                    sdcardTypeIcon.setImageResource(R.drawable.sdcard_smart_type);
                    curLastSizelayout.setVisibility(View.VISIBLE);
                    initNewSdcardInfo();

                } else {
                    newSdcardInfo.setVisibility(View.GONE);
                    oldSizeUsedChart.setVisibility(View.VISIBLE);
                    curLastSizelayout.setVisibility(View.GONE);
                    setStorageStatisticsInfo();
                    sdcardTypeIcon.setImageResource(R.drawable.sdcard_normal_type);
                    // Sorts in ascending date order by comparing parsed times. Each comparison
                    // parses both date strings again.
                    Collections.sort(pieInfos, new Comparator<RemoteResStatis.ShowCameraInfo>() {
                        @Override public int compare(RemoteResStatis.ShowCameraInfo o1, RemoteResStatis.ShowCameraInfo o2) {
                            long o1time = getTimeFromDataStr(o1.dateStr);
                            long o2time = getTimeFromDataStr(o2.dateStr);
                            if (o1time > o2time) {
                                return 1;
                            }
                            if (o1time < o2time) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    VLog.d(tag, "after sort pieInfos:" + pieInfos.toString());
                    oldSizeUsedChart.setShowInfos(pieInfos);
                }
                // updateAralm runs after the size text is set because some alarms overwrite
                // totalSizeTv with the unknown text; in the other order, the size would hide that.
                updateAralm();
                switchViewLayout.setVisibility(device.isHasExtStorage() ? View.VISIBLE : View.GONE);
            }

            @Override protected void onPreExecute() {
                super.onPreExecute();
                waitInd.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Under one build flavor, formatting is refused with a tip in two cases. The first is when
     * neither this user nor another user has bound the device and it is not a V200 device. The
     * second is when only another user has bound it. A format already in progress shows a toast
     * instead of a second confirmation.
     */
    private void initListener() {
        formatTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (GlobalConfig.isVolvoVersion()) {
                    if (! device.isBinded() && ! device.isOtherBinded() && ! VerConstant.isV200Device(device)) {
                        VToast.makeLong(R.string.device_setting_no_main_user_tip_text);
                        return;
                    } else if (! device.isBinded() && device.isOtherBinded()) {
                        VToast.makeLong(R.string.device_setting_not_main_user_tip_text);
                        return;
                    }
                }
                if (remoteStatis.isSDcardFormating) {
                    VToast.makeLong(R.string.storage_msg_dev_sdcard_format_process);
                } else {
                    handleFormatSDCard();
                }
            }
        });
        // Selects card 0 and shows only the opposite arrow and its selected indicator. initData
        // then reloads statistics for that card.
        lastView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                indexView = 0;
                lastView.setVisibility(View.GONE);
                nextView.setVisibility(View.VISIBLE);
                nextFlg.setBackgroundResource(R.drawable.intro_selected_circle);
                lastFlg.setBackgroundResource(R.drawable.intro_unselected_circle);
                storageTitle.setText(R.string.storage_file_space_emmc);
                initData();
            }
        });
        // Selects card 1 (the external card) and reloads statistics for it, mirroring the lastView
        // handler.
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                indexView = 1;
                lastView.setVisibility(View.VISIBLE);
                nextView.setVisibility(View.GONE);
                lastFlg.setBackgroundResource(R.drawable.intro_selected_circle);
                nextFlg.setBackgroundResource(R.drawable.intro_unselected_circle);
                storageTitle.setText(R.string.storage_file_space_tf);
                initData();
            }
        });
    }

    /**
     * Fills the smart-card figures, with remaining hours computed as lifeTime minus
     * consumeLifeTime. The card is treated as bad when spareLifeTime is under 24 or fewer than 2
     * spare blocks remain, for example spareLifeTime 30 with 1 spare block. These are the same 24
     * and 2 that updateAralm puts into the smart-card warning texts.
     */
    private void initNewSdcardInfo() {
        VLog.d(tag, "remoteStatis:" + remoteStatis.toString());
        smartSpareLifeTimeTv.setText(String.valueOf(remoteStatis.lifeTime - remoteStatis.consumeLifeTime));
        smartConcumLifeTmTv.setText(remoteStatis.consumeLifeTime + "h");
        smSpareBuclokcNumTv.setText(String.valueOf(remoteStatis.backUpBlockSpareNum));
        smConcumNumTv.setText(remoteStatis.backUpBlockUsedNum + getString(R.string.tfcard_storage_smart_backup_block_unit));
        setCurLastStorageUsed();
        setStorageStatisticsInfo();
        if (remoteStatis.spareLifeTime < 24
                        || remoteStatis.backUpBlockSpareNum < 2) {
            VLog.d(tag, "is bad sdcard");
            newSdHealthCheckChart.setSdcardBad(true);
            newSdHealthScore = getNewcardBadScore();
        } else {
            VLog.d(tag, "is good sdcard");
            newSdHealthCheckChart.setSdcardBad(false);
            newSdHealthScore = getNewSdcardScore();
        }
        VLog.d(tag, "newSdHealthScore:" + newSdHealthScore);
        // Sets the arc straight to the final score; the timer-driven animation through uiHandler
        // is not started here.
        newSdHealthCheckChart.setProgress(newSdHealthScore);
    }

    /**
     * Subscribes to two device message ids and nine alarm ids, each delivered to msgArrival. It is
     * called only when the connected layout is built, and onDestroy unregisters it.
     */
    private void registerMsg() {
        devService.register(263171, this);
        devService.register(263170, this);
        alarmMgr.register(327937, this);
        alarmMgr.register(327953, this);
        alarmMgr.register(327938, this);
        alarmMgr.register(327939, this);
        alarmMgr.register(327941, this);
        alarmMgr.register(327940, this);
        alarmMgr.register(327942, this);
        alarmMgr.register(327943, this);
        alarmMgr.register(327944, this);
    }

    /** 设置在用卡，最后卡的使用存储容量 */
    private void setCurLastStorageUsed() {
        if (pieInfos.size() == 0) {
            curUsedSizeTv.setText("0G");
            lastUsedSizeTv.setText("0G");
        } else if (pieInfos.size() == 1) {
            if (pieInfos.get(0).isToday) {
                curUsedSizeTv.setText(FileUtils.showFileSize(pieInfos.get(0).size));
                lastUsedSizeTv.setText("0G");
            } else {
                curUsedSizeTv.setText("0G");
                lastUsedSizeTv.setText(FileUtils.showFileSize(pieInfos.get(0).size));
            }
        } else if (pieInfos.size() > 1) {
            if (pieInfos.get(0).isToday) {
                curUsedSizeTv.setText(FileUtils.showFileSize(pieInfos.get(0).size));
                lastUsedSizeTv.setText(FileUtils.showFileSize(pieInfos.get(1).size));
            } else {
                curUsedSizeTv.setText("0G");
                lastUsedSizeTv.setText(FileUtils.showFileSize(pieInfos.get(0).size));
            }
        }
    }

    /**
     * Converts the used share of the selected card into degrees for the circle chart. For example,
     * 32000 total with 8000 free gives 24000 / 32000 * 360 = 270. Invalid data returns early and
     * leaves the previous chart state.
     */
    private void setStorageStatisticsInfo() {
        if (! remoteStatis.isDataValid()) {
            return;
        }
        if (indexView == 0) {
            int firstProgress = (int) ((double) (remoteStatis.storeAllSize - remoteStatis.freeSize) / remoteStatis.storeAllSize * 360);
            VLog.v(tag, "first storage:" + firstProgress);
            storageStatisticInfo.setProgress(0, firstProgress);
        } else {
            int secondProgress = (int) ((double) (remoteStatis.ext_storeAllSize - remoteStatis.ext_freeSize) / remoteStatis.ext_storeAllSize * 360);
            VLog.v(tag, "second storage:" + secondProgress);
            storageStatisticInfo.setProgress(0, secondProgress);
        }
    }

    /**
     * progress is incremented by a timer thread and read by uiHandler. formatProgress is only
     * touched on the UI thread.
     */
    private int progress = 0;
    /**
     * Number of format ticks since the current wait dialog opened; disMissFormatWaitDlg resets it.
     */
    private int formatProgress = 0;
    /**
     * Carries timer ticks from timer threads onto the UI thread. A health tick draws progress and
     * stops its timer, resetting progress, once progress equals the score. A format tick advances
     * the wait dialog by one. onDestroy destroys the handler.
     */
    @SuppressLint("HandlerLeak")
    private WeakHandler<SettingDeviceStorageNewFrament> uiHandler =
                    new WeakHandler<SettingDeviceStorageNewFrament>(this) {
                        @Override public void handleMessage(android.os.Message msg) {
                            switch (msg.what) {
                                case HEALTH_SCORE_FRESH:
                                    newSdHealthCheckChart.setProgress(progress);
                                    if (progress == newSdHealthScore) {
                                        progress = 0;
                                        stopHealthScoreTimer();
                                    }
                                    break;
                                case FRESH_FORMAT_PTROGRESS:
                                    formatProgress += 1;
                                    formatWaitDlg.setProgress(formatProgress);
                                default:
                                    break;
                            }
                        }
                    };

    /**
     * Stops any previous timer first, so only one format timer ever posts ticks. The first tick
     * fires immediately and then every 400 ms.
     */
    private void startFormatTimer() {
        stopFormatTimer();
        formatTimer = new VTimer("format_storage_timer");
        formatTimer.schedule(new TimerTask() {
            @Override public void run() {
                android.os.Message m = android.os.Message.obtain();
                m.what = FRESH_FORMAT_PTROGRESS;
                uiHandler.sendMessage(m);

            }
        }, 0, (long) FRESH_FORMAT_PROGRESS_DURATION / 100);
    }

    /**
     * The period is the integer division HEALTH_SCORE_FRESH_TIME / newSdHealthScore in ms. For
     * example, a score of 77 gives 64 ms, so 77 ticks take about 4.9 seconds.
     */
    private void startHealthScoreTimer() {
        stopHealthScoreTimer();
        healthScroeTimer = new VTimer("refersh_health_score");
        healthScroeTimer.schedule(new TimerTask() {
            @Override public void run() {
                progress += 1;
                android.os.Message m = android.os.Message.obtain();
                m.arg1 = progress;
                m.what = HEALTH_SCORE_FRESH;
                uiHandler.sendMessage(m);
            }
        }, 0, HEALTH_SCORE_FRESH_TIME / newSdHealthScore);
    }

    /**
     * Nulling the field after cancelling lets the start and stop methods be called repeatedly
     * without touching a cancelled timer.
     */
    private void stopFormatTimer() {
        if (formatTimer != null) {
            formatTimer.purge();
            formatTimer.cancel();
            formatTimer = null;
        }
    }

    private void stopHealthScoreTimer() {
        if (healthScroeTimer != null) {
            healthScroeTimer.cancel();
            healthScroeTimer.purge();
            healthScroeTimer = null;
        }
    }

    /**
     * Rebuilds both warning flags from scratch on each call. A low-space warning from the
     * statistics applies only when isUpdateFormatSDCard holds. Then each alarm key currently held
     * by the alarm service is mapped to a text; with several matching keys, the last one visited
     * supplies the message. It ends with updateFormatState so the wait dialog follows the remote
     * formatting flag.
     */
    private void updateAralm() {
        isContainWarn = false;
        isSmartCardWarn = false;
        boolean isDataVaild = remoteStatis.isDataValid();
        String sdcardMsg = "";
        String smartcardMsg = "";
        if (isDataVaild && remoteStatis.isArriveWarn() && DevVerConst.isUpdateFormatSDCard(device)) {
            isContainWarn = true;
            sdcardMsg = getStrings(R.string.storage_con_size_camera_clean_promp);
        }

        Iterator<Integer> iter = alarmMgr.alarmMap.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next().intValue();
            switch (key) {
                case 327937:
                    isContainWarn = true;
                    sdcardMsg = getStrings(R.string.storage_con_dev_sdcard_notfound);
                    break;
                case 327939:
                    isContainWarn = true;
                    sdcardMsg = getStrings(R.string.storage_con_dev_sdcard_full);
                    break;
                case 327938:
                    isContainWarn = true;
                    sdcardMsg = getStrings(R.string.storage_con_dev_sdcard_need_format);
                    // Replaces the total size written by initData, since the size cannot be read
                    // for this alarm.
                    totalSizeTv.setText(getStrings(R.string.comm_unknown));
                    break;
                case 327940:
                    isContainWarn = true;
                    sdcardMsg = getStrings(R.string.storage_con_dev_sdcard_error);
                    totalSizeTv.setText(getStrings(R.string.comm_unknown));
                    break;
                case 327941:
                    isContainWarn = true;
                    sdcardMsg = getStrings(R.string.storage_con_dev_sdcard_insert_error);
                    break;
                case 327942:
                    sdcardMsg = getStrings(R.string.storage_con_dev_sdcard_full);
                    isContainWarn = true;
                    break;
                case 327943:
                    // The 24 inserted here matches the spare-lifetime threshold used in
                    // initNewSdcardInfo.
                    smartcardMsg = String.format(getStrings(R.string.tfcard_storage_spare_lifetime_not_enought_for_devicelist), 24);
                    isSmartCardWarn = true;
                    break;

                case 327944:
                    smartcardMsg = String.format(getStrings(R.string.tfcard_storage_backup_block_not_enought_for_devicelist), 2);
                    isSmartCardWarn = true;
                    break;
                default:
                    break;
            }
        }
        // The warning views are shown or hidden from the flags alone, so a cleared alarm hides its
        // text on the next call.
        if (isContainWarn) {
            sdWarnTv.setVisibility(View.VISIBLE);
            sdWarnTv.setText(sdcardMsg);
        } else {
            sdWarnTv.setVisibility(View.GONE);
        }
        if (isSmartCardWarn) {
            smartWarnTv.setVisibility(View.VISIBLE);
            smartWarnTv.setText(smartcardMsg);
        } else {
            smartWarnTv.setVisibility(View.GONE);
        }
        updateFormatState();
    }

    /**
     * While formatting, a dialog that is already showing is left alone so its progress keeps
     * counting. Otherwise any old dialog is dismissed and its count reset. A new dialog and timer
     * start only when formatting is still flagged; otherwise the timer is stopped, for example
     * once the device reports formatting done.
     */
    private void updateFormatState() {
        if (remoteStatis.isSDcardFormating && formatWaitDlg != null && formatWaitDlg.isShowing()) {
            return;
        }
        disMissFormatWaitDlg();
        if (remoteStatis.isSDcardFormating) {
            createFormatWaitDlg();
            startFormatTimer();
        } else {
            stopFormatTimer();
        }
    }

    @Override protected boolean shouldReconnectAp() {
        return false;
    }

    @Override public String getTitle() {
        return getStrings(R.string.setting_title_storage);
    }

    /**
     * Must run before onCreateView and onResume because every other method reads these fields. The
     * statistics and per-day list seeded from the device's cached values stay in use until
     * initData replaces them, or indefinitely while the device is disconnected.
     */
    @Override public void setParameters(Object obj) {
        device = (Device) obj;
        devService = AppLib.getInstance().devMgr;
        info = device.params;
        remoteStatis = device.resStatis;
        pieInfos = remoteStatis.getNewShowInfoList(AppLib.getInstance().liveMgr.getDevPlaybackList(device));
        alarmMgr = AppLib.getInstance().alarmMgr;
    }

    /**
     * A missing or disconnected device gets a placeholder layout with no views bound, no message
     * registration and no listeners. waitInd then stays null, which is how onResume knows to skip
     * loading. The connected path binds the views, tints the chart for two build flavors,
     * registers for messages and sets listeners; data loading is left to onResume.
     */
    @SuppressLint("InflateParams") @Override public View onCreateView(LayoutInflater localInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        super.onCreateView(localInflater, container, savedInstanceState);
        if (null == device || ! device.isConnected) {
            view = VViewInflate.inflate(R.layout.dev_unconnect_layout, null);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(param);
            return view;
        }
        view = VViewInflate.inflate(R.layout.setting_fragment_device_new_storage_layout, null);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(param);
        totalSizeTv = (TextView) view.findViewById(R.id.storage_sum_size);
        formatTv = (TextView) view.findViewById(R.id.format_sdcard_btn);
        sdWarnTv = (TextView) view.findViewById(R.id.sdcard_warn_info);
        storageStatisticInfo = (CircleChartView) view.findViewById(R.id.stroage_size_used_detail);
        curLastSizelayout = (LinearLayout) view.findViewById(R.id.storage_last_cur_used);
        curUsedSizeTv = (TextView) view.findViewById(R.id.storage_current_used_size);
        lastUsedSizeTv = (TextView) view.findViewById(R.id.storage_last_used_size);
        oldSizeUsedChart = (LineChartView) view.findViewById(R.id.old_sdcard_size_used_chart);
        if (GlobalConfig.isVolvoPekSunnyVersion()) {
            oldSizeUsedChart.setPaintColor(R.color.comm_text_color_blue);
        } else if (GlobalConfig.isVolvoVersion()) {
            oldSizeUsedChart.setPaintColor(R.color.blue_007bcd);
        }
        newSdcardInfo = (RelativeLayout) view.findViewById(R.id.new_sdcard_detail_layout);
        newSdHealthCheckChart = (ArcProgressView) view.findViewById(R.id.sdcard_used_progerss_show);
        smartWarnTv = (TextView) view.findViewById(R.id.card_need_update_tip);
        smartSpareLifeTimeTv = (TextView) view.findViewById(R.id.spare_lifetime_data);
        smartConcumLifeTmTv = (TextView) view.findViewById(R.id.lifetime_used_data);
        smSpareBuclokcNumTv = (TextView) view.findViewById(R.id.spare_backup_block_data);
        smConcumNumTv = (TextView) view.findViewById(R.id.backup_block_used_data);
        sdcardTypeIcon = (ImageView) view.findViewById(R.id.sdcard_type_icon);
        waitInd = view.findViewById(R.id.wait_progress);
        switchViewLayout = view.findViewById(R.id.switch_view_layout);
        lastView = view.findViewById(R.id.last_view);
        nextView = view.findViewById(R.id.next_view);
        lastFlg = (ImageView) view.findViewById(R.id.last_flg);
        nextFlg = (ImageView) view.findViewById(R.id.next_flg);
        storageTitle = (TextView) view.findViewById(R.id.storage_title);
        registerMsg();
        initListener();
        return view;
    }

    /**
     * Unregisters from both services, stops the format timer and destroys uiHandler so pending
     * ticks no longer reach released views.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        alarmMgr.unRegister(this);
        devService.unRegister(this);
        stopFormatTimer();
        uiHandler.destroy();
    }

    /**
     * Reloads on every resume, but only when the device is connected and the full layout was
     * built.
     */
    @Override public void onResume() {
        super.onResume();
        if (! device.isConnected || waitInd == null) {
            return;
        }
        initData();
    }

    /**
     * Messages may come from a service thread, so handling is reposted to the application's UI
     * handler. For V200 devices, the format wait dialog is dismissed first; message 263171 then
     * closes the frame layout of a hosting DeviceSettingActivity, and any other message reloads.
     * All other devices simply reload.
     */
    @Override public boolean msgArrival(final int msgId, Object data) {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override public void run() {
                if (VerConstant.isV200Device(device)) {
                    disMissFormatWaitDlg();
                    if (msgId == 263171) {
                        if (getActivity() instanceof DeviceSettingActivity) {
                            ((DeviceSettingActivity)getActivity()).dismissFrameLayout();
                        }
                    } else {
                        initData();
                    }

                } else {
                    initData();
                }
            }
        });
        return false;
    }
}
