/*
 * Shows a progress dialog while a file is fetched over HTTP on a background VRunnable, then
 * records the file through the local resource manager and reports its path to downedListener. The
 * constructor builds the view and wires the cancel button. setBandwidthMode is read when a
 * download starts, so it applies to the next startDownload, while maxScale is read on every
 * progress update. The volatile isCancel flag is shared between the UI thread and the worker,
 * which polls it through isInterrupt. Every view change made from the worker is posted to
 * progressBar so it runs on the UI thread.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.utils.HttpDownloader;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

import java.io.File;

/**
 * 抓拍文件下载进度框：startDownload下载到本地并记入相册，完成后关闭并回调downedListener；
 * 取消按钮中断下载
 */
public class CaptureProgressDlg extends VDialog {
    /**
     * Used as the log tag and passed to VRunnable when the worker is created.
     */
    private static final String TAG = "CaptureProgressDlg";

    /** 下载完成回调 */
    public interface CaptureDownedListener {
        void downed(String localPath);
    }

    /**
     * Called on the UI thread with the local path after the dialog is dismissed; when null,
     * completion only closes the dialog.
     */
    public CaptureDownedListener downedListener;
    private final View root;
    private final ProgressBar progressBar;
    private final TextView percentText;
    /**
     * Number of steps on the progress bar; the percent text is derived from it, so it must be
     * above zero before any progress arrives.
     */
    private int maxScale;
    private int bandwidthMode = HttpDownloader.NORMAL_MODE;
    /**
     * Written by the cancel button on the UI thread and read on the worker thread, hence volatile.
     */
    private volatile boolean isCancel;

    public CaptureProgressDlg(Context context, int maxScale, String title) {
        // Shares the "general_waiting_dlg" tag with other waiting dialogs, so
        // VDialog.dismissDialog and getDialog treat them as one group.
        super(context, "general_waiting_dlg");
        this.maxScale = maxScale;
        root = VViewInflate.inflate(context, R.layout.capture_progress_dlg, null);
        ((TextView) root.findViewById(R.id.title_text)).setText(title);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        percentText = (TextView) root.findViewById(R.id.percent_text);
        progressBar.setMax(maxScale);
        root.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss, so the downloader stops at its next isInterrupt
                // poll and the catch block does not show the failure toast.
                isCancel = true;
                dismiss();
            }
        });
        // Full width, height wrapped to the content.
        setViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setViewLayoutParams(int width, int height) {
        setContentView(root, new ViewGroup.LayoutParams(width, height));
    }

    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
        progressBar.setMax(maxScale);
    }

    /** HttpDownloader.HIGHT_MODE 或 NORMAL_MODE */
    public void setBandwidthMode(int bandwidthMode) {
        this.bandwidthMode = bandwidthMode;
    }

    /**
     * 显示进度框并在后台下载
     * @param isVideo 文件是否视频（记入相册时区分）
     * @param device 文件所属设备，可为null
     */
    public void startDownload(final String url, final String localPath, final boolean isVideo, final Device device) {
        // Cleared so that a dialog reused after a cancel can download again.
        isCancel = false;
        show();
        new VRunnable(TAG) {
            @Override
            public void vrun() {
                final File file = new File(localPath);
                HttpDownloader downloader = new HttpDownloader(true, 100);
                downloader.bandwidthMode = bandwidthMode;
                DownloadProgressListener listener = new DownloadProgressListener() {
                    private long fileSize;

                    @Override
                    public void onStart(long size) {
                        // Total size reported by the downloader; it stays 0 when no size arrives,
                        // and progress then shows 0.
                        fileSize = size;
                    }

                    @Override
                    public void onDownloadSize(final long size) {
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: with maxScale 1000, fileSize 2000 and size 500, scale
                                // is 250, and the text shows 250 * 100 / 1000 = 25%.
                                int scale = fileSize > 0 ? (int) (size * maxScale / fileSize) : 0;
                                progressBar.setProgress(scale);
                                percentText.setText(scale * 100 / maxScale + "%");
                            }
                        });
                    }

                    @Override
                    public void onFinish(String path) {
                        // Runs on the worker before the dismiss is posted, so the file is already
                        // recorded when downedListener fires.
                        AppLib.getInstance().localResMgr.saveDownFile(file, isVideo, device);
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                                if (downedListener != null) {
                                    downedListener.downed(localPath);
                                }
                            }
                        });
                    }

                    @Override
                    public void onStopped(String path) {
                        // Removes the partial file when the download stops early.
                        file.delete();
                    }

                    @Override
                    public boolean isInterrupt() {
                        return isCancel;
                    }

                    @Override
                    public void onDownError(TransportException e) {
                        VLog.e(TAG, e);
                    }
                };
                try {
                    downloader.downloadFile(url, file, listener, false);
                } catch (Exception e) {
                    // Any exception deletes the partial file. After a user cancel the dialog is
                    // already closed, so neither the toast nor another dismiss runs.
                    VLog.e(TAG, e);
                    file.delete();
                    if (!isCancel) {
                        VToast.makeShort(R.string.down_capture_failed);
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }
            }
        }.start();
    }
}
