/*
 * Fluent builder for a track polyline. Each setter stores one setting (points, color, width,
 * visibility, z-index) and returns this, so calls can be chained. getGoogle then turns them into a
 * Google PolylineOptions, converting the VLatLng list through MapUtils.getGGLatlng.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.PolylineOptions;
import com.bririrex.app.sdk.bz.map.util.MapUtils;

import java.util.List;

public class OptionLine implements VOption<PolylineOptions, Object> {

    /**
     * Unset until points() is called, and the caller's list is kept by reference.
     */
    private List<VLatLng> points;
    /**
     * ARGB, fully opaque by default; the same value as OverlayFactory's default track color.
     */
    private int           color   = 0xFFF36858;
    private int           width   = 6;
    private boolean       visible = true;
    /**
     * Passed to zIndex as a float, so the int becomes, for example, 3.0.
     */
    private int           index   = 0;

    public OptionLine color(int color) {
        this.color = color;
        return this;
    }

    @Override
    public Object getBaidu() {
        // The Baidu side is a bare Object that carries none of these settings.
        return new Object();
    }

    public List<VLatLng> getPoints() {
        return points;
    }

    public OptionLine index(int index) {
        this.index = index;
        return this;
    }

    public OptionLine points(List<VLatLng> points) {
        this.points = points;
        return this;
    }

    public OptionLine visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public OptionLine width(int width) {
        this.width = width;
        return this;
    }

    @Override
    public PolylineOptions getGoogle() {
        return new PolylineOptions().addAll(MapUtils.getGGLatlng(points)).color(color).visible(visible)
                .width(width).zIndex(index);
    }
}
