/*
 * Base for objects that manage one area of a screen: subclasses get the page context and an
 * optional content view, implement refreshUI, and may override the empty onResume, onPause and
 * onDestroy hooks that the page calls.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.view.View;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;

/**
 * 界面上一块区域的处理器：持有页面上下文和它负责的内容视图（可为null），随页面的生命周期调用
 */
public abstract class AbsHandler {
    protected Context context;
    protected View contentView;
    /** 手机网络管理 */
    protected NetworkMgr appLib;

    public AbsHandler(Context context, View contentView) {
        this.context = context;
        this.contentView = contentView;
        // Read once at construction from AppLib's phone manager, so AppLib must already be set up
        // before any handler is built.
        this.appLib = AppLib.getInstance().phoneMgr.netMgr;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    /** 在内容视图中查找控件，没有内容视图时返回null */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException
        // where the caller assigns the result, not here.
        return contentView == null ? null : (T) contentView.findViewById(id);
    }

    public View getContentView() {
        return contentView;
    }

    public abstract void refreshUI();

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
