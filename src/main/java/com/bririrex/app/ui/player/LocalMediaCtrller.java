/*
 * Runs the on-screen controls for playing a local video file. It wires the buttons, keeps the seek
 * bar and time labels in step with the player, and moves between files for previous/next, looping
 * and quality changes, all through playAnotherUri. It also drives a sport-data overlay render:
 * addSROverlay hides the controls and asks the sport handler to build bitmaps, whose callback
 * starts zipVideo on a background task. videoOperateListener then reports progress, copies the
 * result next to the source under an f_sport_ name, records it in the video table and plays it.
 * Share, save, delete, collect and report act on the current file, whose database row initVideo
 * caches in mVideo by local path.
 */
package com.bririrex.app.ui.player;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.bz.gpsmgr.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.utils.FileOptUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.ReportEditActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MSimpleListAdapter;
import com.bririrex.app.ui.widget.PopupView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LocalMediaCtrller extends VMediaController {
    private final static String TAG = "LocalMediaCtrller";
    /**
     * Length limit for the overlay render, compared against videoDuration. addSROverlay sends
     * anything longer to the crop screen instead, and its toast states the limit as 30.
     */
    private final static int MAXVIDEOTIME = 30999;
    protected ImageView srAddBtn;
    protected View loadingView;
    protected View controlBar;

    private ImageView srEditBtn;

    private AbsActionbarActivity context;
    private ImageView cyclePlayMenu;
    public boolean isHomeOnclick;
    private ImageView shareMenu;
    private ImageView delMenu;
    private LinearLayout llQualitSwitchTV;
    private TextView videoQualitSwitchTv;
    private ImageView prePlayButton;
    private TextView durTextView;
    protected PopupWindow qualitSwitchPopup;
    protected ProgressBar progressBar;
    private ImageView playNextButton;
    private ImageView moreMenu;
    /*循环模式：循环，循环一个，不循环*/
    protected int cycleMode = NO_CYCLE;
    /**
     * changeCyclePlay steps cycleMode with a modulo of 3, so these three values must stay 0, 1 and
     * 2 for the cycle to reach every mode.
     */
    private final static int NO_CYCLE = 0;
    private final static int ONE_CYCLE = 1;
    private final static int ALL_CYCLE = 2;
    /**
     * Set by updateByFromView. When true, delAction skips the system delete path and
     * deleteFileAndUpdateView un-collects the file instead of deleting it.
     */
    private boolean isFromFave = false;
    /**
     * Blocks a second report from the more menu while one is starting. exposureAction sets it, and
     * either its crop branch or startEditPage clears it.
     */
    private boolean isExposuring = false;

    /**
     * Row of the file now playing, filled by initVideo. It is null when the path has no row in
     * videoDao, and several callers dereference it without checking.
     */
    private VVideo mVideo;
    private VideoOperateService videoMgr;
    protected SportHandlerView sportHandlerView;
    /**
     * Tracks whether the sport preview is shown. The sr_edit_btn click sets it from
     * previewSwitchShow, and zipSuccessView clears it.
     */
    public boolean isSROpen = true;

    /**
     * Handed to sportHandlerMgr.joinWaterBitmap by addSROverlay. When the handler calls it back,
     * the render starts on a background task, so the caller is not blocked.
     */
    private VCallBack mCallBack = new VCallBack() {
        @Override
        public Object callBack(Object arg) {
            // 在视频本地缓存文件夹下进行操作，操作完成后在把文件拷贝到本地磁盘中去
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    videoMgr.setOperateResult(zipOutputFile, 1);
                    // Set before the render starts, so that onError and onInterrupt treat a
                    // failure as an overlay failure: they show the unsupported toast and set
                    // isMakeBitmapError.
                    isAddSportOverlay = true;

                    VLog.v(TAG, "start to zipVideo:" + mVideo.localUrl + " zipOutputFile=" + zipOutputFile);
                    // The listener is registered under zipOutputFile and is also passed straight
                    // to zipVideo. zipOutputFile has already been set by initZipData, because
                    // addSROverlay calls that before joinWaterBitmap.
                    videoMgr.registOprListener(zipOutputFile, videoOperateListener);
                    boolean add_splash = false;
                    String resolution = VideoOperateService.getVideoResolution(mVideo.localUrl, "1920x1080");
                    // Renders from the source file into zipOutputFile with the overlay flag on and
                    // the splash flag off. It uses the duration stored in the source row and the
                    // resolution read just above.
                    videoMgr.zipVideo(mVideo.localUrl, zipOutputFile, false, isAddSportOverlay, add_splash, null, mVideo.duration, resolution, videoOperateListener);
                    return 0;
                }
            });
            return null;
        }
    };
    /**
     * Render target, derived from mVideo.localUrl by getDefualtVideoTargetName. onFinish copies it
     * to the f_sport_ save path and does not play it in place.
     */
    private String zipOutputFile;
    /**
     * Once an overlay render fails or is interrupted, addSROverlay refuses further attempts for
     * the rest of this controller's life, because nothing shown here clears the flag.
     */
    private boolean isMakeBitmapError = false;
    private boolean isSrSupport;
    private VImage attachImage;
    private InfoSimpleDlg mSaveFileDialog;
    /**
     * Refreshed from player.getTotalTime on every OSD refresh and 0 until the first one. It drives
     * every length check (5000 for report, 20000 for exposure, MAXVIDEOTIME) and the seconds part
     * of the save name.
     */
    private long videoDuration;
    private ConfigMgr configMgr;
    /**
     * Callbacks may arrive off the UI thread, so every view change is posted to globalUiHanlder.
     * Once isHomeOnclick is set, every callback except onStart and interrupt returns before doing
     * anything.
     */
    private VideoOperateListener videoOperateListener = new VideoOperateListener() {
        @Override
        public void onStart(String outputFile) {
            // Gives the sport handler the render service as soon as output begins.
            sportHandlerMgr.setVideoMgr(videoMgr);
        }

        @Override
        public boolean interrupt() {
            // Returns false on every call.
            return false;
        }

        @Override
        public void onError(final String errorMsg) {
            VLog.i(TAG, "video overlay onError:" + errorMsg + " isHomeOnclick:" + isHomeOnclick);
            if (isHomeOnclick) {
                return;
            }
            if (isAddSportOverlay) {
                //添加运动视频叠加失败，例如视频已损坏时
                if ("makebitmap_view_error".equals(errorMsg)) {
                    // For the bitmap-view error, both the service's bitmap feed and the handler's
                    // bitmap creation are stopped. Other errors only set the flag and show the
                    // toast.
                    if (videoMgr != null) {
                        videoMgr.stopAddOverlayBitmap();
                    }
                    sportHandlerMgr.stopCreateBitmap();
                }
                isMakeBitmapError = true;
                VToast.makeLong(R.string.share_video_filter_unsupport);
            }
            // The flag is cleared before overalyCancle is posted, so setLandspaceOrVertical stops
            // offering the exit dialog.
            isAddSportOverlay = false;
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    overalyCancle();
                }
            });

        }

        @Override
        public void onInterrupt(String outputFile) {
            VLog.i(TAG, "video overlay onInterrupt() isHomeOnclick:" + isHomeOnclick);
            if (isHomeOnclick) {
                return;
            }
            // Same handling as onError, except that the bitmap feed is not stopped explicitly.
            if (isAddSportOverlay) {
                //添加运动视频叠加失败，例如视频已损坏时
                isMakeBitmapError = true;
                VToast.makeLong(R.string.share_video_filter_unsupport);
            }
            isAddSportOverlay = false;
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    overalyCancle();
                }
            });
        }

        @Override
        public void onProgressChanged(String outputPath, int progress, Object progressObj) {
        }

        @Override
        public void onProgressChagnedDetail(String outputPath, final int progress, long completeTime, long totalTime, Object progressObj) {
            VLog.v(TAG, "onProgressChagnedDetail " + completeTime + " " + progress + " " + totalTime + " isHomeOnclick:" + isHomeOnclick);
            if (isHomeOnclick) {
                return;
            }
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        // Clamps the bar to 2..100. For example, 0 shows 2, 57 stays 57 and 130
                        // shows 100. The floor matches the 2 that hideOsdView starts the bar at.
                        int pos = progress > 100 ? 100 : progress < 2 ? 2 : progress;
                        progressBar.setProgress(pos);
                    }
                }
            });
            // Runs on the callback thread, not posted, and keeps the sport handler's bitmap in
            // step with the render position out of totalTime.
            sportHandlerMgr.updataWaterBimap(completeTime, totalTime);
        }

        @Override
        public void onFinish(String outputFile) {
            if (isHomeOnclick) {
                return;
            }
            // The success toast and the full bar are posted before the copy below, so they appear
            // even if every copy attempt fails.
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    VToast.makeLong(R.string.video_sport_opr_success);
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                    }
                }
            });
            isAddSportOverlay = false;
            // The name is built now, using the current time and videoDuration. See
            // getSaveFileFilterPath.
            String saveName = getSaveFileFilterPath();
            File saveFile = new File(saveName);
            boolean isCopyOK = FileUtils.copyFile(outputFile, saveName);
            // Makes up to three retries after the first copy, four attempts in all, with
            // VThreadUtil.sleep(200) between them on the callback thread.
            for (int i = 0; !isCopyOK && i < 3; i++) {
                VThreadUtil.sleep(200);
                isCopyOK = FileUtils.copyFile(outputFile, saveName);
            }
            VLog.v(TAG, "saveName = " + saveName + " isCopyOK=" + isCopyOK);
            // If all four attempts fail, the method returns here: nothing is recorded, counted or
            // played, and the loading view shown by hideOsdView is left as it is.
            if (!isCopyOK) {
                return;
            }
            //统计叠加次数
            statisticWaterMarkOverlay();
            final VVideo mVideo1 = new VVideo(saveFile);
            mVideo1.duration = VideoOperateService.getVideoDuration(saveName);
            mVideo1.isDownFinish = true;
            // Inserts a new row or updates the existing one for the same path, so a re-render into
            // an existing path does not add a duplicate.
            VVideo video = AppLib.getInstance().localResMgr.videoDao.queryByFilePath(mVideo1.localUrl);
            if (video == null) {
                AppLib.getInstance().localResMgr.videoDao.insert(mVideo1);
            } else {
                AppLib.getInstance().localResMgr.videoDao.updateByLocalUrl(mVideo1);
            }
            AppLib.getInstance().localResMgr.videoDao.scanFileByPath(new String[]{mVideo1.localUrl});
            mVideo1.cacheImgUrl = mVideo1.createThumbPath(true);
            // mVideo here is the outer field, the source file. Its cached thumbnail is reused for
            // the new file; without one, a 160x90 frame is extracted from the new file instead.
            if (mVideo.cacheImgUrl != null) {
                FileUtils.copyFile(mVideo.cacheImgUrl, mVideo1.cacheImgUrl);
            } else {
                VideoOperateService.extractImgFromVideo(mVideo1.localUrl, mVideo1.cacheImgUrl, "160x90", 3);
            }
            sportHandlerMgr.onDestry();
            AppLib.getInstance().localResMgr.notifyMessage(197892, null);
            //播放叠加区域文件
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    // Hides the sport controls before the rendered file is played, so the rendered
                    // file plays without the preview layer on top.
                    zipSuccessView();
                    playAnotherUri(mVideo1.localUrl);
                }
            });
        }
    };

    /**
     * Keeps the activity typed as AbsActionbarActivity for the Share2 builder; the other actions
     * use the activity field.
     */
    public LocalMediaCtrller(AbsActionbarActivity context, AbsMediaPlayerLib localPlayer, View osdRoot) {
        super(context, localPlayer, osdRoot);
        this.context = context;
    }

    @Override
    public void initControllerViewExt() {
        srEditBtn = (ImageView) mOsdRoot.findViewById(R.id.sr_edit_btn);
        srEditBtn.setOnClickListener(this);

        progressText = (TextView) mOsdRoot.findViewById(R.id.time_current);
        durTextView = (TextView) mOsdRoot.findViewById(R.id.time_total);
        cyclePlayMenu = (ImageView) mOsdRoot.findViewById(R.id.continuous_play_menu);
        cyclePlayMenu.setOnClickListener(this);
        // Reflects whatever cycleMode already holds when the views are built, not just the
        // default.
        cyclePlayMenu.setImageResource(cycleMode == NO_CYCLE ? R.drawable.player_sel_cycle_off : (cycleMode == ONE_CYCLE ? R.drawable.player_sel_cycle_one : R.drawable.player_sel_cycle_all));
        shareMenu = (ImageView) mOsdRoot.findViewById(R.id.share_menu);
        shareMenu.setOnClickListener(this);
        mOsdRoot.findViewById(R.id.fav_video_menu).setOnClickListener(this);
        delMenu = (ImageView) mOsdRoot.findViewById(R.id.del_menu);
        delMenu.setOnClickListener(this);
        prePlayButton = (ImageView) mOsdRoot.findViewById(R.id.rew);
        prePlayButton.setOnClickListener(this);
        playNextButton = (ImageView) mOsdRoot.findViewById(R.id.ffwd);
        playNextButton.setOnClickListener(this);
        videoQualitSwitchTv = (TextView) mOsdRoot.findViewById(R.id.menu_palyback_qualitvideo_tv);
        llQualitSwitchTV = (LinearLayout) mOsdRoot.findViewById(R.id.ll_qualitvideo);
        llQualitSwitchTV.setOnClickListener(this);

        // Previous and next are hidden when the activity holds at most one video, because both
        // would return to the same file.
        if (((LocalPlayerActivity) activity).getVideoNum() <= 1) {
            prePlayButton.setVisibility(View.GONE);
            playNextButton.setVisibility(View.GONE);
        }
        moreMenu = (ImageView) mOsdRoot.findViewById(R.id.more_menu);
        moreMenu.setOnClickListener(this);
        videoMgr = AppLib.getInstance().videoMgr;
        configMgr = AppLib.getInstance().configMgr;
        fullAdaterImg = (ImageView) mOsdRoot.findViewById(R.id.full_srceen_adater_img);
        fullAdaterImg.setOnClickListener(this);
    }

    @Override
    public void destroy() {
        // Closes the save tip dialog before the superclass tears down, so the dialog does not
        // outlive the controller.
        if (mSaveFileDialog != null && mSaveFileDialog.isShowing()) {
            mSaveFileDialog.dismiss();
            mSaveFileDialog = null;
        }
        super.destroy();
    }

    @Override
    protected void scheduleOsdRefresh(boolean bOsdRefresh) {
        super.scheduleOsdRefresh(bOsdRefresh);
        // Skips the update while the user drags the seek bar, so the bar does not snap back under
        // their finger. The superclass refresh still runs first.
        if (isTrackingTouch) {
            return;
        }

        videoDuration = player.getTotalTime();
        setProgressTime(durTextView, player.getTotalTime(), 1);
        // The max changes only when the total changes. The int cast assumes the total fits in an
        // int.
        if (player.getTotalTime() != seekBar.getMax()) {
            seekBar.setMax((int) player.getTotalTime());
        }
        long time = player.getCurTime();
        // Clamps overshoot. For example, a current time of 10200 against a total of 10000 shows
        // 10000 on both the label and the bar.
        if (time > player.getTotalTime()) {
            time = player.getTotalTime();
        }
        setProgressTime(progressText, time, 1);
        seekBar.setProgress((int) time);

    }

    @Override
    protected void handleExtraMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            // 播放完成
            case AbsMediaPlayerLib.EVENT_END_REACHED:
                // With looping on, the next play starts first. The bar and current label are then
                // pinned to the end, until the next OSD refresh replaces them.
                if (cycleMode != NO_CYCLE)
                    cyclePlay(cycleMode);
                seekBar.setProgress(seekBar.getMax());
                progressText.setText(durTextView.getText());
                break;

        }

    }

    private void cyclePlay(int cycleMode) {
        // ALL_CYCLE moves to the activity's previous path and does not advance forward. ONE_CYCLE
        // replays videoPath.
        if (cycleMode == ALL_CYCLE) {
            playPreVideo();
        } else {
            playAnotherUri(videoPath);
        }
    }


    protected void playPreVideo() {
        // The path is stored here and stored again by playAnotherUri.
        videoPath = ((LocalPlayerActivity) activity).getPreVideoPath();
        playAnotherUri(videoPath);
    }

    private void playNextFile() {
        videoPath = ((LocalPlayerActivity) activity).getNextVideoPath();
        playAnotherUri(videoPath);
    }

    private void playAnotherUri(String url) {
        // The central file switch: it stops any current play and then loads url, unless the app is
        // running in the background.
        VLog.v(TAG, "play another url." + AppLib.getInstance().phoneMgr.statusMgr.isBgRunning());
        if (player.isPlaying())
            player.stop();
        try {
            // 不在后台模式才进行播放
            if (!AppLib.getInstance().phoneMgr.statusMgr.isBgRunning()) {
                player.setMediaPath(url, getPlayback(), false);
            }
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
        }
        ((LocalPlayerActivity) activity).setStrVideoPath(url);
        updateVideoTitle(url);
        videoPath = url;
        updateQualitSwitchMenu();
        updateFaveMenu(false);
        updateMenu();
    }

    @Override
    public void hidePre(boolean isAll) {
        // Only the quality popup is closed. Dropping the reference makes the next open build a
        // fresh popup.
        if (qualitSwitchPopup != null) {
            qualitSwitchPopup.dismiss();
            qualitSwitchPopup = null;
        }
    }

    @Override
    public void showPre() {
        // Refreshes the cached row and the menus each time the controls appear, after the
        // superclass shows them.
        super.showPre();
        updateFaveMenu(false);
        updateMenu();
        updateQualitSwitchMenu();
    }

    public void setSupportSportView(boolean isSrSupport) {
        this.isSrSupport = isSrSupport;
        // The edit button is shown whatever the flag says. srEditBtn must already be set by
        // initControllerViewExt.
        srEditBtn.setVisibility(View.VISIBLE);
    }

    private void favVideoAction() {
        // Looks the file's row up first, as the other readers of mVideo do: the controls are shown
        // from the start, so showPre, which looks it up too, may not have run yet.
        initVideo();
        VLog.v(TAG, "favVideoAction mVideo = " + mVideo);
        if (mVideo != null) {
            // Passes the inverse of the cached state and then flips the cached copy to match. The
            // updateFaveMenu call in between does not re-query, because the path is unchanged.
            AppLib.getInstance().localResMgr.doFaveVideo(videoPath.replace("file://", ""), !mVideo.isFave);
            updateFaveMenu(true);
            mVideo.isFave = !mVideo.isFave;
            VLog.v(TAG, "mVideo = " + mVideo);
        }
    }

    //删除和取消收藏
    private void delAction() {
        // On API 30 and above, deletion is handed to FileOptUtils.deleletPathsByMedia with 121.
        // Lower versions, and a player opened from the collection (whose delete only un-collects,
        // as the collection's own delete does), ask for confirmation here and then act directly.
        if (Build.VERSION.SDK_INT >= 30 && !isFromFave) {
            String path = videoPath.replace("file://", "");
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            FileOptUtils.deleletPathsByMedia(activity, FileOptUtils.REQUESTCODE, list);
        } else {
            doDeleteFiles();
        }


    }

    //保存
    private void doSave() {
        // When saving to the album is off in the config, a single-button tip is shown instead. It
        // is built once and reused while it stays referenced.
        if (!configMgr.config.isSaveFileToAlbum) {
            if (mSaveFileDialog == null) {
                mSaveFileDialog = DialogUitls.createConfirmDlg2(activity, activity.getString(R.string.tips_setting_save_file_to_sys_album));
                mSaveFileDialog.setConfirmBtnText(activity.getString(R.string.comm_confirm));
                mSaveFileDialog.setCancelVisible(false);
                mSaveFileDialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSaveFileDialog.dismiss();
                    }
                });
            }
            if (!mSaveFileDialog.isShowing()) {
                mSaveFileDialog.show();
            }
            return;
        }
        boolean ok = false;
        // Reads mVideo as last cached, with no fresh lookup. ok stays false when there is no row,
        // the path is empty or the file is missing, which shows the failure toast.
        if (mVideo != null && !TextUtils.isEmpty(mVideo.localUrl)) {
            File f = new File(mVideo.localUrl);
            if (f.exists()) {
                ok = AppLib.getInstance().localResMgr.videoDao.scanAlbum(new String[]{mVideo.localUrl});
            }
        }
        VToast.makeShort(ok ? R.string.comm_msg_save_success : R.string.comm_msg_save_failed);
    }

    private void initZipData() {
        // The current file must have a row, because mVideo.localUrl is read right after the
        // lookup.
        initVideo();
        zipOutputFile = VideoOperateService.getDefualtVideoTargetName(mVideo.localUrl, false);
    }

    private void addSROverlay() {
        // Without a sport handler, the add button does nothing.
        if (sportHandlerMgr == null) {
            return;
        }
        if (isMakeBitmapError) {
            VToast.makeLong(R.string.share_video_filter_unsupport);
            return;
        }
        // For example, a videoDuration of 45000 is over the limit: the crop screen opens with one
        // path and one duration, and the toast formats the limit as 30.
        if (videoDuration > LocalMediaCtrller.MAXVIDEOTIME) {
            String p = videoPath.replace("file://", "");
            String[] res_list = new String[]{p};
            Intent i = new Intent(activity, ShareVideoCropActivity.class);
            i.putExtra("all_res_list", res_list);
            long[] durationList = new long[]{videoDuration};
            i.putExtra("all_duration_list", durationList);
            activity.startActivity(i);
            String fmt = activity.getString(R.string.report_video_time_too_long);
            VToast.makeLong(MessageFormat.format(fmt, 30));
            return;
        }

        // Sets the target, swaps the controls for the progress view and stops playback before
        // configuring the handler. joinWaterBitmap comes last because it triggers mCallBack and
        // the render.
        initZipData();
        hideOsdView();
        player.stop();
        playPauseButton.setImageResource(getPlayIconRes());

        sportHandlerMgr.setLanspace(true);
        sportHandlerMgr.setVideoOperateListener(videoOperateListener);
        sportHandlerMgr.setKeepQuality(false);
        sportHandlerMgr.setHasSprotData(true);
        VLog.v(TAG, "addSROverlay:" + mVideo.localUrl);
        sportHandlerMgr.joinWaterBitmap(mCallBack);
    }


    //视频格式处理
    private void doVideoFilter() {
        // Opens the crop screen with the watermark flag set. The single-element path and duration
        // arrays use the same extras as the long-video case in addSROverlay.
        String videoPath2 = videoPath.replace("file://", "");
        long[] durationList = new long[]{videoDuration};
        String[] res_list = new String[]{videoPath2};
        Intent i = new Intent(activity, ShareVideoCropActivity.class);
        i.putExtra("all_res_list", res_list);
        i.putExtra("extra_video_support_watermark", true);
        i.putExtra("all_duration_list", durationList);
        activity.startActivity(i);
    }


    /**
     * 分享
     */
    private void shareAction() {
        new Share2.Builder(context)
                .setContentType("video/*").setShareFileUri(Uri.parse(videoPath))
                .setTitle(context.getString(R.string.activity_title_share)).build().shareBySystemCaption();
    }

    private void changeCyclePlay() {
        // Pre-increments and wraps, so the modes go 0→1→2→0: off, then one, then all, then off
        // again.
        cycleMode = (++cycleMode) % 3;
        int image;
        int tip;
        if (cycleMode == ALL_CYCLE) {
            image = R.drawable.player_sel_cycle_all;
            tip = R.string.player_recycle_all;
        } else if (cycleMode == ONE_CYCLE) {
            image = R.drawable.player_sel_cycle_one;
            tip = R.string.player_recycle_one;
        } else {
            image = R.drawable.player_sel_cycle_off;
            tip = R.string.player_recycle_off;
        }
        cyclePlayMenu.setImageResource(image);
        VToast.makeShort(tip);
    }


    private void exit() {
        // Shown when leaving during a render. Confirming stops the bitmap feed, sets result 102
        // and finishes, while back dismisses the dialog without leaving.
        InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(activity, activity.getString(R.string.sr_adding_text_tip));
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAddSportOverlay = false;
                if (videoMgr != null) {
                    videoMgr.stopAddOverlayBitmap();
                }
                dlg.dismiss();
                activity.setResult(102);
                activity.finish();
            }
        });
        dlg.isBackCancel = true;
        dlg.show();
    }

    @Override
    public void setLandspaceOrVertical(boolean isLandspace) {
        // During a render, leaving must go through the exit dialog.
        if (isAddSportOverlay) {
            exit();
            return;
        }
        // When exitOsd returns true, the activity finishes at once. Otherwise the callback
        // finishes it later, but only if its argument is true.
        if (exitOsd(true, new com.bririrex.app.sdk.common.VCallBack() {

            @Override
            public Object callBack(Object arg) {
                if ((Boolean) arg) {
                    hide(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        })) {
            activity.setResult(102);
            activity.finish();
        }
    }

    private void updateMenu() {
        initVideo();
        // The delete icon is always hidden and more is always shown; delete stays reachable
        // through the more menu's delete entry.
        delMenu.setVisibility(View.GONE);
        moreMenu.setVisibility(View.VISIBLE);

    }

    private void updateFaveMenu(boolean isAniPlay) {
        // Only refreshes the cached row for the current path.
        initVideo();
    }

    private void updateQualitSwitchMenu() {
        VLog.d(TAG, "updateQualitSwitchMenu:" + "videoPath:" + videoPath);
        VLog.d(TAG, "VVideo.isThumbVideo(videoPath):" + VVideo.isThumbVideo(videoPath));
        // && binds tighter than ||. The label shows for a main file that has a thumb version, or
        // for a thumb file that has a larger-rate version.
        if (!VVideo.isThumbVideo(videoPath) && VVideo.getThumbVideo(videoPath) != null ||
                VVideo.isThumbVideo(videoPath) && VVideo.getRateBigVideo(videoPath) != null) {
            videoQualitSwitchTv.setVisibility(View.VISIBLE);
        } else {
            VLog.d(TAG, "VVideo.getThumbVideo(videoPath) = null");
            videoQualitSwitchTv.setVisibility(View.GONE);
        }
        // The text follows the current file: the ND string for a thumb file and the HD string
        // otherwise.
        if (VVideo.isThumbVideo(videoPath)) {
            videoQualitSwitchTv.setText(R.string.palyer_2k_palyback_qualit_of_nd);
        }else {
            videoQualitSwitchTv.setText(R.string.palyer_2k_palyback_qualit_of_hd);
        }
    }

    private void exposureAction() {
        isExposuring = true;
        String videoPath2 = videoPath.replace("file://", "");
        initVideo();
        // Videos over 20000 go to the crop screen with the report flag instead. The flag is
        // cleared at once, since no images are made here.
        if (videoDuration > 20000) {
            String[] res_list = new String[]{videoPath2};
            Intent i = new Intent(activity, ShareVideoCropActivity.class);
            i.putExtra("all_res_list", res_list);
            long[] durationList = new long[]{videoDuration};
            i.putExtra("all_duration_list", durationList);
            i.putExtra("is_from_SharingExposureSelectActivity", true);
            activity.startActivity(i);
            isExposuring = false;
            return;
        }
        attachImage = AppLib.getInstance().localResMgr.imageDao.queryByAttachVideoPath(videoPath2, true);
        // An attached image is used only once its download has finished; otherwise the first image
        // is taken from a video frame.
        if (attachImage != null && !attachImage.isDownFinish) {
            attachImage = null;
        }

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            String resolution = null;

            @Override
            protected Integer doInBackground(Object... arg) {
                int i = 0;
                try {
                    resolution = VideoOperateService.getVideoResolution(mVideo.localUrl, "1920x1080");
                    if (attachImage != null) {
                        // GPS data is read from the attached image before the copy and written
                        // back into the copy at PATH1.
                        JpegGpsInfo jpegGpsInfo = MapUtils.readGpsByJpegFile(attachImage.localUrl);
                        FileUtils.copyFile(attachImage.localUrl, ReportEditActivity.TRAFFIC_IMAGE_PATH1, true);
                        MapUtils.writeGpsInfoToJpeg(VApplication.getContext(), ReportEditActivity.TRAFFIC_IMAGE_PATH1, jpegGpsInfo);
                    } else {
                        i = VideoOperateService.extractImgFromVideo(videoPath, ReportEditActivity.TRAFFIC_IMAGE_PATH1, resolution, 5);        //视频截图
                    }
                    AppLib.getInstance().videoMgr.notifyMessage(196612, null);
                    // Each image is followed by its own notifyMessage code on videoMgr.
                    i = VideoOperateService.extractImgFromVideo(mVideo.localUrl, ReportEditActivity.TRAFFIC_IMAGE_PATH2, resolution, 2);        //视频截图
                    AppLib.getInstance().videoMgr.notifyMessage(196613, null);
                    i = VideoOperateService.extractImgFromVideo(videoPath, ReportEditActivity.TRAFFIC_IMAGE_PATH3, resolution, 8);        //视频截图
                    AppLib.getInstance().videoMgr.notifyMessage(196614, null);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                return i;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
            }
        });

        // Called right after the task is queued, without waiting for it, so the editor starts
        // while the three images are still being written.
        startEditPage();
    }

    private void startEditPage() {
        // Needs mVideo, which exposureAction looked up. isExposuring is cleared just before the
        // editor starts.
        String resolution = VideoOperateService.getVideoResolution(mVideo.localUrl, "1920x1080");
        Intent intent = new Intent(activity, ReportEditActivity.class);
        intent.putExtra("extra_src_video_path", mVideo.localUrl);
        intent.putExtra("extra_video_duration", mVideo.duration);
        intent.putExtra("extra_video_resolution", resolution);
        intent.putExtra("extra_src_image_path1", ReportEditActivity.TRAFFIC_IMAGE_PATH1);
        intent.putExtra("extra_src_image_path2", ReportEditActivity.TRAFFIC_IMAGE_PATH2);
        intent.putExtra("extra_src_image_path3", ReportEditActivity.TRAFFIC_IMAGE_PATH3);
        isExposuring = false;
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The superclass handles its own ids first; the ids below add this controller's actions.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.continuous_play_menu:
                changeCyclePlay();
                break;
            case R.id.fav_video_menu:
                favVideoAction();
                break;
            case R.id.share_menu:
                shareAction();
                break;
            case R.id.del_menu:
                delAction();
                break;
            case R.id.rew:
                playPreVideo();
                break;
            case R.id.ffwd:
                playNextFile();
                break;
            case R.id.ll_qualitvideo:

                createVideoQualitSwhView();
                break;
            case R.id.sr_edit_btn:
                // The icon follows the state that previewSwitchShow returns, not a local toggle.
                if (sportHandlerMgr != null) {
                    isSROpen = sportHandlerMgr.previewSwitchShow();
                    srEditBtn.setImageResource(isSROpen ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
                }
                break;
            case R.id.sr_add_btn:
                addSROverlay();
                break;
            case R.id.more_menu:
                // Hides the controls, then opens the more menu with the report entry enabled only
                // when isSupportReport allows it.
                hide(true);
                if (playerFrameLayout != null) {
                    FrameSurfaceView frameSurfaceView = playerFrameLayout.frameSurface;
                    if (frameSurfaceView != null) {
                        boolean isSRSHaw = isSupportReport();
                        frameSurfaceView.showMoreMenuView(true, isSRSHaw);
                    }

                }
                break;
        }
    }

    private boolean isSupportReport() {
        initVideo();
        // Files made by the app's own operations are excluded. For example, a rendered
        // f_sport_…_12.mp4 returns false; mVideo must not be null.
        String mName = FileUtils.getFileName(mVideo.localUrl);
        if (mName.contains("f_video_") || mName.contains("f_network_")
                || mName.contains("f_sport_") || mName.contains("f_share_")
        ) {
            return false;
        }
        return true;

    }

    /**
     * Restores the controls after a failed or interrupted render, including the preview layer and
     * the edit button. fullAdaterImg, which hideOsdView hid, is not shown again here.
     */
    public void overalyCancle() {

        (sportHandlerView).setVisibility(View.VISIBLE);
        srAddBtn.setVisibility(View.VISIBLE);
        srEditBtn.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        controlBar.findViewById(R.id.controlbar_right).setVisibility(View.VISIBLE);
        controlBar.findViewById(R.id.controlbar_bottom).setVisibility(View.VISIBLE);
    }

    private void hideOsdView() {
        // Puts up the loading view with the bar at 2 and hides the add button, both control bars
        // and the full-screen button while the render runs.
        loadingView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(2);
        srAddBtn.setVisibility(View.GONE);
        controlBar.findViewById(R.id.controlbar_right).setVisibility(View.GONE);
        controlBar.findViewById(R.id.controlbar_bottom).setVisibility(View.GONE);
        fullAdaterImg.setVisibility(View.GONE);
    }

    private void zipSuccessView() {
        // After a successful render, the sport controls stay hidden, since the file played next is
        // the rendered one. The full-screen button returns only when PhoneMgr.IS_FULL_SCREEN is
        // set.
        sportHandlerView.setVisibility(View.GONE);
        isSROpen = false;
        srAddBtn.setVisibility(View.GONE);
        srEditBtn.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (PhoneMgr.IS_FULL_SCREEN && fullAdaterImg != null) {
            fullAdaterImg.setVisibility(View.VISIBLE);
        }
        controlBar.findViewById(R.id.controlbar_right).setVisibility(View.VISIBLE);
        controlBar.findViewById(R.id.controlbar_bottom).setVisibility(View.VISIBLE);
    }

    public void setSportHandlerMgr(SportHandlerMgr sportHandlerMgr) {
        // Leaving this null makes addSROverlay and the sr_edit_btn click do nothing.
        this.sportHandlerMgr = sportHandlerMgr;
    }

    public void setSportViews(SportHandlerView sportHandlerMgr, ImageView srAddBtn, ProgressBar progressBar, View loadingView, View controlBar) {
        // The first parameter is the preview view, despite its name. All five views are used later
        // without null checks, so this must be called before any render.
        this.sportHandlerView = sportHandlerMgr;
        this.srAddBtn = srAddBtn;
        this.progressBar = progressBar;
        this.loadingView = loadingView;
        this.controlBar = controlBar;
        srAddBtn.setOnClickListener(this);
    }

    public void updateByFromView(boolean isFromFave) {
        // Chooses how delete behaves for this player; see deleteFileAndUpdateView.
        this.isFromFave = isFromFave;
    }

    @Override
    public void onPerformClick(View v, com.bririrex.app.sdk.common.VCallBack callBack) {
        switch (v.getId()) {
            case R.id.root:
                hide(true);
                break;
            case R.id.more_menu_report_layout:
                // For example, a videoDuration of 4000 is refused with the too-short toast before
                // any other check.
                if (videoDuration < 5000) {
                    VToast.makeShort(R.string.share_video_time_too_short);
                    return;
                }

                //不让小流爆料
                if (VVideo.isThumbVideo(videoPath)) {
                    VToast.makeLong(R.string.report_select_video_is_smallstream);
                    return;
                }
                if (isExposuring) {
                    return;
                }
                // exposureAction runs from the logon callback whatever validResult is.
                ShareUtils.checkShareEnable(activity, new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean validResult) {
                        exposureAction();
                    }
                });
                break;
            case R.id.more_menu_delete_layout:
                delAction();
                break;
            case R.id.more_menu_save_layout:
                doSave();
                break;
            case R.id.more_menu_filter_layout:
                doVideoFilter();
                break;
            default:
                super.onPerformClick(v, callBack);
        }
    }

    private void createVideoQualitSwhView() {
        //视频质量Popwindow
        String[] dataList = activity.getResources().getStringArray(R.array.video_qualit_for_playback);
        MSimpleListAdapter adapter = new MSimpleListAdapter(activity, dataList, R.layout.player_sub_menu_line,
                VVideo.isThumbVideo(videoPath) ? 1 : 0);

        View view = VViewInflate.inflate(activity, R.layout.menu_2k_videoqualit_select, null);
        final ListView listView = (ListView) view.findViewById(R.id.select_item_view);
        listView.setAdapter(adapter);
        qualitSwitchPopup = new PopupView().showActionWindowForVideoQualitSwitch(activity, videoQualitSwitchTv, view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A switch happens only from the other kind to one that exists. Picking the
                // current kind just closes the popup.
                if (position == 1) {//超流畅
                    if (!VVideo.isThumbVideo(videoPath)) {
                        String first4k = VVideo.getThumbVideo(videoPath);
                        if (first4k != null) {
                            videoPath = first4k;
                            playAnotherUri(videoPath);
                            adapter.setCheckedItem(position);
                        } else {
                            VToast.makeShort(R.string.live_player_video_qualit_switch_no_nd);
                        }
                    }
                } else {//高清流
                    if (VVideo.isThumbVideo(videoPath)) {
                        String first4k = VVideo.getRateBigVideo(videoPath);
                        if (first4k != null) {
                            videoPath = first4k;
                            playAnotherUri(videoPath);
                            adapter.setCheckedItem(position);
                        } else {
                            VToast.makeShort(R.string.live_player_video_qualit_switch_no_fhd);
                        }
                    }
                }
                VLog.v(TAG, "after switch videoPath:" + videoPath);
                qualitSwitchPopup.dismiss();
            }
        });
    }

    private void initVideo() {
        String localPath = videoPath.replace("file://", "");
        if (mVideo == null || !localPath.equals(mVideo.localUrl)) {
            mVideo = AppLib.getInstance().localResMgr.videoDao.queryByFilePath(localPath);
        }
        VLog.v(TAG, "updateFaveMenu localPath = " + localPath + ", mVideo = " + mVideo);
    }



    private String getSaveFileFilterPath() {
        initVideo();
        // The format uses the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String startTime = format.format(new Date(System.currentTimeMillis()));
        // For example, a source at /a/b/clip.mp4 with a videoDuration of 25400 gives
        // /a/b/f_sport_<14-digit time>_25.mp4. The division truncates 25.4 to 25.
        String addName = startTime + "_" + videoDuration / 1000 + "." + FileUtils.getFileExtension(mVideo.localUrl);
        String saveName = FileUtils.getFileUrlNoName(mVideo.localUrl) + "/f_sport_" + addName;
        VLog.v(TAG, "saveName:" + saveName);

        return saveName;
    }

    private void doDeleteFiles() {

        // Asks for confirmation before deleting; the back key cancels the dialog.
        InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(activity, activity.getString(R.string.delete_video_confirm));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFileAndUpdateView();
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    public void deleteFileAndUpdateView() {
        String localPath = videoPath.replace("file://", "");
        // 来自收藏时取消收藏，否则删除文件
        if (isFromFave) {
            favVideoAction();
            VToast.makeShort(R.string.album_msg_all_file_deleted);
            activity.finish();
        } else if (AppLib.getInstance().localResMgr.delteVideoFileByPath(localPath)) {
            VToast.makeShort(R.string.album_msg_all_file_deleted);
            activity.finish();
        } else {
            VToast.makeShort(R.string.comm_file_del_failed);
        }
    }

    private void statisticWaterMarkOverlay() {
        // Counts one overlay each time a rendered file is copied successfully; failed copies
        // return before reaching this.
        StatisticCountInfo counterInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY);
        AppLib.getInstance().statisticMgr.addStatisticEvent(counterInfo);
    }
}
