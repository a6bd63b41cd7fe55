/*
 * Shows a connected camera's live stream together with GPS track, map and sharing overlays, and
 * ends the screen when playback cannot start or continue. createPlayerLib resolves the device from
 * the intent extras and builds a player lib, initLayout attaches a controller, and onCreate
 * registers numeric message IDs with the app managers. onResume or playDevice then runs a
 * background task that switches the camera into live mode before the media path is handed to the
 * controller. Player events come in through onMessageHandled, manager messages through msgArrival,
 * and playback timestamps through onMsg; all three drive the loading page, whose 40-second
 * watchdog finishes the activity if no frame appears. The flags released and isPreparePlaying are
 * shared with the tasks, and isPreparePlaying is changed under resumePlayingLock.
 */
package com.bririrex.app.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import com.fennera.peksunny.R;
import com.midevel.network.proxy.HttpProxyServer;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsLiveCacheTrack;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.gpsmgr.service.TrackService;
import com.bririrex.app.sdk.bz.livemgr.service.ILiveStateListener;
import com.bririrex.app.sdk.bz.map.modle.OptionLine;
import com.bririrex.app.sdk.bz.map.modle.OverlayFactory;
import com.bririrex.app.sdk.bz.map.modle.OverlayLine;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.RtspDecodAndExoPlayerLib;
import com.bririrex.app.sdk.player.RtspDecodAndIjkPlayerLib;
import com.bririrex.app.sdk.player.TcpAndExoPlayerLib;
import com.bririrex.app.sdk.player.TcpAndIjkPlayerLib;
import com.bririrex.app.sdk.player.TcpAndMediaPlayerLib;
import com.bririrex.app.sdk.player.TcpDirectMediaPlayer;
import com.bririrex.app.sdk.player.VPlayerConfig;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecodeInfo;
import com.bririrex.app.sdk.utils.decoder.IDecoder;
import com.bririrex.app.sdk.utils.decoder.RtspDecoderHandle;
import com.bririrex.app.ui.activity.car.CarLiveMediaCtrller;
import com.bririrex.app.ui.handlerbean.PlaybackGuideHandler;
import com.bririrex.app.ui.handlerview.PlaybackContinuousRecordingHandler;
import com.bririrex.app.ui.handlerview.PlaybackH265Handler;
import com.bririrex.app.ui.player.LiveMediaCtrller;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.player.VyLiveMediaCtrller;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.third.nvt.NvtLiveMediaCtrller;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.util.widget.WeakVTask;
import com.bririrex.app.ui.widget.PopupView;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 视频播放类
 */
public class LivePlayerActivity extends AbsPlayerActivity {
    private static final String TAG = "LivePlayerActivity";

    /**
     * Kept in step with playback time by onMsg, which looks up a new track only when this is null
     * or the time falls outside start to start plus duration.
     */
    private GpsTrack playTrack;//当前播放的轨迹
    /**
     * Starts in state 3; updateGpsStatus moves it between states 0 and 3 and pushes it to the
     * frame layout only when the state actually changes.
     */
    private final GpsStateInfo playSpanGpsStatus = new GpsStateInfo(3);
    private Device dev;
    private IDeviceStateListener devStateListener;
    private NetworkSwitchListener swihListener;
    /**
     * One-second repeating timer that runs while the device is sharing; startShareTimeCounter
     * cancels any previous instance before creating a new one.
     */
    private VTimer shareTimeCountTimer;
    private PopupView pVSwitchVideo;
    /**
     * One-shot loading watchdog set by startWaitTimmer; when it fires while the loading view is
     * still visible, the activity finishes.
     */
    private VTimer waitTimer;
    /**
     * References to the live-mode switch tasks; the tasks hold the activity only weakly, and
     * removeResources drops these references.
     */
    private PlayerVTask playerVTask;
    private OnResumePlayVTask onResumePlayVTask;
    /**
     * Guards the check-and-set of isPreparePlaying in playDevice and onResume, so two starts
     * racing on the flag cannot both launch a task.
     */
    private final Object resumePlayingLock = new Object();
    public TrackService trackMgr = AppLib.getInstance().trackMgr;
    private PlaybackContinuousRecordingHandler continuousRecordingHandler;
    private PlaybackH265Handler h265Handler;
    private PlaybackGuideHandler guideHandler;
    /**
     * isSwitchDevice and isRestart each make playDevice restart even when the player is not idle
     * or ended; playDevice clears both, together with isSwitchResolution, once the restart begins.
     */
    private boolean isSwitchDevice = false;
    private boolean isRestart = false;

    //切换清晰度
    public boolean isSwitchResolution = false;

    //正在准备播放
    private boolean isPreparePlaying = false;
    /**
     * Cleared before the snapshot thread starts and set back to true by that thread's afterRun
     * when no file was saved, so the next frame event retries.
     */
    private boolean isNeedSnapshotUserDeviceCover = true;//是否需要对设备抓拍封面，仅只抓拍一次

    /**
     * 40 * 1000 = 40000 ms of loading before the watchdog gives up.
     */
    private static final long PLAYBACK_BUFFER_WAIT_TIME = 40 * 1000;
    /**
     * Raw offset of the default zone in milliseconds, without daylight saving; for a UTC+8 zone it
     * is 8 * 3600000 = 28800000. onMsg subtracts it from non-live timestamps.
     */
    public static final long TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();
    /**
     * Snapshot of the current operating device's TCP and MP4 flags; the switch-device callback
     * compares the old and new values to decide whether a new player lib must be built.
     */
    boolean liveTcp = false;
    boolean supportMp4;
    /**
     * Counts RTSP errors before the first frame; playEnd retries while it is below 2, and each
     * fresh start in playDevice or onResume resets it to 0.
     */
    private int rtspErrorRetryCount;
    /**
     * Set when camera Wi-Fi reconnects; PlayerVTask reads it to request the camera preview and, in
     * live mode 1, clears it after a successful switch.
     */
    private boolean isNetWorkChange;
    /**
     * Kept so onConfigurationChanged can rebuild the dialog while it is showing.
     */
    InfoSimpleDlg switchBackDlg;
    /**
     * Set by the first frame event; once true, playEnd no longer retries RTSP errors.
     */
    private boolean isPlayerFrameOut;

    /**
     * False until createPlayerLib has resolved dev, then true only for devType 1.
     */
    @Override
    protected boolean isConnectedApCamera() {
        return dev != null && dev.devType == 1;
    }

