package com.bririrex.app.sdk.utils;

/**
 * Runs small jobs off the calling thread.
 */
public class AsyncUtils {

    /** Runs the job on the shared thread pool. */
    public static void runOnBg(final Runnable runnable) {
        VThreadPool.start(new VRunnable("AsyncUtils_runOnBg") {
            @Override
            public void vrun() {
                runnable.run();
            }
        });
    }
}
