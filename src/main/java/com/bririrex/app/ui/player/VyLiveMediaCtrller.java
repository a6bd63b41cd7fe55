/*
 * Adds a playback thumbnail strip, quality, display-mode, microphone, recording, share, snapshot
 * and crop menus to the live/playback player's on-screen controls. The initialise method finds the
 * views, loads the playback file list into the time seek bar, registers this object for thumbnail
 * updates and for message IDs, and starts a background query of device parameters. A drag on the
 * seek bar or a tap on the close button switches between the thumbnail strip and the normal
 * overlay through showThumbPlayback and refreshThumbShow, which set isThumbShow; many overrides
 * check that flag. Menu changes are sent to the device on AsyncTasks, and their results update the
 * shared deviceParams and the icons. destroy must be called to undo the registrations.
 */
package com.bririrex.app.ui.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VFolder;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.ILiveStateListener;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr.ThumbInfo;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.VPlayerFile;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.util.AntiShakeUtils;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.util.WindowUtils;
import com.bririrex.app.ui.widget.MSimpleListAdapter;
import com.bririrex.app.ui.widget.PopupView;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowImageAdapter;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.ShareCameraDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered in initControllerViewExt as a thumbnail listener on the current device's playback
 * manager and as a message observer on liveMgr and devMgr; destroy removes both, and
 * onOprDevSwitch moves the thumbnail registration to the new device's manager.
 */
public class VyLiveMediaCtrller extends LiveMediaCtrller implements PlaybackMgr.UpdateThumbListener, IMsgObserver {

    private static final String TAG = "VyLiveMediaCtrller";
                                    
    /**
     * Default thumbnail size, used only for its aspect ratio in updateThumbImgSize: height = width
     * * 96 / 160, so a thumbnail is always 0.6 times as tall as it is wide.
     */
    public static final int     DFT_THUMB_WIDTH  = 160;
    public static final int     DFT_THUMB_HEIGHT = 96;
    public static final int     THUMB_BAR_OFFSET = 20;

    //乘 1000 毫秒
    protected static final int MILLISECONDS = 1000;

    private CoverFlow             playbackFlow;
    private CoverFlowImageAdapter playbackFlowAdapter;
    /**
     * Playback files last passed to setTimeData; null or empty means there is nothing to seek, and
     * the seek bar and crop buttons are disabled.
     */
    private List<PlaybackFileInfo>    dataHolders;

    private ImageView             playbackFlowClose;
    private View                  playbackFlowOuter;
    private View                  osdContentLayout;
    private View                  ctrlBarLay;
    private View                  ctrlMenuRight;
    private ImageView videoCropBtn;

    //2k回放 裁剪功能，选择画质相关
    private LinearLayout playback2KVideoQualitMenu;
    private TextView playback2KVideoQualitTv;
    
    /** 当前滑动的图片 */
    private ThumbInfo             curThumbInfo      = null;
    /**
     * True while the thumbnail strip replaces the OSD content; set only by refreshThumbShow, and
     * checked by the refresh, reset, progress and back-key overrides below.
     */
    private boolean                 isThumbShow       = false;
    /**
     * Set by setTimeData, updatePlayButton and updateThumb; the crop buttons and
     * showThumbPlayback(true, ...) do nothing while it is false.
     */
    private boolean                 isPlaybackHasThumbData       = false;     //回放文件是否可以缩略图功能

    /**
     *分享按钮
     */
    private ImageView stopShareDev;
    protected ImageView cropBtnMenu;
    private ImageView shareCameraMenu;
    private ImageView shareLine;
    private View verLine;
    protected ImageView downVideoMenu;
    protected ImageView downImgMenu;



    /**
     * Pixel heights read at the end of initControllerViewExt and used by updateOsdRootLayout to
     * size the OSD in portrait.
     */
    private int titleBarHeight;
    private int gpsLayoutHight;

    public ImageView videoLiveSizeMenu;
    private ImageView videoOnPicMenu;
    private ImageView displayModeMenu;
    private ImageView displaySwitchMenu;

    private int statusBarHeight;
    
