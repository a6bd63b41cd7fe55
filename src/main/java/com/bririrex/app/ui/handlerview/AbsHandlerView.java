/*
 * Base FrameLayout for views that carry their own logic inside a page. Every constructor funnels
 * into init, which keeps the context, the activity when the context is one, and the phone network
 * manager. Subclasses must implement refreshUI, state saving, low-memory handling and destroy
 * handling, while the resume, pause and activity-result hooks do nothing by default. None of these
 * are framework callbacks, so each one runs only when the host page calls it.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;

/**
 * 自带处理逻辑的视图，放在页面（activity）中，随页面的生命周期调用
 */
public abstract class AbsHandlerView extends FrameLayout {
    protected Context context;
    /** 所在页面，上下文不是Activity时为null */
    protected Activity activity;
    protected NetworkMgr netMgr;

    public AbsHandlerView(Context context) {
        super(context);
        init(context);
    }

    public AbsHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsHandlerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // A view inflated with a wrapping context that is not itself an Activity gets null here,
        // so subclasses must check activity before using it.
        this.activity = context instanceof Activity ? (Activity) context : null;
        netMgr = AppLib.getInstance().phoneMgr.netMgr;
    }

    /** 所在页面 */
    public Activity getActivity() {
        return activity;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    /** 在UI线程中执行 */
    public void runOnUi(Runnable runnable) {
        // The runnable is always posted to the application's global handler rather than run
        // inline, even when the caller is already on the UI thread.
        VApplication.getApplication().globalUiHanlder.post(runnable);
    }

    public abstract void refreshUI();

    /**
     * This overload takes a Bundle and does not override View's own onSaveInstanceState, so the
     * framework never calls it; the host page has to.
     */
    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onLowMemory();

    public abstract void onDestroy();

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
