/*
 * Plays local video files one at a time from a path list that comes from the album holder or the
 * intent extras, with next/previous moving through that list and wrapping at both ends.
 * createPlayerLib picks the current path and builds a player library. initLayout then builds a
 * LocalMediaCtrller around that player and starts sport-data analysis for the file, so it expects
 * videoPath and mediaPlayerLib to be set already. When playback reports trouble, onPlayStart swaps
 * in a new player library, and the video-size callback reloads the path. Lifecycle methods save
 * and restore the play position and tear everything down. A home-key receiver and an H.265 warning
 * popup hang off the same shared controller and player fields.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.IjkMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.NativeMediaPlayerLib;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.ui.handlerbean.AlbumPathHolder;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.player.LocalMediaCtrller;
import com.bririrex.app.ui.player.MediaCtrlLineLayouter;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.ShowcaseCoordinator;

import java.io.File;

public class LocalPlayerActivity extends AbsPlayerActivity {

    private final static String TAG = "LocalPlayerActivity";
    /**
     * Holds -1 until onPause saves the position; onResume seeks back to it only when it is not -1.
     */
    private long lastPos = -1;      // 上一次的播放位置

    /**
     * curPos indexes into this array; getNextVideoPath and getPreVideoPath wrap it at both ends.
     */
    private String[] allVideoPaths;
    private int curPos = -1;
    /**
     * Set to the running activity in onCreate.
     */
    public static Activity instance;
    /**
     * True whenever the "from_page" extra is anything other than "AlbumThumbActivity"; a missing
     * extra falls back to that default and leaves it false.
     */
    private boolean isFromFave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getExtras() must return a bundle here, since the call is chained without a null check.
        String from = getIntent().getExtras().getString("from_page", "AlbumThumbActivity");
        if (!from.equals("AlbumThumbActivity")) {
            isFromFave = true;
        }
        // The flag is set before super.onCreate, so it is ready before any base setup runs.
        super.onCreate(savedInstanceState);
        instance = LocalPlayerActivity.this;

        // Registered here and unregistered in onDestroy; it only reacts to the home-key reason.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, filter);
        // The listener only flips isShowH265Warn once and logs; it does not open the popup itself.
        if (mIvH265Warn != null && videoPath != null) {
            mIvH265Warn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (!isShowH265Warn) {
                        VLog.v(TAG, "showH265WarnPopup11");
                        isShowH265Warn = true;
                    }
                }
            });
        }
    }

    @Override
    protected void createPlayerLib() {
        allVideoPaths = getIntent().getStringArrayExtra("extra");
        AlbumPathHolder pathHolder = AlbumPathHolder.getInstance();
        // The holder's array takes precedence, and the "extra" intent array is used only when the
        // holder returns an empty array.
        allVideoPaths = pathHolder.getAlbumPathArray();
        if (allVideoPaths.length <= 0) {
            allVideoPaths = getIntent().getStringArrayExtra("extra");
        }
        // Defaults to 0 and must be a valid index into allVideoPaths.
        curPos = getIntent().getIntExtra("position", 0);
        if (getIntent().getStringExtra("schema") != null) {
            // 路径具备协议
            videoPath = allVideoPaths[curPos];
        } else {
            // 正常情况，路径不具备协议
            videoPath = "file://" + allVideoPaths[curPos];
            if (!FileUtils.isFileExist(allVideoPaths[curPos])) {
                // For a missing file it notifies the resource manager, shows a toast and finishes;
                // the return skips player creation, so mediaPlayerLib stays unset.
                AppLib.getInstance().localResMgr.notifyMessage(196611, null);
                VToast.makeShort(R.string.album_con_deleted_file);
                finish();
                return;
            }
        }

        if (videoPath != null) {
            // The database lookup uses the bare path, so the prefix is stripped; a matching
            // record's cached image is shown as the cover until video output starts.
            VBaseFile vFile = AppLib.getInstance().localResMgr.videoDao.queryByFilePath(videoPath.replace("file://", ""));
            if (vFile != null) {
                showVideoCover(true, vFile.cacheImgUrl, null, 0, 0);
            }
        }
        // The first player is built with factory argument 16; onPlayStart rebuilds it with the
        // same call and switches to 4 on its third attempt.
        mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, 16, false);
        mediaPlayerLib.init();
        mediaPlayerLib.setHwDecodeMode(true);
        // Both the native and the Ijk libraries get videoSizeCallback, which drives the reload
        // retries below.
        if (mediaPlayerLib instanceof NativeMediaPlayerLib) {
            NativeMediaPlayerLib nativeLib = (NativeMediaPlayerLib) mediaPlayerLib;
            nativeLib.setVideoSizeCallback(videoSizeCallback);
        }
        if (mediaPlayerLib instanceof IjkMediaPlayerLib) {
            IjkMediaPlayerLib nativeLib = (IjkMediaPlayerLib) mediaPlayerLib;
            nativeLib.setVideoSizeCallback(videoSizeCallback);
        }
        mediaPlayerLib.setShowSurfaceViewBottom(true);
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    protected void onPlayStart() {
        // Serves as the fallback path: the failing library is destroyed before a replacement is
        // made.
        if (mediaPlayerLib != null) {
            mediaPlayerLib.destory();
            mediaPlayerLib = null;
        }
        VLog.v(TAG, "native is not support , switch to custom play.");
        // Without a controller it returns here, leaving mediaPlayerLib null.
        if (mediaController == null) return;
        if (GlobalConfig.IS_DEV_MODE) {
            VToast.makeLong("此机器不支持回放硬解，需定位！！！");
        }
        // 定制兼容失败
        if (mediaPlayUnsupportTime >= 3) {
            VLog.i(TAG, "unSupportLocalPlay finish");
            VToast.makeLong(R.string.player_playing_err);
            finish();
            return;
        }
        mediaPlayUnsupportTime++;
        mediaPlayerLib = MediaPlayerFactory.getMediaPlayerLib(contentSurface, this, mediaPlayUnsupportTime > 2 ? 4 : 16, false);
        mediaPlayerLib.init();
        // The controller must get the new library before the path is reloaded, or it would drive
        // the destroyed one.
        mediaController.updateMediaPlayerLib(mediaPlayerLib);
        mediaController.setMediaPath(videoPath, 2);
    }


    @Override
    protected void initLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutContainer = (LinearLayout) findViewById(R.id.control_surface_view);
        layoutContainer.removeAllViews();
        View layout = null;
        // On OutOfMemoryError it runs a GC and tries the inflate once more; any other exception
        // leaves layout null, so the activity finishes.
        try {
            layout = VViewInflate.inflate(R.layout.player_frag_local_osd, null);
        } catch (OutOfMemoryError e) {
            System.gc();
            layout = VViewInflate.inflate(R.layout.player_frag_local_osd, null);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (layout == null) {
            finish();
            return;
        }
        layoutContainer.addView(layout);

        // The controller wraps the player made in createPlayerLib; updateByFromView is applied
        // before init.
        mediaController = new LocalMediaCtrller(this, mediaPlayerLib, layoutContainer);
        ((LocalMediaCtrller) mediaController).updateByFromView(isFromFave);
        mediaController.init();
        mediaController.updateVideoTitle(videoPath);
        setLocalMediaCtrller((LocalMediaCtrller) mediaController);
        initWaterMgr((LocalMediaCtrller) mediaController);
        ((MediaCtrlLineLayouter) layoutContainer).setMediaCtrl(mediaController);

        playPauseView.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes both sport views to the screen in pixels and starts sport-data analysis for the file.
     * A true result enables the sport button and overlay and may show the guide, and the callback
     * returns the controller's isSROpen to the manager.
     */
    private void initWaterMgr(final LocalMediaCtrller mediaCtrl) {
        DisplayMetrics dm = DisplayUtils.getDisplaySize(getContext());
        sportWaterView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        sportWaterView.setFixationView(true);//固定view

        sportView.setViewWidthAndHight(dm.widthPixels, dm.heightPixels);
        sportView.setFixationView(true);
        mediaCtrl.setSportViews(sportView, srAddBtn, srOverlayProgress, sportTipView, layoutContainer);
        sportHandlerMgr = new SportHandlerMgr(sportView, sportWaterView, mediaPlayerLib);
        final String filePath = videoPath.replace("file://", "");
        sportHandlerMgr.startAnlyData(filePath, null, 0, new VCallBack() {

            @Override
            public Object callBack(Object obj) {
                if ((Boolean) obj) {
                    mediaCtrl.setSportHandlerMgr(sportHandlerMgr);
                    mediaCtrl.setSupportSportView(true);
                    srAddBtn.setVisibility(View.VISIBLE);
                    doShowGuide();
                }
                return mediaCtrl.isSROpen;
            }
        });
    }

    /**
     * Runs at most once while the global flag stays cleared. The pausing thread starts before the
     * guide appears, and dismissing the guide clears isNeeShowGaide, which ends that thread's
     * loop.
     */
    private void doShowGuide() {
        //显示新功能引导
        if (GlobalConfig.isShowSportGuide) {
            GlobalConfig.isShowSportGuide = false;
            fistStopMlib();
            int bar = DisplayUtils.getVirtualBarHeight(AppLib.getInstance().appContext, true);
            new ShowcaseCoordinator.Builder(this, R.layout.guide_localplayer_sport).addShowcase(srAddBtn, R.id.indicator_add_btn, R.id.view_move).setOnDismissShowcaseLayoutListener(new ShowcaseCoordinator.OnDismissShowcaseLayoutListener() {

                @Override
                public void onDismiss() {
                    isNeeShowGaide = false;
                }
            }).build(bar);
        }
    }

    /**
     * Starts true and is cleared only by the guide's dismiss listener, which ends the fistStopMlib
     * loop.
     */
    private boolean isNeeShowGaide = true;

    /**
     * After an 800 ms delay it pauses the player every 50 ms for as long as the guide is up, then
     * calls play once when the loop exits.
     */
    private void fistStopMlib() {
        new Thread(new VRunnable("fistStopMlib") {

            @Override
            public void vrun() {
                VThreadUtil.sleep(800);
                while (isNeeShowGaide) {
                    if (mediaPlayerLib != null && mediaPlayerLib.isPlaying()) {
                        mediaPlayerLib.pause();
                    }
                    VThreadUtil.sleep(50);
                }
                if (mediaPlayerLib != null) {
                    mediaPlayerLib.play();
                }
            }
        }).start();
    }

    /**
     * Counts the fallback rebuilds done in onPlayStart; at 3, the next failure finishes the
     * activity.
     */
    private int mediaPlayUnsupportTime;

    @Override
    protected void onMessageHandled(Message msg) {
        // After release, messages are ignored; EVENT_VOUT hides the cover once frames are being
        // drawn.
        if (released) {
            return;
        }
        if (msg.what == AbsMediaPlayerLib.EVENT_VOUT) {
            showVideoCover(false, null, null, 0, 0);
        }
    }

    /**
     * Null when no popup has been created or after a shown popup is dismissed.
     */
    private PopupWindow h265WarnPopupWindow;

    /**
     * 显示h265录像提示或弹出层
     */
    public void initH265WarnPopup() {
        // Any existing popup is closed first, so only one is ever open.
        closeH265WarnPopup();
        View popupH265WarnView = View.inflate(this, R.layout.view_h265_warn_layout,
                null);
        popupH265WarnView.setBackgroundResource(R.drawable.bg_h265_pop);
        popupH265WarnView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // measure(0, 0) measures without constraints, so the popup's width is known before it is
        // shown.
        popupH265WarnView.measure(0, 0);
        mIvH265Warn.measure(0, 0);
        h265WarnPopupWindow = new PopupWindow(popupH265WarnView,
                popupH265WarnView.getMeasuredWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        h265WarnPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        h265WarnPopupWindow.update();
        h265WarnPopupWindow
                .setAnimationStyle(android.R.style.Animation_Dialog);
        int left[] = new int[2];
        mIvH265Warn.getLocationOnScreen(left);
        VLog.v(TAG, "left = " + left[0] + ", top = " + left[1]);
        // The x position is the icon's left edge minus the popup width, so the popup ends where
        // the icon starts, e.g. icon at 900 and width 300 gives x 600; y is the icon's top.
        h265WarnPopupWindow.showAtLocation(mIvH265Warn, Gravity.NO_GRAVITY,
                left[0] - h265WarnPopupWindow.getWidth(), left[1]);
    }

    public void showH265WarnPopup(String mediaPath) {
        // Any open popup is closed in every case; a new one is built only for an H.265 file while
        // hardware decoding is marked SF_DECODE and the activity isn't finishing.
        boolean h265Video = SportUtils.isH265VideoFileByMedia(mediaPath);
        closeH265WarnPopup();
        if (h265Video &&
                PhoneMgr.supportHardDecode == PhoneMgr.SF_DECODE) {
            if (isFinishing()) return;
            initH265WarnPopup();
        }
    }

    /**
     * The reference is cleared only when the popup was showing; a popup that isn't showing stays
     * referenced.
     */
    public void closeH265WarnPopup() {
        if (h265WarnPopupWindow != null && h265WarnPopupWindow.isShowing()) {
            h265WarnPopupWindow.dismiss();
            h265WarnPopupWindow = null;
        }
    }

    private boolean isShowH265Warn = false;

    /**
     * A true result resets retryTime. Each false result reposts a reload after 300 ms: false,
     * false, false gives counts 1 and 2 with a reload each, then 3, which resets the count and
     * stops.
     */
    private VCallBack videoSizeCallback = new VCallBack() {

        @Override
        public Object callBack(Object obj) {
            boolean result = (boolean) obj;
            if (result) {
                VLog.v(TAG, "videoSizeCallback obj = true");
                retryTime = 0;
            } else {
                retryTime++;
                VLog.v(TAG, "videoSizeCallback obj = false retryTime = " + retryTime);
                if (retryTime >= 3) {
                    retryTime = 0;
                    return null;
                }
                playerHandler.postDelayed(retryRunnable, 300);
            }
            return null;
        }
    };

    /**
     * Reloads the same path in mode 2 through the controller, if there is one.
     */
    private Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            if (mediaController != null) {
                mediaController.setMediaPath(videoPath, 2);
            }
        }
    };
    private int retryTime;

    public String getNextVideoPath() {
        curPos++;
        if (curPos >= allVideoPaths.length) {
            curPos = 0;
        }
        return "file://" + allVideoPaths[curPos];
    }

    /**
     * Wraps below zero, e.g. curPos 0 becomes -1 and then length - 1.
     */
    public String getPreVideoPath() {
        curPos--;
        if (curPos < 0) {
            curPos = allVideoPaths.length - 1;
        }
        return "file://" + allVideoPaths[curPos];
    }

    public int getVideoNum() {
        return allVideoPaths.length;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaController != null) {
            // The path is reloaded on every resume, then the position saved in onPause is
            // restored.
            mediaController.setMediaPath(videoPath, 2);
            if (-1 != lastPos) {
                mediaPlayerLib.seekTo(lastPos);
            }
        }
        // 按home键离开后返回时恢复状态
        if (((LocalMediaCtrller) mediaController).isHomeOnclick && isNeedRecoverSoprt) {
            mediaController.isAddSportOverlay = false;
            ((LocalMediaCtrller) mediaController).overalyCancle();
        }
        ((LocalMediaCtrller) mediaController).isHomeOnclick = false;
        // Both home-key flags are cleared on every resume, so a later resume without a home press
        // skips the overlay cancel.
        isNeedRecoverSoprt = false;
        // The sport view is shown again only when the controller reports the SR overlay as open.
        if (((LocalMediaCtrller) mediaController).isSROpen) {
            sportView.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // The position is saved whether the player is playing or paused, so the video resumes from
        // where the user left it via the seek in onResume.
        if (mediaPlayerLib != null && (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING
                || mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE)) {
            lastPos = mediaPlayerLib.getCurTime();
            if (mediaPlayerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
                mediaPlayerLib.pause();
            }
        }
        //通过pause方法中判断是否finishing
        if (isFinishing()) {
            // Thumbnail work is restarted only when the activity is leaving for good; onStart
            // stops it while the player is shown.
            AppLib.getInstance().localResMgr.redothumbUtil();
        }
    }

    @Override
    public void onDestroy() {
        // The pending retry is removed before teardown, so retryRunnable can't reload a path after
        // destruction.
        playerHandler.removeCallbacks(retryRunnable);
        super.onDestroy();
        // Only native and Ijk libraries are stopped and dropped here.
        if (mediaPlayerLib != null && (mediaPlayerLib instanceof NativeMediaPlayerLib || mediaPlayerLib instanceof IjkMediaPlayerLib)) {
            mediaPlayerLib.stop();
            mediaPlayerLib = null;
        }
        if (sportHandlerMgr != null) {
            sportHandlerMgr.onDestry();
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(homeReceiver);
        closeH265WarnPopup();
    }

    private boolean isNeedRecoverSoprt;

    /**
     * On the "homekey" reason it marks the controller and returns early if videoMgr is null. If a
     * sport overlay is being added, it stops that work, destroys the sport manager, remembers that
     * recovery is needed and finishes the activity.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    Log.v(TAG, "homeReceiver on down ok");
                    ((LocalMediaCtrller) mediaController).isHomeOnclick = true;
                    if (AppLib.getInstance().videoMgr == null) return;
                    if (mediaController.isAddSportOverlay) {
                        isNeedRecoverSoprt = true;
                        mediaController.isAddSportOverlay = false;
                        AppLib.getInstance().videoMgr.stopAddOverlayBitmap();
                        if (sportHandlerMgr != null) {
                            sportHandlerMgr.onDestry();
                        }
                        finish();
                    }
                }
            }

        }

    };

    @Override
    protected void onStart() {
        // Thumbnail work is stopped before the base onStart and restarted through redothumbUtil
        // when onPause sees the activity finishing.
        if (AppLib.getInstance().localResMgr.thumbUtil != null) {
            AppLib.getInstance().localResMgr.thumbUtil.stop();
        }
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches super, so it does not finish the activity directly; it calls
        // setLandspaceOrVertical(true) instead. Volume keys return false so the system handles
        // them, and every other key is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mediaController.setLandspaceOrVertical(true);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            default:
                break;
        }
        return true;
    }

    @Override
    public void showVideoCover(boolean show, String path, String name, int width, int height) {
        // Does nothing without a surface view or cover view.
        if (surfaceView == null || surfaceView.videoCover == null) {
            return;
        }
        if (show) {
            // The cover is shown only for a non-empty path to an existing file, loaded by Glide;
            // otherwise the cover is hidden.
            if (StringUtils.isEmpty(path) || !(new File(path).exists())) {
                surfaceView.videoCover.setVisibility(View.GONE);
            } else {
                Glide.with(this).load(VVideo.makeFileUrl(path)).diskCacheStrategy(DiskCacheStrategy.RESULT).into(surfaceView.videoCover);
                surfaceView.videoCover.setVisibility(View.VISIBLE);
            }
        } else {
            surfaceView.videoCover.setVisibility(View.GONE);
        }
    }

    /**
     * Created in initWaterMgr and destroyed in onDestroy and in the home receiver.
     */
    private SportHandlerMgr sportHandlerMgr;
}
