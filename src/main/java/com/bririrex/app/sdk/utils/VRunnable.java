package com.bririrex.app.sdk.utils;

/**
 * A named task. {@link #start()} runs it on its own thread named after the task;
 * {@link VThreadPool#start(VRunnable)} runs it on the pool. {@link #vrun()} does the work; after
 * it returns (or throws) the hooks run on the same thread in this order: {@link #b()},
 * {@link #notifyResultOnMainThread()}, {@link #afterRun()}.
 */
public abstract class VRunnable implements Runnable {
    private static final String TAG = "VRunnable";

    protected String name;
    private volatile boolean running;
    private long startTime;

    public VRunnable(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    /** The work of the task. */
    public abstract void vrun();

    @Override
    public final void run() {
        running = true;
        startTime = System.currentTimeMillis();
        try {
            vrun();
        } catch (Throwable t) {
            VLog.e(TAG, "task " + name + " failed", t);
        } finally {
            try {
                b();
            } catch (Throwable t) {
                VLog.e(TAG, "task " + name + " b() failed", t);
            }
            try {
                notifyResultOnMainThread();
            } catch (Throwable t) {
                VLog.e(TAG, "task " + name + " notify failed", t);
            }
            try {
                afterRun();
            } catch (Throwable t) {
                VLog.e(TAG, "task " + name + " afterRun failed", t);
            }
            running = false;
        }
    }

    /** Hook run on the task's thread right after vrun. */
    protected void b() {
    }

    /** Hook for tasks that hand their result to the main thread; runs after b(). */
    protected void notifyResultOnMainThread() {
    }

    /** Runs last, after every other hook; logs how long the task took. */
    protected void afterRun() {
        VLog.v(TAG, "task " + name + " end, cost " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /** Runs the task on a new thread named after it, and returns that thread. */
    public Thread start() {
        Thread t = new Thread(this, name.isEmpty() ? "VRunnable" : name);
        t.start();
        return t;
    }
}
