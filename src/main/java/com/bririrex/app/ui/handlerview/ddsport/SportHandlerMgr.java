package com.bririrex.app.ui.handlerview.ddsport;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.video.VideoOperateListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the sport data of a playing video in a {@link SportHandlerView} in step with the player,
 * and makes the watermark pictures that {@link VideoOperateService} draws over a video when it
 * writes a sport copy. The data comes from the video's sport file (startAnlyData), from the
 * camera's GPS track over the recording's time (AnalysisSrDataPreview), or point by point while a
 * clip plays or downloads (updateCropVideoNormal, which also collects the points for the clip's
 * own sport file).
 */
public class SportHandlerMgr {
    private static final String TAG = "SportHandlerMgr";

    private final SportHandlerView previewView;
    private final SportHandlerView waterView;
    private final AbsMediaPlayerLib player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GpsRmcInfo> downPoints = new ArrayList<GpsRmcInfo>();
    private volatile SR_S_FEATURE_INFO sportInfo;
    private int refreshCount = 1;
    private int sportType;
    private long duration;
    private boolean hasSportData;
    private boolean isShow = true;
    private boolean isPreviewing;
    private boolean keepQuality;
    private boolean lanspace;
    private volatile boolean isCreateBitmap;
    private int lastIndex = -1;
    private VideoOperateService videoMgr;
    private VideoOperateListener operateListener;
    private Bitmap waterBitmap;

