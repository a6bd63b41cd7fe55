/*
 * Runs the screen that cuts a clip out of a device's recorded video. startPlayBack finds the
 * device file for a seek time and plays it. startDownload builds a device URL for a clip of at
 * most maxDuration seconds and plays it through the player's HTTP proxy, whose ProxyDownListener
 * reports the total length, the progress and the finished temporary file. Progress, sport-overlay
 * and indicator updates run as self-rescheduling messages on uiHandler, and operatState decides
 * which views updateView shows. doAfterDownFinish moves the finished file into the local album on
 * a background task and replays it. While a cut is running, other downloads from the device are
 * paused, and onDestory resumes them.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DeviceDownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.JpegGpsInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.LiveVideoService;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.proxy.HttpServer;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.ReportEditActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.activity.VideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandHelper;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.CropVideoView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类名 : CropVideoDownHanler.java <br>
 * 说明 : 视频剪切、下载<br>
 *
 */
public class CropVideoDownHanler implements android.view.View.OnClickListener {
    private final static String TAG = "CropVideoDownHanler";
    /**
     * Host activity; its isDestroy and isFinishing state decide whether late callbacks still touch
     * the UI or only clean up.
     */
    private VideoCropActivity activity;
    private VImage attachImage;
    /**
     * Device whose recordings are cut. It is set by setVideoCropView and must be set before
     * startPlayBack, startDownload or the download helpers run, since they call getCurOprDev on
     * it.
     */
    private Device mdev;
    public RelativeLayout corpDownLayout;
    public RelativeLayout cropFinishLayout;
    private TextView downingTv;
    private TextView finishTv;
    private View downStateImg;
    private ImageView shareImg;
    private ImageView reportImg;
    private View reportLayout;
    private ImageView deletImg;
    private TextView cropShareText;
    private TextView cropDeleteText;

    private View mOsdView;
    /**
     * Saved clip, set only after the downloaded file has been renamed and recorded; the looping
     * message and the report flow both need it non-null.
     */
    private VVideo mVideo;
    /**
     * Longest clip in seconds. It is static, so the 180 or 300 chosen in setVideoCropView applies
     * to every instance, and initData copies it back into maxDuration.
     */
    private static long ALLOW_DOWNMAX = 300;
    /**
     * Shortest clip in seconds: the finish button, reportVideo and getRealPlaybackDuration all
     * reject anything below it.
     */
    private static final long ALLOW_DOWNMIN = 5;
    /**
     * Message codes for uiHandler. Codes 4 and 7 are one-shot; the others reschedule themselves
     * from their handlers, so each loop runs until its message is removed or its condition fails.
     */
    private static final int CMD_UPDATE_BACK_PROGRESS = 0X01;
    private static final int CMD_UPDATE_LOCAL_PROGRESS = 0X02;
    private static final int CMD_UPDATE_DOWN_INFO = 0X03;
    private static final int CMD_VIDEO_LOOPING = 0X04;
    private static final int CMD_UPDATE_DOWN_FLAG = 0X05;
    private static final int CMD_UPDATE_SPORT_FLAG = 0X06;
    private static final int CMD_DOWN_PLAY_FLAG = 0X07;
    private static final int CMD_UPDATE_DOWN_MINI_DATA = 0X08;
    /**
     * Sentinel from getRealPlaybackDuration meaning the footage is shorter than ALLOW_DOWNMIN; its
     * other negative results are -1 for a missing start file or an exception and -2 for an empty
     * file list.
     */
    private static final int EORRER_DOWNMIN = -100;
    /**
     * Milliseconds between playback-bar and local-progress updates.
     */
    protected int localProgressDelay = 1000;
    /**
     * Milliseconds between SR overlay updates during a download, also the delay before a looped
     * clip is restarted.
     */
    protected int miniSrDelay = 50;
    public SportHandlerView sportHandlerView;
    public ImageView srToggleBtn;
    private SportHandlerMgr sportHandlerMgr;
    /**
     * Read by isViewHide, isInPlayback, isFileDowning and isFileDowned; after each change
     * updateView has to run so the views match.
     */
    public OperatState operatState = OperatState.hide; // 是否进入剪切、下载状态
    private RelativeLayout currtimeLayout;
    private View coverView;
    private View coverageView;
    private View downedCtrlLayout;
    private TextView downSpeedTv;
    private ProgressBar downProgressBar;
    private ImageView backImg;
    private SeekBar playerSeekBar;
    private TimeCropSeekBar backPlayBar;
    private TextView downedTimeTv;
    private View downedInfoLayout;
    private TextView downInfoTv;
    private TextView startTimeIv;
    private TextView endTimeIv;
    private String saveUrl;
    private View sufaceLayout;
    /**
     * Length of the saved clip in milliseconds, taken from VideoOperateService after saving or
     * from the player when still zero; reportVideo and exposureAction test it.
     */
    private long videoDuration;
    /**
     * True once resetVideoLayout has sized the views; setInitLayout(false) lets it run again.
     */
    private boolean isInitLayout;
    /**
     * When true the requested clip name gets an _S suffix.
     */
    private boolean isSmallStream = false;
    private long downFileMaxLenth; // 下载文件的总大小
    private long downedFileLenth; // 下载的文件大小
    private long downedFileLenthLast; // 下载的文件大小
    private float downePercent; // 下载的文件百分比
    /**
     * In seconds: downePercent times maxDuration. The saved file name and the finish-button
     * threshold both use it.
     */
    private long downTimeLenth; // 下载的文件时间长度
    private TextView titleView;
    private View downInfoView;
    private int videoHeight;
    private int videoWith;
    /**
     * Player position in milliseconds at the last playback-bar step; 0 means no anchor yet.
     */
    private long lastPlayerChangePos = 0;
    /**
     * Playback seconds the current clip covers: ALLOW_DOWNMAX, or less when the remaining footage
     * is shorter. It turns downloaded bytes into time.
     */
    private long maxDuration = ALLOW_DOWNMAX;
    private CropVideoView cropVideoView;
    private boolean isPlaySeekDrag = false;
    private DeviceDownloadMgr.OnDownLoadStopLitener stopOtherVideoDownLoadLitener;
    /**
     * Player position in milliseconds, shown on the seek bar and restored by onResume.
     */
    private long currentPlayTime;
    private boolean isPauseWhenIntoBg;
    /**
     * Set when local playback reaches the end, so a later restart at position zero produces a
     * single CMD_VIDEO_LOOPING play call.
     */
    private boolean isLoopDelay = false;
    /**
     * Blink counter for downStateImg; updateDownFlag cycles it between -1 and 1.
     */
    private int downCount;
    private static final String LOCK_VIDEO_SUFFIX_FLV = ".flv";
    private static final String LOCK_VIDEO_SUFFIX_MP4 = ".mp4";
    /**
     * SR overlay visibility chosen with the toggle button; the sport callbacks return it.
     */
    private boolean isSROpen = true;
    /**
     * 1 selects SR data read from the video file; 0 selects GPS track points looked up by time.
     */
    private int supportType = 0; // 正/俯/mini/9轴
    /**
     * Start offset of the playback file in milliseconds, subtracted from the player time so sport
     * steps count from the seek point.
     */
    private long playBackOffset;
    /**
     * In seconds; updateSportView adds the elapsed step time in milliseconds to playTime*1000.
     */
    private long playTime = 0; //播放的开始时间点
    /**
     * Sport samples per second. A step lasts 1000/refreshCount ms, so the value must never be
     * zero.
     */
    private int refreshCount = 1;
    /**
     * Device files the clip spans, in list order. getRealPlaybackDuration fills it, downFileIndex
     * walks it, and initData clears it.
     */
    private List<DevFileInfo> downFiles = new ArrayList<DevFileInfo>();
    /**
     * Last step index reached by the download mapping or the SR overlay loop; a step is
     * 1000/refreshCount ms.
     */
    private int downProssIndex; // 下载进度

    private int downFileIndex;// 下载文件索引
    private long fistDownOffset; // 第一个文件下载的offset
    private long findDownTime; // 从下载的待定的文件中找到的当前的实时时间，1S分辨
    private long downedFileDuration; // 已下载文件的总时间
    private Map<Integer, GpsRmcInfo> findDownGps = new HashMap<Integer, GpsRmcInfo>(); // 查找下载的gps点，1S分辨率
    private boolean isSupportSport; //设备是否支持运动，默认支持压缩不支持mini数据
    /**
     * Playback second within the clip at which the first compressed file begins: 0 if the start
     * file itself is compressed, -1 if no file is.
     */
    private long compressFileIndex = -1;
    private boolean downFileHasCompress; //下载的文件是否包含压缩文件超过3S
    private long downFilePross; //每个文件开始的进度
    private boolean isWaitingStop; //waitingDialog是否显示
    WaitingDialog waitingDialog;
    /**
     * Blocks reportVideo from starting a second report flow while one is being set up.
     */
    private  boolean isExposuring;

