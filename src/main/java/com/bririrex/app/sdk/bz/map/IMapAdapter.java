/*
 * Defines the only surface through which screens drive a map, with the concrete map supplied by an
 * adapter; AbsMapAdapter implements it and builds its map in its constructor. Nested listener
 * interfaces carry map and marker events back to the caller, with positions given as VLatLng. The
 * host forwards its lifecycle through onResume, onPause, onDestroy, onLowMemory and
 * onSaveInstanceState, and initData reports readiness through OnVMapInitedCallback. Drawing goes
 * through the addOption overloads, each returning the matching overlay handle, or through
 * addOverlay and removeOverlay for native overlay objects.
 */
package com.bririrex.app.sdk.bz.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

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
import com.bririrex.app.sdk.bz.map.modle.VMapMarker;
import com.bririrex.app.sdk.bz.map.modle.VMapStatus;

/**
 * 地图适配接口：界面只通过它操作地图，具体的地图(百度、Google)由适配器实现
 */
public interface IMapAdapter {

    /** 地图初始化完成回调 */
    interface OnVMapInitedCallback {
        void onMapInited();
    }

    /** 地图截图回调 */
    interface VSnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    interface VMapClickListener {
        void onMapClick(VLatLng latLng);
    }

    interface VMapLongClickListener {
        void onMapLongClick(VLatLng latLng);
    }

    interface VMapDoubleClickListener {
        void onMapDoubleClick(VLatLng latLng);
    }

    interface VMarkerDragListener {
        void onMarkerDragStart(VMapMarker marker);

        void onMarkerDrag(VMapMarker marker);

        void onMarkerDragEnd(VMapMarker marker);
    }

    interface VMarkerClickListener {
        boolean onMarkerClick(VMapMarker marker);
    }

    void initData(OnVMapInitedCallback callback);

    void onResume();

    void onPause();

    void onDestroy();

    void onLowMemory();

    void onSaveInstanceState(Bundle outState);

    boolean isNeedZoomIn();

    boolean isNeedZoomOut();

    void zoomIn(int level);

    void zoomOut(int level);

    VMapStatus getMapStatus();

    /**
     * Takes a VMapStatus such as the one getMapStatus returns, so a saved view can be restored.
     */
    void moveCameraToLocation(VMapStatus mapStatus, int duration);

    void moveCameraToLocation(VLatLng target, float zoom, int duration);

    void showInfoWindow(View infoWindow, VLatLng location, int yOffset);

    void hideInfoWindow();

    void showScaleControl(boolean enabled);

    void showZoomControls(boolean enabled);

    void setZoomGesturesEnabled(boolean enabled);

    void setScrollGesturesEnabled(boolean enabled);

    void setRotateGesturesEnabled(boolean enabled);

    void setOverlookingGesturesEnabled(boolean enabled);

    void setAllGesturesEnabled(boolean enabled);

    void setCompassEnabled(boolean enabled);

    /**
     * The icon is typed as Object, so the concrete adapter decides which icon type it accepts.
     */
    void setMyLocationConfigeration(MapConsts.VlocationMode mode, boolean enableDirection, Object locationIcon);

    void setMyLocationData(float direction, VLatLng center, float accuracy);

    void setMyLocationButtonEnabled(boolean enabled);

    void setMyLocationEnabled(boolean enabled);

    /**
     * Converts a raw GPS coordinate into the coordinate system the map draws in.
     */
    VLatLng convertGPSToMapLocation(VLatLng sourceLatLng);

    /**
     * Inverse of toScreenLocation: turns a screen pixel point into a map position.
     */
    VLatLng fromScreenLocation(Point point);

    Point toScreenLocation(VLatLng location);

    /**
     * The snapshot is delivered later through the callback, not returned.
     */
    void snapshot(VSnapshotReadyCallback callback);

    double getDistance(VLatLng start, VLatLng end);

    View getMapView();

    /**
     * Returns the underlying map library's settings object as Object, so callers must cast it to
     * that library's type.
     */
    Object getUiSettings();

    /**
     * Returns the underlying library's map object, likewise untyped.
     */
    Object getMap();

    /**
     * The overload is picked by the option's static type, and each one returns a handle of the
     * matching Overlay type.
     */
    OverlayMarker addOption(OptionMarker option);

    OverlayText addOption(OptionText option);

    OverlayPolygon addOption(OptionPolygon option);

    OverlayLine addOption(OptionLine option);

    OverlayCircle addOption(OptionCircle option);

    OverlayGround addOption(OptionGround option);

    void clearOverlay();

    /**
     * Adds a native overlay option (for example a Google PolylineOptions) and returns the handle
     * that removeOverlay takes back.
     */
    Object addOverlay(Object overlay);

    void removeOverlay(Object overlay);

    void setOnMapClickListener(VMapClickListener listener);

    void setOnMapLongClickListener(VMapLongClickListener listener);

    void setOnMapDoubleClickListener(VMapDoubleClickListener listener);

    void setOnMarkerDragListener(VMarkerDragListener listener);

    void setOnMarkerClickListener(VMarkerClickListener listener);

    void checkinitState();
}