    @Override
    protected void onMessageHandled(Message msg) {
        // Player events that are still queued after finish() are dropped here.
        if (released) {
            return;
        }
        switch (msg.what) {
            // A frame-out event, or message 515 posted from the buffering branch below, hides the
            // loading page, which also cancels the watchdog, and attempts the one-time cover
            // snapshot.
            case CMD_VIDEO_OUT:
            case AbsMediaPlayerLib.EVENT_VOUT:
            case 515:
                isPlayerFrameOut = true;
                if (videoLoadingView.getVisibility() == View.VISIBLE) {
                    showWaitPage(false, "");
                }
                snapshotUserDeviceCover();
                break;
            case AbsMediaPlayerLib.EVENT_BUFFERING:
                // Buffering is shown only when the controller's curLiveMode is 2; in other modes
                // the event is ignored.
                if (((LiveMediaCtrller) (mediaController)).curLiveMode == 2) {
                    // 传递的数据的时候buffer生效
                    if (msg.obj != null) {
                        // A cache_value of 100 or more schedules message 515 after 1500 ms rather
                        // than hiding the page at once. A value below 100 arriving within that
                        // time removes the pending 515, so the page stays up; for example, 100
                        // followed by 80 keeps it visible.
                        int bufferingValue = ((Bundle) msg.obj).getInt("cache_value");
                        if (bufferingValue >= 100) {
                            // 缓冲结束,去掉缓冲
                            if (videoLoadingView.getVisibility() == View.VISIBLE) {
                                playerHandler.sendEmptyMessageDelayed(515, 1500);
                            }
                        } else {
                            playerHandler.removeMessages(515);
                            if (videoLoadingView.getVisibility() != View.VISIBLE) {
                                showWaitPage(true, getString(R.string.play_buffering));
                            }
                        }
                    } else {
                        // 缓冲
                        showWaitPage(true, getString(R.string.play_buffering));
                    }
                }
                break;
            case AbsMediaPlayerLib.EVENT_NEED_LOW_CODERATE:
                // The count persisted under poor_phone_num_tagint survives restarts; once it
                // reaches DecodeInfo.POORNUM no more commands are sent. With POORNUM 3 and a
                // stored 2, one command is sent and 3 is stored, and the next event returns here.
                int ispoorNum = (int) VParams.getParam("poor_phone_num_tagint", 0);
                final int finalispoorNum = ispoorNum + 1;
                if (ispoorNum >= DecodeInfo.POORNUM) {
                    return;
                }
                // The count is stored and the control command is sent on a separate VRunnable
                // thread, not on the thread that handles player messages; dev is read when that
                // thread runs.
                new VRunnable("setBitrate") {
                    @Override
                    public void vrun() {
                        VLog.v(TAG, "降码率" + ":" + finalispoorNum);
                        VParams.putParam("poor_phone_num_tagint", finalispoorNum);
                        RemoteOptor.synSendCtrlCmd(dev.getCurOprDev(), AbsApi.VIDEO_PREVIEW_SEZT, 0x00000800);
                    }
                }.start();
                break;
            // Message 10 only hides the loading page and stops the watchdog.
            case 10:
                showWaitPage(false, "");
                break;
        }
    }


