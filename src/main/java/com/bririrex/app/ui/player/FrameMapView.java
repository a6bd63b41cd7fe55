/*
 * The map part of the player page: a track drawn from the played file, a live track extended point
 * by point from GPS data, camera moves to the current place, the time, and a viewer count. initMap
 * must run before any map call, because it fetches the adapter that every drawing and lifecycle
 * method forwards to. The file track is replaced on each setTrackByFile call, while the live line
 * is set by setTrackByLiveCache and then grown by the add methods. refreshShareData asks the cloud
 * service off the main thread and writes the result back on it.
 */
package com.bririrex.app.ui.player;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.google.android.gms.maps.model.Polyline;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.map.modle.OptionLine;
import com.bririrex.app.sdk.bz.map.modle.OverlayLine;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.VMapView;

import java.util.List;

/**
 * The map part of the player page (portrait, cameras with GPS): the track of the file being
 * played, the live track growing from the camera's GPS, the current place and time, and the
 * number of viewers while the camera is shared to the cloud.
 */
public class FrameMapView extends FrameLayout {

    private final VMapView mapView;
    private final TextView timeText, shareText;
    /**
     * Null until initMap, so updateLocation, line drawing and the lifecycle forwards all need
     * initMap first.
     */
    private AbsMapAdapter adapter;
    /**
     * trackLine is the played file's track; liveLine is the live track that addTrackLivePoint and
     * addTrackLiveData extend.
     */
    private OverlayLine trackLine, liveLine;
    private Activity activity;
    private VMediaController mediaCtrl;

    public FrameMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VViewInflate.inflate(context, R.layout.frame_map_view_lay, this);
        mapView = (VMapView) findViewById(R.id.frame_map);
        timeText = (TextView) findViewById(R.id.frame_map_time_text);
        shareText = (TextView) findViewById(R.id.frame_map_share_text);
    }

    public void initMap(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        // The adapter is taken from the inflated VMapView, so it belongs to this view's own map.
        adapter = mapView.getAdapter();
    }

    public void setmActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMediaCtrl(VMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void updateLocation(GpsRmcInfo info) {
        if (info == null) return;
        timeText.setText(TimeUtils.formatFull(info.time, false));
        VLatLng latLng = info.getLatLng();
        // The camera moves with duration 0. A fix without a position only updates the time.
        if (latLng != null) updateLocation(latLng, 0);
    }

    public void updateLocation(VLatLng latLng, int duration) {
        // Every move uses the fixed zoom level 16.
        adapter.moveCameraToLocation(latLng.getMapLatLng(), 16, duration);
    }

    public void setPlayTime(long time) {
        timeText.setText(TimeUtils.formatFull(time, false));
    }

    public void refreshGpsTrack(GpsTrack track) {
        // A null track leaves the shown time unchanged.
        if (track != null) timeText.setText(TimeUtils.formatFull(track.start, false));
    }

    /** Draws the track of the played file, replacing the one drawn before. */
    public void setTrackByFile(OptionLine optionLine, List<TrackPointData> events, boolean isLive) {
        // The old line is removed first, so at most one file track is on the map; a null option
        // just clears it.
        if (trackLine != null) trackLine.remove();
        trackLine = optionLine == null ? null : addLine(optionLine);
    }

    public OverlayLine getTrackLiveCache() {
        return liveLine;
    }

    public void setTrackByLiveCache(OptionLine optionLine, List<TrackPointData> events, boolean visible) {
        // Visibility is set on the option before drawing, so the live line can start hidden. Each
        // call assigns a new liveLine, and later points go to that one.
        liveLine = addLine(optionLine.visible(visible));
    }

    /** Draws the line on the map; the Google polyline is kept when the map makes one. */
    private OverlayLine addLine(OptionLine option) {
        // The adapter draws the Google form of the option first.
        Object line = adapter.addOverlay(option.getGoogle());
        // When that result is a Google Polyline, it is wrapped with the option's points so later
        // addPoint calls work on it. Otherwise the adapter's addOption builds the line.
        return line instanceof Polyline ? new OverlayLine<Polyline, Object>((Polyline) line, option.getPoints()) : adapter.addOption(option);
    }

    /** Adds a live GPS point to the live track; false while there is no live track to add to. */
    public boolean addTrackLivePoint(GpsRmcInfo point, boolean visible) {
        // False covers a missing live line, a null point, or a fix with no position, so the caller
        // knows nothing was drawn.
        if (liveLine == null || point == null || point.getLatLng() == null) return false;
        liveLine.addPoint(point.getLatLng());
        // Visibility is applied again with every point, so the latest flag wins.
        liveLine.setVisible(visible);
        return true;
    }

    public void addTrackLiveData(TrackPointData data, boolean visible) {
        // Without a live line the data is dropped with no result, unlike addTrackLivePoint.
        if (liveLine == null) return;
        liveLine.addPoint(new VLatLng(data.latitude, data.longitude, 0));
        liveLine.setVisible(visible);
    }

    public void setShareUserListVisibility(boolean visible) {
        shareText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Asks the cloud how many people watch the shared camera. */
    public void refreshShareData() {
        // The device is read once on the calling thread and kept final, so the background query
        // uses that same device.
        final Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (dev == null) return;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                // This runs off the main thread, so the network query does not block the UI.
                return AppLib.getInstance().vodService.queryTotalWatchedNum(dev.vodRelativeDev);
            }

            @Override
            protected void onPostExecute(Integer num) {
                // onPostExecute runs on the main thread, so the text can be set here. A count of
                // 12 is written through frame_share_watched, while a negative count leaves the old
                // text.
                if (num >= 0) shareText.setText(getContext().getString(R.string.frame_share_watched, num));
            }
        });
    }

    /**
     * The lifecycle forwards pass the screen's own calls to the map adapter, and each needs
     * initMap to have run.
     */
    public void resume() {
        adapter.onResume();
    }

    public void pause() {
        adapter.onPause();
    }

    public void destroy() {
        adapter.onDestroy();
    }

    public void onLowMemory() {
        adapter.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        adapter.onSaveInstanceState(outState);
    }
}
