package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.modle.VMapStatus;
import com.bririrex.app.sdk.bz.map.view.BaiduMapAdapter;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view of the Google map build. Its adapter keeps the lines, markers, polygons and ground
 * overlays put on the map and the camera it was moved to; nothing is rendered.
 */
public class VMapView extends FrameLayout {
    private final MapAdapter adapter;

    public VMapView(Context context) {
        this(context, null);
    }

    public VMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new MapAdapter(context, this);
    }

    public AbsMapAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds on the no-op adapter: controls, gestures and listeners stay without effect, the
     * overlays and the camera are kept.
     */
    private static class MapAdapter extends BaiduMapAdapter {
        /** Polyline, Marker, Polygon and GroundOverlay handles, in the order added. */
        private final List<Object> overlays = new ArrayList<Object>();
        private CameraPosition camera;

        MapAdapter(Context context, View container) {
            super(context, container, null, false);
        }

        @Override
        public View getMapView() {
            return container;
        }

        @Override
        public Object getMap() {
            return overlays;
        }

        /**
         * Makes the map object for a Google option; null (the options other builds give) adds
         * nothing and returns null.
         */
        @Override
        public Object addOverlay(Object option) {
            Object overlay = null;
            if (option instanceof PolylineOptions) {
                overlay = new Polyline((PolylineOptions) option);
            } else if (option instanceof MarkerOptions) {
                overlay = new Marker((MarkerOptions) option);
            } else if (option instanceof PolygonOptions) {
                overlay = new Polygon((PolygonOptions) option);
            } else if (option instanceof GroundOverlayOptions) {
                overlay = new GroundOverlay((GroundOverlayOptions) option);
            }
            if (overlay != null) {
                overlays.add(overlay);
            }
            return overlay;
        }

        @Override
        public void removeOverlay(Object overlay) {
            if (overlay instanceof Polyline) {
                ((Polyline) overlay).remove();
            } else if (overlay instanceof Marker) {
                ((Marker) overlay).remove();
            } else if (overlay instanceof Polygon) {
                ((Polygon) overlay).remove();
            } else if (overlay instanceof GroundOverlay) {
                ((GroundOverlay) overlay).remove();
            }
            overlays.remove(overlay);
        }

        @Override
        public void clearOverlay() {
            for (Object overlay : new ArrayList<Object>(overlays)) {
                removeOverlay(overlay);
            }
        }

        @Override
        public VMapStatus getMapStatus() {
            return new VMapStatus(camera);
        }

        @Override
        public void moveCameraToLocation(VMapStatus mapStatus, int duration) {
            camera = mapStatus.getGGStatus();
        }

        @Override
        public void moveCameraToLocation(VLatLng target, float zoom, int duration) {
            camera = CameraPosition.fromLatLngZoom(target.getGoogle(), zoom);
        }
    }
}