    @Override
    protected void initLayout() {
        // The container is emptied first so a repeated call does not stack a second overlay
        // layout.
        layoutContainer = findViewById(R.id.control_surface_view);
        layoutContainer.removeAllViews();
        // With no resolved device, or after release, no controller is created and the container
        // stays empty.
        if (dev != null && !released) {
            // devApiType 0 gets the car or the standard overlay, depending on the build; every
            // other API type gets the Nvt overlay and controller.
            if (dev.devApiType == 0) {
                if (GlobalConfig.isCarVersion()) {
                    View viewStub = VViewInflate.inflate(this, R.layout.player_live_osd_for_car, null);
                    layoutContainer.addView(viewStub);
                    mediaController = new CarLiveMediaCtrller(this, mediaPlayerLib, layoutContainer);
                } else {
                    View viewStub = VViewInflate.inflate(this, R.layout.player_live_osd_vy, null);
                    layoutContainer.addView(viewStub);
                    mediaController = new VyLiveMediaCtrller(this, mediaPlayerLib, layoutContainer);
                }
            } else {
                View viewStub = VViewInflate.inflate(this, R.layout.player_live_osd_nvt, null);
                layoutContainer.addView(viewStub);
                mediaController = new NvtLiveMediaCtrller(this, mediaPlayerLib, layoutContainer);
            }

            ((LiveMediaCtrller) (mediaController)).updateStausWhenLive(dev);
            mediaController.init();
            ((MediaCtrlLineLayouter) layoutContainer).setMediaCtrl(mediaController);
            ((MediaCtrlLineLayouter) layoutContainer).setmFrameSurfaceView(surfaceView, verticalShowView, horizontalShowView);

            // Runs when the user switches between associated cameras; callBackData is an int
            // stream type. It reloads liveTcp, supportMp4 and videoPath from the new current
            // operating device and forces a restart through isSwitchDevice.
            mediaController.setBtnSwitchDevCallback(new VCallBack() {

                @Override
                public Object callBack(Object callBackData) {
                    if (dev != null) {
                        VLog.d(TAG, "setBtnSwitchDevCallback:dev:" + dev.model);
                        int streamType = (int) callBackData;
                        isSwitchDevice = true;
                        boolean oldLiveTcp = liveTcp;
                        boolean oldSupportMp4 = supportMp4;
                        boolean isReInitMplib = false;
                        liveTcp = dev.getCurOprDev().isLiveTcp();
                        supportMp4 = dev.getCurOprDev().isSupportMp4();
                        // A change in either transport flag means the current lib cannot play the
                        // new stream, so a new player lib of type 17 is created and initialised
                        // with the new device's data port.
                        if ((oldLiveTcp != liveTcp || oldSupportMp4 != supportMp4)) {
                            isReInitMplib = true;
                        }
                        videoPath = dev.getCurOprDev().getLiveUrl();

                        mediaPlayerLib.setPreviewCodeStreamExToCallBack(true);
                        // The old lib is destroyed only while in preview mode.
                        if (mediaController.isPreviewMode()) {
                            mediaPlayerLib.destory();
                        }
                        // A stream type other than 1 shows the picture-in-picture child player;
                        // type 1 removes it.
                        upDateChildMediaPlayDev(streamType != 1);
                        if (isReInitMplib) {
                            VLog.d(TAG, "isReInitMplib");
                            mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, LivePlayerActivity.this, 17, true);
                            mediaPlayerLib.init();
                            mediaPlayerLib.setAvDataPort(dev.getCurOprDev().avDataPort);
                        }
                        playDevice(dev.getCurOprDev());
                    }
                    return null;
                }
            });
        }
    }

    @Override
    protected void createPlayerLib() {
        // Both extras are needed to find the device; a missing or disconnected device shows a
        // toast and finishes, leaving mediaPlayerLib unset. finish() sets released, which onCreate
        // checks before using the lib.
        String mUuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        VLog.v(TAG, "device uuid : " + mUuid + ",bssid:" + bssid);

        dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(mUuid, bssid);
        if (null == dev || !dev.isConnected) {
            VLog.i(TAG, "initMpLib faild device uuid : " + mUuid + ",bssid:" + bssid);
            VToast.makeLong(getString(R.string.device_msg_conncet_failed));
            finish();
            return;
        }
        surfaceView.updateSdCardStatus(dev);
        surfaceView.updateBattery(dev);
        // Frame mode 2 is used for devices with GPS support and mode 1 for those without;
        // msgArrival recomputes it on GPS state changes.
        if (FeatureSupportChecker.isSuporGps(dev)) {
            playerFrameLayout.setFrameMode(2);
        } else {
            playerFrameLayout.setFrameMode(1);
        }

        // Gestures on the surface are turned off for devApiType 1.
        if (dev.devApiType == 1) {
            surfaceView.gestureEnable = false;
        }

        liveTcp = dev.getCurOprDev().isLiveTcp();
        supportMp4 = dev.getCurOprDev().isSupportMp4();
        VLog.v(TAG, "---device version :" + dev.version + ",dev api type:" + dev.devApiType + "isUseTcp:" + liveTcp + ",support mp4:" + supportMp4);
        videoPath = dev.getCurOprDev().getLiveUrl();
        // Devices that VerConstant.supportLiveRtsp accepts get player type 18; the rest get type
        // 17 plus the preview encoding type from the device parameters.
        if (VerConstant.supportLiveRtsp(dev)) {
            mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, 18, true);
        } else {
            mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, 17, true);
            mediaPlayerLib.setStreamEncType(dev.params.previewEncType);
        }
        // init() is called before any of the setters below.
        mediaPlayerLib.init();
        mediaPlayerLib.setShowSurfaceViewBottom(true);
        mediaPlayerLib.setHwDecodeMode(true);

        mediaPlayerLib.setAvDataPort(dev.getCurOprDev().avDataPort);
        //缓存
        mediaPlayerLib.setCachaBtimapFrame(2, 2);
        adapterPreviewFrameRate(dev);
    }

    /**
     * Sets 25 fps for devices VerConstant lists as 25-frame devices and 30 fps for all others; it
     * does nothing when the device or lib is null.
     */
    private void adapterPreviewFrameRate(final Device dev2) {
        if (dev2 != null && mediaPlayerLib != null) {
            if (VerConstant.is25FrameRateDevice(dev2)) {
                mediaPlayerLib.setPreViewFrameRate(25);
            } else {
                mediaPlayerLib.setPreViewFrameRate(30);
            }
        }
    }

    /**
     * Public entry into playDevice; all of playDevice's guards still apply.
     */
    public void playDeviceByMediaCtrller(Device dev) {
        playDevice(dev);
    }

    /**
     * 直接播放摄像头
     */
    private void playDevice(Device dev2) {
        // Nothing starts after release, while a previous start is still pending, or before a lib
        // exists.
        if (released) {
            return;
        }
        synchronized (resumePlayingLock) {
            if (isPreparePlaying) {
                VLog.v(TAG, "playDevice isResumePlaying");
                return;
            }
            if (null == mediaPlayerLib) {
                VLog.v(TAG, "mLib == null");
                return;
            }
            waitingText.setText(getString(R.string.comm_loading));
            videoLoadingView.setVisibility(View.VISIBLE);
            // Playback restarts only from the idle or ended state, or when one of the three force
            // flags is set. All three flags are cleared together, so a single restart consumes
            // them; the frame and retry state are reset for the new stream.
            if (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_IDLE
                    || mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END || isSwitchDevice || isSwitchResolution || isRestart) {
                VLog.v(TAG, "network resume play to live.");
                isSwitchDevice = false;
                isSwitchResolution = false;
                isRestart = false;
                isPlayerFrameOut = false;
                rtspErrorRetryCount = 0;
                // In live mode 1 the camera must first be switched on a background task, which
                // sets the media path when it finishes. Other modes replay directly through the
                // controller.
                if (((LiveMediaCtrller) (mediaController)).curLiveMode == 1) {
                    isPreparePlaying = true;
                    playerVTask = new PlayerVTask(LivePlayerActivity.this, dev2);
                    playerVTask.startVTask();
                } else {
                    ((LiveMediaCtrller) (mediaController)).replayMedia(-1);
                }
            }
        }
    }

    /**
     * Applies only to devices VerConstant marks as needing a low code rate, and sets the shared
     * DecodeInfo.POORNUM to 3. A stored count below 3 enables the lib's own low-rate detection,
     * which later reports EVENT_NEED_LOW_CODERATE. A count of 3 or more sends the control command
     * at once on a separate thread; for example, stored 0 enables detection, while stored 3 sends
     * the command.
     */
    private void handlePhoneCapacity(final Device dev2) {
        if (VerConstant.isNeedLowCoderate(dev2)) {
            DecodeInfo.POORNUM = 3;
            mediaPlayerLib.setDropFrameType(0);
            final int savedNum = (int) VParams.getParam("poor_phone_num_tagint", 0);
            if (savedNum < DecodeInfo.POORNUM) {
                VPlayerConfig.isShowDropFrameNum = true;
                mediaPlayerLib.setNeedLowCoderate(true);
            } else if (savedNum >= DecodeInfo.POORNUM) {//需要主动降低码率
                new VRunnable("setBitrate") {
                    @Override
                    public void vrun() {
                        VLog.v(TAG, "ispoor Num:" + savedNum);
                        RemoteOptor.synSendCtrlCmd(dev2.getCurOprDev(), AbsApi.VIDEO_PREVIEW_SEZT, 0x00000800);
                    }
                }.start();
            }
        }
    }

    /**
     * Keeps the status view and the controller's record menu in step.
     */
    public void setRecordStatusEnable(boolean recordIsEnable) {
        statusView.showRecStaus(recordIsEnable);
        mediaController.updateRecordMenuStatus(recordIsEnable);
    }

    /**
     * Safe to call repeatedly: the timer is cancelled and dropped only when one exists.
     */
    public void stopWaitViewTimer() {
        VLog.v(TAG, "stop wait Timer.");
        if (waitTimer != null) {
            waitTimer.cancel();
            waitTimer = null;
        }
    }

    @Override
    public void finish() {
        // released is set first so that queued messages, tasks and listeners that check it stop
        // before release() tears things down.
        released = true;
        AppLib.getInstance().liveMgr.setPlayMode(0);
        release();
        super.finish();
    }

    @Override
    public void release() {
        // Undoes the registrations made in onCreate, the child player and the watchdog;
        // localResMgr is unregistered for ID 198145 only.
        super.release();
        stopWaitViewTimer();
        upDateChildMediaPlayDev(true);
        AppLib.getInstance().devMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(devStateListener);
        AppLib.getInstance().localResMgr.unRegister(198145, this);
        AppLib.getInstance().trackMgr.unRegister(this);
        AppLib.getInstance().alarmMgr.unRegister(this);
    }

    @Override
    public void playEnd(int errCode, Bundle data) {
        // The retry and associated-device handling applies only to devApiType 0; other types
        // finish only on a nonzero error code.
        if (dev != null && dev.devApiType == 0) {
            if (mediaController != null) {
                VLog.e(TAG, "onMediaError(): isPreview: " + mediaController.isPreviewMode());
            }
            // rtsp预览未出画面时重试
            if ((mediaPlayerLib instanceof RtspDecodAndIjkPlayerLib || mediaPlayerLib instanceof RtspDecodAndExoPlayerLib) && errCode != 0) {
                if (mediaController != null && mediaController.isPreviewMode() && !isPlayerFrameOut) {
                    if (rtspErrorRetryCount < 2) {
                        rtspErrorRetryCount++;
                        playerVTask = new PlayerVTask(this, dev);
                        playerVTask.startVTask();
                        return;
                    }
                }
            }
            // A device without an associated camera has no fallback, so any end of playback, even
            // with error code 0, finishes.
            if (!dev.isAssociated()) {
                super.playEnd(errCode, data);
                VToast.makeShort(R.string.player_playing_err);
                finish();
                return;
            }
            int playingPort = 0;
            String playingIp = "";
            // The Bundle reports which address and port ended; when they match the main device's
            // own, the main stream failed and the screen finishes.
            if (data != null) {
                playingIp = data.getString("playingurl", "");
                playingPort = data.getInt("playingport", 0);
            }
            VLog.v(TAG, "playingIp=" + playingIp + ",playingPort=" + playingPort);
            if (playingIp.equals(dev.ipAddrStr) && playingPort == dev.avDataPort) {
                super.playEnd(errCode, data);
                VToast.makeShort(R.string.player_playing_err);
                finish();
                return;
            }
            // When the stream that ended belonged to the other associated camera, control is
            // switched with associatDevSwitchDev and the activity stays open.
            if (!dev.getCurOprDev().equals(dev)) {
                dev.associatDevSwitchDev();
                return;
            }
            if (errCode != 0) {
                super.playEnd(errCode, data);
                VToast.makeShort(R.string.player_playing_err);
                finish();
            }
        } else if (errCode != 0) {
            super.playEnd(errCode, data);
            VToast.makeShort(R.string.player_playing_err);
            finish();
        }
    }

    public void upDateChildMediaPlayDev(boolean unRegister) {
        // Does nothing unless child media is enabled globally and the device supports picture in
        // picture; passing true only clears the child player.
        if (!GlobalConfig.isShowChChildMedia || VerConstant.isNotSupportPictureInPicture(dev)) {
            return;
        }
        if (unRegister) {
            surfaceView.updateChildMediaPlayer(null);
            return;
        }
        if (dev == null) {
            return;
        }
        // The child view shows the camera not currently operated: the slave when dev itself is
        // operated, otherwise dev. It needs a connected, associated device that supports
        // switching; otherwise the child is cleared.
        if (dev.isConnected && dev.isAssociated() && dev.isSupportSwitch()) {
            Device tempDev = dev;
            if (dev.getCurOprDev().equals(dev)) {
                tempDev = dev.getSlaveDev();
            }
            surfaceView.updateChildMediaPlayer(tempDev);
        } else {
            surfaceView.updateChildMediaPlayer(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!GlobalConfig.isVolvoPekSunnyVersion()) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.comm_cover_flow_bg_color));//设置状态栏的颜色;
        // The status bar colour is set before this check, so it changes even when createPlayerLib
        // has already finished the activity.
        if (released) {
            return;
        }
        if (GlobalConfig.isCarVersion()) {
            hideStatusBar();
        }
        // The lib receives the loading view, so it can show and hide it as data is cached.
        mediaPlayerLib.setCacheView(videoLoadingView);
        mediaPlayerLib.setCurAspectRatio(2);

        // The preview track is drawn before the track messages below are registered.
        reInitPreviewMapTrack();
        // Each numeric ID registered here is matched by a case in msgArrival; release and
        // onDestroy unregister these managers.
        AppLib.getInstance().devMgr.register(262145, this);
        AppLib.getInstance().devMgr.register(262148, this);
        AppLib.getInstance().devMgr.register(264449, this);
        AppLib.getInstance().devMgr.register(264452, this);
        AppLib.getInstance().devMgr.register(265221, this);
        AppLib.getInstance().devMgr.register(1114114, this);
        AppLib.getInstance().devMgr.register(262152, this);
        AppLib.getInstance().devMgr.register(265220, this);
        AppLib.getInstance().devMgr.register(17825816, this);
        AppLib.getInstance().devMgr.register(17825817, this);

        AppLib.getInstance().vodService.register(1114118, this);

        AppLib.getInstance().localResMgr.register(198145, this);
        AppLib.getInstance().alarmMgr.register(327936, this);
        AppLib.getInstance().liveMgr.register(851970, this);
        AppLib.getInstance().liveMgr.register(265478, this);

        trackMgr.register(721153, this);
        trackMgr.register(721154, this);
        trackMgr.register(721155, this);
        trackMgr.register(720898, this);
        trackMgr.register(720897, this);
        trackMgr.register(721157, this);

        //设备连接状体监听
        devStateListener = new IDeviceStateListener() {
            @Override
            public void connected(Device dev) {

            }

            @Override
            public void disconnected(Device dev) {
                if (released) {
                    return;
                }
                if (LivePlayerActivity.this.dev != null && dev.devUuid.equalsIgnoreCase(LivePlayerActivity.this.dev.devUuid)) {
                    if (mediaPlayerLib != null) {
                        mediaPlayerLib.stop();
                        VToast.makeLong(MessageFormat.format(getString(R.string.device_msg_disconncet), dev.getName()));
                        finish();
                    }
                }
            }
        };
        AppLib.getInstance().devMgr.registerDeviceStateListener(devStateListener);
        // Checked after the listener is registered, so finish() and release() have a listener to
        // unregister.
        if (dev.getCurOprDev() == null || !dev.getCurOprDev().isConnected) {
            VLog.v(TAG, "null == dev.getCurOprDev()||!dev.getCurOprDev().isConnected");
            VToast.makeLong(getString(R.string.device_msg_conncet_failed));
            finish();
            return;
        }
        // The record indicator needs both feature support and a recording that has already
        // started.
        setRecordStatusEnable(FeatureSupportChecker.isSupportRecordStatus(dev) && dev.getCurOprDev().recordInfo.isStarted);
        // Created here and registered in onResume. A camera Wi-Fi reconnect sets isNetWorkChange
        // before playDevice, so PlayerVTask asks for the camera preview. A disconnect clears the
        // child player and marks the currently connected device as disconnected.
        swihListener = new NetworkSwitchListener() {
            @Override
            public void onInternetConnected(WifiHandler wifiHandler) {
            }

            @Override
            public void onCameraWifiConnected(Device dev) {
                isNetWorkChange = true;
                playDevice(dev.getCurOprDev());
                upDateChildMediaPlayDev(false);
            }

            @Override
            public void onCameraWifiDisconnected(boolean b) {
                upDateChildMediaPlayDev(true);
                if (null != AppLib.getInstance().devMgr && null != AppLib.getInstance().devMgr.getCurConnectDev()) {
                    AppLib.getInstance().devMgr.getCurConnectDev().isConnected = false;
                }
            }
        };
        continuousRecordingHandler = new PlaybackContinuousRecordingHandler(this, dev, null);
        h265Handler = new PlaybackH265Handler(dev, true, null);
        guideHandler = new PlaybackGuideHandler(this, dev);
        // While the guide is visible, controller popups are blocked; hiding it unblocks them and
        // runs checkHint, which can then show the continuous-recording dialog.
        guideHandler.setGuideCallback(new PlaybackGuideHandler.GuideCallback() {
            @Override
            public void onGuideHide() {
                mediaController.setAllowShowPopupWindow(true);
                checkHint();
            }

            @Override
            public void onGuideShow() {
                mediaController.setAllowShowPopupWindow(false);
            }

            @Override
            public boolean isPreview() {
                return false;
            }
        });
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the guide is hidden; non-car builds also toggle the status bar with
        // orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hidePlayGuide();
        }
        if (!GlobalConfig.isCarVersion()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hideStatusBar();
            } else {
                showStatusBar();
            }
        }
        // A showing dialog is dropped and rebuilt, so showSwitchBackDlg creates a new instance
        // under the new configuration.
        if (switchBackDlg != null && switchBackDlg.isShowing()) {
            switchBackDlg = null;
            showSwitchBackDlg();
        }
    }

    private void showSwitchBackDlg() {
        // The dialog is built once and reused until onConfigurationChanged drops it. Clearing the
        // first-connect flag stops the playback-status branch of msgArrival from showing it again.
        if (switchBackDlg == null) {
            switchBackDlg = new InfoSimpleDlg(this, getString(R.string.forward_backward_switch_tip), 0, 0);
            switchBackDlg.setConfirmBtnText(getString(R.string.comm_btn_confirm1));
            switchBackDlg.setConfirmListener(view -> switchBackDlg.dismiss());
            switchBackDlg.setOneButtonWrap();
        }
        switchBackDlg.show();
        AppLib.getInstance().devMgr.setFirstConnect(false);
    }

    /**
     * 资源销毁
     */
    private void removeResources() {
        // Detaches the switch callback and drops the listener and task references; the tasks check
        // released through their weak reference.
        if (pVSwitchVideo != null) {
            pVSwitchVideo.dismiss();
            pVSwitchVideo = null;
        }
        if (null != mediaController) {
            mediaController.setBtnSwitchDevCallback(null);
        }
        swihListener = null;
        devStateListener = null;
        onResumePlayVTask = null;
        playerVTask = null;
    }

    @Override
    public void onResume() {
        // The network listener is registered only while not released; super.onResume runs after
        // it.
        if (!released) {
            netMgr.registerNetworkSwitchListener(swihListener);
        }
        super.onResume();
        if (released) {
            return;
        }
        if (GlobalConfig.isPlaybackUseProxy) {
            HttpProxyServer.startProxy(StorageMgr.CACHE_PATH_TEMP_PLAYBACK, 5);
        }
        // Live play mode 1 is set while the screen is shown; finish() sets it back to 0.
        AppLib.getInstance().liveMgr.setPlayMode(1);

        boolean isConnectedCameraWifi = netMgr.isCameraWifiConnected(dev);
        VLog.v(TAG, "dev.bssid:" + dev.bssid + ",isConnectedByBSSID(dev.bssid):" + isConnectedCameraWifi
                + ",play status:" + (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_IDLE || mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END));
        // Resetting the flag here means the locked check below stops only a playDevice that set it
        // in between.
        isPreparePlaying = false;
        // With camera Wi-Fi up and the player idle or ended, the live switch is redone on
        // OnResumePlayVTask. A paused player simply resumes, and any other state is left as is.
        if (isConnectedCameraWifi && (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_IDLE || mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END)) {
            synchronized (resumePlayingLock) {
                if (isPreparePlaying) {
                    VLog.v(TAG, "isResumePlaying");
                    return;
                }
                isPreparePlaying = true;
                isPlayerFrameOut = false;
                rtspErrorRetryCount = 0;
                waitingText.setText(getString(R.string.comm_loading));
                videoLoadingView.setVisibility(View.VISIBLE);
                onResumePlayVTask = new OnResumePlayVTask(LivePlayerActivity.this);
                onResumePlayVTask.startVTask();
            }
        } else if (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE) {
            mediaPlayerLib.play();
        }

        netMgr.registerNetworkSwitchListener(swihListener);
        // The share list and its one-second counter run only while the device is sharing and
        // supports remote video.
        if (dev.vodRelativeDev.isSharing() && dev.isSupportRemoteVedio()) {
            mapView.setShareUserListVisibility(true);
            startShareTimeCounter();
        } else {
            mapView.setShareUserListVisibility(false);
            stopShaTimeCountTimer();
        }

        // The watchdog is armed only when loading is still visible at this point.
        if (videoLoadingView.getVisibility() == View.VISIBLE) {
            startWaitTimmer();
        }

        mapView.setmActivity(this);
        ShakeHandsService.startShakeHandsService(this);
        // In landscape the status bar is hidden and the guide is skipped; in portrait checkHint
        // may show the guide or the dialog.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideStatusBar();
        } else {
            checkHint();
        }
        AppLib.getInstance().devMgr.notifyMessage(17825811, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping asks the live manager to return the device to normal, and passes
        // Integer.MAX_VALUE as the play time to the controller.
        AppLib.getInstance().liveMgr.playbackLiveSwitchNormal(dev);
        mediaController.setPlaytime(Integer.MAX_VALUE, 0);
    }

    private void checkHint() {
        // The guide is shown first; the continuous-recording dialog is shown only when the guide
        // handler reports isShowGuide as true and that handler says the dialog is needed.
        if (guideHandler != null && !guideHandler.isShowGuide()) {
            guideHandler.showPlayGuide(0);
        } else {
            if (continuousRecordingHandler != null && continuousRecordingHandler.isNeedShow()) {
                continuousRecordingHandler.showDialog();
            }
        }
    }

    private void hidePlayGuide() {
        if (guideHandler != null && guideHandler.isShowGuide()) {
            guideHandler.hidePlayGuide();
        }
    }

    @Override
    public void onMsg(int arg0, Object arg1) {
        // Only android.R.attr.label is handled; arg1 is then a Long timestamp in milliseconds.
        switch (arg0) {
            case android.R.attr.label:
                long cur = (Long) arg1;
                // A value whose seconds fit below Integer.MAX_VALUE (2147483647) is a recorded
                // time and loses the zone offset. For example, with offset 28800000, 1000028800000
                // becomes 1000000000000. The live sentinel 2147483647000 is kept, because its
                // seconds equal Integer.MAX_VALUE.
                if ((cur / 1000) < Integer.MAX_VALUE) {//强制转换有风险，可能是实时视频，先转换成秒去掉时区
                    cur = cur - TIMEZONE_OFFSET;
                }
                if (playTrack == null) {
                    playTrack = trackMgr.findTrackByTime(cur);
                    updateOverlay(playTrack);
                } else if (cur < playTrack.start || playTrack.start + playTrack.duration < cur) {
                    playTrack = trackMgr.findTrackByTime(cur);
                    updateOverlay(playTrack);
                }
                //查找点,更新界面
                final GpsRmcInfo rmcInfo = trackMgr.findPointByTime(cur);
                VLog.v(TAG, "GpsRmcInfo " + cur + " " + TimeUtils.formatFull(cur, true) + rmcInfo);
                // Uses the same boundary, so only the sentinel and larger values count as live,
                // and those take the wall-clock time.
                final boolean isliv = (cur / 1000) >= Integer.MAX_VALUE ? true : false;//是否为实时视频
                long newTime = 0;
                if (isliv) {//实时视频取当前时间
                    newTime = System.currentTimeMillis();
                } else {
                    newTime = cur;
                }
                final long timeValue = newTime;
                // Lookups run on the calling thread, and view updates are posted to playerHandler.
                // A found point moves every location view; with no point, only non-live playback
                // updates the shown time.
                playerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateGpsStatus(isliv, playTrack);
                        if (rmcInfo != null) {
                            horizontalShowView.updateLocation(rmcInfo);
                            mapView.updateLocation(rmcInfo);
                            surfaceView.updateGpsRmcInfo(rmcInfo);
                        } else if (!isliv) {//只在没有gps点的时间戳更新界面上的当前时间
                            horizontalShowView.setPlayTime(timeValue);
                            mapView.setPlayTime(timeValue);
                            surfaceView.setPlayTime(timeValue);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The lib and watchdog are used only before release; the network listener is unregistered
        // in either case.
        if (!released) {
            mediaPlayerLib.stop();
            stopWaitViewTimer();
        }
        netMgr.unRegisterNetworkSwitchListener(swihListener);
    }

    /**
     * 根据设备的经纬度会钩，进行刷线操作
     */
    private void reInitPreviewMapTrack() {
        // Integer.MAX_VALUE * 1000L is the same live sentinel that onMsg recognises, so this
        // fetches the live track. Map and surface are refreshed on the calling thread, and the
        // overlay lines are built on a separate thread and posted back.
        playerFrameLayout.updateFrameView(trackMgr.gpsStateInfo, true);
        playTrack = trackMgr.findTrackByTime(Integer.MAX_VALUE * 1000L);
        mapView.updateLocation(trackMgr.getCurrLastLocation());

        mapView.refreshGpsTrack(playTrack);
        surfaceView.updateGpsTrack(playTrack);
        new VRunnable("live_map_init_thread") {
            @Override
            public void vrun() {
                updateOverlayLiveCache();
                updateOverlay(playTrack);
            }
        }.start();
    }


    @Override
    public void onDestroy() {
        // Unregisters the managers, listeners and timers before removeResources nulls the listener
        // references; the helper handlers are destroyed and super.onDestroy runs last.
        stopShaTimeCountTimer();
        AppLib.getInstance().devMgr.unRegister(this);
        AppLib.getInstance().localResMgr.unRegister(this);
        AppLib.getInstance().trackMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(devStateListener);
        netMgr.unRegisterNetworkSwitchListener(swihListener);

        AppLib.getInstance().liveMgr.unRegister(this);
        AppLib.getInstance().vodService.unRegister(this);

        removeResources();
        if (continuousRecordingHandler != null) {
            continuousRecordingHandler.destroy();
        }
        if (h265Handler != null) {
            h265Handler.destroy();
        }

        if (guideHandler != null) {
            guideHandler.destroy();
        }
        super.onDestroy();
    }

    /**
     * Background live switch used by onResume, holding the activity weakly and checking released
     * before any work. For devApiType 1 it queries the record status, syncs the time and switches
     * the play mode. Other API types try playbaclLiveSwitch up to twice, 500 ms apart, requesting
     * the camera preview after the first try.
     */
    static class OnResumePlayVTask extends WeakVTask<LivePlayerActivity, Object, Boolean> {

        public OnResumePlayVTask(LivePlayerActivity atyRef) {
            super(atyRef);
        }

        @Override
        protected Boolean doInBackground(Object param) {
            LivePlayerActivity aty = this.weakRef.get();
            if (aty == null || aty.released) {
                return false;
            }
            boolean ok = false;
            Device curDev = aty.dev;
            // Devices that support live RTSP wait 1000 ms before switching.
            if (VerConstant.supportLiveRtsp(curDev)) {
                TimeUtils.sleep(1000);
            }

            if (curDev.getCurOprDev().devApiType == 1) {

                AppLib.getInstance().devMgr.queryRecordStatus(curDev.getCurOprDev());
                AppLib.getInstance().devMgr.synDateTime2Device(curDev.getCurOprDev());
                ok = AppLib.getInstance().liveMgr.playModeSwitch(curDev.getCurOprDev(), 1);
            } else {// 视频连接
                ok = AppLib.getInstance().liveMgr.playbaclLiveSwitch(curDev.getCurOprDev(), 1, "");
                AppLib.getInstance().devMgr.getCameraPreview(curDev);
                if (!ok) {
                    TimeUtils.sleep(500);
                    ok = AppLib.getInstance().liveMgr.playbaclLiveSwitch(curDev.getCurOprDev(), 1, "");
                }
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LivePlayerActivity aty = this.weakRef.get();
            // Skips the result when the activity is gone, released, finishing or destroyed.
            if (aty == null || aty.released || aty.isFinishing() || aty.isDestroy()) {
                return;
            }
            boolean switchResult = false;
            if (result.booleanValue()) {
                // In live mode 1, a pending camera-preview association on a non-post camera is
                // cleared and triggers a device switch; when that switch succeeds, no media path
                // is set here.
                if (((LiveMediaCtrller) aty.mediaController).curLiveMode == 1) {
                    if (aty.dev.isAssociationTypeCamPreview && !aty.dev.getCurOprDev().isPostCamDev()) {
                        aty.dev.isAssociationTypeCamPreview = false;
                        switchResult = aty.dev.getCurOprDev().associatDevSwitchDev();
                    }
                }
                // On success, phone capacity is applied before the data port and path are handed
                // over and the controller is marked live. isPreparePlaying is cleared and the
                // child player shown; a failed switch shows a toast and finishes.
                if (null != aty.mediaController && aty.mediaPlayerLib != null && !switchResult) {
                    aty.handlePhoneCapacity(aty.dev.getCurOprDev());
                    aty.mediaPlayerLib.setAvDataPort(aty.dev.getCurOprDev().avDataPort);
                    aty.mediaController.setMediaPath(aty.videoPath, 0);
                    ((LiveMediaCtrller) aty.mediaController).updatePlaybackStatus(ILiveStateListener.PLAYBACK_STATUS.live, false);
                }
                aty.isPreparePlaying = false;
                aty.upDateChildMediaPlayDev(false);
            } else {
                VToast.makeShort(R.string.player_playing_err);
                aty.finish();
            }
        }
    }

    /**
     * Same live switch as OnResumePlayVTask, but for the device passed by playDevice. The camera
     * preview is requested only after a network change, the association switch happens only in
     * that case, and isPreparePlaying is cleared on both success and failure.
     */
    static class PlayerVTask extends WeakVTask<LivePlayerActivity, Object, Boolean> {
        private final Device dev;

        public PlayerVTask(LivePlayerActivity atyRef, Device dev) {
            super(atyRef);
            this.dev = dev;
        }

        @Override
        protected Boolean doInBackground(Object param) {
            LivePlayerActivity aty = this.weakRef.get();
            if (aty == null || aty.released) {
                return false;
            }
            boolean ok = false;
            if (VerConstant.supportLiveRtsp(dev)) {
                TimeUtils.sleep(1000);
            }
            // The API type is read from the activity's dev, while the switch calls use this task's
            // own device.
            if (aty.dev.devApiType == 1) {

                AppLib.getInstance().devMgr.queryRecordStatus(dev);
                AppLib.getInstance().devMgr.synDateTime2Device(dev);
                ok = AppLib.getInstance().liveMgr.playModeSwitch(dev, 1);
            } else {// 视频连接
                ok = AppLib.getInstance().liveMgr.playbaclLiveSwitch(dev.getCurOprDev(), 1, "");
                if (aty.isNetWorkChange) {
                    AppLib.getInstance().devMgr.getCameraPreview(dev);
                }
                if (!ok) {
                    TimeUtils.sleep(500);
                    ok = AppLib.getInstance().liveMgr.playbaclLiveSwitch(dev.getCurOprDev(), 1, "");
                }
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LivePlayerActivity aty = this.weakRef.get();
            if (aty == null || aty.released || aty.isFinishing() || aty.isDestroy()) {
                return;
            }
            boolean switchResult = false;
            if (result.booleanValue()) {
                VLog.e("mLib", "主画面 path" + aty.videoPath + "--" + dev.getCurOprDev().avDataPort);
                if (((LiveMediaCtrller) aty.mediaController).curLiveMode == 1) {
                    // isNetWorkChange is cleared only here, on success in live mode 1.
                    if (aty.isNetWorkChange) {
                        aty.isNetWorkChange = false;
                        if (aty.dev.isAssociationTypeCamPreview && !aty.dev.getCurOprDev().isPostCamDev()) {
                            aty.dev.isAssociationTypeCamPreview = false;
                            switchResult = aty.dev.getCurOprDev().associatDevSwitchDev();
                        }
                    }
                }
                // With no successful device switch, the port, capacity handling and media path
                // come from the task's device.
                if (null != aty.mediaController && !switchResult) {
                    aty.mediaPlayerLib.setAvDataPort(dev.getCurOprDev().avDataPort);
                    aty.handlePhoneCapacity(dev.getCurOprDev());
                    VLog.v(TAG, "dev.getCurOprDev().avDataPort:" + dev.getCurOprDev().avDataPort);
                    aty.mediaController.setMediaPath(aty.videoPath, 0);
                    ((LiveMediaCtrller) aty.mediaController).updatePlaybackStatus(ILiveStateListener.PLAYBACK_STATUS.live, false);
                }
            } else {
                VToast.makeShort(R.string.player_playing_err);
                aty.finish();
            }
            aty.isPreparePlaying = false;
        }
    }

    /**
     * Restarts the one-shot watchdog for 40000 ms; the check runs on playerHandler. For example,
     * loading shown at 0 s with no frame by 40 s shows a toast and finishes.
     */
    private void startWaitTimmer() {
        stopWaitViewTimer();
        waitTimer = new VTimer("wait_show_timer");
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                playerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 加载时间到,主动跳转1
                        if (videoLoadingView.getVisibility() == View.VISIBLE) {
                            VToast.makeShort(R.string.device_update_network_busy);
                            finish();
                        }
                    }
                });
            }
        }, PLAYBACK_BUFFER_WAIT_TIME);
    }

    private void showWaitPage(boolean isPlay, String tip) {
        // Showing the page re-arms the watchdog; hiding it cancels the watchdog.
        if (isPlay) {
            startWaitTimmer();
            waitingText.setText(tip);
            videoLoadingView.setVisibility(View.VISIBLE);
        } else {
            waitingText.setText(tip);
            videoLoadingView.setVisibility(View.GONE);
            stopWaitViewTimer();
        }
    }

    /**
     * 软解时进行设备封面抓图完成
     */
    private void snapshotUserDeviceCover() {
        // Runs only while the one-time flag is set and the controller is in preview; the flag is
        // cleared before the thread starts, so repeated frame events start only one thread.
        if (!isNeedSnapshotUserDeviceCover || !mediaController.isPreviewMode()) {
            return;
        }
        isNeedSnapshotUserDeviceCover = false;
        new VRunnable("snapshot_to_device_cover") {

            boolean saved = false;

            @Override
            protected void afterRun() {
                isNeedSnapshotUserDeviceCover = (saved) ? false : true;
            }

            @Override
            public void vrun() {
                if (!mediaController.isPreviewMode()) {
                    return;
                }
                CacheBitmap cb = null;
                // The frame comes from each lib's decoder cache. TcpAndMediaPlayerLib has no
                // decoder path here, so nothing is saved and afterRun re-arms the attempt; a lib
                // of another type also leaves cb null.
                if (mediaPlayerLib instanceof TcpAndIjkPlayerLib) {
                    cb = ((TcpAndIjkPlayerLib) mediaPlayerLib).getLivePlayer().decoder.getShowCacheBitmap();
                } else if (mediaPlayerLib instanceof TcpAndMediaPlayerLib) {
                    return;
                } else if (mediaPlayerLib instanceof TcpDirectMediaPlayer) {
                    cb = ((TcpDirectMediaPlayer) mediaPlayerLib).decoder.getShowCacheBitmap();
                } else if (mediaPlayerLib instanceof RtspDecodAndIjkPlayerLib) {
                    cb = ((RtspDecodAndIjkPlayerLib) mediaPlayerLib).getLivePlayer().decoder.getShowCacheBitmap();
                } else if (mediaPlayerLib instanceof TcpAndExoPlayerLib) {
                    IDecoder decoder = ((TcpAndExoPlayerLib) mediaPlayerLib).getLivePlayer().decoder;
                    if(decoder != null) {
                        cb = decoder.getShowCacheBitmap();
                    }
                } else if (mediaPlayerLib instanceof RtspDecodAndExoPlayerLib) {
                    RtspDecoderHandle decoderHandle = ((RtspDecodAndExoPlayerLib) mediaPlayerLib).getLivePlayer().decoder;
                    if(decoderHandle != null) {
                        cb = decoderHandle.getShowCacheBitmap();
                    }
                }
                // A missing or freed cache bitmap saves nothing and leaves the retry armed.
                if (null == cb || cb.isFree) {
                    return;
                }
                // The parent directory of the cover path is created before the PNG is written.
                String coverFile = AppLib.getInstance().phoneMgr.storeMgr.getDeviceCoverSaveUrl(dev);
                FileUtils.createIfNoExists(new File(coverFile).getParent());
                saved = ImgUtils.saveBitmapToFilePng(cb.bitmap, coverFile);
            }
        }.start();
    }

    /**
     * 更新gps数据显示
     */
    private void updateGpsStatus(boolean isliv, GpsTrack playTrack) {
        // Live playback shows the track manager's current GPS state.
        if (isliv) {//直播
            playerFrameLayout.updateFrameView(trackMgr.gpsStateInfo, true);
            return;
        } else {//非直播状态
            // For recorded playback with a started track, the state comes from the file name. No
            // match gives 3, and a fifth group of 2 or more gives 2. For example,
            // GPS_12345678901234_5_1_3.txt gives 3 and so state 2; GPS_12345678901234_5.txt has no
            // fifth group and gives state 1. No track, or alreadyTime 0, gives state 0.
            if (playTrack != null && playTrack.alreadyTime > 0) {
                Pattern pattern = Pattern
                        .compile("GPS_([0-9]{14})_([0-9]{1,8})(_([0-9]{1,8})_([0-9]{1,8}))?.txt");
                Matcher matcher = pattern.matcher(playTrack.trackFileName);
                if (!matcher.matches()) {
                    if (playSpanGpsStatus.state != 3) {
                        playSpanGpsStatus.state = 3;
                        playerFrameLayout.updateFrameView(playSpanGpsStatus, true);
                    }
                } else {
                    String numStr = matcher.group(5);
                    if (!StringUtils.isEmpty(numStr) && Integer.parseInt(numStr) >= 2) {
                        if (playSpanGpsStatus.state != 2) {
                            playSpanGpsStatus.state = 2;
                            playerFrameLayout.updateFrameView(playSpanGpsStatus, true);
                        }
                    } else {
                        if (playSpanGpsStatus.state != 1) {
                            playSpanGpsStatus.state = 1;
                            playerFrameLayout.updateFrameView(playSpanGpsStatus, true);
                        }
                    }
                }
            } else {
                if (playSpanGpsStatus.state != 0) {
                    playSpanGpsStatus.state = 0;
                    playerFrameLayout.updateFrameView(playSpanGpsStatus, true);
                }
            }
        }
    }

    /**
     * 设置播放历史轨迹
     */
    private void updateOverlay(final GpsTrack track) {
        // The line and event data are built on the calling thread, which is a background thread
        // when called from reInitPreviewMapTrack; only view updates are posted.
        if (track == null) {
            return;
        }
        final OptionLine optionLine = OverlayFactory.getOptionLine(track);
        final List<TrackPointData> wdList = track.getEventDatas(dev);
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                mapView.setTrackByFile(optionLine, wdList, track.isLive());
                horizontalShowView.updateTrack(track);
                surfaceView.updateGpsTrack(track);
                mapView.refreshGpsTrack(track);
                // The location jumps to the first point of the line only when a line was built.
                if (null != optionLine) {
                    horizontalShowView.updateLocation(optionLine.getPoints().get(0));
                    mapView.updateLocation(optionLine.getPoints().get(0), 0);
                }
            }
        });
    }

    private void updateOverlayLiveCache() {
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on playerHandler; a cache with fewer than two points draws nothing. The
                // live line is created the first time and afterwards only updated in place.
                List<GpsRmcInfo> gpsInfoLists = trackMgr.getLiveCacheTrack().getCache();
                if (gpsInfoLists.size() < 2) {
                    return;
                }
                OverlayLine liveLine = mapView.getTrackLiveCache();
                if (liveLine == null) {
                    List<TrackPointData> wdList = trackMgr.getLiveCacheTrack().getEventDatas();
                    final OptionLine optionLine = OverlayFactory.getOptionLine(gpsInfoLists);
                    mapView.setTrackByLiveCache(optionLine, wdList, isTrackLiveShow());
                } else {
                    liveLine.setPoints(MapUtils.getLatlngs(gpsInfoLists));
                    liveLine.setVisible(isTrackLiveShow());
                }
            }
        });
    }

    private boolean isTrackLiveShow() {
        // The live line is shown when there is no track or no controller yet, while in preview
        // mode, or when the current track is itself live.
        return playTrack == null || mediaController == null || mediaController.isPreviewMode()
                || playTrack.isLive();
    }

    @Override
    public boolean msgArrival(final int msgID, final Object msgObj) {
        // Every message is handled on playerHandler; the method always returns false.
        playerHandler.post(new Runnable() {

            @Override
            public void run() {
                switch (msgID) {
                    case 198145:
                        showCaptureThumb((String) msgObj);
                        break;
                    // The Device in msgObj is checked; a disconnected post camera leaves the
                    // screen open, while any other device finishes it.
                    case 262145:
                        VToast.makeLong(MessageFormat.format(getString(R.string.device_msg_disconncet), ((Device) msgObj).getName()));
                        if (((Device) msgObj).isPostCamDev()) {
                            VLog.v(TAG, "PostCamDev don't finish");
                        } else {
                            finish();
                        }
                        break;
                    case 262148:
                        VToast.makeLong(getString(R.string.account_logon_failed));
                        finish();
                        break;
                    case 262152:
                        if (surfaceView != null) {
                            surfaceView.updateBattery(LivePlayerActivity.this.dev);
                        }
                        break;
                    case 264449:
                        // A null msgObj counts as recording off.
                        setRecordStatusEnable(msgObj != null && FeatureSupportChecker.isSupportRecordStatus(dev) && (boolean) msgObj);
                        break;
                    case 264452:
                        statusView.showFatalInfo(true, getString(R.string.dev_battery_exhausted));
                        break;
                    case 265220:
                        upDateChildMediaPlayDev(false);
                        break;
                    case 265221:
                        // An operating-device switch reaches the controller only while the
                        // activity is shown.
                        if (isActivityShow()) {
                            mediaController.onOprDevSwitch();
                        }
                        break;
                    case 265478:
                        VToast.makeLong(R.string.other_user_opertor_camera);
                        break;
                    case 327936:
                        if (surfaceView != null) {
                            surfaceView.updateSdCardStatus(LivePlayerActivity.this.dev);
                        }
                        break;
                    case 720897:
                        // GPS state and position updates apply only in preview mode; the frame
                        // mode is recomputed as in createPlayerLib.
                        if (mediaController != null && mediaController.isPreviewMode()) {
                            if (FeatureSupportChecker.isSuporGps(dev)) {
                                playerFrameLayout.setFrameMode(2);
                            } else {
                                playerFrameLayout.setFrameMode(1);
                            }
                            VLog.v(TAG, "GlobalMsgID.GPS_STATE_CHANGE updateFrameView ");
                            playerFrameLayout.updateFrameView(msgObj == null ? null : (GpsStateInfo) msgObj);
                        }
                        break;
                    case 720898:
                        if (mediaController != null && msgObj != null && mediaController.isPreviewMode()) {
                            GpsRmcInfo obj3 = (GpsRmcInfo) msgObj;
                            mapView.updateLocation(obj3);
                            horizontalShowView.updateLocation(obj3);
                            surfaceView.updateGpsRmcInfo(obj3);
                        }
                        break;
                    case 721153:
                        // A track update redraws only when it carries the current track; with no
                        // track yet, preview mode rebuilds the live track.
                        if (null != playTrack) {
                            if (playTrack.equals(msgObj)) {
                                OptionLine optionLine = OverlayFactory.getOptionLine(playTrack);
                                List<TrackPointData> wdList = playTrack.getEventDatas(dev);
                                mapView.setTrackByFile(optionLine, wdList, playTrack.isLive());
                                horizontalShowView.updateTrack(playTrack);
                                mapView.refreshGpsTrack(playTrack);
                                surfaceView.updateGpsTrack(playTrack);
                            }
                        } else {
                            if (mediaController.isPreviewMode()) {
                                reInitPreviewMapTrack();
                            }
                        }
                        break;
                    case 721154:
                        GpsLiveCacheTrack track = (GpsLiveCacheTrack) msgObj;
                        // A live point is added incrementally; when the map reports false, the
                        // whole live line is rebuilt from the cache.
                        final boolean add = mapView.addTrackLivePoint(track.getLast(), isTrackLiveShow());
                        if (!add) {
                            updateOverlayLiveCache();
                        }
                        break;
                    case 721155:
                        updateOverlayLiveCache();
                        break;
                    case 721157:
                        mapView.addTrackLiveData((TrackPointData) msgObj, isTrackLiveShow());
                        break;
                    case 851970:
                        ILiveStateListener.PLAYBACK_STATUS status = (ILiveStateListener.PLAYBACK_STATUS) msgObj;
                        // Playback status removes the child player; any other status shows it. The
                        // switch-back dialog appears once, on first connect, when the build's
                        // isGooglePublish flag is set and the controller is not in preview.
                        upDateChildMediaPlayDev(status == ILiveStateListener.PLAYBACK_STATUS.playback);
                        //第一次连接，且是谷歌上架的版本
                        if (!mediaController.isPreviewMode()
                                && AppLib.getInstance().devMgr.getFirstConnect()
                                && GlobalConfig.isGooglePublish) {
                            showSwitchBackDlg();
                        }
                        break;
                    case 1114114:
                        // Sharing state toggles the share list and the one-second counter the same
                        // way onResume does.
                        if (dev.vodRelativeDev.isSharing() && dev.isSupportRemoteVedio()) {
                            mapView.setShareUserListVisibility(true);
                            mapView.refreshShareData();
                            startShareTimeCounter();
                        } else {
                            mapView.setShareUserListVisibility(false);
                            stopShaTimeCountTimer();
                        }
                        ((VyLiveMediaCtrller) mediaController).initStopShareBtn();
                        break;
                    case 1114118: // 共享列表更新
                        mapView.refreshShareData();
                        break;
                    case 17825816:
                        runOnUi(() -> {
                            // msgObj is a Boolean naming the wanted camera. A mismatch with the
                            // operating camera in live mode 1 switches devices and stops;
                            // otherwise a player that is not playing is flagged isRestart, stopped
                            // and replayed.
                            Boolean postCam = (Boolean) msgObj;
                            // 请求的前后摄与当前操作设备不一致时先切换设备
                            if (postCam && !dev.getCurOprDev().isPostCamDev()
                                    || !postCam && dev.getCurOprDev().isPostCamDev()) {
                                if (((LiveMediaCtrller) mediaController).curLiveMode == 1) {
                                    dev.getCurOprDev().associatDevSwitchDev();
                                    return;
                                }
                            }
                            VLog.v(TAG, "!mLib.isPlaying():" + !mediaPlayerLib.isPlaying());
                            if (!mediaPlayerLib.isPlaying()) {
                                isRestart = true;
                                mediaPlayerLib.stop();
                                playDevice(dev.getCurOprDev());
                            }
                        });
                        break;
                    case 17825817:
                        runOnUi(() -> {
                            // Stops and replays the current operating device regardless of the
                            // player state; playDevice's own guards still apply.
                            mediaPlayerLib.stop();
                            playDevice(dev.getCurOprDev());
                        });
                        break;
                    default:
                        break;
                }
            }
        });

        return false;
    }

    private void stopShaTimeCountTimer() {
        // Safe to call when no counter runs.
        if (shareTimeCountTimer != null) {
            shareTimeCountTimer.cancel();
            shareTimeCountTimer = null;
        }
    }

    private void startShareTimeCounter() {
        // Any previous counter is cancelled first, so at most one ticks at a time.
        stopShaTimeCountTimer();
        shareTimeCountTimer = new VTimer("share_time_counter");
        shareTimeCountTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Adds 1000 ms per tick, starting at once, to the connected device's share time.
                // That device is not necessarily dev, and there is none once the camera is lost.
                Device cur = AppLib.getInstance().devMgr.getCurConnectDev();
                if (cur != null) {
                    cur.vodRelativeDev.shareInfo.shareDurationAdd(1000);
                }
                // The timer runs off the UI thread, so the time views are refreshed through the
                // application's UI handler on each tick.
                VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                    public void run() {
                        horizontalShowView.refreshVodTime();
                        surfaceView.refreshVodTime();
                    }
                });
            }
        }, 0, 1000);
    }
}
