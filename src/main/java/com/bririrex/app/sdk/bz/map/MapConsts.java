/*
 * Constants shared by the map adapters, here the location-layer display mode.
 */
package com.bririrex.app.sdk.bz.map;

/**
 * 地图常量
 */
public class MapConsts {

    /**
     * 我的位置图层的显示方式：普通、跟随、罗盘
     */
    public enum VlocationMode {
        NORMAL, FOLLOWING, COMPASS
    }
}
