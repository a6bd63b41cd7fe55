/*
 * Drives the on-screen controls for a video played in a NetworkPlayerActivity. It loops the video
 * when the end is reached and keeps the seek bar and time labels in step with the player. It
 * toggles the sport-data overlay held in the inherited sportHandlerMgr and saves the current video
 * into the download folder. To save, it first copies a cached file named by the MD5 hash of the
 * URL, and otherwise opens a progress dialog that downloads the file from the network.
 * setDownSportPath should run before setSportHandlerMgr, because the latter passes the stored
 * duration to startPlaySportVideo.
 */
package com.bririrex.app.ui.player;

import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandHelper;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.CaptureProgressDlg;

import java.io.File;
import java.text.MessageFormat;

public class NetworkMediaCtrller extends VMediaController {
    private static final String TAG = "NetworkMediaCtrller";
    private TextView durTextView;
    private ImageView sportView;
    private View downView;

    /**
     * Sport data path set by setDownSportPath; when it is non-null, the download click also saves
     * that sport file and uses it to build the saved video's name.
     */
    private String downSportPath;
    private long duration;
    /**
     * Last show state returned by previewSwitchShow; it picks the sport button icon and is handed
     * back to the sport handler through the callback in setSportHandlerMgr.
     */
    public boolean isSROpen = false;

