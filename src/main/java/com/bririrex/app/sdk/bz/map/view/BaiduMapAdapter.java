/*
 * Fills the map-adapter contract without a map behind it. initMap and the lifecycle, camera,
 * gesture, location and listener methods do nothing. Queries return null, false or 0, and every
 * addOption and addOverlay returns null, so callers must cope with null results. Only initData
 * acts, reporting completion straight away.
 */
package com.bririrex.app.sdk.bz.map.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.map.IMapAdapter;
import com.bririrex.app.sdk.bz.map.MapConsts;
import com.bririrex.app.sdk.bz.map.modle.OptionCircle;
import com.bririrex.app.sdk.bz.map.modle.OptionGround;
import com.bririrex.app.sdk.bz.map.modle.OptionLine;
import com.bririrex.app.sdk.bz.map.modle.OptionMarker;
import com.bririrex.app.sdk.bz.map.modle.OptionPolygon;
import com.bririrex.app.sdk.bz.map.modle.OptionText;
import com.bririrex.app.sdk.bz.map.modle.OverlayCircle;
import com.bririrex.app.sdk.bz.map.modle.OverlayGround;
import com.bririrex.app.sdk.bz.map.modle.OverlayLine;
import com.bririrex.app.sdk.bz.map.modle.OverlayMarker;
import com.bririrex.app.sdk.bz.map.modle.OverlayPolygon;
import com.bririrex.app.sdk.bz.map.modle.OverlayText;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.modle.VMapStatus;

/**
 * 百度地图适配器
 */
public class BaiduMapAdapter extends AbsMapAdapter {

    private static String TAG = "BaiduMapAdapter";

    /**
     * Not read anywhere in this class.
     */
    public static final float DFT_BDMAP_ZOOM = 14;

    public BaiduMapAdapter(Context context, View container, Bundle instance, boolean isNight) {
        super(context, container, instance, isNight);
    }

    @Override
    protected void initMap(Context context, View container, Bundle instance, boolean isNight) {

    }

    @Override
    public void initData(IMapAdapter.OnVMapInitedCallback callback) {
        if (callback != null) {
            callback.onMapInited();
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public boolean isNeedZoomIn() {
        return false;
    }

    @Override
    public boolean isNeedZoomOut() {
        return false;
    }

    @Override
    public void zoomIn(int level) {

    }

    @Override
    public void zoomOut(int level) {

    }

    @Override
    public VMapStatus getMapStatus() {
        return null;
    }

    @Override
    public void moveCameraToLocation(VMapStatus mapStatus, int duration) {

    }

    @Override
    public void moveCameraToLocation(VLatLng target, float zoom, int duration) {

    }

    @Override
    public void showInfoWindow(View infoWindow, VLatLng location, int yOffset) {

    }

    @Override
    public void hideInfoWindow() {

    }

    @Override
    public void showScaleControl(boolean enabled) {

    }

    @Override
    public void showZoomControls(boolean enabled) {

    }

    @Override
    public void setZoomGesturesEnabled(boolean enabled) {

    }

    @Override
    public void setScrollGesturesEnabled(boolean enabled) {

    }

    @Override
    public void setRotateGesturesEnabled(boolean enabled) {

    }

    @Override
    public void setOverlookingGesturesEnabled(boolean enabled) {

    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {

    }

    @Override
    public void setCompassEnabled(boolean enabled) {

    }

    @Override
    public void setMyLocationConfigeration(MapConsts.VlocationMode mode, boolean enableDirection, Object locationIcon) {

    }

    @Override
    public void setMyLocationData(float direction, VLatLng center, float accuracy) {

    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {

    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {

    }

    @Override
    public VLatLng convertGPSToMapLocation(VLatLng sourceLatLng) {
        return null;
    }

    @Override
    public VLatLng fromScreenLocation(Point point) {
        return null;
    }

    @Override
    public Point toScreenLocation(VLatLng location) {
        return null;
    }

    @Override
    public void snapshot(IMapAdapter.VSnapshotReadyCallback callback) {

    }

    @Override
    public double getDistance(VLatLng start, VLatLng end) {
        return 0;
    }

    @Override
    public View getMapView() {
        return null;
    }

    @Override
    public Object getUiSettings() {
        return null;
    }

    @Override
    public Object getMap() {
        return null;
    }

    /**
     * No overlay is drawn, and the null returned means no handle exists for a later removeOverlay.
     */
    @Override
    public OverlayMarker addOption(OptionMarker option) {
        return null;
    }

    @Override
    public OverlayText addOption(OptionText option) {
        return null;
    }

    @Override
    public OverlayPolygon addOption(OptionPolygon option) {
        return null;
    }

    @Override
    public OverlayLine addOption(OptionLine option) {
        return null;
    }

    @Override
    public OverlayCircle addOption(OptionCircle option) {
        return null;
    }

    @Override
    public OverlayGround addOption(OptionGround option) {
        return null;
    }

    @Override
    public void clearOverlay() {

    }

    @Override
    public Object addOverlay(Object overlay) {
        return null;
    }

    @Override
    public void removeOverlay(Object overlay) {

    }

    /**
     * The listener is not stored, so no click, long-click, double-click or marker event ever
     * reaches it.
     */
    @Override
    public void setOnMapClickListener(IMapAdapter.VMapClickListener listener) {

    }

    @Override
    public void setOnMapLongClickListener(IMapAdapter.VMapLongClickListener listener) {

    }

    @Override
    public void setOnMapDoubleClickListener(IMapAdapter.VMapDoubleClickListener listener) {

    }

    @Override
    public void setOnMarkerDragListener(IMapAdapter.VMarkerDragListener listener) {

    }

    @Override
    public void setOnMarkerClickListener(IMapAdapter.VMarkerClickListener listener) {

    }

    /**
     * Does nothing, so there is no initialization state for it to report or fix.
     */
    @Override
    public void checkinitState() {

    }
}
