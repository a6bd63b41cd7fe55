/*
 * Plays back a list of files from the connected device. Callers store the list through
 * setDevFileList before launching, and it is cleared when the activity is destroyed. initLayout
 * gives the list, start position and edit flag to a DevFileMediaCtrller, and createPlayerLib
 * builds the player. When native playback turns out unsupported, onPlayStart replaces the player.
 * The screen retries when the video size is reported invalid, and it times out the loading view
 * after 40 seconds. It saves and restores the position across pause and resume, and closes when
 * its device disconnects. finish reports whether any files were deleted.
 */
package com.bririrex.app.ui.activity.car;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.NativeMediaPlayerLib;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.player.VPlayerConfig;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.player.FrameSurfaceView;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 回放界面
 */
public class DevFilePlayerForActivity extends AbsPlayerActivity {
    private final static String TAG = "DevFilePlayerForActivity";
    public static final String EDIT_SUPORT_FLAG = "edit_suport_flag";
    public static final String FILE_CHANGED_KEY = "file_change_key";
    public static final String PAGER_POSITION = "pager_position";
    /**
     * Static, so it is shared by every instance. Filled by setDevFileList before launch, read in
     * initLayout, and emptied in onDestroy.
     */
    private static List<VBaseFile> devFileList = new ArrayList<VBaseFile>();

    private Device dev;
    private int pagerPosition;
    private boolean isSuportEdit;
    private boolean hasDelFiles;
    /**
     * Replaces the stored entries with the given ones. A null argument leaves the list empty.
     */
    public static void setDevFileList(List<VBaseFile> devFileList){
        DevFilePlayerForActivity.devFileList.clear();
        if(devFileList==null){
            return;
        }
        DevFilePlayerForActivity.devFileList.addAll(devFileList);
    }

    @Override
    public void finish() {
        // released is set first so a disconnect callback arriving during teardown is ignored. The
        // timer is stopped so its toast cannot fire after closing.
        released = true;
        stopWaitViewTimer();
        Intent intent = getIntent();
        // Reuses the launch intent as the result, carrying hasDelFiles under FILE_CHANGED_KEY.
        intent.putExtra(FILE_CHANGED_KEY, hasDelFiles);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    public void setHasDelFiles(boolean hasDelFiles) {
        this.hasDelFiles = hasDelFiles;
    }

    /**
     * -1 means no saved position; onResume seeks only when it holds another value.
     */
    private long lastPos = -1;
    private VBaseFile curBaseFile;
    /**
     * True only after onPause pauses a playing video, which is what makes onResume reload it.
     */
    private boolean isPauseByAuto;

    private IDeviceStateListener devStateListener = new IDeviceStateListener() {

        @Override
        public void disconnected(Device dev) {
            VLog.v(TAG, "disconnected:" + dev.devUuid);
            if(released)return;
            // Reacts only to a disconnect of this screen's device, matched by uuid ignoring case,
            // and only once a player exists. It then stops playback, shows a toast and closes.
            if (DevFilePlayerForActivity.this.dev != null && dev.devUuid.equalsIgnoreCase(DevFilePlayerForActivity.this.dev.devUuid)
                    && mediaPlayerLib != null) {
                mediaPlayerLib.stop();
                VToast.makeLong(
                        MessageFormat.format(getString(R.string.device_msg_disconncet), new Object[] { dev.getName() }));
                DevFilePlayerForActivity.this.finish();
            }
        }

        @Override
        public void connected(Device dev) {
        }
    };

    private void initGlobalVer() {
        // Runs before super.onCreate, so the device and intent extras are read ahead of any base
        // setup. The extras default to position 0 and no editing.
        dev = AppLib.getInstance().devMgr.getCurConnectDev();
        pagerPosition = this.getIntent().getIntExtra(PAGER_POSITION, 0);
        isSuportEdit = this.getIntent().getBooleanExtra(EDIT_SUPORT_FLAG, false);
    }

    @Override
    protected void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutContainer = (LinearLayout) findViewById(R.id.control_surface_view);
        // Clears the container first so another call does not stack a second overlay.
        layoutContainer.removeAllViews();
        View view = null;
        try {
            view = VViewInflate.inflate(R.layout.player_dev_file_osd_for_car, null);
        } catch (OutOfMemoryError error) {
            // An OutOfMemoryError gets one collection and one retry. Other exceptions are logged
            // and leave view null, which closes the activity.
            System.gc();
            view = VViewInflate.inflate(R.layout.player_dev_file_osd_for_car, null);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (view == null) {
            finish();
            return;
        }
        layoutContainer.addView(view);
        // The controller is stored in the base mediaController field. It is initialised before it
        // receives the file list, start position and edit flag.
        DevFileMediaCtrller ctrller = new DevFileMediaCtrller(this, mediaPlayerLib, layoutContainer);
        mediaController = ctrller;
        ctrller.init();
        ctrller.setData(devFileList,pagerPosition,isSuportEdit);
        mediaController.show();
        ((MediaCtrlLineLayouter) layoutContainer).setMediaCtrl(mediaController);
    }

    @Override
    protected void createPlayerLib() {
        // Uses type 1 when VPlayerConfig.isSupportNativePlay is 0 and type 2 otherwise. Hardware
        // decoding is requested either way.
        int type = 2;
        if (VPlayerConfig.isSupportNativePlay == 0) {
            type = 1;
        }
        mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, type, false);
        mediaPlayerLib.init();
        mediaPlayerLib.setHwDecodeMode(true);
        // Only a NativeMediaPlayerLib reports video size, so only it gets the retry callback.
        if (mediaPlayerLib instanceof NativeMediaPlayerLib) {
            NativeMediaPlayerLib libL = (NativeMediaPlayerLib) mediaPlayerLib;
            libL.setVideoSizeCallback(videoSizeCallback);
        }
    }