    public VyLiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
    }

    /**
     * For devices matched by VerConstant.isNeDev, handlePlaybackData fills these: the first file's
     * start time and the sum of all file durations, used by setProgressTime to show an
     * elapsed/total label.
     */
    private long startTime = 0L;
    private long allTime = 0L;

    /**
     * Toggles recording on the device: requests 1 (start) when recordInfo.isStarted is false and 0
     * (stop) otherwise. onPreExecute flips the record icon at once, and onPostExecute redraws it
     * from recordInfo.isStarted as it stands after the request; the returned fault code is not
     * read.
     */
    private void doRecordOperate() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            Device device;

            {
                // Chosen in the instance initializer, so on the calling thread when the task is
                // built: for a post-cam current device the parent mdev receives the command,
                // otherwise the current operated device.
                device = !mdev.getCurOprDev().isPostCamDev() ? mdev.getCurOprDev() : mdev;
            }

            @Override
            protected Integer doInBackground(Object... params) {
                return liveVideoService.recordOperate(device, !device.recordInfo.isStarted ? 1 : 0).faultNo;
            }

            @Override
            protected void onPostExecute(Integer rst) {
                updateRecordMenuStatus(device.recordInfo.isStarted);
            }

            @Override
            protected void onPreExecute() {
                updateRecordMenuStatus(!device.recordInfo.isStarted);
            }
        });
    }

    /**
     * Maps a numeric quality to a menu icon by comparing its decimal string with the second
     * element of each P_ entry in the device params, from 1600 down to 480. For example, if
     * quality is 2 and P_1080[1] is "2", the FHD icon is returned. If nothing matches, the 2K icon
     * is kept.
     */
    private int getQualityViewSelect(int quality) {
        String qualityValue = "" + quality;
        int qualityRes = R.drawable.player_sel_videoquality_2k;
        if (qualityValue.equals(mdev.getCurOprDev().params.P_1600[1])) {
            qualityRes = R.drawable.player_sel_videoquality_2k_plus;
        } else if (qualityValue.equals(mdev.getCurOprDev().params.P_1440[1])) {
            qualityRes = R.drawable.player_sel_videoquality_2k;
        } else if (qualityValue.equals(mdev.getCurOprDev().params.P_1296[1])) {
            qualityRes = R.drawable.player_sel_videoquality_1296p;
        } else if (qualityValue.equals(mdev.getCurOprDev().params.P_1080[1])) {
            qualityRes = R.drawable.player_sel_videoquality_fhd;
        } else if (qualityValue.equals(mdev.getCurOprDev().params.P_720[1])) {
            qualityRes = R.drawable.player_sel_videoquality_hd;
        } else if (qualityValue.equals(mdev.getCurOprDev().params.P_480[1])) {
            qualityRes = R.drawable.player_sel_videoquality_sd;
        }
        return qualityRes;
    }

    /**
     * Each file's duration is added to allTime. startTime is read from dataHolders, which
     * setTimeData has just pointed at the same list. For example, two files with durations 60 and
     * 120 give allTime 180. An empty or null list resets both fields to 0.
     */
    private void handlePlaybackData(List<PlaybackFileInfo> playbackList) {
        if(dataHolders == null || dataHolders.size() == 0) {
            startTime = 0L;
            allTime = 0L;
        } else {
            allTime = 0L;
            startTime = dataHolders.get(0).startTime;
            for(PlaybackFileInfo bean : playbackList) {
                allTime += bean.duration;
            }
        }
    }

    /**
     * Builds the bottom dialog once. Its picture and video rows forward to the same actions as the
     * on-screen download menus, and then the dialog closes.
     */
    private void initButtomMenu() {
        View.OnClickListener rightMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.buttom_layout:
                    case R.id.cancel_dlg_layout:
                        bottomDialog.dismiss();
                        break;
                    case R.id.down_img_layout:
                        // When the tag is absent or holds a folder with zero files, a fresh folder
                        // for the current device is fetched and stored before devResMenuView is
                        // clicked, so its handler gets a usable folder.
                        if (devResMenuView.getTag() == null
                                || ((VFolder) devResMenuView.getTag()).fileNum == 0) {
                            VFolder folder = AppLib.getInstance().localResMgr.photosModeHandler
                                    .getFolderByDevice(mdev.getCurOprDev());
                            devResMenuView.setTag(folder);
                        }
                        devResMenuView.performClick();
                        bottomDialog.dismiss();
                        break;
                    case R.id.down_video_layout:
                        videoCropBtn.performClick();
                        bottomDialog.dismiss();
                        break;
                    default:
                        break;

                }
            }
        };
        
        View view = VViewInflate.inflate(activity, R.layout.player_buttom_dlg_menu_layout, null);
        view.findViewById(R.id.down_img_layout).setOnClickListener(rightMenuListener);
        view.findViewById(R.id.down_video_layout).setOnClickListener(rightMenuListener);
        view.findViewById(R.id.cancel_dlg_layout).setOnClickListener(rightMenuListener);
        view.findViewById(R.id.buttom_layout).setOnClickListener(rightMenuListener);
        bottomDialog = new BottomDialog(activity, view, true);
        bottomDialog.setOutsideTouchDismiss(true);
    }

    /**
     * 显示模式
     */
    private void showDisplayMode() {
        // Pop-up list of display modes, with the current deviceParams.displayMode checked. The
        // chosen index goes straight to asynMenuAction as action 3, which stores it as
        // display_mode.
        final MSimpleListAdapter adapter = new MSimpleListAdapter(activity, R.array.display_modes, R.layout.player_sub_menu_line, deviceParams.displayMode);
        
        final ListView cornerList = (ListView) VViewInflate.inflate(activity, R.layout.comm_listview_layout, null);
        cornerList.setAdapter(adapter);
        cornerList.setBackgroundResource(R.drawable.comm_dark_black_bg);
        seekBarPopWindowMain = new PopupView().showActionWindow(activity, this.displayModeMenu, cornerList, 1);
        cornerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pa, View v, int arg2, long arg3) {
                // Picking the mode that is already active sends nothing to the device.
                if (arg2 == deviceParams.displayMode) return;

                adapter.setCheckedItem(arg2);
                asynMenuAction(3, arg2, null);
            }
        });
    }
    
    /**
     * 显示模式（全屏）
     */
    private void showDisplayModeFullScreen() {
        // Full-screen variant: closes any open pop-up menus and lets the player frame's surface
        // draw the mode picker. It returns silently when the frame or its vertical view is not
        // built yet.
        hidePopMenus(false);
        if (playerFrameLayout == null || playerFrameLayout.frameVerShow == null) {
            return;
        }
        playerFrameLayout.frameSurface.showDisplayMode(deviceParams.displayMode);
    }
    
    /**
     * Pop-up list of image-quality levels. The labels come from the 2K array when the device
     * reports 2K, from the 1296P array when it reports 1296P, and otherwise from the HD array.
     * Post-cam devices are checked through their parent mdev.
     */
    private void showGraphicView() {
        String[] graphicLevelHd = activity.getResources().getStringArray(R.array.graphic_level_hd);

        Device  devFrCheck;
        if(mdev.getCurOprDev().isPostCamDev()) {
            devFrCheck = mdev;
        } else {
            devFrCheck = mdev.getCurOprDev();
        }
        // The 2K check comes first, so a device reporting both 2K and 1296P gets the 2K labels.
        if(devFrCheck.isSuport2K()) {
        	graphicLevelHd = activity.getResources().getStringArray(R.array.graphic_level_2k);
        }else if(devFrCheck.isSuport1296P()){
        	graphicLevelHd = activity.getResources().getStringArray(R.array.graphic_level_1296p);
        }
        final MSimpleListAdapter adapter = new MSimpleListAdapter(activity, graphicLevelHd, R.layout.player_sub_menu_line, deviceParams.graphicQC);
        final ListView cornerList = (ListView) VViewInflate.inflate(activity, R.layout.comm_listview_layout, null);
        cornerList.setAdapter(adapter);
        cornerList.setBackgroundResource(R.drawable.comm_dark_black_bg);
        seekBarPopWindowMain = new PopupView().showActionWindow(activity, this.videoLiveSizeMenu, cornerList, 1);
        cornerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> pa, View v, int arg2, long arg3) {
                if (arg2 == deviceParams.graphicQC) return;

                adapter.setCheckedItem(arg2);
                asynMenuAction(5, arg2, null);
            }
        });
    }
    
    /**
     * Full-screen variant of the quality picker: closes pop-ups and draws the list on the frame
     * surface with the current graphicQC. Nothing happens when the frame is not built yet.
     */
    private void showGraphicViewFullScreen() {
        hidePopMenus(false);
        if (playerFrameLayout == null || playerFrameLayout.frameVerShow == null) {
            return;
        }
        playerFrameLayout.frameSurface.showGraphicView(deviceParams.graphicQC);
    }

    /**
     * While the small stream is playing, the label uses the _nd string; otherwise it uses the _hd
     * string. This keeps the label in step with isSmallStreamPlaying after a device switch or a
     * parameter message.
     */
    private void refersh2KQualitTv() {
        if (deviceParams.isSmallStreamPlaying) {
            playback2KVideoQualitTv.setText(R.string.palyer_2k_palyback_qualit_of_nd);
        } else {
            playback2KVideoQualitTv.setText(R.string.palyer_2k_palyback_qualit_of_hd);
        }
    }

    /**
     * Starts playback at the position the thumbnail strip points to and then closes the strip.
     * With no current thumbnail or an empty strip, it seeks to the seek bar's current progress
     * instead. curThumbInfo is cleared either way.
     */
    private void thumbPlayAction() {
        if (curThumbInfo != null && playbackFlow.getCount() > 0) {
            Math.abs(curThumbInfo.time / 1000L - lastLiveSwitchTime);
            // The live placeholder keeps progress at max. Any other thumbnail is converted from
            // lastLiveSwitchTime, falls back to the bar's current progress when the conversion
            // gives 0 or less, and is pulled back by one from max. For example, with max 1000 a
            // result of 1000 becomes 999, so a recorded thumbnail never lands on the live
            // position.
            int progress = seekBar.getMax();
            if (!curThumbInfo.isLive) {
                progress = ((TimeSeekbar) seekBar).getProgressByDate(lastLiveSwitchTime);
                if (progress <= 0) {
                    progress = seekBar.getProgress();
                }
                if (progress >= seekBar.getMax()) {
                    progress--;
                }
            }
            onSeekFinished(progress, lastLiveSwitchTime, true);
            showThumbPlayback(false, false, false);
        } else {
            onSeekFinished(seekBar.getProgress(), lastLiveSwitchTime, true);
        }
        curThumbInfo = null;
    }

    /**
     * Fetches eight device parameters in the background and applies them to deviceParams only when
     * faultNo is 0. After that it refreshes the microphone, event-clip, display-mode and quality
     * icons on the UI thread. On failure the icons keep their previous state.
     */
    private void initRemoteData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>(){

            Device device;
            
            {
                device = !mdev.getCurOprDev().isPostCamDev() ? mdev.getCurOprDev() : mdev;
            }
            
            @Override
            protected Integer doInBackground(Object... params) {
                // Keys that unpackRspMsgParams reads back from the response; a key added here has
                // no effect until it is also parsed there.
                String[] paramsKey = {"wdr_enable", "image_quality", "mic_switch",
                        "event_before_time", "event_after_time", "display_mode",
                        "record_resolution", "tar_download_mode"};
                RspMsg rsp = devMgr.generalQueryParams(device, paramsKey);
                if (0 == rsp.faultNo) {
                	 unpackRspMsgParams(rsp);
                }
                return rsp.faultNo;
            }
            
            @Override
            protected void onPostExecute(Integer rst) {

                if (0 == rst) {
                    micMenuView.setImageResource(deviceParams.isOpenMIC ? R.drawable.player_sel_mic_on: R.drawable.player_sel_mic_off);

                    boolean eventState;
                    // The event-clip icon is off only when both the before and after times are 0;
                    // any other pair, such as 5 and 0, shows it as on.
                    if (deviceParams.eventBefore == deviceParams.eventAfter && deviceParams.eventBefore == 0) {
                        eventState = false;
                    } else {
                        eventState = true;
                    }
                    videoOnPicMenu.setImageResource(eventState ? R.drawable.player_videoandpic_btn_pre :R.drawable.player_videoandpic_btn_nor);
                    if (deviceParams.displayMode == 0) {
                        displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_16_9);
                    } else {
                        displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_24_10);
                    }

                    //if is postcamdev, set default show mode is 16:9...
                    if(mdev.getCurOprDev().isPostCamDev()){
                        // Post-cam devices always show the 16:9 icon, whatever display mode the
                        // query returned.
                        displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_16_9);
                    }
                    
                    updateDisayMenu();
                }
            }
            
        });

    }

    /**
     * Saves one setting on the device in the background and updates local state from the result.
     * Action 5 turns vaule into image_quality ("high", "middle" or "low" for 0, 1 or 2). Action 3
     * stores vaule as display_mode. Actions 9 and 14 save the caller's prepared
     * beforeSaveCommParam. Any other action does nothing and reports success.
     */
    public void asynMenuAction(int action, int vaule, GeneralParam beforeSaveCommParam) {

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            // Captured when the task object is built, before onPreExecute overwrites graphicQC, so
            // a failed action 5 can restore the previous quality.
            int oldGraphicQC = deviceParams.graphicQC;
            
            @Override
            protected Integer doInBackground(Object... params) {
                int rst;
                switch (action) {
                    case 5:
                        GeneralParam commParam = new GeneralParam();
                        // Example: vaule 1 becomes "middle" and is saved under image_quality;
                        // after a successful save, liveMgr is also told the new index.
                        String graphicQ = JsonUtils.turnInt2String(vaule, new int[] {0, 1, 2}, new String[] {"high", "middle", "low"});
                        commParam.strParam.put("image_quality", graphicQ);
                        rst = devMgr.generalSaveParams(mdev.getCurOprDev(), commParam).faultNo;
                        break;

                    case 3:
                        GeneralParam GeneralParam = new GeneralParam();
                        GeneralParam.intParam.put("display_mode", vaule);
                        rst = devMgr.generalSaveParams(mdev.getCurOprDev(), GeneralParam).faultNo;
                        break;

                    case 14:
                        rst = devMgr.generalSaveParams(mdev.getCurOprDev(), beforeSaveCommParam).faultNo;
                        break;
                    case 9:
                        rst = devMgr.generalSaveParams(mdev.getCurOprDev(), beforeSaveCommParam).faultNo;
                        break;
                    default:
                        rst = 0;
                        break;
                }

                //通知直播回放窗口
                if (0 == rst && action == 5) {
                    AppLib.getInstance().liveMgr.notifyResRatioChanged(vaule);
                }

                return rst;
            }

            @Override
            protected void onPostExecute(Integer result) {

                // Any quality or mode pop-up still open is dismissed whatever the outcome, so the
                // menu never stays open over a finished request.
                if (null != seekBarPopWindowMain) {
                    seekBarPopWindowMain.dismiss();
                    seekBarPopWindowMain = null;
                }

                videoLiveSizeMenu.setEnabled(true);

                int msgCode = -1;
                DeviceParamInfo deviceParamInfo;
                // Results are written to the parent's params for a post-cam device and to the
                // current device's params otherwise, matching the device selection used elsewhere
                // in this class.
                if(mdev.getCurOprDev().isPostCamDev()) {
                    deviceParamInfo = mdev.params;
                } else {
                    deviceParamInfo = mdev.getCurOprDev().params;
                }
                if (0 == result) {
                    switch (action) {
                        case 3:
                            deviceParamInfo.displayMode = vaule;
                            if (deviceParamInfo.displayMode == 0) {
                                displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_16_9);
                            } else {
                                displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_24_10);
                            }
                            //if is postcamdev, set default show mode is 16:9...
                            if(mdev.getCurOprDev().isPostCamDev()){
                                displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_16_9);
                            }
                            break;
                        case 9:
                            deviceParamInfo.isOpenMIC = !deviceParamInfo.isOpenMIC;
                            micMenuView.setImageResource(deviceParamInfo.isOpenMIC ? R.drawable.player_sel_mic_on : R.drawable.player_sel_mic_off);
                            break;
                        case 14:
                            // The event times are toggled locally rather than read from the saved
                            // param. If both were 0 they become 5, otherwise both become 0; for
                            // example, 5/5 becomes 0/0. The toast text follows the new state.
                            deviceParamInfo.eventBefore = (deviceParamInfo.eventBefore == 0 && deviceParamInfo.eventAfter == 0) ? 5 : 0;
                            deviceParamInfo.eventAfter = deviceParamInfo.eventBefore;
                            videoOnPicMenu.setImageResource(deviceParamInfo.eventBefore != 0 ? R.drawable.player_videoandpic_btn_pre :R.drawable.player_videoandpic_btn_nor);
                            msgCode = deviceParamInfo.eventBefore != 0 ? R.string.comm_msg_set_videoandimg_success : R.string.comm_msg_set_videoandimg_unset_success;
                            break;
                        default:
                            break;
                    }
                } else {
                    // 设置失败，恢复原画质
                    if (action == 5) {
                        // Quality was applied optimistically in onPreExecute, so a failed save
                        // puts the old value back and redraws the icon. Other actions changed
                        // nothing locally before the save, so they only show the failure toast.
                        deviceParamInfo.graphicQC = oldGraphicQC;
                        updateDisayMenu();
                    }
                    msgCode = R.string.comm_msg_set_failed;
                }

                if (-1 != msgCode) {
                    VToast.makeShort(msgCode);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (action == 5) {
                    // The quality icon changes before the device answers; onPostExecute rolls it
                    // back if the save fails.
                    deviceParams.graphicQC = vaule;
                    updateDisayMenu();
                }
            }
            
        });
    }
    
    /**
     * Copies the query result into deviceParams. Missing integer keys read as 0 through optInt,
     * and record_resolution is handed to setQueryQuality as a raw string.
     */
    private void unpackRspMsgParams(RspMsg rspMsg) {
        JSONObject  json = JsonUtils.unpackGeneralRes2Comm(((JsonRspMsg) rspMsg).jsonRstData);
        deviceParams.eventBefore = json.optInt("event_before_time");
        deviceParams.eventAfter = json.optInt("event_after_time");
        // "high", "middle" and "low" become 0, 1 and 2, the same indexes that asynMenuAction turns
        // back into strings for action 5.
        deviceParams.graphicQC = JsonUtils.turnString2Int(json, "image_quality", new String[] {"high", "middle", "low"}, new int[] {0, 1, 2});
        deviceParams.wdrSwitch = JsonUtils.turn2Boolean(json, "wdr_enable", "on");
        deviceParams.isOpenMIC = JsonUtils.turn2Boolean(json, "mic_switch", "on");
        // The download mode strings map in order to 0 through 3, with "na" as 0.
        deviceParams.tar_download_mode = JsonUtils.turnString2Int(json, "tar_download_mode", 
        	new String[]{"na", "single","tgz","privateformat"}, new int[] {0,1,2,3});

        deviceParams.displayMode = json.optInt("display_mode");
        
        String custom_String =  json.optString("record_resolution");
        deviceParams.setQueryQuality(custom_String);
        
    }

    /**
     * Runs on a background thread. It reads default_user from the parent device, tries the query a
     * second time if the first fails, and notifies devMgr only when the value differs from
     * bindedPhoneFlag. It returns 0 when the device is disconnected or the query succeeds, and -1
     * when both attempts fail; callers run their bind checks either way.
     */
    private Integer updateDefaultUser() {
        if(mdev.isConnected == false) {
            return 0;
        }
        String[] paramsKey = {"default_user"};
        JsonRspMsg defaultRsp = devMgr.generalQueryParams(mdev, paramsKey);
        if(defaultRsp.faultNo != 0) {
            defaultRsp = devMgr.generalQueryParams(mdev, paramsKey);
        }

        if(defaultRsp.faultNo == 0) {
            JSONObject  jsonObj = JsonUtils.unpackGeneralRes2Comm(defaultRsp.jsonRstData);
            // An absent key yields a single space, which then counts as a change unless
            // bindedPhoneFlag is also a single space.
            String user = jsonObj.optString("default_user", " ");

            if(!user.equals(mdev.bindedPhoneFlag)) {
                mdev.bindedPhoneFlag = user;
                devMgr.notifyMessage(262401, mdev);
            }
        }else {
            return -1;
        }


        return 0;
    }

    /**
     * Chooses the quality menu icon. When the current device supports quality queries,
     * getQualityViewSelect maps graphicQC. Otherwise the icon depends on the capability tier and
     * graphicQC. For a 2K-plus device, 0 gives 2K plus, 1 gives 2K and 2 gives FHD.
     */
    private void updateDisayMenu() {
        Device devForCheck = this.mdev.getCurOprDev().isPostCamDev() ? this.mdev : this.mdev.getCurOprDev();

        int graphicLevelHd = R.drawable.player_sel_videoquality_2k;
        // The query-support flag is read from the current operated device's params, while the
        // capability checks below use devForCheck, which is the parent for a post-cam device.
        if(this.mdev.getCurOprDev().params.support_query_quality){
            graphicLevelHd = getQualityViewSelect(this.deviceParams.graphicQC);
        }else if(devForCheck.isSuport2KPlus()) {
        	//isSuport2KPlus
        	switch (deviceParams.graphicQC) {
        	case 1:
        		graphicLevelHd = R.drawable.player_sel_videoquality_2k;
        		break;
        	case 2:
        		graphicLevelHd = R.drawable.player_sel_videoquality_fhd;
        		break;
        	default:
        		graphicLevelHd = R.drawable.player_sel_videoquality_2k_plus;
        		break;
        	}
        }else if(!devForCheck.isSuport2K() && !devForCheck.isSuport1296P()) {
            // Devices with neither 2K nor 1296P: 0 gives FHD, 1 gives HD, 2 gives SD.
            switch (deviceParams.graphicQC) {
               case 1:
                   graphicLevelHd = R.drawable.player_sel_videoquality_hd;
                   break;
               case 2:
                   graphicLevelHd = R.drawable.player_sel_videoquality_sd;
                   break;
               default:
                   graphicLevelHd = R.drawable.player_sel_videoquality_fhd;
                   break;
           }
        } else {
        	//1296P isSuport1296P
        	if (!devForCheck.isSuport2K()) {
        		// 2K or 1296P devices start from the 2K icon, or from the 1296P icon when 2K is
        		// absent. The switch then replaces it only for 1 (FHD) and 2 (HD), so 0 and any
        		// other value keep the top-tier icon.
        		graphicLevelHd = R.drawable.player_sel_videoquality_1296p;
        	}
            switch (deviceParams.graphicQC) {
               case 1:
                   graphicLevelHd = R.drawable.player_sel_videoquality_fhd;
                   break;
               case 2:
                   graphicLevelHd = R.drawable.player_sel_videoquality_hd;
                   break;
           }
        }
        
        // A post-cam device ignores the computed icon: it shows FHD when the parent supports
        // quality queries, and HD otherwise.
        int menuRes = R.drawable.player_sel_videoquality_hd;
        if(this.mdev.getCurOprDev().isPostCamDev()) {
            if(this.mdev.params.support_query_quality) {
                menuRes = R.drawable.player_sel_videoquality_fhd;
            }
        } else {
            menuRes = graphicLevelHd;
        }
        videoLiveSizeMenu.setImageResource(menuRes);
    }
    
    /**
     * Hides menus for the Custom_NE app mode and where display mode is not supported, and shows
     * the switch button only for associated, switch-capable devices outside preview mode. The
     * display mode is then normalised for full-screen phones.
     */
    private void initDisplay() {

        if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE) {
            videoOnPicMenu.setVisibility(View.GONE);
            videoLiveSizeMenu.setVisibility(View.GONE);
            displayModeMenu.setVisibility(View.GONE);
        }
        
        if (isNonsupportDisplayMode()) {
            displayModeMenu.setVisibility(View.GONE);
        }

        // The same visibility rule is applied again in onOprDevSwitch and on the association
        // messages in msgArrival.
        displaySwitchMenu.setVisibility((mdev.isAssociated() && mdev.isSupportSwitch() && !isPreviewMode()) ? View.VISIBLE : View.GONE);
        setDisplayModeMenu();
    }
    
    /**
     * On phones flagged IS_FULL_SCREEN, only display modes 0 and 2 are kept. Any other value, for
     * example 1, is saved back to the device as 0 through action 3.
     */
    private void setDisplayModeMenu() {
        if (PhoneMgr.IS_FULL_SCREEN) {
            switch (deviceParams.displayMode) {
                case 0:
                case 2:
                    break;
                default:
                    asynMenuAction(3, 0,null);
                    break;
            }
        }
    }

    /**
     * The display-mode menu is hidden when the model's sport type is 1, when the phone is full
     * screen, or when the parent device's display mode is already 2.
     */
    private boolean isNonsupportDisplayMode() {
        boolean result = false;
        if (VerConstant.supportSportType(mdev.model) == 1 || PhoneMgr.IS_FULL_SCREEN || mdev.params.displayMode == 2) {
            result = true;
        }
        return result;
    }

    /**
     * time is in seconds; it is multiplied by 1000 both to format the label and to look up the
     * thumbnail index.
     */
    private void updateProgressShowInfo(long time, int playProgress) {
        progressText.setText(TimeUtils.formatFull(time * MILLISECONDS, false));
        int position = devPlaybackMgr.getIndexByTime(time * MILLISECONDS);
        // An index of Integer.MAX_VALUE from the playback manager is handled as live: the last
        // strip item, which is the live placeholder added in updateThumb, is selected, and the bar
        // goes to max.
        if (position == Integer.MAX_VALUE) {
            progressText.setText(activity.getResources().getString(R.string.play_mode_live));
            playbackFlow.setSelection(playbackFlow.getCount() - 1);
            seekBar.setProgress(seekBar.getMax());
        } else {
            playbackFlow.setSelection(position);
            seekBar.setProgress(playProgress);
        }
    }

    /**
     * Extends the base initialisation with the thumbnail strip, menu views, listeners and message
     * registrations. The order matters: setTimeData runs before the adapter exists and does not
     * use it, while updateThumbImgSize must follow the adapter's creation because it skips a null
     * adapter. initRemoteData then fills the menu icons asynchronously.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initControllerViewExt() {
        super.initControllerViewExt();
        videoCropBtn = (ImageView) mOsdRoot.findViewById(R.id.video_crop_btn) ;
        // The crop listeners are attached only when the crop bar is both enabled and present in
        // this layout; later code repeats the same two checks before touching timeCropSeekBar.
        timeCropSeekBar = (TimeCropSeekBar) mOsdRoot.findViewById(R.id.crop_seekbar_lay);

        if(isShowTimeCropBar && timeCropSeekBar != null) {
            initTimeCropBarlistener();
        }

        videoCropBtn.setOnClickListener(this);

        osdContentLayout = mOsdRoot.findViewById(R.id.content_area_layout);
        ctrlBarLay = mOsdRoot.findViewById(R.id.control_bar_lay);

        ctrlMenuRight = mOsdRoot.findViewById(R.id.ctrl_menu_right);
        timeCropLayout = mOsdRoot.findViewById(R.id.paly_seekbar_lay);
        verLine=mOsdRoot.findViewById(R.id.center_vertical_line);
        playbackFlowOuter = mOsdRoot.findViewById(R.id.playback_flow_out);

        playbackFlowClose = (ImageView) mOsdRoot.findViewById(R.id.thumb_close);
        playbackFlowClose.setOnClickListener(this);
        playbackFlow = (CoverFlow) mOsdRoot.findViewById(R.id.playback_flow);
        List<PlaybackFileInfo> fileInfos = AppLib.getInstance().liveMgr.getDevPlaybackList(mdev.getCurOprDev());
        // Loads the current device's playback list, so the seek bar and crop bar have data before
        // any thumbnail arrives.
        setTimeData(fileInfos);
        
        playbackFlowAdapter = new CoverFlowImageAdapter(activity);
        playbackFlowAdapter.setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);

        updateThumbImgSize();
        
        playbackFlow.setAdapter(playbackFlowAdapter);
        // From here on, updateThumb may be called with new thumbnails; destroy and onOprDevSwitch
        // unregister this object.
        devPlaybackMgr.registerUpdateThumbListener(VyLiveMediaCtrller.this,true);

        AppLib.getInstance().liveMgr.register(264450, this);
        AppLib.getInstance().devMgr.register(265221, this);
        AppLib.getInstance().devMgr.register(265220, this);
        AppLib.getInstance().liveMgr.register(851970, this);

        playbackFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Only a tap on the item already centred starts playback there and hides the OSD;
                // a tap on any other item leaves playback unchanged.
                if(pos < 0)
                    return;
                int curItemPos = playbackFlow.getSelectedItemPosition();
                if(pos == curItemPos) {
                    thumbPlayAction();
                    hide(true);

                    if(isShowTimeCropBar && timeCropSeekBar != null) {
                        timeCropSeekBar.dismissCtrlPopupWindow();
                    }
                }
            }
        });

        playbackFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                // 第一次选中时忽略
                if (isVirtualBarShown && isThumbShow && isFistInit) {
                    // With the GPS bar shown and thumbnails visible, the first selection after
                    // setup is skipped, so the initial positioning does not start a seek. The flag
                    // is set only once, on that first selection.
                    isFistInit = false;
                    return;
                }
                hideCounter = 0;

                Object adapterItem = playbackFlow.getSelectedItem();
                if(adapterItem == null)
                    return;
                if(isThumbShow) {
                    curThumbInfo = (ThumbInfo) adapterItem;
                    // Every other selection resets the auto-hide counter. While thumbnails are
                    // shown, it posts message 2 with the thumbnail time in seconds in arg1, or
                    // with Integer.MAX_VALUE for the last item, which is the live placeholder.
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    if(pos < playbackFlow.getCount() - 1) {
                        msg.arg1 = (int) (curThumbInfo.time/MILLISECONDS);
                    } else {
                        msg.arg1 = Integer.MAX_VALUE;
                    }
                    msg.arg2 = 0;
                    handler.sendMessage(msg);

                    if(isShowTimeCropBar && timeCropSeekBar != null) {
                        // The crop bar follows only recorded thumbnails; selecting the live item
                        // leaves its position unchanged.
                        if(pos < playbackFlow.getCount() - 1) {
                            timeCropSeekBar.setProgressByTime((int) (curThumbInfo.time /MILLISECONDS));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                hideCounter = 0;
            }
        });

        playbackFlow.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touch-down closes the crop popup and other pop-ups. Touch-up, when the crop bar
                // is enabled, swaps the normal time bar for the crop bar.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    timeCropSeekBar.dismissCtrlPopupWindow();
                    dismissPopView();
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(isShowTimeCropBar && timeCropSeekBar != null) {
                        timeCropSeekBar.setVisibility(View.VISIBLE);
                        timeCropLayout.setVisibility(View.INVISIBLE);
                        dismissPopView();
                    }
                }
                // Returning false lets CoverFlow handle the same touch, so scrolling and taps
                // still work.
                return false;
            }
        });

        // Scrolling the strip or tapping its surroundings resets hideCounter, which keeps the OSD
        // open while the user browses.
        playbackFlow.scrollListener = new CoverFlow.OnScrollListener() {
            
            @Override
            public void onScrolled() {
                hideCounter = 0;
            }
        };

        playbackFlowOuter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideCounter = 0;

            }
        });

        videoOnPicMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_pic_on_video);
        videoOnPicMenu.setOnClickListener(this);

        displayModeMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_display_mode);
        displayModeMenu.setOnClickListener(this);

        displaySwitchMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_switch_btn);
        displaySwitchMenu.setOnClickListener(this);

        videoLiveSizeMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_videoquality);
        videoLiveSizeMenu.setOnClickListener(this);

        //裁剪按钮
        cropBtnMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_player_crop_btn);
        cropBtnMenu.setOnClickListener(this);

        downVideoMenu= (ImageView) mOsdRoot.findViewById(R.id.menu_down_vedio_file);
        downVideoMenu.setOnClickListener(this);
        downImgMenu= (ImageView) mOsdRoot.findViewById(R.id.menu_down_img_file);
        downImgMenu.setOnClickListener(this);

        //2K回放裁剪按钮
        cropControlLayout = (RelativeLayout) mOsdRoot.findViewById(R.id.menu_palyback_2k_crop_btn);
        cropControlLayout.setOnClickListener(this);

        //选择视频画质按钮
        playback2KVideoQualitMenu = (LinearLayout) mOsdRoot.findViewById(R.id.menu_palyback_2k_select_qualitvideo);
        playback2KVideoQualitMenu.setOnClickListener(this);
        playback2KVideoQualitTv = (TextView) mOsdRoot.findViewById(R.id.menu_palyback_qualitvideo_tv);

        refersh2KQualitTv();

        stopShareDev = (ImageView) mOsdRoot.findViewById(R.id.stop_share_btn);
        stopShareDev.setOnClickListener(this);

        shareCameraMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_share_camera);
        shareCameraMenu.setOnClickListener(this);

        shareLine = (ImageView) mOsdRoot.findViewById(R.id.share_line);
        
        ((TimeSeekbar)seekBar).setAllowTouchListener(new TimeSeekbar.AllowTouchListener() {
            
            @Override
            public boolean isAllowTouch() {
                // Seek-bar touches are refused with a toast while the SD card of the relevant
                // device is formatting; for a post-cam device the parent's card is checked.
                Device device = mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev();
                if (device.resStatis.isSDcardFormating) {
                    VToast.makeShort(R.string.storage_con_dev_sdcard_format_disallow);
                    return false;
                }
                return true;
            }
        });
        
        initDisplay();
        //底部弹出菜单
        initButtomMenu();
        
        initRemoteData();

        // Reads the platform's status bar height resource by name; updateOsdRootLayout subtracts
        // it from the long screen side.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        gpsLayoutHight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height);
        titleBarHeight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_title_height);
    }

    private void initShareBtn() {
        if (mdev.isSupportCloudConnect()) {
            shareCameraMenu.setVisibility(View.GONE);
            shareLine.setVisibility(View.GONE);
        } else {
            shareCameraMenu.setVisibility(View.GONE);
            shareLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void scheduleOsdRefresh(boolean isScheduleSeek) {

        // While thumbnails are shown, the base refresh is replaced by a delayed message 3 on the
        // handler, so the normal OSD refresh does not run over the thumbnail view.
        if (isThumbShow) {
            handler.sendEmptyMessageDelayed(3,refreshDelay);
        }else{
            super.scheduleOsdRefresh(isScheduleSeek);
        }
    }
    
    @Override
    protected void handleExtraMessage(Message msg) {
        super.handleExtraMessage(msg);
        switch (msg.what) {
           
            case AbsMediaPlayerLib.EVENT_FILE_END:
                if (null == msg.obj) break;
                Bundle data = (Bundle) msg.obj;
                String path = data.getString("url");
                // When a playback file ends, the next file is found from the finished file's URL.
                // If there is no next file, playback switches to live and the time is set to
                // Integer.MAX_VALUE. Otherwise the remembered seek progress and play time move to
                // the next file's start.
                VPlayerFile next = playbackSwitcher.playbackNextFile(path);
                if(next == null) {//回放到最后一个视频了，直接切换到直播
                    turn2LivePlay();
                    setPlaytime(Integer.MAX_VALUE,0);
                } else {
                    this.playbackSeekProgress = ((TimeSeekbar)seekBar).getProgressByDate(next.startTime);
                    setPlaytime(next.startTime, 0);
                }
                break;
            case 15:
                if (null != msg.obj) {
                    // The list from msg.obj is copied before it is stored, so later changes to the
                    // sender's list do not reach dataHolders.
                    List<PlaybackFileInfo> DevplaybackList = new ArrayList<PlaybackFileInfo>();
                    DevplaybackList.addAll((List<PlaybackFileInfo>) msg.obj);
                    setTimeData(DevplaybackList);
                } else {
                    setTimeData(null);
                }
                break;
            case 16:
                if (null != msg.obj) {
                    String str = (String) msg.obj;
                    try {
                        // msg.obj carries the target time as a decimal string; text that does not
                        // parse is logged, and no replay happens.
                        long targetTime = Long.parseLong(str);
                        replayMedia(targetTime);
                    } catch (Exception e) {
                        VLog.e(TAG,e);
                    }
                }
                break;
            case 17:
                if(msg.obj != null) {
                    if(null != mdev) {
                        VLog.v(TAG, "CMD_PLAYBACK_STATUS_UPDATE mdev = " + mdev.toString());
                    } else{
                        VLog.v(TAG, "CMD_PLAYBACK_STATUS_UPDATE mdev == null ");
                    }

                    boolean isShow = false;
                    if(((ILiveStateListener.PLAYBACK_STATUS)msg.obj).dev != null) {
                        VLog.v(TAG, "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev = " + ((ILiveStateListener.PLAYBACK_STATUS) msg.obj).dev);
                    } else {
                        VLog.v(TAG, "CMD_PLAYBACK_STATUS_UPDATE ((PLAYBACK_STATUS) msg.obj).dev == null ");
                    }

                    // A playback status is applied only when it is for the current operated device
                    // or the device is associated by hardware; otherwise it is just logged.
                    if(null != mdev && (mdev.getCurOprDev().equals(((ILiveStateListener.PLAYBACK_STATUS)msg.obj).dev)
                            || mdev.isAssociateByHard())) {
                        isShow = true;
                    }

                    if(isShow) {
                        updatePlaybackStatus((ILiveStateListener.PLAYBACK_STATUS) msg.obj, true);
                    } else {
                        VLog.v(TAG, "mdev == null || !mdev.getCurOprDev().equals(((PLAYBACK_STATUS) msg.obj).dev)");
                    }


                }
                break;
        }
    }
    
    /**
     * Forwards outside clicks on the download and share menu ids to the matching buttons, so their
     * onClick handling runs.
     */
    @Override
    public void onPerformClick(View view, VCallBack callBack) {
        super.onPerformClick(view, callBack);
        switch (view.getId()) {
            case R.id.menu_down_img:
                downImgMenu.performClick();
                break;

            case R.id.menu_down_vedio:
                downVideoMenu.performClick();
                break;

            case R.id.menu_share_camera:
                shareCameraMenu.performClick();
                break;
        }
    }
    /**
     * @param isStartSeek
     *            true: 开始seek时，false: seek结束时
     */
    public void showThumbPlayback(boolean isStartSeek, boolean onlyGprsOrSdThumb, boolean showTips) {
        // Thumbnails open only when a seek starts, the playback list has data, and the device (the
        // parent for a post-cam device) supports thumbnails. Every other call, including
        // isStartSeek false, closes the strip.
        if(isStartSeek && isPlaybackHasThumbData) {
            Device capDev;
            if(mdev.getCurOprDev().isPostCamDev()) {
                capDev = mdev;
            } else {
                capDev = mdev.getCurOprDev();
            }
            // An unsupported device returns here without touching the view, so neither the open
            // nor the close branch runs.
            if(!capDev.capacity.isSupportThumb) {
                return;
            }

            //开始缩略图播放，如果已经在播放缩略图，不去管它
            if(!isThumbShow) {
                if(playbackFlow.getCount() <= 0) {
                    refreshThumbShow(false, true);
                } else{
                    refreshThumbShow(true, true);

                    // When the strip is already showing, nothing is redone. On opening, an empty
                    // strip shows only the current-time label. Otherwise thumbnails are shown, and
                    // the stored progress, or the bar's own progress when it is 0, is seeked to.
                    if(playbackSeekProgress == 0) {
                        playbackSeekProgress = seekBar.getProgress();
                    }
                    onSeekFinished(playbackSeekProgress, -1, false);
                    // When only GPRS or SD thumbnails are wanted and no full download is running,
                    // the label and strip selection are placed at the remembered progress;
                    // Integer.MAX_VALUE is mapped to the bar's max first.
                    if(onlyGprsOrSdThumb && !AppLib.getInstance().liveMgr.getDevPlaybackMgr(capDev).isAllDownloading) {
                        updateProgressShowInfo((int) ((TimeSeekbar)seekBar).getCurDateByProgress
                                                                            (playbackSeekProgress == Integer.MAX_VALUE? seekBar.getMax() :
                                                                            playbackSeekProgress), playbackSeekProgress);
                    }
                }
            }
        } else {
            // The close path hides thumbnails and the time label. When the crop bar is enabled, it
            // resets the bar's maximum, hides it, cancels the pending 69634 message and shows the
            // normal time bar again.
            if(showTips) {
                VToast.makeLong(R.string.camera_no_playback_files_tip);
            }
            refreshThumbShow(false, false);

            if(isShowTimeCropBar && timeCropSeekBar != null) {
                setTimeCropSeekBarMax();

                timeCropSeekBar.setVisibility(View.INVISIBLE);
                handler.removeMessages(69634);
                timeCropLayout.setVisibility(View.VISIBLE);
            }

            curThumbInfo = null;
        }
    }
    
    /**
     * Undoes the registrations made in initControllerViewExt; the thumbnail listener is removed
     * from whichever playback manager is current after any device switches.
     */
    @Override
    public void destroy() {
        super.destroy();
        devPlaybackMgr.unRegisterUpdateThumbListener(VyLiveMediaCtrller.this);
        AppLib.getInstance().liveMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
    }
    
    /**
     * Sizes the OSD root. With the GPS bar shown it fills its parent. Otherwise it takes half of
     * the long screen side minus the status bar, then subtracts the GPS layout height, and also
     * the title bar height when thumbnails are hidden.
     */
    public void updateOsdRootLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mOsdRoot.getLayoutParams();
        if (isVirtualBarShown) {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
        } else if (isThumbShow) {
            // 缩略图显示
            DisplayMetrics displaySize = activity.getResources().getDisplayMetrics();
            // Example: a 1080x2340 screen with a 63 px status bar gives (2340 - 63) / 2 = 1138.
            // With a 200 px GPS layout, thumbnails get 938 px of height at top margin 0.
            int width = (Math.max(displaySize.widthPixels, displaySize.heightPixels) - statusBarHeight) / 2;
            params.height = width - gpsLayoutHight;
            params.topMargin = 0;
        } else {
            DisplayMetrics displaySize = activity.getResources().getDisplayMetrics();
            int width = (Math.max(displaySize.widthPixels, displaySize.heightPixels) - statusBarHeight) / 2;
            params.height = width - gpsLayoutHight - titleBarHeight;
            params.topMargin = titleBarHeight;
        }
        mOsdRoot.setLayoutParams(params);
        titleBarLayout.setVisibility(!isVirtualBarShown || isThumbShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Central switch between the thumbnail strip and the normal overlay. Both the strip and the
     * time label stay hidden while the SD card is formatting, whatever the arguments say. The
     * title bar, OSD size and right menu are updated to match.
     */
    public void refreshThumbShow(boolean isThumb, boolean isPlaying) {
        Device curOpDev = mdev.getCurOprDev();
        if(isPlaying && !curOpDev.resStatis.isSDcardFormating) {
            currentTimeLayout.setVisibility(View.VISIBLE);
        } else {
            currentTimeLayout.setVisibility(View.GONE);
        }

        if(isThumb && !curOpDev.resStatis.isSDcardFormating) {
            isThumbShow = true;
            osdContentLayout.setVisibility(View.GONE);
            playbackFlowOuter.setVisibility(View.VISIBLE);
        } else{
            isThumbShow = false;
            osdContentLayout.setVisibility(View.VISIBLE);
            playbackFlowOuter.setVisibility(View.GONE);
        }

        if (playerFrameLayout!=null && playerFrameLayout.frameVerShow != null) {
            playerFrameLayout.frameVerShow.updateTitleBarShow(!isThumbShow);
        }
        updateOsdRootLayout();

        // The right-hand menu appears only when the GPS bar is shown and thumbnails are not.
        ctrlMenuRight.setVisibility((isThumbShow || !isVirtualBarShown) ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores a new playback list and feeds it to the time seek bar, together with the G-sensor
     * videos from the download manager. An empty or null list disables the bar and the thumbnail
     * and crop actions. NE devices also get the elapsed/total totals recomputed.
     */
    public void setTimeData(List<PlaybackFileInfo> dataList) {
        this.dataHolders = dataList;

        if (VerConstant.isNeDev(mdev.getCurOprDev())) {
            handlePlaybackData(dataList);
        }

        if(seekBar == null)
            return;

        // G-sensor videos are added only when a device is connected and it has a download manager;
        // otherwise the bar gets an empty list for them.
        List<VVideo> dataHolderGsensor = new ArrayList<>();
        if(AppLib.getInstance().devMgr.getCurConnectDev() != null) {
            DeviceDownloadMgr downloadMgr = AppLib.getInstance().localResMgr.downMgr.getDeviceDownloadMgr(mdev);
            if(downloadMgr != null)
                dataHolderGsensor.addAll(downloadMgr.getGSensorVideo());
        }


        // The bar is reconfigured in both branches; only the enabled state and the thumbnail flag
        // differ.
        if(dataHolders == null || dataHolders.size() == 0) {
            seekBar.setEnabled(false);
            isPlaybackHasThumbData = false;
            ((TimeSeekbar)seekBar).setDataSource(dataHolderGsensor,dataList);
        }else {
            ((TimeSeekbar)seekBar).setDataSource(dataHolderGsensor,dataList);
            seekBar.setEnabled(true);
            isPlaybackHasThumbData = true;
        }

        initTimeCropBar(dataList);
        updateVideoCropEnable(false);
    }

    /**
     * A null list leaves the crop bar's previous data in place, unlike the time bar, which
     * receives the null.
     */
    private void initTimeCropBar(List<PlaybackFileInfo> dataList) {
        if(isShowTimeCropBar && timeCropSeekBar != null) {
            if(dataList != null)
                timeCropSeekBar.setDataSource(dataList);
        }
    }

    /**
     * Connects the crop bar to the thumbnail strip. User drags of the range start or of the whole
     * bar select the thumbnail for that time. Programmatic changes are ignored, so the strip and
     * bar do not feed each other in a loop.
     */
    private void initTimeCropBarlistener() {
        timeCropSeekBar.setOnRangeSeekListener(new TimeCropSeekBar.OnRangeSeekListener() {
            @Override
            public void onStartTrackingSeek(TimeCropSeekBar timeCropSeekBar, long p_time, long l_time) {
            }
            @Override
            public void onSeekTimeChanged(TimeCropSeekBar timeCropSeekBar, long min, long max, boolean isFromUser) {
                if(isFromUser) {
					// min of -1 carries no time, so the strip is left alone.
					if (min != -1) {
						playbackFlow.setSelection(devPlaybackMgr.getIndexByTime(min));
					}
                }
            }
            @Override
            public void onSeekProgessChanged(TimeCropSeekBar timeCropSeekBar, int i, int progress, boolean fromUser) {
            }
            @Override
            public void onStopTrackingSeek(TimeCropSeekBar timeCropSeekBar, long p_time, long l_time) {
            }
        });

        //底部时间滑动条监听
        timeCropSeekBar.setOnSeekListener(new TimeCropSeekBar.OnSeekListener() {
            @Override
            public void onStartTrackingSeek(TimeCropSeekBar timeCropSeekBar) {
            }
            @Override
            public void onTotalSeek(TimeCropSeekBar timeCropSeekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // getCurrentTime returns seconds; the value is multiplied by 1000 because
                    // getIndexByTime is given milliseconds here as elsewhere.
                    playbackFlow.setSelection(devPlaybackMgr.getIndexByTime(timeCropSeekBar.getCurrentTime(progress)* MILLISECONDS));
                }
            }
            @Override
            public void onStopTrackingSeek(TimeCropSeekBar timeCropSeekBar) {
            }
        });
    }

    /**
     * Before the base hide completes: if a thumbnail is selected, the activity is showing,
     * thumbnails are visible and this is not a back action, playback jumps to that thumbnail. The
     * strip is then closed in every case.
     */
    @Override
    public void hidePre(boolean isBack) {
        super.hidePre(isBack);
        if(curThumbInfo != null && !isBack && activity.isActivityShow() && isThumbShow)
            thumbPlayAction();
        refreshThumbShow(false, false);
        curThumbInfo = null;
        
        if (playerFrameLayout!= null) {
            playerFrameLayout.updateFrameOsdShow(false);
        }

        if(isShowTimeCropBar && timeCropSeekBar != null) {
            timeCropSeekBar.dismissCtrlPopupWindow();
        }
    }

    /**
     * Opens device settings for the given device, identified by its UUID and BSSID extras; a null
     * device opens nothing.
     */
    @Override
    protected void showPlayerSettingMenu(Device dev) {
        if (null == dev) {
            return;
        }
        
        Intent intent = new Intent(activity, DeviceSettingActivity.class);
        intent.putExtra("extra_uuid", dev.devUuid);
        intent.putExtra("extra_bssid", dev.bssid);
        activity.startActivity(intent);
    }
    
    /**
     * Recomputes the seek-bar and thumbnail flags from dataHolders on each player status change,
     * so an empty playback list keeps seeking disabled.
     */
    @Override
    protected void updatePlayButton(AbsMediaPlayerLib.PLAYER_STATUS status) {
        super.updatePlayButton(status);
        if(dataHolders == null || dataHolders.size() == 0) {
            seekBar.setEnabled(false);
            isPlaybackHasThumbData = false;
        }else {
            seekBar.setEnabled(true);
            isPlaybackHasThumbData = true;
        }
        updateVideoCropEnable(false);

        super.updatePlayButton(status);
        
    }
    
    /**
     * 更新可用状态
     */
    private void updateVideoCropEnable(boolean forceEnable){

    }

    @Override
    protected int getPlayIconRes() {
        return R.drawable.player_sel_slide_play;
    }

    @Override
    protected int getPauseIconRes() {
        return R.drawable.player_sel_slide_pause;
    }

    /**
     * Receives new thumbnails from the playback manager, possibly off the UI thread. A live
     * placeholder is appended, and the strip adapter is updated on the handler's thread.
     */
    @Override
    public void updateThumb(List<ThumbInfo> thumbList) {

        VLog.v(TAG, "updateThumb: " + thumbList.size() + "play seekbar max:" + seekBar.getMax());
        int itemSize = thumbList.size();
        ThumbInfo[] thumbInfoes;
        if(thumbList.size() > 0) {
            // Passing an array one slot larger makes toArray fill the first itemSize entries and
            // leave the last slot for the live item. For example, three thumbnails give an array
            // of four with the live placeholder at index 3.
            thumbInfoes = thumbList.toArray(new ThumbInfo[itemSize + 1]);

            // The placeholder's time is Integer.MAX_VALUE, matching the MAX_VALUE index used for
            // live elsewhere, and isLive makes thumbPlayAction seek to the bar's max.
            ThumbInfo thumb = new ThumbInfo("/assets/live_thumb.png", Integer.MAX_VALUE);
            thumb.isLive = true;
            thumbInfoes[itemSize] = thumb;
            isPlaybackHasThumbData = true;
        } else{
            thumbInfoes = new ThumbInfo[0];
            isPlaybackHasThumbData = false;
       }
        updateVideoCropEnable(false);

       final ThumbInfo[] finalThumbInfoes = thumbInfoes;

       handler.post(new Runnable() {

           @Override
           public void run() {
               // The runnable may run after the activity has started finishing; the views are then
               // left alone.
               if(activity.isFinishing()) {
                   return;
               }
               Object adapterItem = playbackFlow.getSelectedItem();
               playbackFlowAdapter.updateImges(finalThumbInfoes);

               // The selection is read before the adapter changes and is restored by its time, so
               // new thumbnails do not move the user's place. With no previous selection, the live
               // item at the end is selected.
               if(adapterItem != null) {
                   int pos = playbackFlowAdapter.getPositionByTime(((ThumbInfo) adapterItem).time);
                   playbackFlow.setSelection(pos, false);
               }else {
                   playbackFlow.setSelection(finalThumbInfoes.length - 1, false);
               }

           }
       });

    }

    @Override
    public void onPlayTimeChange(int from, long playTime) {
        super.onPlayTimeChange(from, playTime);
        activity.onMsg(android.R.attr.label, playTime);
    }

    /**
     * Back handling. It closes, in order, the bottom dialog, the thumbnail strip and the frame
     * menu pop-up, and returns true only when none of them was open. The OSD itself is then hidden
     * if it is showing. The callback, when given, is called with false.
     */
    @Override
    public boolean exitOsd(boolean immediate, VCallBack call) {
        boolean dialogShown = bottomDialog != null && bottomDialog.isShowing();
        if(dialogShown) {
            bottomDialog.dismiss();
        }

        boolean isExited = !dialogShown;
        if(isThumbShow) {
            // While a finger is still on the crop bar or the time bar, the method returns false at
            // once, without closing anything and without calling the callback.
            if(isShowTimeCropBar && (timeCropSeekBar != null && timeCropSeekBar.isOnTouch
                    || ((TimeSeekbar)seekBar).isOnTouch)) {
                return false;
            }
            showThumbPlayback(false, false, false);
            // After closing thumbnails, the bar goes back to max in live mode 1 and to the last
            // seek progress otherwise, discarding the position browsed in the strip.
            seekBar.setProgress(curLiveMode == 1 ? seekBar.getMax() : playbackSeekProgress);
            sendMsgToShowPop();
            isExited = false;
        }
        if(isMenuShowing()) {
            dismissFrameMenuPop();
            isExited = false;
        }
        if(bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
            isExited = false;
        }


        if(isExited && isShowing()) {
            hide(immediate);
        }
        if(null != call) {
            call.callBack(false);
        }

        return isExited;
    }

    /**
     * Dismisses the frame surface's menu pop-up when the player frame and its surface exist.
     */
    protected void dismissFrameMenuPop() {
        if (playerFrameLayout!= null && playerFrameLayout.frameSurface != null) {
            playerFrameLayout.frameSurface.dismissMenuPop();
        }
    }

    /**
     * Runs the base handling first, then the actions for the menus added here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.video_crop_btn:
            case R.id.menu_player_crop_btn:
            case R.id.menu_palyback_2k_crop_btn:
                // All three crop buttons require playback data. With a non-null empty list a tip
                // is shown. A null list returns without a message.
                if(!isPlaybackHasThumbData) {
                    if(dataHolders != null && dataHolders.isEmpty()) {
                        VToast.makeLong(R.string.camera_no_playback_files_tip);
                    }
                    return;
                }
                navigationCropActivity();
                break;
            case R.id.menu_down_img_file:
                // The same folder refresh as the bottom dialog's picture row, so both entry points
                // hand devResMenuView a folder with current content.
                if (devResMenuView.getTag() == null || ((VFolder) devResMenuView.getTag()).fileNum == 0) {
                    VFolder folder = AppLib.getInstance().localResMgr.photosModeHandler.getFolderByDevice(mdev.getCurOprDev());
                    devResMenuView.setTag(folder);
                }
                devResMenuView.performClick();
                break;
            case R.id.menu_down_vedio_file:
                videoCropBtn.performClick();
                break;
            /**
             * 2k视频回放显示画质可选项(普清，高清) 
             */
            case R.id.menu_palyback_2k_select_qualitvideo:
                // Stream choice for 2K playback: item 0 is the main stream and item 1 the small
                // stream, with the current one checked.
                String[] videoQualitSelecteView = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
                final MSimpleListAdapter videoQualitSelecteAdapter = new MSimpleListAdapter(activity, videoQualitSelecteView,
                                        R.layout.player_sub_menu_line,(deviceParams.isSmallStreamPlaying ? 1 :0));
                
                View videoQualitSelecteLayout = VViewInflate.inflate(activity, R.layout.menu_2k_videoqualit_select, null);
                final ListView videoQualitSelecteList = (ListView) videoQualitSelecteLayout.findViewById(R.id.select_item_view);
                videoQualitSelecteList.setAdapter(videoQualitSelecteAdapter);
                seekBarPopWindowMain = new PopupView().showActionWindow(activity, this.playback2KVideoQualitMenu, videoQualitSelecteLayout,
                                                                        0, 10);
                
                videoQualitSelecteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                        // Choosing the stream already playing changes nothing.
                        if (deviceParams.isSmallStreamPlaying && arg2 == 1) return;
                        if (!deviceParams.isSmallStreamPlaying && arg2 == 0) return;
                        videoQualitSelecteAdapter.setCheckedItem(arg2);
                        
                        //切换码流
                        if (arg2 == 1){
                            // After the flag and label change, the activity is told that a
                            // resolution switch is in progress and restarts playback of the
                            // current device, so the new stream takes effect.
                            deviceParams.isSmallStreamPlaying = true;
                            playback2KVideoQualitTv.setText(R.string.palyer_2k_palyback_qualit_of_nd);
                        }else {
                            deviceParams.isSmallStreamPlaying = false;
                            playback2KVideoQualitTv.setText(R.string.palyer_2k_palyback_qualit_of_hd);
                        }

                        ((LivePlayerActivity)activity).isSwitchResolution = true;
                        ((LivePlayerActivity)activity).playDeviceByMediaCtrller(mdev.getCurOprDev());
                        seekBarPopWindowMain.dismiss();
                    }
                });
                
                break;
                
            case R.id.menu_videoquality:
                // Post-cam devices get no quality menu. In the build variant checked by
                // GlobalConfig, the bind state is refreshed in the background first, and the
                // picker opens only when this phone is the bound user.
                if(mdev.getCurOprDev().isPostCamDev()) {
                    return;
                }
                if (GlobalConfig.isVolvoVersion()) {
                    AsyncTask<Object, Void, Integer> longClickCheckDefaultUser = new AsyncTask<Object, Void, Integer>(){
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return updateDefaultUser();
                        }

                        @Override
                        protected void onPostExecute(Integer rst) {
                            // Neither this phone nor another user bound: a tip asks for a main
                            // user. Bound only by another user: a tip says this phone is not the
                            // main user.
                            if(!mdev.isBinded() && !mdev.isOtherBinded()) {
                                VToast.makeLong(R.string.device_setting_no_main_user_tip_text);
                                return;
                            }
                            if(!mdev.isBinded() && mdev.isOtherBinded()) {
                                VToast.makeLong(R.string.device_setting_not_main_user_tip_text);
                                return;
                            }
                            showGraphicViewFullScreen();
                        }
                    };
                    SystemUtils.asyncTaskExec(longClickCheckDefaultUser);
                } else {
                    showGraphicViewFullScreen();
                }
                break;
            case R.id.menu_pic_on_video:
                GeneralParam generalParam = new GeneralParam();
                // Toggles event clips: both times are set to 5 when both are 0, otherwise both to
                // 0. asynMenuAction's action 14 applies the same toggle locally after the save
                // succeeds.
                if (deviceParams.eventBefore == 0 && deviceParams.eventAfter == 0) {
                    generalParam.intParam.put("event_before_time", 5);
                    generalParam.intParam.put("event_after_time", 5);
                } else {
                    generalParam.intParam.put("event_before_time", 0);
                    generalParam.intParam.put("event_after_time", 0);
                }
                asynMenuAction(14, 0, generalParam);
                break;
            case R.id.menu_display_mode:
                if(mdev.getCurOprDev().isPostCamDev()){
                    return;
                }

                if (GlobalConfig.isVolvoVersion()) {
                    AsyncTask<Object, Void, Integer> longClickCheckDefaultUser = new AsyncTask<Object, Void, Integer>(){
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return updateDefaultUser();
                        }

                        @Override
                        protected void onPostExecute(Integer rst) {
                            // Unlike the quality menu, the no-main-user tip here is skipped for
                            // devices matched by VerConstant.isV200Device, which go on to the
                            // picker.
                            if(!mdev.isBinded() && !mdev.isOtherBinded() && !VerConstant.isV200Device(mdev)) {
                                VToast.makeLong(R.string.device_setting_no_main_user_tip_text);
                                return;
                            }
                            if(!mdev.isBinded() && mdev.isOtherBinded()) {
                                VToast.makeLong(R.string.device_setting_not_main_user_tip_text);
                                return;
                            }
                            showDisplayModeFullScreen();
                        }
                    };
                    SystemUtils.asyncTaskExec(longClickCheckDefaultUser);
                } else {
                    showDisplayModeFullScreen();
                }
                break;
            case R.id.menu_switch_btn:
                // Switching between associated devices is delegated to the device; the UI follows
                // through onOprDevSwitch and the association messages.
                Device associatedDev = mdev.getCurOprDev();
                associatedDev.associatDevSwitchDev();
                break;
            case R.id.menu_player_mic:
                if (GlobalConfig.isVolvoVersion()) {
                    AsyncTask<Object, Void, Integer> longClickCheckDefaultUser = new AsyncTask<Object, Void, Integer>(){
                        @Override
                        protected Integer doInBackground(Object... params) {
                            return updateDefaultUser();
                        }

                        @Override
                        protected void onPostExecute(Integer rst) {
                            if(!mdev.isBinded() && !mdev.isOtherBinded() && !VerConstant.isV200Device(mdev)) {
                                VToast.makeLong(R.string.device_setting_no_main_user_tip_text);
                                return;
                            }
                            if(!mdev.isBinded() && mdev.isOtherBinded()) {
                                VToast.makeLong(R.string.device_setting_not_main_user_tip_text);
                                return;
                            }
                            GeneralParam param = new GeneralParam();
                            // The value sent is the opposite of the current microphone state;
                            // action 9 flips isOpenMIC locally only after the save succeeds.
                            param.strParam.put("mic_switch", deviceParams.isOpenMIC ? "off" : "on");
                            asynMenuAction(9, 0, param);
                        }
                    };
                    SystemUtils.asyncTaskExec(longClickCheckDefaultUser);
                } else {
                    GeneralParam param = new GeneralParam();
                    param.strParam.put("mic_switch", deviceParams.isOpenMIC ? "off" : "on");
                    asynMenuAction(9, 0, param);
                }
                break;

            case R.id.menu_player_setting_volvo:
                // Settings open for the parent device when a post-cam device is current.
                showPlayerSettingMenu(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev());
                break;
            case R.id.menu_share_camera:
                createShareCameraDlg();
                break;
            case R.id.player_menu_rec:
                doRecordOperate();
                break;
            case R.id.stop_share_btn:
                stopDeviceVodSate();
                break;
            case R.id.thumb_close:
                //关闭缩略图
                exitOsd(true, null);
                break;
        }
    }
    
    /**
     * Asks the VOD service to stop live sharing for the connected device's related VOD device;
     * only a result of 0 shows the success toast.
     */
    @Override
    public void stopDeviceVodSate(){
        Device curConnectDev  = devMgr.getCurConnectDev();
        int rst = AppLib.getInstance().vodService.controlTopvdnLive(curConnectDev.vodRelativeDev,true);
        if(rst == 0){
            VToast.makeShort(R.string.device_share_camera_stop_success);
        }
    }
    
    @Override
    public void createShareCameraDlg() {
        Device device = devMgr.getCurConnectDev();
        ShareCameraDialog shareDialog = new ShareCameraDialog(activity, device);
        // The share-to-friends cover is shown only for a non-null device that is not
        // data-directional.
        if (device != null && !device.isDataDirectional()) {
            shareDialog.setCoverShareFrdsVisibiliby(true);
        } else {
            shareDialog.setCoverShareFrdsVisibiliby(false);
        }
        shareDialog.show();
    }
    
    /**
     * 跳转进入裁剪页面
     */
    private void navigationCropActivity() {
        // Navigation to cropping goes through a confirmation dialog. Only its confirm button hides
        // the OSD and starts the crop screen.
        InfoSimpleDlg alertDlg = DialogUitls.createConfirmDlg(activity, activity.getString(R.string.tips_crop_down_policy_dialog_contet));
        alertDlg.setConfirmListener(view -> {
            if(alertDlg.isShowing()){
                alertDlg.dismiss();
            }
            hide(true);
            Intent intent = new Intent(activity, VideoCropActivity.class);
            intent.putExtra("extra_uuid", mdev.devUuid);
            intent.putExtra("extra_bssid", mdev.bssid);

            //这里把时间裁剪的时间传入
            intent.putExtra("VideoCropActivity_time_thumb_initial", ((TimeSeekbar)seekBar).getCurDate());
            // The seek bar's current date is passed as the starting point. SINGLE_TOP reuses a
            // crop screen already on top instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        });
        alertDlg.show();
	}

    /**
     * Makes the first strip selection after setup ignored in onItemSelected, under the conditions
     * checked there.
     */
    private boolean isFistInit = true;
    @Override
    public void onGpsStatusChange(final GpsStateInfo gpsStateInfo, final boolean isShown) {
        super.onGpsStatusChange(gpsStateInfo, isShown);
        // isShown is stored as isVirtualBarShown, which decides the OSD layout, the right menu and
        // the crop bar maximum. Thumbnail sizes are recomputed because this change can come with
        // an orientation change.
        this.isVirtualBarShown = isShown;
        updateThumbImgSize();
        updateVideoCropEnable(true);

         
        videoOnPicMenu.setVisibility(isShown ? View.VISIBLE : View.GONE);
        if (isNonsupportDisplayMode()) {
            displayModeMenu.setVisibility(View.GONE);
        } else {
            displayModeMenu.setVisibility(isShown ? View.VISIBLE : View.GONE);
        }
        if (mdev.getCurOprDev().isPostCamDev()) {
            videoLiveSizeMenu.setVisibility(View.GONE);
        } else {
            videoLiveSizeMenu.setVisibility(isShown ? View.VISIBLE : View.GONE);
        }
        
        // The 2K playback stream menu is visible only in mode 2 for devices with both 2K and
        // small-stream support. When it is shown with the GPS bar, the left control bar is hidden
        // to make room.
        controlBar2kPlaybackRight.setVisibility(mdev.getCurOprDev().isSuport2K() && mdev.getCurOprDev().isSuportSmallStream() && curLiveMode == 2 ? View.VISIBLE :View.GONE);
        if (mdev.getCurConnectDev().isSuport2K() && mdev.getCurOprDev().isSuportSmallStream() && curLiveMode == 2 && isShown) {
            controlBarLeft.setVisibility(View.GONE);
        }
        // The background is semi-transparent only while the GPS bar is shown. Hiding the bar also
        // closes any open quality or mode pop-up, whose anchor disappears.
        controlBar2kPlaybackRight.setBackgroundColor(isShown ? ( activity.getResources().getColor(R.color.comm_transparent_aa)) : 0) ;
        if (!isShown && seekBarPopWindowMain != null) {
            seekBarPopWindowMain.dismiss();
            seekBarPopWindowMain = null;
        }

        updateOsdRootLayout();
        ctrlMenuRight.setVisibility((isThumbShow || !isShown) ? View.GONE : View.VISIBLE);
        ctrlBarLay.setVisibility(!isShown ? View.GONE : View.VISIBLE);
		// 重设当前时间的位置
		RelativeLayout.LayoutParams ctrParamters = (RelativeLayout.LayoutParams) currentTimeLayout.getLayoutParams();
		// The time label's top margin depends on whether the GPS bar is shown, so it does not sit
		// under that bar.
		ctrParamters.topMargin = (int) (isShown?activity.getResources().getDimension(R.dimen.player_live_time_landspace_height):activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height));
		currentTimeLayout.setLayoutParams(ctrParamters);

    }
    
    /**
     * Sizes thumbnails so a fixed number fit across the screen: 8 in landscape, using the longer
     * side, and 5 in portrait, using the shorter side. Height follows the 160:96 ratio. For
     * example, 2340 px wide in landscape gives 292 x 175, and 1080 px in portrait gives 216 x 129.
     */
    public void updateThumbImgSize() {

        DisplayMetrics displaySize = DisplayUtils.getDisplaySize(activity);
        int height = displaySize.heightPixels;
        int width = displaySize.widthPixels;

        int thumbCount;
        int orient = activity.getResources().getConfiguration().orientation;
        if(orient == Configuration.ORIENTATION_LANDSCAPE) {
            if(width < height) {
                width = height;
            }
            thumbCount = 8;
        } else{
            if(width > height) {
            	width = height;
            }
            thumbCount = 5;
        }

        int desWidth = width / thumbCount;
        int desHeight =  desWidth * DFT_THUMB_HEIGHT / DFT_THUMB_WIDTH;

        if (playbackFlowAdapter != null) {
            VLog.v(TAG, "updateThumbImgSize,width:" + desWidth + ",desHeight:" + desHeight);
            playbackFlowAdapter.updateImgSize(desWidth, desHeight);
        }
    }

    /**
     * Queries the share state in the background, then picks the public, friends or default icon
     * from the VOD device's isPublic and isShared flags. The boolean result of the query is not
     * used for the icon.
     */
    public void refreshShareBtn(){
        AsyncTask<Object, Void, Boolean> getShareInfo = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... commParams) {
                int executeRst = AppLib.getInstance().vodService.querySharedUrl(mdev.vodRelativeDev);
                return executeRst == 0;//true:正常
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                VodDevice dev = mdev.vodRelativeDev;
                if(dev.isPublic){//公开
                    shareCameraMenu.setImageResource(R.drawable.player_sel_share_stranger);
                }else if(dev.isShared){//指定好友
                    shareCameraMenu.setImageResource(R.drawable.player_sel_share_friends);
                }else{
                    shareCameraMenu.setImageResource(R.drawable.player_sel_share_nor);
                }
            }
        };
        SystemUtils.asyncTaskExec(getShareInfo);
    }

    public void initStopShareBtn(){
        if(mdev.vodRelativeDev.isSharing()){
            stopShareDev.setVisibility(View.GONE);
        }else{
            stopShareDev.setVisibility(View.GONE);
        }
    }
    
    /**
     * While WindowUtils.isShown is true, the OSD is never hidden automatically; otherwise the base
     * rule applies.
     */
    @Override
    public boolean isSupportHide() {
        if (WindowUtils.isShown) {
            return false;
        }
        return super.isSupportHide();
    }
    
    /**
     * Moves the controller to the newly operated device. It updates menu visibility, moves the
     * thumbnail listener to the new device's playback manager, points deviceParams at the right
     * params, reloads the playback list, restores the seek position, refetches parameters and
     * finally closes the OSD.
     */
    @Override
    public void onOprDevSwitch() {
        VLog.v(TAG,"switchDev");
        if (mdev != null) {
            if (mdev.getCurOprDev().isPostCamDev()) {
                displayModeMenu.setVisibility(View.GONE);
                videoLiveSizeMenu.setVisibility(View.GONE);
            } else {
                if (isNonsupportDisplayMode()) {
                    displayModeMenu.setVisibility(View.GONE);
                } else {
                    displayModeMenu.setVisibility(View.VISIBLE);
                }
                videoLiveSizeMenu.setVisibility(View.VISIBLE);
            }
            
            displaySwitchMenu.setVisibility((mdev.isAssociated() && mdev.isSupportSwitch() && !isPreviewMode()) ? View.VISIBLE : View.GONE);
            // The old manager is unregistered before devPlaybackMgr is replaced, so updates from
            // the previous device stop arriving.
            devPlaybackMgr.unRegisterUpdateThumbListener(this);
            devPlaybackMgr = AppLib.getInstance().liveMgr.getDevPlaybackMgr(mdev.getCurOprDev());
            if(mdev.getCurOprDev().isPostCamDev()) {
                deviceParams = mdev.params;
            } else {
                deviceParams = mdev.getCurOprDev().params;
            }
            //时间数据
            long originTime = ((TimeSeekbar)seekBar).getCurDateByProgress(playbackSeekProgress);
            // originTime was read on the line above while the bar still held the old list. It is
            // mapped back to a progress after setTimeData installs the new list, so playback keeps
            // its wall-clock position rather than its bar index.
            List<PlaybackFileInfo> fileInfos = AppLib.getInstance().liveMgr.getDevPlaybackList(mdev.getCurOprDev());
            setTimeData(fileInfos);

            VLog.v(TAG,"before update lastSetPlayedProgress = " + playbackSeekProgress + ", time = " +
                    originTime + " playbackList =" + fileInfos.size() + " progress max=" + seekBar.getMax());
            // The nearest progress is used because the new device may have no file exactly at
            // originTime. In live mode 1 the bar still shows max, but playbackSeekProgress keeps
            // the mapped value.
            int temp = ((TimeSeekbar)seekBar).getNearbyProgressByDate(originTime);
            playbackSeekProgress = temp;
            seekBar.setProgress(curLiveMode == 1 ? seekBar.getMax() : temp);
            VLog.v(TAG, "after update lastSetPlayedProgress = " + playbackSeekProgress + ", " + TimeUtils.formatFull(originTime* MILLISECONDS, false));
            devPlaybackMgr = AppLib.getInstance().liveMgr.getDevPlaybackMgr(mdev.getCurOprDev());
            devPlaybackMgr.registerUpdateThumbListener(this, true);
            initRemoteData();

            if (switchDevCallback != null) {
                switchDevCallback.callBack(curLiveMode);
            }
            
            // Any thumbnails or menus from the old device are closed, since their data no longer
            // matches.
            exitOsd(true, null);
        }
    }
    
    /**
     * Observer callback for the message IDs registered in initControllerViewExt. It returns true
     * without acting once the activity is finishing or the handler is gone, and false after
     * handling anything else.
     */
    @Override
    public boolean msgArrival(int msgId, Object obj) {
        if (activity.isFinishing() || null == handler) return true;
        switch (msgId) {
            case 264450:
                // This ID is forwarded to the handler as message 8194, with obj passed through,
                // the same code that snapshot uses for live capture results.
                Message message = Message.obtain();
                message.what = 8194;
                message.obj = obj;
                handler.sendMessage(message);
                break;
            case 265221:
                if(mdev.getCurOprDev().isPostCamDev()) {
                    deviceParams = mdev.params;
                } else {
                    deviceParams = mdev.getCurOprDev().params;
                }

                // deviceParams is swapped at once, but the label is refreshed through the handler,
                // so the view update runs on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refersh2KQualitTv();
                    }
                });
                break;
            case 265220:
            case 851970:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displaySwitchMenu.setVisibility((mdev.isAssociated() && mdev.isSupportSwitch() && !isPreviewMode()) ? View.VISIBLE : View.GONE);
                    }
                });
                break;
            default:
                break;
        }
                                                           
        return false;
    }

    /**
     * While thumbnails are shown, a playback reset is ignored, so it does not move the bar the
     * user is browsing.
     */
    @Override
    protected void onPlaybackReset() {
        if (isThumbShow) {
            return;
        }
        super.onPlaybackReset();
    }
    
    /**
     * While thumbnails are shown, progress reports from the player are dropped for the same
     * reason.
     */
    @Override
    public void playProgressUpdate(long time) {
        if (isThumbShow){
            return;
        }
        super.playProgressUpdate(time);
    }

	/**
	 * Updates the time label and keeps the strip and bar in step. progress is a time in seconds; 0
	 * is ignored. A value equal to Integer.MAX_VALUE or to the bar's max is treated as live. mode
	 * 1 moves the strip to follow the time, and mode 0 moves the bar.
	 */
	@Override
	protected void setProgressTime(TextView textView, long progress, int mode) {
        VLog.v(TAG, "updateTextViewWithTimeFormat totalSecond :" + progress);
		// Nothing changes while the time label is hidden, including lastLiveSwitchTime, so a
		// hidden label never records a position.
		if(progress == 0){
			return;
		}
        if(currentTimeLayout.getVisibility() != View.VISIBLE)
            return;

        // Remembered for thumbPlayAction and showPre, which seek back to this time.
        lastLiveSwitchTime = progress;

		if (progress == Integer.MAX_VALUE || progress == seekBar.getMax()) {
            String playModeText = activity.getResources().getString(R.string.play_mode_live);
            // Live text longer than 30 characters is cut to its first 27 followed by "...", for a
            // total of 30.
            if (playModeText.length() > 30) {
                textView.setText(playModeText.substring(0, 27) + "...");
            } else {
            	textView.setText(playModeText);
            }
			
            playbackFlow.setSelection(playbackFlow.getCount() - 1);
			seekBar.setProgress(seekBar.getMax());
			if(isShowTimeCropBar && timeCropSeekBar != null) {
				timeCropSeekBar.setProgressMax(isVirtualBarShown);
            }
		} else {

            progress = Math.abs(progress);
            // For NE devices, the label is elapsed/total instead of a clock time. The elapsed time
            // is bar progress times the bar's date precision, capped at allTime - 1. For example,
            // progress 50 and precision 10 give 500; with allTime 400 this is capped to 399.
            if(VerConstant.isNeDev(mdev.getCurOprDev())){
                if(allTime > 0) {
                    long temp = seekBar.getProgress() * ((TimeSeekbar)seekBar).getDatePrec();
                    if(temp >= allTime)
                        temp = allTime - 1;
                    textView.setText(TimeUtils.generateTime(temp * 1000) + "/" + TimeUtils.generateTime(allTime * 1000));
                }else {
                    textView.setText("");
                }
            } else {
                textView.setText(TimeUtils.formatFull(progress * MILLISECONDS, false));
            }

            // mode 1 does not move the strip while all files are downloading or the strip is
            // empty.
            if(mode == 1) {
                Device capDev;
                if(mdev.getCurOprDev().isPostCamDev()) {
                    capDev = mdev;
                } else {
                    capDev = mdev.getCurOprDev();
                }
                //如果是正在下载文件，不进行缩略图滑动
                if(AppLib.getInstance().liveMgr.getDevPlaybackMgr(capDev).isAllDownloading) {
                    return;
                }

                if(playbackFlow.getCount() <= 0)
                    return;
                int position = devPlaybackMgr.getIndexByTime(progress * MILLISECONDS);
                VLog.v(TAG, "set thumb form bar pos is :" + position);
                // A time that maps to live is passed back through this method with
                // Integer.MAX_VALUE, so the live branch above handles it once.
                if (position == Integer.MAX_VALUE) {
                    setProgressTime(textView, Integer.MAX_VALUE, mode);
                } else {
                    playbackFlow.setSelection(position);
                }
            } else if(mode == 0) {
                // A result of -1 means the time is not on the bar, so the bar keeps its current
                // progress.
                int syncProgress = ((TimeSeekbar)seekBar).getProgressByDate(progress);
                if(syncProgress != -1) {
                    seekBar.setProgress(syncProgress);
                } else {
                	VLog.v(TAG, "syncProgress == -1, not setProgress.");
                }
            }
		}
	}

    /**
     * On release of the seek bar, the final flag passed to onSeekFinished is false when the device
     * supports thumbnails and the strip has items, and true otherwise.
     */
    @Override
    public void onStopTrackingTouchExt(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        Log.v(TAG, "seek bar end...................." + progress);
        Device capDev;
        if(mdev.getCurOprDev().isPostCamDev()) {
            capDev = mdev;
        } else {
            capDev = mdev.getCurOprDev();
        }
        if(capDev.capacity.isSupportThumb && playbackFlow.getCount() > 0) {
            onSeekFinished(progress, -1, false);
        }else{
            onSeekFinished(progress, -1, true);
        }
    }

	/**
	 * Starting a drag opens the thumbnail strip when showThumbPlayback's conditions allow.
	 */
	@Override
	public void onStartTrackingTouchExt(SeekBar seekbar) {
		super.onStartTrackingTouchExt(seekbar);
		showThumbPlayback(true, false, false);
	}

    @Override
    public void updateRecordPlayMenu() {
        super.updateRecordPlayMenu();
        Device opDevice;
        if(mdev.getCurOprDev().isPostCamDev()) {
            opDevice = mdev;
        } else{
            opDevice = mdev.getCurOprDev();
        }
        if(playerFrameLayout!= null) {
            playerFrameLayout.setCurOprDevice(opDevice);
            playerFrameLayout.updateFrameOsdShow(isShowing());
        }

        // For devices with a record switch, live mode 1 shows the record button instead of
        // play/pause, and other modes show play/pause.
        if(FeatureSupportChecker.isSuporRecordSwitch(opDevice)) {
            playPauseButton.setVisibility(curLiveMode == 1 ? View.GONE : View.VISIBLE);
            recordButton.setVisibility(curLiveMode == 1 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before the OSD shows, the current play time is saved and the bar moved to it, except in
     * preview mode. The strip is then closed and every menu icon redrawn from deviceParams, so the
     * icons match settings changed while the OSD was hidden.
     */
    @Override
    public void showPre() {
        if (!isPreviewMode()) {
            lastLiveSwitchTime = getPlayTime();
            ((TimeSeekbar)seekBar).setProgressByDate(lastLiveSwitchTime);
        }

        super.showPre();

        // The OSD always opens in the normal overlay state, never with thumbnails showing.
        showThumbPlayback(false, false, false);
        micMenuView.setImageResource(deviceParams.isOpenMIC ? R.drawable.player_sel_mic_on: R.drawable.player_sel_mic_off);
        boolean eventState;
        if (deviceParams.eventBefore == deviceParams.eventAfter && deviceParams.eventBefore == 0) {
            eventState = false;
        } else {
            eventState = true;
        }
        videoOnPicMenu.setImageResource(eventState ? R.drawable.player_videoandpic_btn_pre :R.drawable.player_videoandpic_btn_nor);
        if (deviceParams.displayMode == 0) {
            displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_16_9);
        } else {
            displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_24_10);
        }
        //if is postcamdev, set default show mode is 16:9...
        if(mdev.getCurOprDev().isPostCamDev()){
            displayModeMenu.setImageResource(R.drawable.player_sel_displaymode_16_9);
        }
        updateDisayMenu();
        if (mdev.getCurOprDev().isPostCamDev()) {
            displayModeMenu.setVisibility(View.GONE);
            videoLiveSizeMenu.setVisibility(View.GONE);
        } else {
            if (isNonsupportDisplayMode()) {
                displayModeMenu.setVisibility(View.GONE);
            } else {
                displayModeMenu.setVisibility(View.VISIBLE);
            }
            videoLiveSizeMenu.setVisibility(View.VISIBLE);
        }

        if (playerFrameLayout != null) {
            playerFrameLayout.updateFrameOsdShow(true);
        }
    }

    /**
     * Takes a picture. The checks run first: device version, phone SD card, and a 2000 ms
     * debounce, so repeated taps within two seconds are ignored.
     */
    @Override
    public void snapshot() {
        if (VerConstant.isLowerDdpCamV3(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev())) {
            VToast.makeShort(R.string.down_capture_ddp_need_v3);
            return;
        }
        if (!CommonUtil.sdCardIsAvailable()) {
            VToast.makeLong(R.string.no_sdcard_des);
            return;
        }
        if (AntiShakeUtils.debounce(2000L)) {
            return;
        }
        AppLib.getInstance().fcMgr.updateData("appPicture");
        new VTask<Void, Integer>() {
            String imgPath = "";
            // The device, file prefix and play time are fixed when the task is built, on the UI
            // thread, so the picture matches the frame shown at the tap. The prefix is "B_" for a
            // post-cam device and "A_" otherwise.
            Device device = VyLiveMediaCtrller.this.mdev.getCurOprDev().isPostCamDev() ? VyLiveMediaCtrller.this.mdev
                    : VyLiveMediaCtrller.this.mdev.getCurOprDev();
            String prefix = VyLiveMediaCtrller.this.mdev.getCurOprDev().isPostCamDev() ? "B_" : "A_";
            long curTime = VyLiveMediaCtrller.this.mediaPlayerLib.getCurTime();

            @Override
            protected Integer doBackground(Void param) {
                // In live mode 1, the device captures the image and its callback result goes to
                // the handler as message 8194. The return value is the request's fault code, and
                // no local file is written.
                if (VyLiveMediaCtrller.this.curLiveMode == 1) {
                    return AppLib.getInstance().liveMgr
                            .captureImg(VyLiveMediaCtrller.this.mdev.getCurOprDev(), new VCallBack() {
                        @Override
                        public Object callBack(Object obj) {
                            Message message = Message.obtain();
                            message.what = 8194;
                            message.obj = obj;
                            VyLiveMediaCtrller.this.handler.sendMessage(message);
                            return obj;
                        }
                    }).faultNo;
                }
                // Otherwise the player saves the frame at curTime to the device's trunk folder,
                // named with the prefix and a 14-digit local timestamp. The file counts as
                // captured only if the call succeeded and the file exists.
                imgPath = StorageMgr.getTrunkPath(device, 0) + prefix
                        + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                boolean snapshot = VyLiveMediaCtrller.this.mediaPlayerLib.snapshot(imgPath, curTime);
                File file = new File(imgPath);
                VLog.v(TAG, "snapshot:rst=" + snapshot + "," + imgPath + ",downedFile.exists()" + file.exists());
                if (snapshot && file.exists()) {
                    AppLib.getInstance().localResMgr.saveDownFile(file, false, device);
                    return 0;
                }
                return -1;
            }

            @Override
            protected void doPost(Integer rst) {
                // Any non-zero result shows the failure toast. The capture thumbnail is shown only
                // for a local snapshot, outside live mode, while the activity is visible and not
                // finishing.
                if (rst.intValue() != 0) {
                    VToast.makeLong(R.string.snapshot_failed);
                } else if (VyLiveMediaCtrller.this.curLiveMode != 1
                        && VyLiveMediaCtrller.this.activity.isActivityShow()
                        && !VyLiveMediaCtrller.this.activity.isFinishing()
                        && imgPath != null) {
                    ((AbsPlayerActivity) VyLiveMediaCtrller.this.activity).showCaptureThumb(imgPath);
                }
            }
        };
    }

    /**
     * The record icon shows the stop image while status is true and the record image otherwise.
     */
    @Override
    public void updateRecordMenuStatus(boolean status) {
        super.updateRecordMenuStatus(status);
        recordButton.setImageResource(status ? R.drawable.player_sel_rec_stop: R.drawable.player_sel_rec);
    }

    /**
     * While thumbnails are shown with the crop bar visible, pending 69633 and 69634 messages are
     * cancelled and 69634 is re-sent after 500 ms. Rapid calls therefore collapse into one delayed
     * message.
     */
    @Override
    public void sendMsgToShowPop() {
        if(isThumbShow && timeCropSeekBar.getVisibility() == View.VISIBLE) {
            handler.removeMessages(69633);
            handler.removeMessages(69634);
            handler.sendEmptyMessageDelayed(69634,500);
            dismissPopView();
        } else {
            super.sendMsgToShowPop();
        }
    }

}
