package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.map.modle.OverlayFactory;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.modle.VLatLngBounds;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.widget.VMapView;
import com.fennera.peksunny.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.List;

/**
 * One track of the story in "extra_resfrag": its statistics, and its route drawn on the map with
 * its start and end marked and the camera on the route's bounds.
 */
public class TraceDetailActivity extends AbsActionbarActivity {
    private AbsMapAdapter mapCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list_item);
        Resfrag resfrag = getIntent().getParcelableExtra("extra_resfrag");
        final MotionTrack track = resfrag.track;
        getSupportActionBar().setTitle(resfrag.title);
        ((TextView) findViewById(R.id.avg_rate_text)).setText(MapUtils.formatSpeed(track.avgSpeed));
        ((TextView) findViewById(R.id.total_run_text)).setText(TimeUtils.formatDurationTime(track.totalTime * 1000L));
        ((TextView) findViewById(R.id.total_odograph_text)).setText(MapUtils.formatMileage(track.totalMileage));
        ((TextView) findViewById(R.id.track_create_date)).setText(TimeUtils.formatSocailDateTime(this, resfrag.commitDate));
        ((TextView) findViewById(R.id.create_loc)).setText(resfrag.location);
        mapCtrl = ((VMapView) findViewById(R.id.map_view)).getAdapter();
        if (StringUtils.isEmpty(track.gpsDataPath)) {
            return;
        }
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<VLatLng>>() {
            @Override
            protected List<VLatLng> doInBackground(Object... params) {
                return MapUtils.getLatlngs(new File(track.gpsDataPath));
            }

            @Override
            protected void onPostExecute(List<VLatLng> latlngs) {
                // A line needs two points; longer tracks are capped as in the track list.
                if (latlngs == null || latlngs.size() < 2) {
                    return;
                }
                if (latlngs.size() >= 10000) {
                    latlngs = latlngs.subList(0, 9999);
                }
                VLatLngBounds bounds = new VLatLngBounds();
                for (VLatLng latlng : latlngs) {
                    bounds.putLagLng(latlng);
                }
                List<LatLng> points = MapUtils.getGGLatlng(latlngs);
                mapCtrl.addOverlay(new PolylineOptions().width(OverlayFactory.TRACK_WIDTH).color(OverlayFactory.getTrackColor())
                        .addAll(points));
                mapCtrl.addOverlay(new MarkerOptions().position(points.get(0))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_marker_start)));
                mapCtrl.addOverlay(new MarkerOptions().position(points.get(points.size() - 1))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_marker_end)));
                View mapView = mapCtrl.getMapView();
                mapCtrl.moveCameraToLocation(bounds.getCenter(), bounds.zoomLevel(mapView.getWidth(), mapView.getHeight(), bounds), 1);
            }
        });
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
