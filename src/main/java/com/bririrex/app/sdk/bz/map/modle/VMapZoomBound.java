package com.bririrex.app.sdk.bz.map.modle;

import java.util.ArrayList;

/**
 * 地图缩放级别与可视范围的对照：在mapW x mapH像素的地图上，该级别能显示wDistance x hDistance米
 */
public class VMapZoomBound {

    /** 最小与最大缩放级别 */
    public static final int MIN_ZOOM = 3;
    public static final int MAX_ZOOM = 19;
    /** 对照表所用的参考地图尺寸(像素) */
    public static final int REF_MAP_SIZE = 1000;

    public float zoom;
    /** 参考地图宽、高所覆盖的距离(米) */
    public double wDistance;
    public double hDistance;
    /** 参考地图宽、高(像素) */
    public int mapW;
    public int mapH;

    public VMapZoomBound(float zoom, double wDistance, double hDistance, int mapW, int mapH) {
        this.zoom = zoom;
        this.wDistance = wDistance;
        this.hDistance = hDistance;
        this.mapW = mapW;
        this.mapH = mapH;
    }

    /**
     * Levels from MIN_ZOOM up to MAX_ZOOM, widest span first. At level 18 one pixel covers one
     * meter, and each level down doubles that, so level 17 covers 2000 m across the 1000 px
     * reference map.
     */
    public static ArrayList<VMapZoomBound> getBounds() {
        ArrayList<VMapZoomBound> bounds = new ArrayList<VMapZoomBound>();
        for (int zoom = MIN_ZOOM; zoom <= MAX_ZOOM; zoom++) {
            double metersPerPixel = Math.pow(2, 18 - zoom);
            bounds.add(new VMapZoomBound(zoom, metersPerPixel * REF_MAP_SIZE, metersPerPixel * REF_MAP_SIZE,
                    REF_MAP_SIZE, REF_MAP_SIZE));
        }
        return bounds;
    }
}
