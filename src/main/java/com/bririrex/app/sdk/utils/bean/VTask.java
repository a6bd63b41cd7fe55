package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

/**
 * A background job that starts once it is created: {@link #doPre()} runs on the creating thread,
 * {@link #doBackground(Object)} on the shared pool once the main thread is free again (so after
 * the subclass's constructor and field initializers), and {@link #doPost(Object)} with its result
 * on the main thread.
 *
 * @param <Param>  argument handed to doBackground (the one given to the constructor, or null)
 * @param <Result> result handed to doPost
 */
public abstract class VTask<Param, Result> {
    private static final String TAG = "VTask";
    private static Handler mainHandler;

    private final Param param;
    private volatile boolean cancelled;

    public VTask() {
        this(null);
    }

    public VTask(Param param) {
        this.param = param;
        doPre();
        final VRunnable work = new VRunnable("VTask_" + getClass().getName()) {
            @Override
            public void vrun() {
                execute();
            }
        };
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                VThreadPool.start(work);
            }
        });
    }

    private void execute() {
        Result result = null;
        try {
            result = doBackground(param);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        final Result r = result;
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                doPost(r);
            }
        });
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Keeps doPost from running; the background step is not interrupted. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs on the creating thread before the background step. */
    protected void doPre() {
    }

    protected abstract Result doBackground(Param param);

    protected abstract void doPost(Result result);
}
