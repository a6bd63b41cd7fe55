package com.bririrex.app.ui.util.widget;

/**
 * 弱引用工具：持有界面的弱引用，界面销毁时由所属的IWeakMgr释放
 */
public interface IWeakTool {

    /** 释放工具持有的资源 */
    void destroy();
}
