package com.bririrex.app.sdk.bz.video;

/**
 * Told how a video operation of {@link VideoOperateService} goes. The steps a caller does not
 * care about need not be overridden.
 */
public abstract class VideoOperateListener {

    /** The operation on outputFile starts. */
    public void onStart(String outputFile) {
    }

    /** Polled while working: true stops the operation, which then ends in onInterrupt. */
    public boolean interrupt() {
        return false;
    }

    public void onError(String errorMsg) {
    }

    public void onInterrupt(String outputFile) {
    }

    /** progress 0..100 */
    public void onProgressChanged(String outputPath, int progress, Object progressObj) {
    }

    /** progress 0..100; completeTime and totalTime in ms of the source. */
    public void onProgressChagnedDetail(String outputPath, int progress, long completeTime, long totalTime, Object progressObj) {
    }

    public void onFinish(String outputFile) {
    }
}
