/*
 * Shows the album's GPS-tagged pictures on a map, with a tappable thumbnail of the newest one.
 * refreshUI queries the image table on a background VRunnable, keeping finished downloads whose
 * latitude and longitude are both set. It posts the result to the view's thread, where showLocated
 * rebuilds locatedPaths and newestPos, redraws the markers and centres the camera. Tapping the
 * thumbnail opens the image pager over all located paths, starting at the newest one. The
 * lifecycle methods only forward to the map adapter, and the host must call them.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.map.modle.VMapStatus;
import com.bririrex.app.sdk.bz.map.view.BaiduMapAdapter;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.util.GlideUtils;
import com.bririrex.app.ui.widget.VMapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The album on the map: a marker at each picture that carries a GPS position; the map is moved to
 * the newest of them and its thumbnail shows over the map, which opens the located pictures full
 * screen.
 */
public class AlbumMapModeView extends FrameLayout implements View.OnClickListener {
    private final Activity activity;
    private final AbsMapAdapter mapAdapter;
    private final ImageView thumbView;
    private final ArrayList<String> locatedPaths = new ArrayList<String>();
    /**
     * Index of the newest picture within locatedPaths; it is not reset when a load finds nothing,
     * which is why onClick checks for an empty list first.
     */
    private int newestPos;

    public AlbumMapModeView(Activity activity, Bundle savedInstanceState) {
        super(activity);
        this.activity = activity;
        VMapView mapView = new VMapView(activity);
        mapAdapter = mapView.getAdapter();
        mapAdapter.initData(null);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        thumbView = new ImageView(activity);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbView.setOnClickListener(this);
        thumbView.setVisibility(View.GONE);
        // The thumbnail is a square a third of the screen width, centred over the map; for
        // example, a 1080 px wide screen gives a 360 px side.
        int side = getResources().getDisplayMetrics().widthPixels / 3;
        addView(thumbView, new LayoutParams(side, side, android.view.Gravity.CENTER));
    }

    /** Reads the located pictures of the album again and shows the newest. */
    public void refreshUI() {
        new VRunnable("album_map_load") {
            @Override
            public void vrun() {
                LocalResService resMgr = AppLib.getInstance().localResMgr;
                final List<VBaseFile> located = new ArrayList<VBaseFile>();
                for (VBaseFile file : resMgr.imageDao.queryAllExist()) {
                    // A picture counts as located only when its download has finished and neither
                    // coordinate equals the null marker that VBaseFile defines for it.
                    if (file.isDownFinish && !VBaseFile.NULL_LATITUDE.equals(file.latitude)
                            && !VBaseFile.NULL_LONGITUDE.equals(file.longitude)) {
                        located.add(file);
                    }
                }
                // View.post hands the result back to the UI thread, because showLocated touches
                // the map and the thumbnail view.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showLocated(located);
                    }
                });
            }
        }.start();
    }

    private void showLocated(List<VBaseFile> located) {
        locatedPaths.clear();
        VBaseFile newest = null;
        for (VBaseFile file : located) {
            locatedPaths.add(file.localUrl);
            // The comparison is strictly greater, so when createTime values tie, the first one in
            // query order stays newest; for example, times 5, 9, 9 give newestPos 1.
            if (newest == null || file.createTime > newest.createTime) {
                newest = file;
                newestPos = locatedPaths.size() - 1;
            }
        }
        // The old info window and markers are cleared before the empty check, so a load with no
        // located pictures leaves a bare map with the thumbnail hidden.
        mapAdapter.hideInfoWindow();
        mapAdapter.clearOverlay();
        thumbView.setVisibility(newest == null ? View.GONE : View.VISIBLE);
        if (newest == null) {
            return;
        }
        for (VBaseFile file : located) {
            // Each stored coordinate pair is read with VBaseFile.gpsType and converted to a Google
            // LatLng before a marker is added.
            mapAdapter.addOverlay(new MarkerOptions().position(new VLatLng(file.latitude, file.longitude, VBaseFile.gpsType).getGoogle()));
        }
        VLatLng latLng = new VLatLng(newest.latitude, newest.longitude, VBaseFile.gpsType);
        // The camera centres on the newest picture at the Baidu adapter's default zoom level.
        mapAdapter.moveCameraToLocation(new VMapStatus(CameraPosition.fromLatLngZoom(latLng.getGoogle(), BaiduMapAdapter.DFT_BDMAP_ZOOM)), 0);
        GlideUtils.loadAlbumThumb(activity, newest.localUrl, thumbView);
        mapAdapter.showInfoWindow(thumbView, latLng, 0);
    }

    @Override
    public void onClick(View v) {
        // Nothing opens until a load has found at least one located picture.
        if (locatedPaths.isEmpty()) {
            return;
        }
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        // The pager gets every located path in query order and starts at newestPos, so it opens on
        // the thumbnail's picture.
        intent.putExtra("imgs_extr", locatedPaths.toArray(new String[0]));
        intent.putExtra("img_pos", newestPos);
        activity.startActivity(intent);
    }

    /** The map's markers and camera (the map view's adapter keeps them). */
    public AbsMapAdapter getMapAdapter() {
        return mapAdapter;
    }

    /**
     * These forwards are plain methods, not framework callbacks; the host activity must call each
     * one, and onSaveInstanceState passes its Bundle straight to the adapter.
     */
    public void onResume() {
        mapAdapter.onResume();
    }

    public void onPause() {
        mapAdapter.onPause();
    }

    public void onDestroy() {
        mapAdapter.onDestroy();
    }

    public void onLowMemory() {
        mapAdapter.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapAdapter.onSaveInstanceState(outState);
    }
}
