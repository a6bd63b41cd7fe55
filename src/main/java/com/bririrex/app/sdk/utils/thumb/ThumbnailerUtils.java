package com.bririrex.app.sdk.utils.thumb;

import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the missing thumbnails of local videos on a background thread: a 160x90 picture taken 3 s
 * into each video, saved at the video's cacheImgUrl (set to its thumb path when empty). The album
 * stops it while a video plays or is selected and makes a new one afterwards.
 */
public class ThumbnailerUtils {
    private static final String TAG = "ThumbnailerUtils";
    private static final String THUMB_SIZE = "160x90";
    private static final float THUMB_TIME_SEC = 3f;

    private final List<VVideo> videos;
    private final VCallBack thumbDone;
    private volatile boolean stopped = false;
    private VRunnable task;

    /**
     * @param thumbDone told each video whose thumbnail was made (may be null)
     */
    public ThumbnailerUtils(List<VVideo> videos, VCallBack thumbDone) {
        this.videos = new ArrayList<VVideo>(videos);
        this.thumbDone = thumbDone;
    }

    public synchronized void start() {
        if (task != null) {
            return;
        }
        task = new VRunnable("thumbnailer") {
            @Override
            public void vrun() {
                for (VVideo video : videos) {
                    if (stopped) {
                        return;
                    }
                    if (StringUtils.isEmpty(video.cacheImgUrl)) {
                        video.cacheImgUrl = video.createThumbPath(true);
                    }
                    if (new File(video.cacheImgUrl).exists() || !new File(video.localUrl).exists()) {
                        continue;
                    }
                    int rst = VideoOperateService.extractImgFromVideo(video.localUrl, video.cacheImgUrl, THUMB_SIZE, THUMB_TIME_SEC);
                    VLog.v(TAG, "thumb of " + video.localUrl + " rst=" + rst);
                    if (rst == 0 && thumbDone != null && !stopped) {
                        thumbDone.callBack(video);
                    }
                }
            }
        };
        task.start();
    }

    /** The video being worked on is finished; no further one is started. */
    public void stop() {
        stopped = true;
    }
}
