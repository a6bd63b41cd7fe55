/*
 * Draws missing thumbnail images for motion tracks and records their paths. onResume registers for
 * message 721153 and scans every stored track on a background VRunnable. Each such message starts
 * another VRunnable for that one track. generate is synchronized with onLowMemory; it reads the
 * track's points, scales them into a 240-pixel square and saves the drawing under a path derived
 * from the track's data path. onPause unregisters, and onDestroy also frees the shared bitmap.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocTrackDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.util.List;

/**
 * 行车轨迹缩略图生成：界面显示期间为没有缩略图的本地轨迹画出轨迹线(PNG，存在轨迹的缩略图目录)，
 * 并把路径写入轨迹记录的thumbUrl。新保存的轨迹(消息721153)随到随画。
 */
public class TrackThumbGenerateView implements IMsgObserver {
    private static final String TAG = "TrackThumbGenerateView";
    private static final int THUMB_SIZE = 240;
    private static final int PADDING = 16;
    private final LocTrackDao trackDao;
    /**
     * One bitmap is shared by every generate call and reused from track to track; because both
     * methods are synchronized, onLowMemory cannot recycle it while a drawing is in progress.
     */
    private Bitmap thumbBmp;

    public TrackThumbGenerateView(Activity activity) {
        trackDao = new LocTrackDao(activity);
    }

    public void onResume() {
        // Registering before the scan starts means a track saved during the scan still arrives as
        // a message.
        AppLib.getInstance().trackMgr.register(721153, this);
        new VRunnable("track_thumb_generate") {
            @Override
            public void vrun() {
                for (MotionTrack track : trackDao.queryAll()) {
                    generate(track);
                }
            }
        }.start();
    }

    public void onPause() {
        AppLib.getInstance().trackMgr.unRegister(721153, this);
    }

    /** 释放绘制用的位图，下次生成时重建 */
    public synchronized void onLowMemory() {
        if (thumbBmp != null) {
            thumbBmp.recycle();
            thumbBmp = null;
        }
    }

    public void onDestroy() {
        onPause();
        onLowMemory();
    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        if (msgId == 721153 && obj instanceof GpsTrack) {
            // Only the track id is taken here; the worker reads the track again from the DAO and
            // skips it when it is missing.
            final int trackId = ((GpsTrack) obj).motionTrackId;
            new VRunnable("track_thumb_generate_one") {
                @Override
                public void vrun() {
                    MotionTrack track = trackDao.queryById(trackId);
                    if (track != null) {
                        generate(track);
                    }
                }
            }.start();
        }
        return false;
    }

    /** 缩略图已存在或轨迹点少于2个时不画 */
    private synchronized void generate(MotionTrack track) {
        // Skips tracks without a data path, and tracks whose recorded thumbnail file still exists;
        // a recorded path whose file has been deleted gets drawn again.
        if (StringUtils.isEmpty(track.gpsDataPath)
                || (!StringUtils.isEmpty(track.thumbUrl) && new File(track.thumbUrl).exists())) {
            return;
        }
        List<VLatLng> points = MapUtils.getLatlngs(new File(track.gpsDataPath));
        if (points == null || points.size() < 2) {
            return;
        }
        // The bounds start at the opposite extremes of valid latitude and longitude, so the first
        // point sets all four.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (VLatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        // 经纬度按同一比例缩放，轨迹居中
        double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 1e-6);
        float scale = (float) ((THUMB_SIZE - 2 * PADDING) / span);
        float offX = (float) (THUMB_SIZE - (maxLng - minLng) * scale) / 2;
        float offY = (float) (THUMB_SIZE - (maxLat - minLat) * scale) / 2;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = offX + (float) ((points.get(i).longitude - minLng) * scale);
            // The y axis is flipped so north is up: a larger latitude gives a smaller y on the
            // canvas.
            float y = THUMB_SIZE - offY - (float) ((points.get(i).latitude - minLat) * scale);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (thumbBmp == null) {
            // Created lazily, and created again after onLowMemory has recycled it.
            thumbBmp = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(thumbBmp);
        // Filled white each time because the reused bitmap still holds the previous track's
        // drawing.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.rgb(0x18, 0x8A, 0xE2));
        canvas.drawPath(path, paint);
        // The file name is the data file's name without its extension plus .png; for example, a
        // data file trip1.gpx gives trip1.png in the directory that StorageMgr derives.
        String thumbPath = StorageMgr.getThumbPathByGpsDataPath(track.gpsDataPath)
                + FileUtils.getFileNameNoEx(FileUtils.getFileName(track.gpsDataPath)) + ".png";
        // thumbUrl is written to the DAO only when the image was saved, so a track whose save
        // failed is tried again on the next scan.
        if (FileUtils.saveBitmapToFile(thumbBmp, 1, thumbPath)) {
            track.thumbUrl = thumbPath;
            trackDao.update(track);
            VLog.v(TAG, "track thumb generated: " + thumbPath);
        }
    }
}
