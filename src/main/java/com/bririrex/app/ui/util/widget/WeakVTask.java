/*
 * Background work with a weak target. startVTask wraps doInBackground and onPostExecute in a
 * VTask, and the result step runs only while the target is still alive. Subclasses override either
 * the long-named steps or d and e.
 */
package com.bririrex.app.ui.util.widget;

import com.bririrex.app.sdk.utils.bean.VTask;

import java.lang.ref.WeakReference;

/**
 * 持有对象弱引用的后台任务：startVTask后在线程池执行doInBackground，结果在主线程交给onPostExecute
 */
public abstract class WeakVTask<T, P, R> {
    protected final WeakReference<T> weakRef;
    /** 与weakRef相同，供使用短名字的子类 */
    protected final WeakReference<T> a;
    private VTask<P, R> task;

    public WeakVTask(T t) {
        weakRef = new WeakReference<T>(t);
        a = weakRef;
    }

    public void startVTask() {
        startVTask(null);
    }

    public void startVTask(P param) {
        // Each call builds a new VTask and replaces the field, so cancel reaches only the latest
        // one.
        task = new VTask<P, R>(param) {
            @Override
            protected R doBackground(P p) {
                return doInBackground(p);
            }

            @Override
            protected void doPost(R r) {
                // If the target has been collected, the result is dropped.
                if (weakRef.get() != null) {
                    onPostExecute(r);
                }
            }
        };
    }

    /** 不再回调未完成任务的结果 */
    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    /** 后台步骤，默认交给d */
    protected R doInBackground(P param) {
        return d(param);
    }

    /** 主线程步骤，默认交给e */
    protected void onPostExecute(R result) {
        e(result);
    }

    protected R d(P param) {
        // The default result is null.
        return null;
    }

    protected void e(R result) {
    }
}
