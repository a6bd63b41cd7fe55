package com.bririrex.app.sdk.bz.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * 地图适配器基类：保存创建地图所需的环境，构造时由子类建立自己的地图
 */
public abstract class AbsMapAdapter implements IMapAdapter {

    protected Context context;
    /** 放置地图视图的容器 */
    protected View container;
    /** 夜间模式 */
    protected boolean isNight;

    /**
     * initMap runs inside the constructor, so a subclass must not rely on its own field
     * initialisers there.
     */
    public AbsMapAdapter(Context context, View container, Bundle instance, boolean isNight) {
        this.context = context;
        this.container = container;
        this.isNight = isNight;
        initMap(context, container, instance, isNight);
    }

    /**
     * 创建地图
     */
    protected abstract void initMap(Context context, View container, Bundle instance, boolean isNight);
}