    public NetworkMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib player, View fullScrn) {
        super(activity, player, fullScrn);
    }

    /**
     * Re-reads the activity's current video path, stores it in videoPath and restarts playback of
     * it; called on end-of-stream so the video loops.
     */
    private void cyclePlay() {
        String url = ((NetworkPlayerActivity)activity).getVideoPath();
        playAnotherUri(videoPath = url);
    }

    private void playAnotherUri(String url) {
        VLog.v(TAG, "play another url.");
        if (mpLib.isPlaying())
            mpLib.stop();
        try {
            if (url.startsWith("file://"))
                mpLib.setMediaPath(url, getPlayback(), false);
            else {
                // Uses the same cache name scheme as the download click, which copies this file
                // instead of downloading when it exists.
                File cacheF = new File(StorageMgr.CACHE_VIDEO_FILE + StringUtils.md5hash(url));
                if (cacheF.exists())
                    mpLib.setMediaPath(VVideo.makeFileUrl(cacheF.getAbsolutePath()), 2);
                else
                    mpLib.setMediaPath(((NetworkPlayerActivity)activity).getPlayIngVideoPath(), 1);
            }
        } catch (UnsupportPlayerException e1) {
            VLog.e(TAG, e1);
        }
        updateVideoTitle(url);
    }
    
    /**
     * Records one community-download count; it is called only from the dialog's download-finished
     * listener.
     */
    private void statisticsDownVideo(){
        StatisticCountInfo countInfo = new StatisticCountInfo(
                StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_DOWNLOAD_VIDEO);
        AppLib.getInstance().statisticMgr.addStatisticEvent(countInfo);
    }
    
    @Override
    public void destroy() {
        super.destroy();
        if (sportHandlerMgr != null)
            sportHandlerMgr.onDestry();
    }
    
    @Override
    public void initControllerViewExt() {
        // Every view is looked up in mOsdRoot here; scheduleOsdRefresh, onClick and the sport
        // callback dereference these fields, so this must run first.
        curTimeTextView = (TextView) mOsdRoot.findViewById(R.id.time_current);
        durTextView = (TextView) mOsdRoot.findViewById(R.id.time_total);
        sportView = (ImageView) mOsdRoot.findViewById(R.id.sport_data_switch);
        downView = mOsdRoot.findViewById(R.id.title_download);
        downView.setOnClickListener(this);
        sportView.setOnClickListener(this);
        fullAdaterImg = (ImageView) mOsdRoot.findViewById(R.id.full_srceen_adater_img);
        fullAdaterImg.setOnClickListener(this);
    }
    
    @Override
    protected void handleExtraMessage(Message msg) {
        switch (msg.what) {
            case AbsMediaPlayerLib.EVENT_END_REACHED:
                // Restarts the loop first, then forces the seek bar to its maximum and the
                // current-time label to the total, so the UI shows the finished state before the
                // new pass starts refreshing.
                cyclePlay();
                seekBar.setProgress(seekBar.getMax());
                curTimeTextView.setText(durTextView.getText());
                if(sportHandlerMgr != null){
                    sportHandlerMgr.refreshEndIndex();
                    sportHandlerMgr.reSetPlayProgress();
                }
                break;
        }
    }

    @Override
    protected void scheduleOsdRefresh(boolean fullProgress) {
        super.scheduleOsdRefresh(fullProgress);
        // While the user drags the seek bar, the labels and bar are left alone so the refresh does
        // not fight the drag.
        if (isSeeking)
            return;
        setProgressTime(durTextView, mpLib.getTotalTime(), 1);
        if (mpLib.getTotalTime() != seekBar.getMax())
            seekBar.setMax((int) mpLib.getTotalTime());

        long curTime = mpLib.getCurTime();
        // Clamps the position so the label never passes the total, e.g. total 60000 and current
        // 60040 displays 60000.
        if (curTime > mpLib.getTotalTime())
            curTime = mpLib.getTotalTime();
        setProgressTime(curTimeTextView, curTime, 1);
        seekBar.setProgress((int) curTime);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.sport_data_switch:
                if(sportHandlerMgr != null) {
                    // previewSwitchShow returns the new show state, and the icon is chosen to
                    // match it.
                    isSROpen = sportHandlerMgr.previewSwitchShow();
                    sportView.setImageResource(isSROpen ? R.drawable.btn_player_sr_review_open : R.drawable.btn_player_sr_review_close);
                }
                break;
            case R.id.title_download:
                // The target is the trunk path plus a name built from the video path and the sport
                // path; the cache file uses the same MD5 naming as playAnotherUri.
                File localFile = new File(StorageMgr.CACHE_VIDEO_FILE + StringUtils.md5hash(videoPath));
                String name = SportHandHelper.getNetWorkVideoPath(videoPath, downSportPath);
                String downVPath = StorageMgr.getTrunkPath(null, 1) + name;

                File downDownVideo = new File(downVPath);
                // An existing target stops the click here, so neither the sport file nor the video
                // is saved again.
                if (downDownVideo.exists()) {
                    VToast.makeLong(activity.getString(R.string.download_msg_video_lock_already_down));
                    return;
                }
                if(downSportPath != null)
                    sportHandlerMgr.saveSportFile(downSportPath, videoPath);

                // A cached copy is copied and registered with localResMgr; a failed copy only
                // shows an error toast.
                if (localFile.exists()) {
                    if (FileUtils.copyFile(localFile.getAbsolutePath(), downVPath)) {
                        AppLib.getInstance().localResMgr.saveDownFile(new File(downVPath), true, null);
                        VToast.makeLong(String.format(activity.getString(R.string.download_msg_down_success), name));
                    } else
                        VToast.makeLong(MessageFormat.format(activity.getString(R.string.down_remote_file_failed), name));
                } else {  //网络文件需要从网络下载
                    downloadCaptureVideo(videoPath, name);
                }
                break;
        }
    }
    
    public void setDownSportPath(String sportPath, long duration){
        this.downSportPath = sportPath;
        this.duration = duration;
    }

    @Override
    public void setLandspaceOrVertical(boolean isFullScreen) {
        // If exitOsd returns true, the activity finishes at once; otherwise the callback finishes
        // it after hiding, but only when passed true. Both paths set result 102.
        if (exitOsd(true, new VCallBack() {
            @Override
            public Object callBack(Object param) {
                if ((Boolean) param) {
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

    public void setSportHandlerMgr(SportHandlerMgr sportHandlerMgr, String videoName) {
        this.sportHandlerMgr = sportHandlerMgr;
        // The callback shows or hides the sport button according to its Boolean argument and
        // returns the current isSROpen to the handler.
        sportHandlerMgr.startPlaySportVideo(videoName, null, duration,new com.bririrex.app.sdk.utils.VCallBack() {
            @Override
            public Object callBack(Object param) {
                if((Boolean)param)
                    sportView.setVisibility(View.VISIBLE);
                else
                    sportView.setVisibility(View.GONE);
                return isSROpen;
            }
        });
    }

    @Override
    public void showPre() {
        videoPath = ((NetworkPlayerActivity)activity).getVideoPath();
        // The download button is shown only for network URLs; videoPath is refreshed first so
        // onClick and cyclePlay use the current path.
        downView.setVisibility(StringUtils.isNetworkUrl(videoPath) ? View.VISIBLE : View.GONE);
        super.showPre();
    }

    /**
     * Sizes the dialog from the screen. In portrait it uses 93.6% of the width and 25% of the
     * height, e.g. 1080x1920 gives 1010x480. In landscape it uses 50% by 40%, e.g. 1920x1080 gives
     * 960x432.
     */
    protected void downloadCaptureVideo(final String fromUrl, final String fileName) {
        String capTitle = activity.getString(R.string.down_capture_progress_ing);
        DisplayMetrics dm = DisplayUtils.getDisplaySize(activity);
        CaptureProgressDlg pd = new CaptureProgressDlg(activity, 100, capTitle);
        if (dm.widthPixels < dm.heightPixels) {
            //手机竖屏状态
            int swidth = (int) (dm.widthPixels * 0.936);
            int sheight = (int) (dm.heightPixels * 0.25);
            pd.setViewLayoutParams(swidth, sheight);
        } else {
            //手机横屏状态
            int swidth = (int) (dm.widthPixels * 0.5);
            int sheight = (int) (dm.heightPixels * 0.4);
            pd.setViewLayoutParams(swidth, sheight);
        }
        pd.downedListener = new CaptureProgressDlg.CaptureDownedListener() {
            @Override
            public void downed(String filePath) {
                VToast.makeLong(String.format(activity.getString(R.string.download_msg_down_success), fileName));
                //统计下载抓拍视频次数
                statisticsDownVideo();
            }
        };
        pd.setMaxScale(100);
        // The download starts only while the activity is shown and not finishing, so no dialog
        // download begins on a closing screen.
        if (activity.isActivityShow() && !activity.isFinishing()) {
            String downVPath = StorageMgr.getTrunkPath(null, 1) + fileName;
            pd.setBandwidthMode(1);
            pd.startDownload(fromUrl, downVPath, true, null);
        }
    }
}