    private final Runnable previewTick = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing || sportInfo == null) {
                return;
            }
            int index = (int) (player.getCurTime() / (1000 / refreshCount));
            if (index != lastIndex) {
                lastIndex = index;
                previewView.upDataSrView(index);
            }
            handler.postDelayed(this, 1000 / refreshCount);
        }
    };

    public SportHandlerMgr(SportHandlerView previewView, SportHandlerView waterView, AbsMediaPlayerLib player) {
        this.previewView = previewView;
        this.waterView = waterView;
        this.player = player;
    }

    /**
     * Reads the video's sport file (sportPath, or the one found for the video) in the background.
     * callback gets whether data was found and answers whether the data is to be shown.
     */
    public void startAnlyData(final String videoPath, final String sportPath, long duration, final VCallBack callback) {
        if (duration > 0) {
            this.duration = duration;
        }
        new VRunnable("sport_anly") {
            @Override
            public void vrun() {
                File file = sportPath != null ? new File(sportPath) : SportHandHelper.findSportFile(videoPath);
                SR_S_FEATURE_INFO info = null;
                if (file != null && file.isFile()) {
                    info = SportHandHelper.toFeatureInfo(SportHandHelper.readPoints(file), 0, 0);
                }
                onAnalysed(info, callback);
            }
        }.start();
    }

    /** startAnlyData for a network video and the sport file downloaded with it. */
    public void startPlaySportVideo(String videoName, String sportPath, long duration, VCallBack callback) {
        startAnlyData(videoName, sportPath, duration, callback);
    }

    /**
     * Takes the data of the recording at url from the camera's GPS track in the background (see
     * AnalysisSrData); createTime, when given, is the time of the first sample shown.
     */
    public void AnalysisSrDataPreview(final Device dev, final String url, final long createTime, final boolean isSave,
            final VCallBack callback) {
        new VRunnable("sport_sr_preview") {
            @Override
            public void vrun() {
                SR_S_FEATURE_INFO info = AnalysisSrData(url, StorageMgr.CACHE_PATH_TRACK + FileUtils.forceTrimFileName(dev.bssid), isSave);
                if (info != null && createTime > 0) {
                    previewView.setCreateTime(createTime);
                }
                onAnalysed(info, callback);
            }
        }.start();
    }

    /**
     * The samples of the camera's track files in trackDir over the time of the recording query
     * (start from its name, length from setDuration or the file, else one track span). isSave
     * keeps them as the video's "sr_" sport file. Null when the tracks have no point in it.
     */
    public SR_S_FEATURE_INFO AnalysisSrData(String query, String trackDir, boolean isSave) {
        long start = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(query));
        long length = duration > 0 ? duration : VideoOperateService.getVideoDuration(query);
        int seconds = length > 0 ? (int) (length / 1000) + 1 : 60;
        List<GpsRmcInfo> points = new ArrayList<GpsRmcInfo>();
        File[] files = new File(trackDir).listFiles();
        if (files != null) {
            for (File file : files) {
                for (GpsRmcInfo info : SportHandHelper.readPoints(file)) {
                    if (info.time >= start - 5000 && info.time <= start + seconds * 1000L) {
                        points.add(info);
                    }
                }
            }
        }
        java.util.Collections.sort(points, new java.util.Comparator<GpsRmcInfo>() {
            @Override
            public int compare(GpsRmcInfo a, GpsRmcInfo b) {
                return Long.compare(a.time, b.time);
            }
        });
        SR_S_FEATURE_INFO info = SportHandHelper.toFeatureInfo(points, start, seconds);
        if (info != null && isSave) {
            SportHandHelper.writePoints(sportFilePath(SportUtils.NAME_SR, query), points);
        }
        VLog.v(TAG, "AnalysisSrData " + query + " points:" + points.size());
        return info;
    }

    private void onAnalysed(final SR_S_FEATURE_INFO info, final VCallBack callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sportInfo = info;
                hasSportData = info != null;
                if (hasSportData) {
                    previewView.setRefreshCount(refreshCount);
                    previewView.setSrData(info, 0);
                    if (waterView != null) {
                        waterView.setRefreshCount(refreshCount);
                        waterView.setSrData(info, 0);
                    }
                }
                Object show = callback.callBack(hasSportData);
                isShow = hasSportData && show instanceof Boolean && (Boolean) show;
                previewView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                startPreview();
            }
        });
    }

    private void startPreview() {
        handler.removeCallbacks(previewTick);
        isPreviewing = isShow && hasSportData && player != null;
        lastIndex = -1;
        if (isPreviewing) {
            handler.post(previewTick);
        }
    }

    /** Forgets the data; createTime is the time of the clip shown next. */
    public void clearData(long createTime) {
        handler.removeCallbacks(previewTick);
        isPreviewing = false;
        sportInfo = null;
        previewView.clear();
        previewView.setCreateTime(createTime);
    }

    public void setNeedShowTotal(boolean show) {
        previewView.setShowTotal(show);
    }

    public void setNeedShowTrack(boolean show) {
        previewView.setShowTrack(show);
    }

    /** 0: GPS/G-sensor points of the camera, 1: SR data of the recording. */
    public void setSportType(int sportType) {
        this.sportType = sportType;
    }

    /** Samples per second. */
    public void setRefreshCount(int refreshCount) {
        this.refreshCount = Math.max(1, refreshCount);
        previewView.setRefreshCount(this.refreshCount);
    }

    /** Length of the clip, ms. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHasSprotData(boolean hasSportData) {
        this.hasSportData = hasSportData;
    }

    /** Stops following the player. */
    public void setStopPreview() {
        handler.removeCallbacks(previewTick);
        isPreviewing = false;
    }

    /** The player starts over: follows it again from its current place. */
    public void reSetPlayProgress() {
        startPreview();
    }

    /** Shows the clip's last sample. */
    public void refreshEndIndex() {
        if (sportInfo != null) {
            previewView.upDataSrView(sportInfo.duration * refreshCount - 1);
        }
    }

    /** Turns the shown data on or off; returns whether it is on now. */
    public boolean previewSwitchShow() {
        isShow = !isShow;
        previewView.setVisibility(isShow && (hasSportData || sportType == 0) ? View.VISIBLE : View.GONE);
        if (sportInfo != null) {
            startPreview();
        }
        return isShow;
    }

    /**
     * Shows a single point of the camera's track; while downloading (isDowning) the point is also
     * kept for the clip's sport file.
     */
    public void updateCropVideoNormal(final GpsRmcInfo info, boolean isDowning) {
        if (info == null) {
            return;
        }
        if (isDowning) {
            synchronized (downPoints) {
                downPoints.add(info);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                previewView.showPoint(info);
            }
        });
    }

    /** Drops the points kept from the download. */
    public void deleteTempSportFile() {
        synchronized (downPoints) {
            downPoints.clear();
        }
    }

    /** Writes the points kept from the download as the "normal_" sport file of the saved clip. */
    public void saveNomalSportDate(String localUrl) {
        List<GpsRmcInfo> points;
        synchronized (downPoints) {
            points = new ArrayList<GpsRmcInfo>(downPoints);
            downPoints.clear();
        }
        if (!points.isEmpty()) {
            SportHandHelper.writePoints(sportFilePath(SportUtils.NAME_NORMAL, localUrl), points);
        }
    }

    /** Keeps a downloaded sport file as the sport file of the network video saved from videoPath. */
    public void saveSportFile(String downSportPath, String videoPath) {
        String name = SportHandHelper.getNetWorkVideoPath(videoPath, downSportPath);
        FileUtils.copyFile(downSportPath, sportFilePath(SportUtils.NAME_NORMAL, name), true);
    }

    private static String sportFilePath(String prefix, String video) {
        return StorageMgr.getExtTrackSportDir() + prefix + SportUtils.getVideoNameNoExByPath(video) + SportUtils.NAME_SUFFIX;
    }

    public void setVideoMgr(VideoOperateService videoMgr) {
        this.videoMgr = videoMgr;
        if (isCreateBitmap && waterBitmap != null) {
            videoMgr.setAddOverlayBitmap(waterBitmap);
        }
    }

    /** Told when the watermark picture cannot be made. */
    public void setVideoOperateListener(VideoOperateListener listener) {
        this.operateListener = listener;
    }

    /** The copy keeps the video's size: the watermark is made at the picture's full size. */
    public void setKeepQuality(boolean keepQuality) {
        this.keepQuality = keepQuality;
    }

    /** The watermark is laid out for a landscape picture. */
    public void setLanspace(boolean lanspace) {
        this.lanspace = lanspace;
    }

    /**
     * Makes the first watermark picture and then calls callback, which starts writing the copy.
     * Without sport data no watermark is made.
     */
    public void joinWaterBitmap(VCallBack callback) {
        isCreateBitmap = hasSportData && sportInfo != null;
        if (isCreateBitmap) {
            waterBitmap = makeWaterBitmap(0);
            if (waterBitmap == null) {
                isCreateBitmap = false;
                if (operateListener != null) {
                    operateListener.onError("makebitmap_view_error");
                }
                return;
            }
            if (videoMgr != null) {
                videoMgr.setAddOverlayBitmap(waterBitmap);
            }
        }
        callback.callBack(isCreateBitmap);
    }

    /** Moves the watermark to the place written now (curPos of maxValue ms). */
    public void updataWaterBimap(long curPos, long maxValue) {
        if (!isCreateBitmap || videoMgr == null) {
            return;
        }
        int index = (int) (Math.min(curPos, maxValue) / (1000 / refreshCount));
        Bitmap bitmap = makeWaterBitmap(index);
        if (bitmap != null) {
            waterBitmap = bitmap;
            videoMgr.setAddOverlayBitmap(bitmap);
        }
    }

    public void stopCreateBitmap() {
        isCreateBitmap = false;
        waterBitmap = null;
    }

    private Bitmap makeWaterBitmap(int index) {
        SportHandlerView view = waterView != null ? waterView : previewView;
        int w = view.getWidth();
        int h = view.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (lanspace && h > w) {
            int t = w;
            w = h;
            h = t;
        }
        if (keepQuality && player != null && player.getVideoWidth() > 0) {
            w = player.getVideoWidth();
            h = player.getVideoHeight();
        }
        return view.makeBitmap(index, w, h);
    }

    public void onDestry() {
        setStopPreview();
        stopCreateBitmap();
        handler.removeCallbacksAndMessages(null);
    }
}