    /**
     * A valid video resets the count. An invalid one reloads after 300 ms while the count stays
     * below 3. For example, the first false sets 1 and retries, the second sets 2 and retries, and
     * the third sets 3, stops retrying and resets to 0.
     */
    private VCallBack videoSizeCallback = new VCallBack() {
        @Override
        public Object callBack(Object obj) {
            boolean isValidVideo = (Boolean) obj;
            if (isValidVideo) {// 视频有效
                VLog.v(TAG, "videoSizeCallback obj = true");
                retryTime = 0;
            } else {
                retryTime++;
                VLog.v(TAG, "videoSizeCallback obj = false retryTime = " + retryTime);
                if (retryTime < 3) {// 3次机会，有效就跳出。
                    playerHandler.postDelayed(retryRunnable, 300);
                } else {
                    retryTime = 0;
                }
            }
            return null;
        }
    };
    private int retryTime;
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {// 重试
            // Skips the reload when the controller or the current file is gone, or when the file
            // is not a video.
            if (mediaController == null || curBaseFile == null)
                return;
            if (curBaseFile.isVideoFile() && videoPath != null) {//视频文件
                int pathType = videoPath.startsWith("file://") ? 2 : 1;
                mediaController.setMediaPath(videoPath, pathType);
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initGlobalVer();
        super.onCreate(savedInstanceState);
        // Registered after base creation and unregistered in onDestroy, so the listener lives
        // exactly as long as the activity.
        AppLib.getInstance().devMgr.registerDeviceStateListener(devStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销回调
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(devStateListener);
        if (mediaPlayerLib != null) {
            mediaPlayerLib.stop();
            mediaPlayerLib = null;
        }
        if (mediaController != null && mediaController instanceof DevFileMediaCtrller) {
            ((DevFileMediaCtrller) mediaController).stopProxy();
        }
        // Empties the shared list, so the next launch needs setDevFileList again.
        devFileList.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position and pauses only when something is playing; otherwise the auto-pause
        // flag is left as it was.
        if (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
            lastPos = mediaPlayerLib.getCurTime();
            mediaPlayerLib.pause();
            isPauseByAuto = true;
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            if (isPauseByAuto) {
                // Reloads only a video file that has a path. Otherwise it returns without clearing
                // isPauseByAuto.
                if (curBaseFile == null || !curBaseFile.isVideoFile() || videoPath == null)
                    return;
                // The loading view is shown with its 40-second timeout before the media path is
                // set. The seek runs only when onPause saved a position.
                videoLoadingView.setVisibility(View.VISIBLE);
                startWaitTimmer();
                int pathType = videoPath.startsWith("file://") ? 2 : 1;
                mediaPlayerLib.setMediaPath(videoPath, pathType);
                if (-1 != lastPos)
                    mediaPlayerLib.seekTo(lastPos);
            }
        } catch (UnsupportPlayerException e) {
            e.printStackTrace();
            // When the player rejects the path, the loading view and its timer are cleared so no
            // timeout toast follows.
            stopWaitViewTimer();
            videoLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 原生播放不支持时，切换到自定义播放
     */
    @Override
    protected void onPlayStart() {
        // Destroys the current player and sets the global VPlayerConfig.isSupportNativePlay to 0,
        // which changes the type later createPlayerLib calls choose. It then builds a type 2
        // player, hands it to the controller and reloads the current video. Without a controller,
        // mediaPlayerLib stays null.
        if (mediaPlayerLib != null) {
            mediaPlayerLib.destory();
            mediaPlayerLib = null;
        }
        VLog.v(TAG, "native is not support , switch to custom play.");
        if (mediaController != null) {
            if(GlobalConfig.IS_DEV_MODE){
                VToast.makeLong("此机器不支持回放硬解，需定位！！！");
            }
            VPlayerConfig.isSupportNativePlay = 0;
            mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, 2, false);
            mediaPlayerLib.init();
            mediaController.updateMediaPlayerLib(mediaPlayerLib);
            if (curBaseFile != null && curBaseFile.isVideoFile() && videoPath != null) {
                int pathType = videoPath.startsWith("file://") ? 2 : 1;
                mediaController.setMediaPath(videoPath, pathType);
            }
        }
    }

    public void setCurBaseFile(VBaseFile baseFile) {
        // A null file, a non-video or a different file pauses playback, hides the surface and
        // clears the saved position and auto-pause flag. Reselecting the same video keeps that
        // state.
        if (baseFile == null || !baseFile.isVideoFile() || !baseFile.equals(curBaseFile)) {
            if (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
                lastPos = mediaPlayerLib.getCurTime();
                mediaPlayerLib.pause();
            }
            surfaceView.setVisibility(View.GONE);
            lastPos = -1;
            isPauseByAuto = false;
        }
        this.curBaseFile = baseFile;
    }

    public void setPauseByAuto(boolean isPauseByAuto) {
        this.isPauseByAuto = isPauseByAuto;
    }

    public FrameSurfaceView getFrameSurfaceView() {
        return surfaceView;
    }

    @Override
    protected boolean isConnectedApCamera() {
        return true;
    }

    public View getWaitingView(){
        return videoLoadingView;
    }
    public String getVideoPath(){
        return videoPath;
    }

    private VTimer waitTimer;
    /**
     * 启动定时器
     */
    public void startWaitTimmer() {

        // Cancels any running timer first, so at most one timeout is pending.
        stopWaitViewTimer();
        waitTimer = new VTimer("wait_show_timer");
        waitTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Posts to playerHandler, so the view changes and toast run on that handler's
                // thread, not the timer's.
                playerHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The busy toast appears only if loading is still visible after 40
                        // seconds; if loading already hid the view, nothing happens.
                        if (videoLoadingView.getVisibility() == View.VISIBLE) {// 当前还在显示，就显示提示
                            VToast.makeShort(R.string.device_update_network_busy);
                            videoLoadingView.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }, 40 * 1000); // 40 sec
    }

    /**
     * 停止定时器
     */
    public void stopWaitViewTimer() {
        VLog.v(TAG, "stop wait Timer.");
        if (null != waitTimer) {
            waitTimer.cancel();
            waitTimer = null;
        }
    }
}
