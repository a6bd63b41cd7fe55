/*
 * Keeps local trip stories in LocResFragDao, one per saved track. instance() builds the shared
 * service on demand and runs preInit, init and initData in that order before publishing it, so the
 * DAO exists before any query. addTrackStory stores the story first. It then tags the device
 * album's images whose time falls within the track span with the new story id, and finally
 * notifies listeners.
 */
package com.bririrex.app.sdk.bz.paiyouq.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocResFragDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 本地路书(行程故事)：每段保存的行车轨迹成为一个本地故事(LocResFragDao)，行程中拍下的照片归入该故事。
 * 新故事保存后发送1052674(obj为该故事)。
 */
public class LocalStoryService extends AbsService {
    private static final String TAG = "LocalStoryService";
    /**
     * Bound to the app context it was built with; instance() replaces it when AppLib's context
     * object changes.
     */
    private static LocalStoryService instance;

    private LocResFragDao fragDao;

    public LocalStoryService(Context context) {
        super(context);
    }

    /**
     * The shared service, made and set up on first use, and made again when the engine has been
     * started with another context.
     */
    public static synchronized LocalStoryService instance() {
        // The contexts are compared by reference, so any new app context object causes a rebuild.
        if (instance == null || instance.context != AppLib.getInstance().appContext) {
            LocalStoryService service = new LocalStoryService(AppLib.getInstance().appContext);
            service.preInit();
            service.init();
            service.initData();
            instance = service;
        }
        return instance;
    }

    @Override
    public void preInit() {
        fragDao = new LocResFragDao(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    /**
     * 最近一次行程(带轨迹且未删除的最新故事)，没有时为null
     */
    public Resfrag getLastResFrags() {
        // Returns the first match in the order queryAll gives; fragments without a track, or
        // marked deleted, are skipped.
        for (Resfrag frag : fragDao.queryAll()) {
            if (!frag.isDeleted && frag.track != null) {
                return frag;
            }
        }
        return null;
    }

    /**
     * Makes a story of a saved track: titled with its start time, located at its start, dated
     * when it started. The device's photos taken during the track are put in the story.
     */
    public Resfrag addTrackStory(Device dev, MotionTrack track) {
        Resfrag frag = new Resfrag();
        // The title has minute precision, so two tracks started in the same minute get the same
        // title.
        frag.title = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(track.createTime);
        frag.des = "";
        frag.location = track.getLocationAll(true);
        frag.commitDate = track.createTime;
        frag.track = track;
        // The image loop below copies frag.id, so this insert runs before it.
        fragDao.insert(frag);
        // Image linking is skipped when there is no device or no local resource manager; the story
        // is still stored and announced.
        if (dev != null && AppLib.getInstance().localResMgr != null) {
            // totalTime is in seconds and createTime in milliseconds, so the seconds are scaled by
            // 1000. Example: a start of 10000 ms with 60 s gives an end of 70000 ms.
            long end = track.createTime + track.totalTime * 1000;
            for (VImage image : AppLib.getInstance().localResMgr.imageDao.queryAllByAlbumId(VAlbum.getIdByDevice(dev), true)) {
                // Both bounds are inclusive, so a photo taken exactly at the start or the end is
                // included.
                if (image.createTime >= track.createTime && image.createTime <= end) {
                    // The long id is narrowed to int to fit storyId.
                    image.storyId = (int) frag.id;
                    AppLib.getInstance().localResMgr.imageDao.update(image);
                }
            }
        }
        VLog.i(TAG, "story added " + frag.id + " track " + track.id);
        // Sent after the insert and the image updates, so a listener sees the story with its
        // images already linked.
        notifyMessage(1052674, frag);
        return frag;
    }
}
