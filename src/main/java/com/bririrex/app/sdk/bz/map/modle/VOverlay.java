/*
 * Wraps one object already drawn on a Google or Baidu map, with its stacking index, visibility and
 * removal.
 */
package com.bririrex.app.sdk.bz.map.modle;

/**
 * 地图上已绘制的对象：包着Google或百度地图的原生覆盖物
 */
public interface VOverlay<Google, Baidu> {

    Baidu getBaidu();

    Google getGoogle();

    int getIndex();

    boolean isVisible();

    /**
     * 移除地图上的绘制对象
     */
    void remove();

    void setIndex(int index);

    void setVisible(boolean visible);
}