    /** 代理下载回调 */
    private HttpServer.ProxyDownListener listener = new HttpServer.ProxyDownListener() {
        // Stores the total byte length that later percentages divide by, then starts the
        // once-a-second download-info loop and the SR overlay loop, unless the activity is already
        // destroyed.
        @Override
        public void onStart(String sourceFileUrl, long maxLenth) {
            VLog.v(TAG, "listener onStart=" + sourceFileUrl + " fileMaxLenth=" + maxLenth);
            downFileMaxLenth = maxLenth;
            // 开始监听、更新下载进度
            if (!activity.isDestroy()) {
                uiHandler.sendEmptyMessage(CMD_UPDATE_DOWN_INFO);
                uiHandler.sendEmptyMessage(CMD_UPDATE_DOWN_MINI_DATA);
            }
        }

        // Maps bytes received to clip time and, when a new step is reached, to the wall-clock time
        // of that moment for the HUD. Example: 500000 of 1000000 bytes with maxDuration 300 gives
        // time 150000 ms; with refreshCount 1 a step is 1000 ms, so the index is 150.
        @Override
        public void onDownloadProgressChanged(String url, long downloadedLength) {
            downedFileLenth = downloadedLength;
            if (supportType == 0) {
                // If more bytes arrive than were announced, clamping keeps the ratio at 1 at most.
                if (downedFileLenth > downFileMaxLenth) {
                    downedFileLenth = downFileMaxLenth;
                }
                long time = (long) (downedFileLenth / (double) downFileMaxLenth * maxDuration * 1000); //当前下载文件已经播放了多长时间,精确到毫秒

                long stepQuantity = 1000 / refreshCount; //步进的数量
                int index = (int) (time / stepQuantity); // 从0开始
                // Only forward steps are handled, and nothing once every file in downFiles has
                // been passed.
                if (index > downProssIndex
                        && downFileIndex < downFiles.size()) {
                    downProssIndex = index; // 刷新进度
                    DevFileInfo file = downFiles.get(downFileIndex);//look是包含多个文件的获取其中一个文件
                    //第一个文件下载的时候带入偏移值，才能得到一个正确的当前时间历史信息
                    long offset = 0;
                    // While still in the first file, its playback length minus the start offset is
                    // recomputed as the base that later files add onto.
                    if (downFileIndex == 0) {
                        offset = fistDownOffset;
                        downedFileDuration = (long) ((file.endTime - file.startTime) / file.compressRaito) - offset / 1000;
                    }

                    // Passing the summed playback length moves on to the next file, and
                    // downFilePross records the step where it begins, so the time below counts
                    // from that file's startTime. Example: with a 60 s first file and 1000 ms
                    // steps, index 60 switches files and sets downFilePross to 60.
                    if (time / 1000 >= downedFileDuration) {
                        downedFileDuration += (long) ((file.endTime - file.startTime) / file.compressRaito);
                        downFileIndex++;
                        downFilePross = index;
                        if (downFileIndex < downFiles.size()) {
                            file = downFiles.get(downFileIndex);
                        }
                    }

                    // 1.找到GPS轨迹点，更新HUD-- 找到当前的百分比，显示在当前的正在下载文件中，然后跟新汇总文件进度
                    findDownTime = file.startTime * 1000L + offset + (downProssIndex - downFilePross) * stepQuantity;
                    findDownTime = (findDownTime / stepQuantity) * stepQuantity;//都移动到每个进度的起始点开始的时间，不呈现逃逸到前方的时间

                    // Example: second file starting at step 60, current index 75 and 1000 ms steps
                    // give that file's startTime*1000 plus 15000 ms.
                    onDownTimeChange(findDownTime, downProssIndex);
                    VLog.v(TAG, "onDownloadProgressChanged=" + findDownTime + " " + (downProssIndex - downFilePross) + " " + downFileIndex + " " + offset + " " + file);
                }
            } else if (supportType == 1 && compressFileIndex >= 0 && !downFileHasCompress) {
                //正装设备下载是否包含压缩文件超过3S
                if (downedFileLenth > downFileMaxLenth) {
                    downedFileLenth = downFileMaxLenth;
                }
                long time = (long) (downedFileLenth / (double) downFileMaxLenth * maxDuration * 1000); //当前下载文件已经播放了多长时间
                // compressFileIndex is in seconds and time in milliseconds. Once more than 3000 ms
                // past the first compressed file have arrived, the saved name gets the shrink
                // prefix and its SR preview is skipped.
                if (time - compressFileIndex * 1000 > 3000) {
                    downFileHasCompress = true;
                    VLog.v(TAG, "downFileHasCompress true");
                }
            }
        }

        // Both the completed and the stopped case go to doAfterDownFinish; isFinish is only
        // logged.
        @Override
        public void onFinish(String sourceFileUrl, String tempUrl, boolean isFinish) {
            VLog.v(TAG, "listener onFinish=" + sourceFileUrl + " ," + tempUrl + " " + isFinish);
            doAfterDownFinish(sourceFileUrl, tempUrl);
        }

        // Clears the waiting flag and dialog so stopDownload can run again, reports the error, and
        // returns the screen to normal viewing through the global handler.
        @Override
        public void onDownError(String url) {
            VLog.v(TAG, "listener onDownError=" + url);
            isWaitingStop = false;
            if(waitingDialog != null){
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            VToast.makeLong(R.string.play_live_crop_down_video_error);
            if(!activity.isDestroy()){
                AppLib.getInstance().globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                    }
                });
            }
        }

        // Same reset as onDownError, without the error message.
        @Override
        public void onCanceled(String url) {
            VLog.v(TAG, "listener onCanceled=" + url);
            isWaitingStop = false;
            if(waitingDialog != null){
                waitingDialog.dismiss();
                waitingDialog = null;
            }
            if(!activity.isDestroy()){
                AppLib.getInstance().globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                    }
                });
            }
        }
    };

    /**
     * Handler for the CMD_ codes. Several cases remove their own code before rescheduling, so the
     * loop does not run twice.
     */
    private WeakHandler<CropVideoDownHanler> uiHandler = new WeakHandler<CropVideoDownHanler>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (uiHandler == null)
                return;
            switch (msg.what) {
                case CMD_UPDATE_BACK_PROGRESS: // 回放
                    updateBackPlayProgress();
                    uiHandler.removeMessages(CMD_UPDATE_BACK_PROGRESS);
                    // The playback-bar loop ends on its own once the state leaves playback.
                    if (isInPlayback()) {
                        uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_BACK_PROGRESS, localProgressDelay);
                    }
                    break;

                case CMD_UPDATE_LOCAL_PROGRESS: // 下载、查看已下载视频
                    updateLocalPlayProgress();
                    break;

                case CMD_UPDATE_DOWN_INFO: // 下载、查看已下载视频
                    updateDownInfo();
                    break;

                // One-shot restart of the saved clip after it wrapped back to the start.
                case CMD_VIDEO_LOOPING:
                    uiHandler.removeMessages(CMD_VIDEO_LOOPING);
                    if (mVideo != null) {
                        VLog.v(TAG, "looping....");
                        cropVideoView.mediaPlayer.play();
                    }
                    break;
                case CMD_UPDATE_DOWN_FLAG:
                    updateDownFlag();
                    break;
                case CMD_UPDATE_SPORT_FLAG:
                    updateSportView();
                    uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_SPORT_FLAG, 30);
                    break;
                // Sent from onDownTimeChange so the sport views are shown from the handler, and
                // only for devices that are not of the SR type.
                case CMD_DOWN_PLAY_FLAG:
                    if (VerConstant.supportSportType(mdev.model) != 1) {
                        initNomalSport();
                    }
                    break;
                case CMD_UPDATE_DOWN_MINI_DATA:
                    // Polls the player position every miniSrDelay ms to move the SR overlay while
                    // downloading.
                    uiHandler.removeMessages(CMD_UPDATE_DOWN_MINI_DATA);
                    updateMiniSrData(cropVideoView.mediaPlayer.getCurTime());
                    uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_DOWN_MINI_DATA, miniSrDelay);
                    break;
            }
        }

    };
    /**
     * Local album store: video and image records and the download manager.
     */
    private LocalResService localResMgr = AppLib.getInstance().localResMgr;
    private LiveVideoService liveMgr = AppLib.getInstance().liveMgr;

    /**
     * Views are bound at once, but setVideoCropView must run before anything that uses the device
     * or the activity-owned views, such as updateView.
     */
    public CropVideoDownHanler(View osdView, VideoCropActivity act) {
        mOsdView = osdView;
        activity = act;
        initView();
    }

    /**
     * Looks up every control under mOsdView, sends clicks to onClick and links the CropVideoView
     * back to this handler. With no osdView nothing is bound.
     */
    private void initView() {
        if (null == mOsdView) {
            VLog.i(TAG, "null == mOsdView,return");
            return;
        }
        sportHandlerView = (SportHandlerView) mOsdView.findViewById(R.id.sport_view_lay);
        srToggleBtn = (ImageView) mOsdView.findViewById(R.id.btn_sr_toggle);
        srToggleBtn.setOnClickListener(this);
        sufaceLayout = mOsdView.findViewById(R.id.surface_parent_layout);
        downInfoView = mOsdView.findViewById(R.id.down_info_layout);
        startTimeIv = (TextView) mOsdView.findViewById(R.id.corp_start_time_text);
        endTimeIv = (TextView) mOsdView.findViewById(R.id.corp_end_time_text);
        playerSeekBar = (SeekBar) mOsdView.findViewById(R.id.player_timeseek_bar);
        downProgressBar = (ProgressBar) mOsdView.findViewById(R.id.crop_down_progressbar);
        downedTimeTv = (TextView) mOsdView.findViewById(R.id.corp_downed_time_text);
        downSpeedTv = (TextView) mOsdView.findViewById(R.id.crop_down_speed_text);
        downedInfoLayout = mOsdView.findViewById(R.id.crop_video_down_info_layout);
        downInfoTv = (TextView) mOsdView.findViewById(R.id.crop_video_down_info_text);
        downedCtrlLayout = mOsdView.findViewById(R.id.crop_video_ctrl_layout);

        corpDownLayout = (RelativeLayout) mOsdView.findViewById(R.id.crop_video_down_btn_layout);
        cropFinishLayout = (RelativeLayout) mOsdView.findViewById(R.id.crop_video_finish_btn_layout);
        cropVideoView = (CropVideoView) mOsdView.findViewById(R.id.corpvideoView);
        shareImg = (ImageView) mOsdView.findViewById(R.id.crop_video_share_img);
        reportImg = (ImageView) mOsdView.findViewById(R.id.crop_video_report_img);
        deletImg = (ImageView) mOsdView.findViewById(R.id.crop_video_delete_img);
        reportLayout = mOsdView.findViewById(R.id.crop_video_report_layout);
        cropShareText = (TextView) mOsdView.findViewById(R.id.crop_video_share_text);
        cropDeleteText = (TextView) mOsdView.findViewById(R.id.crop_video_delete_text);

        downStateImg = mOsdView.findViewById(R.id.down_state_img);
        downingTv = (TextView) mOsdView.findViewById(R.id.crop_video_down_text);
        finishTv = (TextView) mOsdView.findViewById(R.id.crop_video_finish_text);
        corpDownLayout.setOnClickListener(this);
        cropFinishLayout.setOnClickListener(this);
        shareImg.setOnClickListener(this);
        reportImg.setOnClickListener(this);
        deletImg.setOnClickListener(this);
        cropVideoView.setCropVideoDownHanler(this);
        // The download button starts disabled, until a recording plays; the progress bar counts 0 to 100.
        corpDownLayout.setEnabled(false);
        downProgressBar.setMax(100);
        // The report entry is hidden when the language lacks exposure support, or in one build
        // variant.
        if (!LanguageSupportChecker.isSupportExposure(null) || GlobalConfig.isVolvoVersion()) {
            reportLayout.setVisibility(View.GONE);
        }

        // 拖动
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VLog.v(TAG, "playerSeekBar onProgressChanged");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, updateLocalPlayProgress stops rescheduling itself. The sport
                // step index is reset so the first step after the seek is not dropped as a jump of
                // more than five steps.
                isPlaySeekDrag = true;
                curProssIndex = 0;
                VLog.v(TAG, "playerSeekBar onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                VLog.v(TAG, "playerSeekBar onStopTrackingTouch");
                isPlaySeekDrag = false;
                curProssIndex = 0;
                if (cropVideoView != null && cropVideoView.mediaPlayer != null) {
                    // The bar value is in milliseconds, because updatePlayProgressBarMaxValue sets
                    // the maximum to the clip length. A paused player is resumed, and
                    // updaLocalPlaySeekbar then restarts the progress loop.
                    cropVideoView.mediaPlayer.seekTo(seekBar.getProgress());
                    if (!cropVideoView.mediaPlayer.isPlaying())
                        cropVideoView.mediaPlayer.play();
                }
                if (sportHandlerMgr != null) {
                    sportHandlerMgr.reSetPlayProgress();
                }
                updaLocalPlaySeekbar();
            }
        });
    }

    /**
     * 界面横竖屏切换时候，更改handlerview的状态
     *
     * @param isLandscapeScreen
     */
    public void isLandscapeScreen(boolean isLandscapeScreen) {
        // In landscape the video area fills the height with a 120 px bottom margin, except while
        // downloading or after download, when it wraps its content. Portrait always wraps with no
        // margin.
        RelativeLayout.LayoutParams layoutParentParam = (RelativeLayout.LayoutParams) sufaceLayout.getLayoutParams();
        adapterBottomText(isLandscapeScreen);
        if (isLandscapeScreen) {
            layoutParentParam.addRule(RelativeLayout.ABOVE, R.id.crop_seekbar_lay);
            if (operatState == OperatState.downing || operatState == OperatState.downed) {
                layoutParentParam.addRule(RelativeLayout.ABOVE);
                layoutParentParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParentParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParentParam.bottomMargin = 120;
            }
        } else {
            layoutParentParam.addRule(RelativeLayout.ABOVE);
            layoutParentParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParentParam.bottomMargin = 0;
        }
    }

    /**
     * 屏幕适配相关的代码
     * 当底部的文字区域装不下时，自动兼容处理
     */
    public void adapterBottomText(boolean isLandscapeScreen) {
        // In portrait, if the share label's bottom (screen y plus height plus top margin) passes
        // the display height, the share and delete labels move beside their icons. Example: y
        // 1850, height 60 and margin 20 on a 1920 px screen give 1930, so both rows turn
        // horizontal with a 10 px left margin.
        int location[] = new int[2];
        if (cropShareText != null) {
            cropShareText.getLocationOnScreen(location);
            LinearLayout.LayoutParams shareTextLayoutParams = (LinearLayout.LayoutParams) cropShareText.getLayoutParams();

            //当底部文字区域装不下时，自动兼容处理,纵向
            if (!isLandscapeScreen && ((location[1] + cropShareText.getHeight() + shareTextLayoutParams.topMargin) > DisplayUtils.getDisplaySize(activity).heightPixels)) {
                ((LinearLayout) cropShareText.getParent()).setOrientation(LinearLayout.HORIZONTAL);
                shareTextLayoutParams.topMargin = 0;
                shareTextLayoutParams.leftMargin = 10;
                shareTextLayoutParams.gravity = Gravity.CENTER;
                ((LinearLayout) cropDeleteText.getParent()).setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams deleteTextLayoutParams = (LinearLayout.LayoutParams) cropDeleteText.getLayoutParams();
                deleteTextLayoutParams.topMargin = 0;
                deleteTextLayoutParams.leftMargin = 10;
                deleteTextLayoutParams.gravity = Gravity.CENTER;
            }
        }
    }

    /**
     * State queries used by the activity and by callbacks to decide whether a late result should
     * still change the UI.
     */
    public boolean isViewHide() {
        return operatState == OperatState.hide;
    }

    public boolean isInPlayback() {
        return operatState == OperatState.playback;
    }

    public boolean isFileDowning() {
        return operatState == OperatState.downing;
    }

    public boolean isFileDowned() {
        return operatState == OperatState.downed;
    }

    /**
     * Ends a running clip download early. It shows a waiting dialog and asks the proxy to stop at
     * downTimeLenth seconds, converted to ms; the saved file then comes back through the listener.
     * isWaitingStop blocks repeat calls until a callback, a save or hideCropView clears it.
     */
    public void stopDownload() {
        VLog.v(TAG, "playVideo downTimeLenth=" + downTimeLenth * 1000);
        if (isWaitingStop) {
            VLog.v(TAG, "isWaitingStop");
            return;
        }
        waitingDialog = WaitingDialog.createGeneralDialog(activity, activity.getString(R.string.play_live_save_crop_video));
        waitingDialog.show(60);
        isWaitingStop = true;
        if (cropVideoView.getProxy() == null) { // 如果HttpServer为null，即还没有下载数据，所以直接返回
            operatState = OperatState.downed;
            updateView();
            isWaitingStop = false;
        } else {
            cropVideoView.stopDownFile(downTimeLenth * 1000);
        }
        // The sport step loop is stopped whichever branch ran.
        stopHeartbeatTimer();
    }

    /**
     * Runs once a second while downloading. It turns bytes into a fraction of maxDuration for
     * downTimeLenth, updates both progress bars and the speed text, then stores the byte count for
     * the next speed difference. Example: 400000 of 1000000 bytes with maxDuration 300 gives 0.4,
     * downTimeLenth 120 s and secondary progress 40.
     */
    private void updateDownInfo() {
        uiHandler.removeMessages(CMD_UPDATE_DOWN_INFO);
        // 视频baifenbi
        if (downedFileLenth > downFileMaxLenth) {
            downedFileLenth = downFileMaxLenth;
        }
        downePercent = (float) downedFileLenth / downFileMaxLenth;
        downTimeLenth = (int) (downePercent * maxDuration);
        updateDownProgressBarCurValue((int) (downePercent * 100));
        updateDownSecondProgressBarValue(false);
        updateDownSpeed();
        downedFileLenthLast = downedFileLenth;
        VLog.v(TAG, "DownloadProgress=" + downedFileLenth + " " + downFileMaxLenth);
        uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_DOWN_INFO, 1000);
    }

    /**
     * 更新小文件播放进度
     */
    private void updateDownSecondProgressBarValue(boolean flag) {
        // flag true resets the bar and start label to zero. Otherwise the primary progress is the
        // player position as a percent of its length, so 15000 of 60000 ms shows 25.
        if (downProgressBar == null || startTimeIv == null) {
            return;
        }
        if (flag) {
            downProgressBar.setProgress(0);
            startTimeIv.setText(getTimeShowString(0));
        } else {
            long totalTime = cropVideoView.mediaPlayer.getTotalTime();
            long curTime = cropVideoView.mediaPlayer.getCurTime();
            downProgressBar.setProgress((int) ((float) curTime / totalTime * 100));
            startTimeIv.setText(getTimeShowString(curTime));
            VLog.v(TAG, "updateDownInfo second value=" + curTime + " " + totalTime);
        }
    }

    /**
     * The bar always runs from 0 to 100; only the end label shows the given length, for example
     * 300000 ms as 05:00.
     */
    private void updateDownProgressBarMaxValue(long totalTime) {
        if (downProgressBar == null || endTimeIv == null) {
            return;
        }
        downProgressBar.setMax(100);
        endTimeIv.setText(getTimeShowString(totalTime));
    }

    /**
     * 更新大文件播放进度
     *
     * @hide
     */
    private void updateDownProgressBarCurValue(int currenttime) {
        if (downProgressBar == null || downedTimeTv == null || startTimeIv == null) {
            return;
        }
        // The finish control looks disabled until at least ALLOW_DOWNMIN seconds have been
        // downloaded, the same rule onClick applies. One build variant draws this on the label,
        // the others on the layout background.
        if (GlobalConfig.isVolvoPekSunnyVersion()) {
            Drawable drawable = activity.getResources().getDrawable(downTimeLenth < ALLOW_DOWNMIN ? R.drawable.crop_video_finish_unable : R.drawable.crop_video_finish_btn);
            finishTv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        } else {
            cropFinishLayout.setBackgroundResource(downTimeLenth < ALLOW_DOWNMIN ? R.drawable.crop_video_finish_unable : R.drawable.crop_video_finish_btn);
        }
        // Secondary progress carries the download percent, while the primary progress follows
        // playback of what has arrived.
        downProgressBar.setSecondaryProgress(currenttime);
        String timeText = getTimeShowString(downTimeLenth * 1000);
        downedTimeTv.setText(timeText);
        VLog.v(TAG, "updateDownInfo:" + downePercent + " " + timeText + " " + downedTimeTv.getText().toString() + " " + downTimeLenth);

    }

    /**
     * 更新下载速度
     */
    private void updateDownSpeed() {
        if (downSpeedTv == null) {
            return;
        }
        // updateDownInfo calls this once a second, so the byte difference since the last call is
        // the rate per second.
        long temp = downedFileLenth - downedFileLenthLast;
        downSpeedTv.setText(String.valueOf(FileUtils.showFileSize(temp)) + "/S");
    }

    /**
     * Runs only in the downed state. It takes the clip length from the player on first use, clamps
     * the position to it, updates the bar and label, and reschedules itself every
     * localProgressDelay ms while the player plays and the bar is not being dragged.
     */
    private void updateLocalPlayProgress() {
        if (operatState != OperatState.downed) {
            VLog.v(TAG, "operatState:" + operatState);
            return;
        }
        if (videoDuration <= 0) {
            videoDuration = cropVideoView.mediaPlayer.getTotalTime();
            updatePlayProgressBarMaxValue(videoDuration);
        }
        long curtime = cropVideoView.mediaPlayer.getCurTime();
        if (curtime >= videoDuration) {
            VLog.w(TAG, "curime > videoDuration:" + curtime + "," + videoDuration);
            curtime = videoDuration;
            isLoopDelay = true;
        }
        updatePlayProgressBarCurrentValue(curtime);
        if ((cropVideoView.mediaPlayer.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING)
                && !isPlaySeekDrag)
            uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_LOCAL_PROGRESS, localProgressDelay);
        VLog.v(TAG, "Message Player status=" + cropVideoView.mediaPlayer.getStatus()
                + " " + videoDuration + " " + curtime + " " + isPlaySeekDrag + " " + cropVideoView.mediaPlayer.isPlaying());
        cropVideoView.updateViewPlayStatus(cropVideoView.mediaPlayer.getStatus());
        // 暂停状态,但结束播放后,暂停了,会产生死循环
        if (isLoopDelay && cropVideoView.mediaPlayer.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING && curtime <= 0) {
            isLoopDelay = false;
            uiHandler.sendEmptyMessageDelayed(CMD_VIDEO_LOOPING, miniSrDelay);
        }
    }

    /**
     * @hide
     */
    private void updatePlayProgressBarCurrentValue(long currenttime) {
        // Negative positions show as zero; the value in milliseconds is also kept in
        // currentPlayTime.
        if (currenttime < 0) {
            currenttime = 0;
        }
        currentPlayTime = currenttime;
        if (playerSeekBar != null) {
            playerSeekBar.setProgress((int) currenttime);
        }
        if (startTimeIv != null) {
            startTimeIv.setText(getTimeShowString(currenttime));
        }

    }

    /**
     * 更新播放最大值
     *
     * @param max
     */
    private void updatePlayProgressBarMaxValue(long max) {
        // Negative lengths are ignored. The seek-bar maximum is set in milliseconds, so bar
        // progress and seekTo use the same unit.
        if (max < 0) {
            VLog.v(TAG, "max < 0");
            return;
        }
        if (playerSeekBar != null) {
            playerSeekBar.setMax((int) max);
        }
        if (endTimeIv != null) {
            endTimeIv.setText(getTimeShowString(max));
        }
    }

    /**
     * Moves the playback range bar one step each time the player has moved at least one step's
     * worth of seconds since the last anchor. Example: a 600 s range over a bar maximum of 600
     * makes a step 1 s, so after 1000 ms of play the bar gains 1 and the anchor moves to the
     * current position.
     */
    protected void updateBackPlayProgress() {
        double time;
        long curTime = cropVideoView.mediaPlayer.getCurTime();
        // At or before zero the anchor is cleared, and the next call only sets it without moving
        // the bar.
        if (curTime <= 0) {
            lastPlayerChangePos = 0;
        }
        time = (backPlayBar.playbackEndTime - backPlayBar.playbackStartTime) / (float) (backPlayBar.getMax());
        long playerChangePos = 0;
        if (0 != lastPlayerChangePos) {
            playerChangePos = curTime - lastPlayerChangePos;
        } else {
            lastPlayerChangePos = curTime;
        }
        VLog.v(TAG, "updatebackPlayer=" + curTime + " " + playerChangePos + " " + backPlayBar.getProgress() + " " + time + " " + backPlayBar.getMax() + " "
                + cropVideoView.mediaPlayer.getTotalTime());
        if (playerChangePos / 1000f >= time) {
            lastPlayerChangePos = curTime;
            backPlayBar.setProgress(backPlayBar.getProgress() + 1);
        }
    }

    /**
     * Applies operatState to the shared views: hide restores normal viewing, playback shows the
     * cut button, downing shows download progress and the finish button, and downed shows the seek
     * bar with share, report and delete. error and cancel reach default and change nothing. The
     * outer views come from setVideoCropView, which has to have run first.
     */
    private void updateView() {
        switch (operatState) {
            case hide:
                mOsdView.setVisibility(View.GONE);
                coverView.setVisibility(View.VISIBLE);
                coverageView.setVisibility(View.GONE);
                currtimeLayout.setVisibility(View.VISIBLE);
                downedCtrlLayout.setVisibility(View.GONE);
                // The current-time layout is expected to hold an icon and a label; with fewer
                // children the relabel is skipped.
                if (currtimeLayout.getChildCount() > 1) {
                    currtimeLayout.getChildAt(0).setVisibility(View.VISIBLE);
                    TextView textView = ((TextView) currtimeLayout.getChildAt(1));
                    textView.setText(R.string.play_live_current_time_info);
                    if (GlobalConfig.isVolvoPekSunnyVersion()) {
                        textView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_gray));
                    }
                }
                backPlayBar.isShowPopEnable = true;
                backPlayBar.setVisibility(View.VISIBLE);
                backImg.setImageResource(GlobalConfig.isVolvoPekSunnyVersion() ? R.drawable.nv_arrow : R.drawable.player_back_menu_btn);
                if (titleView != null)
                    titleView.setText(R.string.play_live_crop_downed_back_title_text);
                break;
            case playback:
                mOsdView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.VISIBLE);
                coverageView.setVisibility(View.VISIBLE);
                currtimeLayout.setVisibility(View.VISIBLE);
                downedCtrlLayout.setVisibility(View.GONE);
                if (currtimeLayout.getChildCount() > 1) {
                    currtimeLayout.getChildAt(0).setVisibility(View.INVISIBLE);
                    TextView textView = ((TextView) currtimeLayout.getChildAt(1));
                    textView.setText(R.string.play_live_current_time_info_2);
                    if (DisplayUtils.isLandscapeScreen(activity)) {
                        // 点击下载后让界面的size等于手机的大小
                        RelativeLayout.LayoutParams layoutParentParam = (RelativeLayout.LayoutParams) sufaceLayout.getLayoutParams();
                        layoutParentParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
                        layoutParentParam.bottomMargin = 120;
                    }

                    if (GlobalConfig.isVolvoPekSunnyVersion()) {
                        textView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
                    }
                }

                corpDownLayout.setVisibility(View.VISIBLE);
                corpDownLayout.setEnabled(true);
                cropFinishLayout.setVisibility(View.GONE);
                setDownInfoShow(false);
                backPlayBar.isShowPopEnable = true;
                backPlayBar.setVisibility(View.VISIBLE);
                backImg.setImageResource(GlobalConfig.isVolvoPekSunnyVersion() ? R.drawable.nv_arrow : R.drawable.player_back_menu_btn);
                if (titleView != null)
                    titleView.setText(R.string.play_live_crop_downed_back_title_text);
                break;
            case downing:
                // setDownInfoShow(true) makes downedCtrlLayout visible, so this state hides it
                // again further down; the order of these calls matters.
                setDownInfoShow(true);
                mOsdView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
                coverageView.setVisibility(View.GONE);
                currtimeLayout.setVisibility(View.INVISIBLE);
                corpDownLayout.setVisibility(View.GONE);
                cropFinishLayout.setVisibility(View.VISIBLE);
                downedCtrlLayout.setVisibility(View.GONE);
                downedInfoLayout.setVisibility(View.VISIBLE);
                downInfoTv.setVisibility(View.VISIBLE);
                playerSeekBar.setVisibility(View.GONE);
                downProgressBar.setVisibility(View.VISIBLE);
                backPlayBar.isShowPopEnable = false;
                backPlayBar.setVisibility(View.GONE);
                backImg.setImageResource(R.drawable.player_close_menu_btn);
                if (DisplayUtils.isLandscapeScreen(activity)) {
                    RelativeLayout.LayoutParams layoutParentParam = (RelativeLayout.LayoutParams) sufaceLayout.getLayoutParams();
                    layoutParentParam.addRule(RelativeLayout.ABOVE);
                    layoutParentParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                if (titleView != null)
                    titleView.setText(R.string.play_live_crop_downed_cancel_title_text);

                break;
            case downed:
                setDownInfoShow(true);
                mOsdView.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.GONE);
                coverageView.setVisibility(View.GONE);
                currtimeLayout.setVisibility(View.INVISIBLE);
                corpDownLayout.setVisibility(View.GONE);
                cropFinishLayout.setVisibility(View.GONE);
                downedCtrlLayout.setVisibility(View.VISIBLE);
                downedInfoLayout.setVisibility(View.GONE);
                downInfoTv.setVisibility(View.GONE);
                playerSeekBar.setVisibility(View.VISIBLE);
                downProgressBar.setVisibility(View.GONE);
                backPlayBar.isShowPopEnable = false;
                backPlayBar.setVisibility(View.GONE);
                backImg.setImageResource(R.drawable.player_close_menu_btn);
                if (titleView != null)
                    titleView.setText(R.string.comm_close);
                // Each entry into the downed state records one cut event in statistics.
                statisticsVideoCut();
                break;

            default:
                break;
        }
    }

    /**
     * Hidden progress and length rows stay INVISIBLE so the layout keeps their space, while
     * downedCtrlLayout is removed with GONE.
     */
    private void setDownInfoShow(boolean show) {
        mOsdView.findViewById(R.id.down_info_bar_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mOsdView.findViewById(R.id.downed_lenth_layout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        downInfoTv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        downedCtrlLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Supplies the device and the activity-owned title, back button, range bar, time layout and
     * cover views that updateView uses. The device type picks a limit of 180 or 300 seconds, and
     * the info text shows it in whole minutes, 3 or 5.
     */
    public void setVideoCropView(Device mdev, TextView title, ImageView backImg, TimeCropSeekBar backPlayBar, RelativeLayout layout, View coverView, View coverageView) {
        this.mdev = mdev;
        this.titleView = title;
        this.backPlayBar = backPlayBar;
        this.backImg = backImg;
        this.currtimeLayout = layout;
        this.coverView = coverView;
        this.coverageView = coverageView;
        if (VerConstant.isV200Device(mdev)) {
            ALLOW_DOWNMAX = 180;
            this.maxDuration = 180;
        } else {
            ALLOW_DOWNMAX = 300;
            this.maxDuration = 300;
        }
        if (downInfoTv != null) {
            String timeText = downInfoTv.getResources().getString(R.string.play_live_crop_down_video_info_text);
            downInfoTv.setText(String.format(timeText, "" + ALLOW_DOWNMAX / 60));
        }
    }

    /**
     * 视频裁剪
     */
    public void startDownload() {
        // Ignored while already downloading, or when storage refuses downloads; a null URL from
        // getDownFileUrlByPlayUrl leaves the state unchanged.
        if (isFileDowning()) {
            VLog.v(TAG, "startDownload--isDownLoading");
            return;
        }
        VLog.v(TAG, "startDownload--");
        AppLib.getInstance().fcMgr.updateData("cut");
        if (!AppLib.getInstance().phoneMgr.storeMgr.isAllowDownload()) { // 如果不允许下载,则提示内部空间不足
            VToast.makeShort(R.string.play_live_file_exit_down_storage_doorsill_hint);
            return;
        }
        final String downUrl = getDownFileUrlByPlayUrl();
        if (downUrl != null) {
            // When other device downloads must stop first, the clip is started only from
            // onDownLoadStopComplete, after a 100 ms pause.
            stopOtherVideoDownLoadLitener = new DeviceDownloadMgr.OnDownLoadStopLitener() {

                @Override
                public void onVideoDownLoadStop() {
                    VLog.v(TAG, "onVideoDownLoadStop");
                }

                @Override
                public void onImageDownLoadStop() {
                    VLog.v(TAG, "onImageDownLoadStop");
                }

                @Override
                public void onDownLoadStopComplete() {
                    VLog.v(TAG, "onDownLoadStopComplete");
                    VThreadUtil.sleep(100);
                    cropVideoView.playVideo(downUrl, 0, listener);
                }
            };
            // stopOtherResourceDownloading returns true whenever the device has a download
            // manager; in that case playback starts only from the listener above, otherwise right
            // away below.
            boolean isDownLoading = stopOtherResourceDownloading(stopOtherVideoDownLoadLitener, true);
            // The state changes before the proxy starts, so the progress views are already showing
            // when onStart arrives; the end label shows maxDuration.
            operatState = OperatState.downing;
            updateView();
            updateDownProgressBarMaxValue(maxDuration * 1000);
            if (!isDownLoading) { // 如果没有下载正在进行,  那么可以直接启动crop下载
                VLog.v(TAG, "stopRst:" + isDownLoading);
                cropVideoView.playVideo(downUrl, 0, listener);
            }

            curProssIndex = 0;
            // Starts the 500 ms blink of the download indicator.
            uiHandler.sendEmptyMessage(CMD_UPDATE_DOWN_FLAG);
            cropVideoView.playCacheWait.setVisibility(View.GONE);
            // For SR devices the overlay takes its base time from the clip name, and preview
            // updates and the track line stop for the download.
            if (supportType == 1) {
                long cretime = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(downUrl));
                sportHandlerView.setCreateTime(cretime);
                sportHandlerMgr.setStopPreview();//预览数据停止更新
                sportHandlerMgr.setNeedShowTrack(false); //下载的时候不能有轨迹线
                if (compressFileIndex >= 0)
                    VLog.v(TAG, "compressFileIndex:" + compressFileIndex);
            }
        }
    }

    /**
     * 界面返回、进行回放
     */
    public void startPlayBack(long seekTime) {
        // Resets every download counter and loop first, so nothing from an earlier cut carries
        // over; if no file matches seekTime the method returns before changing state.
        initData();
        resetVideoLayout();
        SearchPlayPoint point = getPlaybackFileUrlBySeek(seekTime);
        if (null == point) {
            VLog.v(TAG, "get playback point failed.");
            return;
        }
        VLog.v(TAG, "startPlayBack:" + TimeUtils.format(seekTime * 1000, "yyyyMMddHHmmss", false) + "," + point);
        // Pauses the other device downloads but leaves thumbnail tasks running and registers no
        // stop listener.
        stopOtherResourceDownloading(null, false);
        operatState = OperatState.playback;
        updateView();
        cropVideoView.playCacheBtn.setVisibility(View.GONE); //隐藏播放圈继续下载的按钮
        // playBackOffset keeps the offset in ms so sport steps count from the seek point.
        cropVideoView.playVideo(point.playerUrl, point.offset, null);
        playBackOffset = point.offset;
        uiHandler.sendEmptyMessage(CMD_UPDATE_BACK_PROGRESS);

        // Sport support is unknown until a GPS point is found for the played time.
        isSupportSport = false;
        curProssIndex = 0;
        findDownGps.clear();
        if (sportHandlerMgr == null) {
            sportHandlerMgr = new SportHandlerMgr(sportHandlerView, null, cropVideoView.mediaPlayer);
        }
        // SR devices read sport data from the file; the others step through GPS points at the
        // larger of the GPS and G-sensor rates.
        if (VerConstant.supportSportType(mdev.model) == 1) {
            supportType = 1;
            sportHandlerMgr.setSportType(supportType);
            initWaterMgr(point);
        } else {
            refreshCount = Math.max(mdev.getCurOprDev().gpsRefreshTime, mdev.getCurOprDev().gsensorRefreshTime);
            // A zero rate becomes 1 because steps are 1000/refreshCount ms.
            refreshCount = refreshCount == 0 ? 1 : refreshCount;
            supportType = 0;
            sportHandlerView.setVisibility(View.GONE);
            srToggleBtn.setVisibility(View.GONE);
            sportHandlerMgr.deleteTempSportFile();
            sportHandlerMgr.setSportType(supportType);
            // The 30 ms sport loop starts only when startHeartbeatTimer accepts, which needs a
            // player and a sport manager.
            if (startHeartbeatTimer(seekTime)) {
                uiHandler.sendEmptyMessage(CMD_UPDATE_SPORT_FLAG);
            }
        }

    }

    /**
     * 根据播放的时间 定位到播放的文件
     *
     * @param seekTime
     * @return file=[name][startTime][length]  play=[offset]
     */
    public SearchPlayPoint getPlaybackFileUrlBySeek(long seekTime) {
        // The binary search needs the device list sorted by startTime ascending; seekTime is in
        // the same seconds as startTime.
        List<DevFileInfo> videolist = liveMgr.getDevVideoFiles(mdev.getCurOprDev());
        int lastIndex = videolist.size() - 1;
        int firstIndex = 0;
        int seekTimeIndex = -1;
        int lastMiddleIndex = -1; // 二分查找最后比较过的位置
        boolean isExactMatch = true;
        // SR camera seekTime 与 录像文件时间对不上,  需要二分查找
        while (firstIndex <= lastIndex) {
            int middleIndex = (firstIndex + lastIndex) / 2;
            lastMiddleIndex = middleIndex;
            if (seekTime < videolist.get(middleIndex).startTime) {
                lastIndex = middleIndex - 1;
            } else if (seekTime > videolist.get(middleIndex).startTime) {
                firstIndex = middleIndex + 1;
            } else {
                seekTimeIndex = middleIndex;
                break;
            }
        }
        // Without an exact start match, the file whose start is nearest to seekTime, before or
        // after, is chosen and played from its beginning; ties keep the earlier index. Example:
        // starts 100, 160 and 220 with seekTime 170 pick the file at 160.
        if (-1 == seekTimeIndex) {
            /**
             *  无法根据文件时间, 定位对应文件时,  那么只能搜索离seekTime最近的文件了.
             */
            long devVideoStartTime2SeekTime = Integer.MAX_VALUE;
            int tmpSearchIndex = -1;
            for (int i = 0; i < videolist.size(); i++) {
                if ((Math.abs(seekTime - videolist.get(i).startTime)) < devVideoStartTime2SeekTime) {
                    devVideoStartTime2SeekTime = (Math.abs(seekTime - videolist.get(i).startTime));
                    tmpSearchIndex = i;
                }
            }
            VLog.v(TAG, "devVideoStartTime2SeekTime = " + devVideoStartTime2SeekTime + ", tmpSearchIndex = " + tmpSearchIndex);
            seekTimeIndex = tmpSearchIndex;
            isExactMatch = false;
        }
        if (-1 == seekTimeIndex && -1 != lastMiddleIndex && lastMiddleIndex <= lastIndex) {
            VLog.i(TAG, "PlaybackFile seekTime is out of list");
            seekTimeIndex = lastMiddleIndex;
        }

        // Any exception while building the point is logged and yields null.
        try {
            if (-1 != seekTimeIndex && videolist.size() > seekTimeIndex) {
                DevFileInfo startTimeFile = videolist.get(seekTimeIndex);
                SearchPlayPoint info = new SearchPlayPoint();
                info.playerUrl = mdev.getCurOprDev().getPlayBackFileUrl(startTimeFile.name);
                info.name = startTimeFile.name;
                // The offset is the elapsed seconds divided by the file's compression ratio,
                // rounded up and turned into milliseconds of playback.
                info.offset = isExactMatch
                        ? (int) Math.ceil((seekTime - startTimeFile.startTime) / startTimeFile.compressRaito) * 1000L
                        : 0L;
                return info;
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Takes a wall-clock time in ms, shifts it by the timezone offset and shows the matching GPS
     * point. The first point found enables the normal sport views for devices that are not of the
     * SR type; a null point is still passed to the overlay.
     */
    public void onPlayTimeChange(long playerTime) {
        long time = playerTime - LivePlayerActivity.TIMEZONE_OFFSET;
        GpsRmcInfo gpsInfo = AppLib.getInstance().trackMgr.findPointByTime(time);
        VLog.v(TAG, "onPlayTimeChange  time:" + time + " " + curProssIndex + " " + gpsInfo);
        if (sportHandlerMgr != null) {
            //支持运动类型
            if (!isSupportSport && gpsInfo != null) {
                isSupportSport = true;//后期gps数据解析到了，回退情况再重新设置下
                if (VerConstant.supportSportType(mdev.model) != 1) {
                    initNomalSport();
                }
            }
            sportHandlerMgr.updateCropVideoNormal(gpsInfo, false);
        }
    }

    /**
     * 找文件查的时候要刷新GPS数据
     *
     * @param time
     */
    private void onDownTimeChange(long time, int curProssIndex) {
        // Unlike onPlayTimeChange, a missing point is skipped. Each found point is stored under
        // its step index so updateSportView can show it again during the download, and the views
        // are enabled through CMD_DOWN_PLAY_FLAG.
        time = time - LivePlayerActivity.TIMEZONE_OFFSET;
        GpsRmcInfo gpsInfo = AppLib.getInstance().trackMgr.findPointByTime(time);
        VLog.v(TAG, "onDownTimeChange  time:" + time + " " + curProssIndex + " " + gpsInfo);
        if (null != gpsInfo && sportHandlerMgr != null) {
            //支持运动类型
            if (!isSupportSport) {
                isSupportSport = true;//后期gps数据解析到了，回退情况再重新设置下
                uiHandler.sendEmptyMessage(CMD_DOWN_PLAY_FLAG);
            }
            findDownGps.put(curProssIndex, gpsInfo);//相同的时间点开始下载一个文件的时候，刷新会触发很多次，出现重复的数据
            sportHandlerMgr.updateCropVideoNormal(gpsInfo, true);
        }
    }

    /**
     * Finds the device file behind the playing URL and position, measures how much footage follows
     * it up to the limit, and builds the URL of a clip that starts at that file's start. Name: L_,
     * the start time as yyyyMMddHHmmss, _ and the span in seconds, then _A when isPostCamDev is
     * true, _S for the small stream, and .mp4 or .flv.
     */
    private String getDownFileUrlByPlayUrl() {
        String playingUrl = cropVideoView.getPlayingUrl();
        VLog.v(TAG, "playingUrl:" + playingUrl);
        long playeredTime = cropVideoView.mediaPlayer.getCurTime();
        String playingFilename = FileUtils.getFileName(playingUrl);
        VLog.v(TAG, "playingfilename=" + playingFilename + ",playeredTime=" + playeredTime);
        DevFileInfo startFile = getDevFileByName(playingFilename, playeredTime);
        if (null == startFile) {
            VLog.i(TAG, "get startFile is null");
            return null;
        }
        VLog.v(TAG, "get startFile :" + startFile.toString());
        //需要根据开始文件、开始的时间去获取结束的时间
        compressFileIndex = -1;
        downFileHasCompress = false;
        //需要取整秒，这样文件名后面的时间是对的
        long offset = (long) (0);
        // With offset 0 the clip starts at the beginning of the file, and fistDownOffset is 0 as
        // well.
        long startDownTime = startFile.startTime * 1000
                + (long) (offset * startFile.compressRaito);
        fistDownOffset = (long) (offset * startFile.compressRaito);//获取第一个文件需要偏移的位置
        VLog.v(TAG, "playVideo geturl startDownTime=" + TimeUtils.format(startDownTime, "yyyyMMddHHmmss", false) + " offset=" + offset);

        // A negative result means no clip; only EORRER_DOWNMIN is reported to the user.
        long realPlaybackDuration = getRealPlaybackDuration(startFile, offset, ALLOW_DOWNMIN, ALLOW_DOWNMAX);
        VLog.v(TAG, "realPlaybackDuration=" + realPlaybackDuration);
        String url = null;
        if (realPlaybackDuration < 0) {
            VLog.v(TAG, "get realPlaybackDuration <0");
            if (realPlaybackDuration == EORRER_DOWNMIN) {
                VToast.makeLong(R.string.play_live_file_too_small);
            }

        } else {
            if (mdev == null || mdev.getCurOprDev() == null) {
                VLog.v(TAG, "mdev==null");
            } else {
                // startDownName is kept for doAfterDownFinish, which rebuilds the saved name with
                // the downloaded length instead of the requested one.
                startDownName = "L_" + TimeUtils.format(startDownTime, "yyyyMMddHHmmss", false);
                String filename = startDownName + "_" + realPlaybackDuration;
                if (mdev.getCurOprDev().isPostCamDev()) {
                    filename += "_A";
                }
                if (isSmallStream) {
                    filename += "_S";
                }
                if (mdev.getCurOprDev().isSupportMp4()) {
                    filename += LOCK_VIDEO_SUFFIX_MP4;
                } else {
                    filename += LOCK_VIDEO_SUFFIX_FLV;
                }

                // The clip's quality is the one picked ("_S" above), not the stream that plays.
                url = "http://" + mdev.getCurOprDev().ipAddrStr + "/" + filename;
                VLog.v(TAG, "crop down  Url=" + url);
            }
        }
        return url;
    }

    /**
     * Clip name prefix from getDownFileUrlByPlayUrl, read when the finished file is saved.
     */
    private String startDownName;

    /**
     * Turns the proxy's temporary file into a saved album video. Empty URLs are an error. A
     * finishing activity only deletes the leftover files. Otherwise a background task renames,
     * records and analyses the file, and onPostExecute switches to the downed state and plays it.
     */
    private void doAfterDownFinish(final String sourceUrl, final String downedUrl) {
        if (StringUtils.isEmpty(sourceUrl) || StringUtils.isEmpty(downedUrl)) {
            VToast.makeLong(R.string.play_live_crop_down_video_error);
            if (!activity.isFinishing()) {
                AppLib.getInstance().globalHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideCropView();
                        if (sportHandlerMgr != null) {
                            sportHandlerView.setVisibility(View.GONE);
                            srToggleBtn.setVisibility(View.GONE);
                        }
                    }
                });

            }
            return;
        }
        // The download-time loops stop here, before the file is handled, in both remaining
        // branches.
        uiHandler.removeMessages(CMD_UPDATE_DOWN_FLAG);
        uiHandler.removeMessages(CMD_UPDATE_DOWN_INFO);
        uiHandler.removeMessages(CMD_UPDATE_DOWN_MINI_DATA);
        //取消右滑则删除下载的文件
        if (activity.isFinishing()) {
            String fileName = FileUtils.getFileName(downedUrl);
            // Both the _part and the _temp form of the name are deleted, whichever one downedUrl
            // carries.
            String partPath = FileUtils.getFileUrlNoName(downedUrl) + "/" + fileName.replace("_temp", "_part");
            String tempPath = FileUtils.getFileUrlNoName(downedUrl) + "/" + fileName.replace("_part", "_temp");
            FileUtils.deleteFile(partPath);
            FileUtils.deleteFile(tempPath);
        } else {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Boolean>() {
                VVideo video = null;

                @Override
                protected Boolean doInBackground(Object... params) {
                    // The name uses downTimeLenth, the seconds actually fetched, so a clip stopped
                    // early records its shorter length; the extension comes from the source URL.
                    String sourceName = startDownName + "_" + downTimeLenth;
                    String saveName = sourceName + "." + FileUtils.getFileExtension(sourceUrl);
                    if (downFileHasCompress && compressFileIndex >= 0 && saveName.contains("L_")) {
                        saveName = saveName.replace("L_", "f_shrink_");
                    }
                    video = new VVideo(saveName, mdev.getCurOprDev());
                    // An existing destination counts as success, and the new download is deleted
                    // instead of replacing it.
                    File descFile = new File(video.localUrl);
                    if (descFile.exists()) {
                        FileUtils.deleteFile(downedUrl);
                    }
                    File file = new File(downedUrl);
                    boolean isOk = descFile.exists() || file.renameTo(descFile);

                    // The rename is retried up to three more times, 200 ms apart; if all fail, the
                    // download stays where it is and the task reports failure.
                    for (int i = 0; !isOk && i < 3; i++) {
                        VThreadUtil.sleep(200);
                        isOk = new File(downedUrl).renameTo(descFile);
                    }

                    if (!isOk) {
                        VLog.v(TAG, "start to copy fail");
                        return false;
                    } else {
                        videoDuration = VideoOperateService.getVideoDuration(video.localUrl);
                        VLog.v(TAG, "video save name:" + saveName + " duration" + videoDuration + ",path:" + video.localUrl + ",sour:" + sourceUrl);
                        video.duration = videoDuration;
                        saveUrl = video.localUrl;
                        video.isDownFinish = true;
                        // The record is inserted or updated by local path, so saving the same name
                        // again does not add a second entry.
                        if (localResMgr.videoDao.queryByFilePath(video.localUrl) == null) {
                            localResMgr.videoDao.insert(video);
                        } else {
                            localResMgr.videoDao.updateByLocalUrl(video);
                        }
                        mVideo = video;
                        localResMgr.videoDao.scanFileByPath(new String[]{video.localUrl});
                        AppLib.getInstance().sportsTrackMgr.updateMotionTrack();
                        // SR devices preview SR data from the saved file unless the clip contained
                        // compressed footage; other devices save and analyse normal sport data
                        // when GPS points were found.
                        if (sportHandlerMgr != null && supportType == 1) {
                            sportHandlerMgr.clearData(video.createTime);
                            sportHandlerMgr.setStopPreview();
                            int priviewType = SportHandHelper.isHasPictureVideoData(mdev, video.localUrl);
                            VLog.v(TAG, "save priview type:" + priviewType);
                            priviewType = downFileHasCompress ? -1 : priviewType;
                            if (priviewType >= 0) {
                                sportHandlerMgr.setNeedShowTotal(true);
                                sportHandlerMgr.setNeedShowTrack(true); //恢复轨迹线显示
                                sportHandlerMgr.setDuration(video.duration);
                                sportHandlerMgr.AnalysisSrDataPreview(mdev, video.localUrl, 0, true, new VCallBack() {
                                    @Override
                                    public Object callBack(Object obj) {
                                        if ((Boolean) obj) {
                                            srToggleBtn.setVisibility(View.VISIBLE);
                                        } else {
                                            sportHandlerView.setVisibility(View.GONE);
                                            srToggleBtn.setVisibility(View.GONE);
                                        }
                                        return isSROpen;
                                    }
                                });
                            } else {
                                // Hides the SR controls through uiHandler, since doInBackground
                                // runs off the main thread.
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sportHandlerView.setVisibility(View.GONE);
                                        srToggleBtn.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else if (sportHandlerMgr != null && isSupportSport) {
                            sportHandlerMgr.saveNomalSportDate(video.localUrl);
                            sportHandlerMgr.startAnlyData(video.localUrl, null, videoDuration, new VCallBack() {
                                @Override
                                public Object callBack(Object obj) {
                                    return isSROpen;
                                }
                            });
                        }

                        return true;
                    }
                }

                // The result is dropped if the activity is destroyed or the user has already left
                // the cut view.
                @Override
                protected void onPostExecute(Boolean rst) {
                    if (activity.isDestroy() || isViewHide()) {
                        return;
                    }

                    if (!rst) {
                        VLog.v(TAG, "end to copy fail:" + downedUrl);
                        VToast.makeLong(R.string.play_live_crop_down_video_error);
                        hideCropView();
                    } else {
                        operatState = OperatState.downed;
                        isWaitingStop = false;
                        if(waitingDialog != null) {
                            waitingDialog.dismiss();
                            waitingDialog =null;
                        }
                        updatePlayProgressBarMaxValue(videoDuration);
                        updatePlayProgressBarCurrentValue(0);
                        updateView();
                        // Playing the saved file with no listener starts local playback of the
                        // clip.
                        cropVideoView.playVideo(video.localUrl, 0, null);
                    }
                }
            });
        }
    }

    /**
     * Starts the report flow for the saved clip. Clips over 20 s open the crop-share screen with
     * their path and length. Shorter ones get three still images written to the report paths in
     * the background, the first copied with its GPS data from a finished attached photo when there
     * is one, and then the edit page opens.
     */
    private void exposureAction() {
        if (mVideo != null && saveUrl != null) {
            isExposuring = true;
            // Strips the file URI prefix to get a file-system path.
            final String clipVideo = saveUrl.replace("file://", "");
            cropVideoView.stop();
            if (videoDuration > 20 * 1000) {
                String[] storageUrls = new String[]{clipVideo};
                Intent intent = new Intent(activity, ShareVideoCropActivity.class);
                intent.putExtra("all_res_list", storageUrls);
                intent.putExtra("all_duration_list", new long[]{videoDuration});
                intent.putExtra("is_from_SharingExposureSelectActivity", true);
                activity.startActivity(intent);
                // The guard is cleared right after launching, so coming back to this screen allows
                // another report.
                isExposuring = false;
            } else {
                String filePath = saveUrl.replace("file://", "");
                attachImage = localResMgr.imageDao.queryByAttachVideoPath(filePath, true);
                // An attached image that has not finished downloading is ignored.
                if (attachImage == null || !attachImage.isDownFinish) {
                    attachImage = null;
                }
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                    String resolution = null;

                    @Override
                    protected Integer doInBackground(Object... params) {
                        int result = 0;
                        try {
                            resolution = VideoOperateService.getVideoResolution(mVideo.localUrl, "1920x1080");
                            if (attachImage != null) {
                                JpegGpsInfo gpsInfo = MapUtils.readGpsByJpegFile(attachImage.localUrl);
                                FileUtils.copyFile(attachImage.localUrl, ReportEditActivity.TRAFFIC_IMAGE_PATH1, true);
                                MapUtils.writeGpsInfoToJpeg(VApplication.getContext(), ReportEditActivity.TRAFFIC_IMAGE_PATH1, gpsInfo);
                            } else {
                                result = VideoOperateService.extractImgFromVideo(saveUrl, ReportEditActivity.TRAFFIC_IMAGE_PATH1, resolution, 5);
                            }
                            AppLib.getInstance().videoMgr.notifyMessage(196612, null);

                            result = VideoOperateService.extractImgFromVideo(mVideo.localUrl, ReportEditActivity.TRAFFIC_IMAGE_PATH2, resolution, 2);
                            AppLib.getInstance().videoMgr.notifyMessage(196613, null);

                            result = VideoOperateService.extractImgFromVideo(saveUrl, ReportEditActivity.TRAFFIC_IMAGE_PATH3, resolution, 8);
                            AppLib.getInstance().videoMgr.notifyMessage(196614, null);
                        } catch (Exception e) {
                            VLog.e(TAG, e);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Integer rst) {
                        super.onPostExecute(rst);
                    }
                });
                // The edit page opens at once, while the image extraction may still be running in
                // the background.
                startEditPage();
            }
        } else {
            VLog.v(TAG, "mVideo==null");
        }
    }

    /**
     * Passes the clip path, length, resolution and the three report image paths to the report
     * editor, then clears the report guard.
     */
    private void startEditPage() {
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

    /**
     * 下载或已下载，删除图片或视频文件
     */
    private void delAction() {
        // Needs a saved clip. After confirmation the file is removed through the local store, then
        // the activity closes if the activity reports Wi-Fi as disconnected, otherwise the cut
        // view hides.
        if (null == saveUrl) {
            VLog.i(TAG, "saveUrl==null");
            return;
        }
        final String saveFile = saveUrl.replace("file://", "");
        //删除时弹出提示
        final InfoSimpleDlg dialog = DialogUitls.createConfirmDlg(activity,
                activity.getString(R.string.delete_video_confirm)
        );
        dialog.isBackCancel = true;
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localResMgr.delteVideoFileByPath(saveFile)) {
                    VToast.makeShort(R.string.album_msg_all_file_deleted);
                    if (activity.isWifiDisconnect) {
                        activity.finish();
                    } else {
                        hideCropView();
                    }
                } else {
                    VToast.makeShort(R.string.comm_file_del_failed);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Checks run in this order: length at least ALLOW_DOWNMIN seconds, not a thumbnail-stream
     * file, a saved path, no report already being set up, then sharing permission before
     * exposureAction.
     */
    private void reportVideo() {
        if (videoDuration < ALLOW_DOWNMIN * 1000) {
            VToast.makeShort(R.string.share_video_time_too_short);
            return;
        }
        //对小视频拦截处理
        if (VVideo.isThumbVideo(saveUrl)) {
            VToast.makeLong(R.string.report_select_video_is_smallstream);
            return;
        }
        if (null == saveUrl) {
            VToast.makeLong(R.string.play_live_file_null);
            VLog.i(TAG, "report saveUrl==null");
        } else {
            if (isExposuring) return;
            ShareUtils.checkShareEnable(activity, new ServerUiUtils.OnLogonCallback() {
                @Override
                public void onLogon(boolean success) {
                    exposureAction();
                }
            });
        }
    }

    /**
     * Returns to normal viewing: stops the player, clears the waiting dialog and flag, stops the
     * sport loop, deletes temporary sport data and redraws. The error and cancel callbacks, delete
     * and failed saves all end here.
     */
    public void hideCropView() {
        VLog.v(TAG, "hideCropView");
        if (sportHandlerMgr != null) {
            sportHandlerMgr.reSetPlayProgress();
        }

        cropVideoView.stop();
        operatState = OperatState.hide;
        isWaitingStop = false;
        if(waitingDialog != null){
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        stopHeartbeatTimer();
        if (sportHandlerMgr != null) {
            sportHandlerMgr.deleteTempSportFile();
        }
        updateView();
    }

    /**
     * Dispatches the controls bound in initView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.crop_video_down_btn_layout:
                startDownload();
                break;
            case R.id.crop_video_finish_btn_layout:
                // A clip shorter than ALLOW_DOWNMIN seconds cannot be finished; the download keeps
                // running.
                if (downTimeLenth < ALLOW_DOWNMIN) {
                    VLog.i(TAG, "playDowning Progress downTimeLenth<5");
                    VToast.makeLong(R.string.play_live_file_too_small);
                    return;
                }
                stopDownload();
                break;

            case R.id.crop_video_share_img:
                if (null == saveUrl) {
                    VLog.i(TAG, "showShare saveUrl==null");
                } else {
                    // Playback stops before the system share sheet opens for the saved file.
                    cropVideoView.stop();
                    new Share2.Builder(activity).setContentType("video/*")
                            .setShareFileUri(Uri.fromFile(new File(saveUrl))).setTitle(activity.getString(R.string.activity_title_share)).build()
                            .shareBySystemCaption();
                }
                break;
            case R.id.crop_video_report_img:
                reportVideo();
                break;
            case R.id.crop_video_delete_img:
                delAction();
                break;
            case R.id.btn_sr_toggle:
                if (sportHandlerMgr != null) {
                    // The manager returns the new visibility, which also picks the button icon.
                    isSROpen = sportHandlerMgr.previewSwitchShow();
                    srToggleBtn.setImageResource(isSROpen ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops any queued local-progress update and runs one now, which restarts the loop if the
     * player is playing.
     */
    public void updaLocalPlaySeekbar() {
        uiHandler.removeMessages(CMD_UPDATE_LOCAL_PROGRESS);
        uiHandler.sendEmptyMessage(CMD_UPDATE_LOCAL_PROGRESS);
    }

    /**
     * Formats milliseconds as mm:ss, ignoring the sign; hours are dropped, so 3725000 ms shows
     * 02:05.
     */
    private String getTimeShowString(long time) {
        time = Math.abs(time);
        long totalSconds = time / 1000;
        int secondsInt = (int) (totalSconds % 60);
        long totalMin = totalSconds / 60;
        int minInt = (int) (totalMin % 60);
        return String.format("%02d:%02d", minInt, secondsInt);
    }

    /**
     * Walks the device list from startFile, summing playback seconds (wall seconds divided by
     * compression ratio) and adding each file to downFiles, until the sum passes maxPlayDuration.
     * It returns the wall seconds to request and sets maxDuration to the playback seconds covered.
     * Example: six 60 s uncompressed files and a 300 s limit reach 360 at the sixth, so the result
     * is 360 minus 60, which is 300.
     */
    private long getRealPlaybackDuration(DevFileInfo startFile, long offSet, long minPlayDuration, long maxPlayDuration) {
        if (startFile == null) {
            VLog.v(TAG, "startFile == null");
            return -1;
        }
        VLog.v(TAG, "startFile =" + startFile.toString() + ",offset=" + offSet);
        List<DevFileInfo> innerList = liveMgr.getDevVideoFiles(mdev.getCurOprDev());
        try {
            if (null != innerList && !innerList.isEmpty()) {
                DevFileInfo endFile = null;
                long totalPlayDuration = 0;
                boolean isFindStartFile = false;
                // temp turns the start offset into seconds scaled by the ratio; it is 0 for the
                // zero offset the caller passes.
                long temp = (long) (offSet * startFile.compressRaito) / 1000;
                for (int i = 0; i < innerList.size(); i++) {
                    if (!isFindStartFile && startFile.equals(innerList.get(i))) {
                        isFindStartFile = true;
                        totalPlayDuration += (long) ((startFile.endTime - startFile.startTime) / startFile.compressRaito - offSet / 1000);
                        downFiles.add(startFile);
                        // A compressed start file puts the first compressed second at 0.
                        if (startFile.compressRaito != 1.0f && compressFileIndex == -1)
                            compressFileIndex = 0;
                        VLog.v(TAG, " start PlayDuration+=" + totalPlayDuration + " " + startFile.name);
                    }
                    if (isFindStartFile && !startFile.equals(innerList.get(i))) {
                        // Otherwise compressFileIndex is the playback second at which the first
                        // compressed file begins.
                        if (innerList.get(i).compressRaito != 1.0f && compressFileIndex == -1)
                            compressFileIndex = totalPlayDuration;
                        totalPlayDuration += (long) ((innerList.get(i).endTime - innerList.get(i).startTime) / innerList.get(i).compressRaito);
                        downFiles.add(innerList.get(i));
                        VLog.v(TAG, "totalPlayDuration+=" + totalPlayDuration + " " + innerList.get(i).name);
                    }

                    if (totalPlayDuration > maxPlayDuration) {
                        endFile = innerList.get(i);
                        VLog.v(TAG, "has find  the end endFile=" + endFile.toString() + ",totalPlayDuration=" + totalPlayDuration);
                        break;
                    }
                }

                long realPlaybackDurationTime = 0;
                // Below the minimum the sentinel is returned; downFiles keeps the scanned files
                // until initData clears them.
                if (totalPlayDuration < minPlayDuration) {//小于最小的限制
                    VLog.v(TAG, "totalPlayDuration =" + totalPlayDuration + ",minPlayDuration=" + minPlayDuration);
                    return EORRER_DOWNMIN;
                } else if (null != endFile) {
                    // 扣除结束文件中超出最大时长的部分
                    maxDuration = maxPlayDuration;
                    realPlaybackDurationTime = endFile.endTime - startFile.startTime - temp;
                    // The excess playback seconds are scaled by the end file's ratio to trim wall
                    // time. Example: ratio 2 and 20 s of excess remove 40 wall seconds.
                    realPlaybackDurationTime -= (long) ((totalPlayDuration - maxPlayDuration) * endFile.compressRaito);
                } else {//播放总时长小于最大的限制且大于最小的限制 -2.可能的操作为下载这部分视频
                    // Without an end file the clip runs to the end of the last listed file, and
                    // maxDuration shrinks to the summed playback length.
                    maxDuration = totalPlayDuration;
                    realPlaybackDurationTime = innerList.get(innerList.size() - 1).endTime - startFile.startTime - temp;
                }
                return realPlaybackDurationTime;
            } else {
                return -2;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    // [name][startTime][length]
    private DevFileInfo getDevFileByName(String playingFilename, long playeredTime) {
        //根据playingUrl获取到文件，时间，播放了多长时间，然后算出文件的开始和结束位置
        if (StringUtils.isEmpty(playingFilename)) {
            return null;
        }
        try {
            // Returns the listed file that matches the playing name, with or without the
            // small-stream suffix, or the next file when the played position already runs past it.
            // Example: a 60 s file with ratio 1 and 61000 ms played gives the next file.
            List<DevFileInfo> innerList = liveMgr.getDevVideoFiles(mdev.getCurOprDev());
            String listedName = playingFilename.replaceFirst("_S(\\.[^.]+)$", "$1"); // the small stream plays "name_S.ext"
            for (int i = 0; i < innerList.size(); i++) {
                DevFileInfo info = innerList.get(i);
                if (info != null && (info.name.equalsIgnoreCase(playingFilename) || info.name.equalsIgnoreCase(listedName))) {
                    long totalT = (info.endTime - info.startTime) * 1000;
                    // playeredTime is milliseconds of playback; multiplying by the ratio gives
                    // wall milliseconds to compare with the file's span.
                    if ((totalT) > playeredTime * info.compressRaito) {
                        return info;
                    } else {
                        VLog.v(TAG, "try get  next file");
                        if (i + 1 < innerList.size()) {
                            VLog.v(TAG, "get next file");
                            return innerList.get(i + 1);
                        }
                    }
                }
            }

        } catch (Exception itemParamExcept) {
            return null;
        }
        return null;
    }

    /**
     * 恢复其他资源的下载
     */
    public void reStartOtherResoureDownloading() {
        // Undoes stopOtherResourceDownloading: it turns super download off on a separate runnable,
        // drops the stop listener, tells the device's download manager, and the paired one for
        // hard-associated devices, that the lock-video download ended, restarts the global queue
        // when not associated, and restarts the thumbnail tasks.
        if (mdev == null || mdev.getCurOprDev() == null) {
            return;
        }
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                AppLib.getInstance().devMgr.setSuperDownloadEnable(mdev.getCurOprDev(), false);
            }
        }.start();
        DeviceDownloadMgr deviceDownloadMgr = localResMgr.downMgr.getDeviceDownloadMgr(mdev.getCurOprDev());
        if (deviceDownloadMgr != null)
            deviceDownloadMgr.cancelDownLoadStopLitener();
        if (deviceDownloadMgr != null) {
            deviceDownloadMgr.onStopDownLoadingLockVideo();
            if (mdev.isAssociateByHard()) { //主辅设备一起操作
                // For a hard-associated pair, the other device is mdev when the operating device
                // is the post camera, otherwise the slave.
                deviceDownloadMgr = localResMgr.downMgr.getDeviceDownloadMgr(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getSlaveDev());
                if (deviceDownloadMgr != null) {
                    deviceDownloadMgr.onStopDownLoadingLockVideo();
                }
            }
        }
        if (!mdev.isAssociated()) {
            VLog.i(TAG, "not associated, restart all");
            try {
                localResMgr.downMgr.start(null);
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }
        PlaybackMgr playbackMgr = liveMgr.getDevPlaybackMgr(mdev.getCurOprDev());
        if (playbackMgr != null) {
            playbackMgr.startDownloadThumbTask(mdev.getCurOprDev());
        }

        if (mdev.isAssociateByHard()) { //主辅设备一起操作
            playbackMgr = liveMgr.getDevPlaybackMgr(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getSlaveDev());
            if (playbackMgr != null) {
                playbackMgr.startDownloadThumbTask(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getSlaveDev());
            }
        }
    }

    /**
     * 停止所有下载任务
     *
     * @param stopLitener
     * @param downPrimaryLock 是否停止缩略图下载任务
     */
    private boolean stopOtherResourceDownloading(DeviceDownloadMgr.OnDownLoadStopLitener stopLitener, boolean downPrimaryLock) {
        // Returns false without a device. Otherwise the result is true exactly when the operating
        // device has a download manager; only that manager gets stopLitener, while the paired
        // device's manager gets null.
        if (mdev == null || mdev.getCurOprDev() == null) {
            return false;
        }
        // Super download is enabled on a separate runnable, so that may finish after this method
        // returns.
        new VRunnable("setSuperDownloadEnable") {
            @Override
            public void vrun() {
                AppLib.getInstance().devMgr.setSuperDownloadEnable(mdev.getCurOprDev(), true);
            }
        }.start();

        if (downPrimaryLock) {
            PlaybackMgr playbackMgr = liveMgr.getDevPlaybackMgr(mdev.getCurOprDev());
            if (playbackMgr != null) {
                playbackMgr.stopDownloadThumbTask();
            }
            if (mdev.isAssociateByHard()) { //主辅设备一起操作
                playbackMgr = liveMgr.getDevPlaybackMgr(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getSlaveDev());
                if (playbackMgr != null) {
                    playbackMgr.stopDownloadThumbTask();
                }
            }
        }

        // The global download queue is stopped only when the device is not associated.
        if (!mdev.isAssociated())
            localResMgr.downMgr.stop(null);
        DeviceDownloadMgr deviceDownloadMgr = localResMgr.downMgr.getDeviceDownloadMgr(mdev.getCurOprDev());
        if (deviceDownloadMgr != null) {
            deviceDownloadMgr.onStartDownLoadLockVideo(stopLitener);
            if (mdev.isAssociateByHard()) { //主辅设备一起操作
                deviceDownloadMgr = localResMgr.downMgr.getDeviceDownloadMgr(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getSlaveDev());
                if (deviceDownloadMgr != null) {
                    deviceDownloadMgr.onStartDownLoadLockVideo(null);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * When the app goes to the background and the activity is not finishing, saves the player
     * position for onResume.
     */
    public void onStop(boolean isActFinishing) {
        if (isActFinishing) {
            return;
        }
        isPauseWhenIntoBg = true;
        AbsMediaPlayerLib mediaPlayer = cropVideoView.mediaPlayer;
        if (mediaPlayer != null) {
            currentPlayTime = mediaPlayer.getCurTime();
            VLog.v(TAG, "playTimeWhenIntoBg=" + currentPlayTime);
        }
    }

    /**
     * Restores once. A video the user paused is seeked to the saved position and kept paused.
     * Otherwise the URL is replayed from there with the current proxy listener, so a running clip
     * download keeps reporting to this handler.
     */
    public void onResume() {
        if (isPauseWhenIntoBg) {
            isPauseWhenIntoBg = false;
            String url = cropVideoView.getPlayingUrl();
            if (cropVideoView.isPauseByUser() && cropVideoView.mediaPlayer != null && !StringUtils.isEmpty(url)) {
                cropVideoView.mediaPlayer.seekToPause(url, 2, currentPlayTime);
            } else if (!StringUtils.isEmpty(url)) {
                HttpServer.ProxyDownListener listener = cropVideoView.getProxyDownListener();
                cropVideoView.playVideo(url, currentPlayTime, listener);
            }
        }

    }

    /**
     * Tears down in this order: player, sport loop, other downloads resumed, dialog, sport
     * manager, and finally the handler so no queued message runs afterwards.
     */
    public void onDestory() {
        cropVideoView.destory();
        stopHeartbeatTimer();
        reStartOtherResoureDownloading();
        if(waitingDialog != null){
            waitingDialog.dismiss();
            waitingDialog =null;
        }
        if (sportHandlerMgr != null) {
            sportHandlerMgr.onDestry();
        }
        uiHandler.destroy();
    }

    /**
     * Sizes the video to the given height minus 50 and a 16:9 width. Example: height 770 gives 720
     * by 1280.
     */
    public void setVideoWith(int actWith, int actHeight) {
        this.videoHeight = actHeight - 50;
        this.videoWith = videoHeight * 16 / 9;
    }

    public void setInitLayout(boolean isInitLayout) {
        this.isInitLayout = isInitLayout;
    }

    /**
     * Applies the sizes from setVideoWith once: the player takes them, the sport overlay is 8 dp
     * smaller in each dimension, and the background is 3 dp larger on each side; isInitLayout then
     * blocks repeats.
     */
    public void resetVideoLayout() {
        if (isInitLayout) {
            return;
        }
        RelativeLayout.LayoutParams videoViewParam = (RelativeLayout.LayoutParams) cropVideoView.getLayoutParams();
        videoViewParam.height = videoHeight;
        videoViewParam.width = videoWith;
        cropVideoView.setLayoutParams(videoViewParam);
        cropVideoView.setcurrentDev(mdev);

        RelativeLayout.LayoutParams sportViewParam = (RelativeLayout.LayoutParams) sportHandlerView.getLayoutParams();
        sportViewParam.height = videoHeight - DisplayUtils.dip2px(activity, 8f);
        sportViewParam.width = videoWith - DisplayUtils.dip2px(activity, 8f);
        sportHandlerView.setLayoutParams(sportViewParam);
        VLog.v(TAG, "playVideo sufaceLayout width=" + videoViewParam.width + " height=" + videoViewParam.height);

        RelativeLayout.LayoutParams videoBackViewParam = (RelativeLayout.LayoutParams) mOsdView.findViewById(R.id.video_bg).getLayoutParams();
        videoBackViewParam.height = videoHeight + DisplayUtils.dip2px(activity, 3f) * 2;
        videoBackViewParam.width = videoWith + DisplayUtils.dip2px(activity, 3f) * 2;
        mOsdView.findViewById(R.id.video_bg).setLayoutParams(videoBackViewParam);
        isInitLayout = true;
        if (cropVideoView != null) {
            cropVideoView.updateZoomMode();
        }
    }

    public void setIsSmallStream(boolean isSmallStream) {
        this.isSmallStream = isSmallStream;
    }

    /**
     * Result of getPlaybackFileUrlBySeek; offset is milliseconds of playback into the file.
     */
    static class SearchPlayPoint {
        // [name][startTime][length]
        public String name;
        public long offset;
        public String playerUrl; // 返回数据后,使用此字段,剩余字段作调试用

        @Override
        public String toString() {
            return "{name:" + name + ",offset:" + offset + " playerUrl=" + playerUrl + "}";
        }
    }

    /**
     * SR devices parse the given file with no creation time, so the overlay keeps its own; other
     * devices clear the playback offset and set a new GPS step base from time in seconds.
     */
    public void initSportData(String sourcePath, long time) {
        if (supportType == 1) {
            initSrSport(sourcePath, -1L);
        } else {
            playBackOffset = 0;
            startHeartbeatTimer(time);
        }
    }

    /**
     * Runs every 30 ms. It turns player milliseconds into step indexes of 1000/refreshCount ms and
     * shows a GPS point for each new step. Example: refreshCount 1 and 3400 ms give index 3 and
     * time playTime*1000 plus 3000.
     */
    public void updateSportView() {
        long curTime = cropVideoView.mediaPlayer.getCurTime();
        long in = curTime;//在剪切中不修改
        if (isInPlayback()) { //回放的时候需要减去初始值
            in = (curTime - playBackOffset);
        }

        int size = 1000 / refreshCount; //步进的数量
        int index = (int) (in / size); // 从0开始
        if (curProssIndex != 0 && index - curProssIndex > 5) { //一次跳过超过5个步进时不刷新
            return;
        }
        // Backward or repeated steps do nothing until a seek or stop resets curProssIndex.
        if (index > curProssIndex) {
            int oldIndex = curProssIndex;
            int update = size * index;
            VLog.v(TAG, "updateSportView:" + index + " " + oldIndex + " " + (update));
            curProssIndex = index;
            if (isFileDowning()) { //下载的时候和播放要验证
                // During a download the point stored by onDownTimeChange for this step is used,
                // which may be null.
                sportHandlerMgr.updateCropVideoNormal(findDownGps.get(curProssIndex), false);
            } else {
                onPlayTimeChange(playTime * 1000 + update);
            }
        }
    }

    /**
     * Adds one cut event to the app statistics.
     */
    private void statisticsVideoCut() {
        StatisticCountInfo statisticCountInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_CUT);
        AppLib.getInstance().statisticMgr.addStatisticEvent(statisticCountInfo);
    }

    /**
     * Shows the overlay in GPS mode at the current step rate.
     */
    private void initNomalSport() {
        sportHandlerMgr.setSportType(0);
        sportHandlerMgr.setRefreshCount(refreshCount);
        sportHandlerView.setVisibility(View.VISIBLE);
        srToggleBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The creation time comes from the file name plus the playback offset before SR parsing.
     */
    private void initWaterMgr(SearchPlayPoint point) {
        if (StringUtils.isEmpty(point.playerUrl) || cropVideoView.mediaPlayer == null) {
            return;
        }
        long cretime = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(point.playerUrl));
        cretime = cretime + point.offset;
        initSrSport(point.playerUrl, cretime);
    }

    /**
     * SR data is probed only in uncompressed files, and only a probe result of 7 enables it;
     * otherwise the overlay is cleared and hidden. With data, steps become 100 ms and the preview
     * is parsed through a callback that shows the toggle on success.
     */
    private void initSrSport(String path, long createTime) {
        int priviewType = -1;
        if (PlaybackFileInfo.getCompressRaitoByName(FileUtils.getFileName(path)) == 1.0f) {
            priviewType = SportHandHelper.isHasPictureVideoData(mdev, path);
        }
        VLog.v(TAG, "initSrSport priview type:" + priviewType);
        isSupportSport = priviewType == 7 ? true : false;
        if (!isSupportSport) {
            if (sportHandlerMgr != null) {
                sportHandlerMgr.setHasSprotData(false);
                sportHandlerMgr.clearData(createTime);
                sportHandlerView.setVisibility(View.GONE);
                srToggleBtn.setVisibility(View.GONE);
            }
            return;
        }

        refreshCount = 10; //sr数据默认是10 通的gps/gsensors是1
        sportHandlerMgr.setRefreshCount(refreshCount);
        sportHandlerMgr.setNeedShowTotal(false);
        sportHandlerMgr.AnalysisSrDataPreview(mdev, path, createTime, false, new VCallBack() {

            @Override
            public Object callBack(Object obj) {
                if ((Boolean) obj) {
                    srToggleBtn.setVisibility(View.VISIBLE);
                } else {
                    sportHandlerView.setVisibility(View.GONE);
                    srToggleBtn.setVisibility(View.GONE);
                }
                if (createTime > 0) {
                    sportHandlerView.setCreateTime(createTime);
                }
                return isSROpen;
            }
        });

    }

    /**
     * Starts no timer itself. For GPS-mode devices it stores the base time in seconds and, when
     * the player is at zero, shows the first point at once; true tells the caller to start the
     * CMD_UPDATE_SPORT_FLAG loop.
     */
    private boolean startHeartbeatTimer(long time) {
        if (cropVideoView.mediaPlayer == null || sportHandlerMgr == null) {
            return false;
        }
        if (supportType == 0) { //只有普通运动数据启动心跳定时器
            playTime = time;
            VLog.v(TAG, "startHeartbeatTimer " + playTime + " " + TimeUtils.formatFull(playTime * 1000, false));
            if (cropVideoView.mediaPlayer.getCurTime() == 0) {
                curProssIndex = 0;
                onPlayTimeChange(playTime * 1000);
            }
            return true;
        }

        return false;
    }

    /**
     * Stops the 30 ms sport loop and resets the step index, so the next start begins from zero.
     */
    private void stopHeartbeatTimer() {
        VLog.v(TAG, "stopHeartbeatTimer");
        uiHandler.removeMessages(CMD_UPDATE_SPORT_FLAG);
        curProssIndex = 0;
    }

    /**
     * Last step index shown by updateSportView; 0 also turns off its jump check.
     */
    private int curProssIndex; // 进度

    /**
     * SR-only counterpart of the download progress mapping, driven by the player position every 50
     * ms; onDownloadProgressChanged moves the same counters only for supportType 0. On passing a
     * file, the next file's SR data is parsed. Example: refreshCount 10 and 2350 ms give index 23.
     */
    private void updateMiniSrData(long curTime) {
        if (supportType != 1) {
            return;
        }
        long size = 1000 / refreshCount; //步进的数量
        int index = (int) (curTime / size); // 从0开始
        if (downProssIndex != 0 && index - downProssIndex > 5) { //一次跳过超过5个步进时不刷新
            return;
        }
        if (index > downProssIndex && downFileIndex < downFiles.size()) {
            downProssIndex = index; // 刷新进度
            DevFileInfo file = downFiles.get(downFileIndex);//请求是包含多个文件的获取其中一个文件
            //第一个文件下载的时候带入偏移值，才能得到一个正确的当前时间历史信息
            long offset = 0;
            if (downFileIndex == 0) {
                offset = fistDownOffset;
                downedFileDuration = (long) ((file.endTime - file.startTime) / file.compressRaito) - offset / 1000;
            }

            if (curTime / 1000 >= downedFileDuration) {
                downedFileDuration += (long) ((file.endTime - file.startTime) / file.compressRaito);
                downFileIndex++;
                downFilePross = index;
                if (downFileIndex < downFiles.size()) { //后面文件变化需要重新加载数据
                    file = downFiles.get(downFileIndex);
                    AnalysisSrDataDowning(file.name);
                }
            }
            long sportIndex = offset / size + (downProssIndex - downFilePross);
            sportHandlerView.upDataSrView((int) sportIndex);
        }
    }

    /**
     * Blinks the download indicator. Every 500 ms the counter goes from -1 to 0 (shown) or from 0
     * to 1 (hidden and reset to -1), a one-second cycle.
     */
    private void updateDownFlag() {
        uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_DOWN_FLAG, 500);
        downCount++;
        if (downCount >= 1) {
            downStateImg.setVisibility(View.GONE);
            downCount = -1;
        } else {
            downStateImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses SR data for the next file in the background into the device's track cache; compressed
     * files, or a download already marked compressed, give null and hide the overlay.
     */
    private void AnalysisSrDataDowning(final String query) {
        new VTask<Object, Object>() {
            @Override
            protected Object doBackground(Object param) {
                String fileName = FileUtils.getFileName(query);
                float compressRaito = PlaybackFileInfo.getCompressRaitoByName(fileName);
                if (compressRaito == 1.0f && !downFileHasCompress) { //非压缩文件，下载的是压缩文件不需要重新解析数据
                    return sportHandlerMgr.AnalysisSrData(query, StorageMgr.CACHE_PATH_TRACK
                            + FileUtils.forceTrimFileName(mdev.bssid), false);
                }
                return null;
            }

            @Override
            protected void doPost(Object result) {
                VLog.v(TAG, "AnalysisSrDataDowning --> " + (null != result));
                if (null != result) {
                    SR_S_FEATURE_INFO info = (SR_S_FEATURE_INFO) result;
                    sportHandlerView.setSrData(info, 0);
                    sportHandlerMgr.setHasSprotData(true);
                    sportHandlerView.setVisibility(View.VISIBLE);
                    srToggleBtn.setVisibility(View.VISIBLE);
                } else {
                    sportHandlerMgr.setHasSprotData(false);
                    sportHandlerView.setVisibility(View.GONE);
                    srToggleBtn.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Clears every download counter, progress display and loop message, so a new playback or cut
     * starts from zero; maxDuration goes back to the current limit.
     */
    private void initData() {
        VLog.v(TAG, "reset data");
        maxDuration = ALLOW_DOWNMAX;
        downFileMaxLenth = 0;
        downedFileLenth = 0;
        downedFileLenthLast = 0;
        downePercent = 0;
        downTimeLenth = 0;
        downCount = 0;
        updateDownProgressBarCurValue(0);
        updateDownSecondProgressBarValue(true);
        downStateImg.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(CMD_UPDATE_BACK_PROGRESS);
        uiHandler.removeMessages(CMD_UPDATE_LOCAL_PROGRESS);
        uiHandler.removeMessages(CMD_UPDATE_DOWN_INFO);
        uiHandler.removeMessages(CMD_UPDATE_DOWN_MINI_DATA);
        uiHandler.removeMessages(CMD_UPDATE_DOWN_FLAG);
        findDownTime = 0;
        downFiles.clear();
        downFileIndex = 0;
        downProssIndex = 0;
        fistDownOffset = 0;
        downedFileDuration = 0;
        downFilePross = 0;
    }

    /**
     * States of the cut view; updateView gives a layout to the first four.
     */
    public enum OperatState {
        hide, // 正常播放视频状态
        playback, // 没下载文件，但现正在播放剪切视频，提示已播放多少时间。
        downing, // 正在下载剪切视频
        downed, // 已下载剪切视频
        error, cancel
    }

}
