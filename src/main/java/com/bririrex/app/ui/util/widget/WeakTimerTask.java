/*
 * A TimerTask that holds its target weakly and passes it to a on each run.
 */
package com.bririrex.app.ui.util.widget;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * 持有对象弱引用的定时任务，对象被回收后任务自行取消
 */
public abstract class WeakTimerTask<T> extends TimerTask {
    private final WeakReference<T> ref;

    public WeakTimerTask(T t) {
        ref = new WeakReference<T>(t);
    }

    @Override
    public void run() {
        T t = ref.get();
        if (t == null) {
            // Cancels only this task once the target is gone; the Timer keeps running its other
            // tasks.
            cancel();
            return;
        }
        a(t);
    }

    /** 每次定时到达时在定时线程执行 */
    protected abstract void a(T t);
}
