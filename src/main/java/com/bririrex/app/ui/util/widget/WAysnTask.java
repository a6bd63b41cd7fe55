/*
 * An AsyncTask that holds its target weakly and skips the result callbacks once the target has
 * been collected.
 */
package com.bririrex.app.ui.util.widget;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * 持有界面弱引用的AsyncTask，界面被回收后不再回调结果
 */
public abstract class WAysnTask<T> extends AsyncTask<Object, Object, Object> {
    private final WeakReference<T> ref;

    public WAysnTask(T t) {
        ref = new WeakReference<T>(t);
    }

    public T getT() {
        return ref.get();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (getT() == null) {
            return;
        }
        // onResult runs before onDataLoaded, both on the main thread. Neither runs if the target
        // is gone.
        onResult(result);
        onDataLoaded(result);
    }

    /** 主线程结果回调 */
    protected void onResult(Object result) {
    }

    /** 主线程数据加载完成回调 */
    protected void onDataLoaded(Object result) {
    }
}
