/*
 * Lifecycle contract for album display modes: set up, rebuild and tear down.
 */
package com.bririrex.app.sdk.bz.albummgr.handler;

/**
 * 相册显示模式处理基类
 */
public abstract class AbsAlbumModeHandler {

    public abstract void init();

    /** 资源库变化后重新整理 */
    public abstract void reInit();

    public abstract void destory();
}
