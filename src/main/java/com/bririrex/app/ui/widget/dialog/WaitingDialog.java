package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 等待提交对话框，单例，耗时操作需要等待处理时。
 *
 */

public class WaitingDialog extends VDialog {

    private ProgressBar bar;

    private TextView    text;

    private int           width;

    private int           height;

    private static WaitingDialog commDlg;

    private static final Object lock = new Object();

    /**
     * 构造函数
     * 
     * @param context
     *            the context which the dialog show in
     * @param tag
     *            the dialog tag to identify the dialog
     * @param content
     *            the describe context to show in the dialog
     */
    public WaitingDialog(Context context, String tag, String content) {
        super(context, tag);
        initSize(context);
        this.setContentView(R.layout.widget_dialog_waiting_dlg, width, height);
        setWindowWrapCenter();
        this.text = (TextView) this.findViewById(R.id.waitting_text);
        this.bar = (ProgressBar) this.findViewById(R.id.wait_progress);
        updateText(content);
    }

    /**
     * 创建一个普通的信息提交对话框
     * 
     * @param context
     *            the context which the dialog show in
     * @param content
     *            the describe context to show in the dialog
     * @return The created Dialog
     */
    public static WaitingDialog createGeneralDialog(Context context, String content) {
        synchronized (lock) {
            // This reuses whichever dialog is registered under this tag. In that case the context
            // argument is ignored, and the cast assumes the registered dialog is a WaitingDialog.
            WaitingDialog dlg = (WaitingDialog) VDialog.getDialog("general_waiting_dlg");
            if (dlg == null) {
                commDlg = new WaitingDialog(context, "general_waiting_dlg", content);
            } else {
                commDlg = dlg;
            }
            updateGeneralDialogText(content);
            return commDlg;
        }
    }

    /**
     * 消除创建的普通信息提交对话框
     */
    public static void dismissGeneralDialog() {
        synchronized (lock) {
            if (commDlg != null) {
                // dismiss() is overridden to clear commDlg under the same lock. Java monitors are
                // reentrant, so this nested acquisition does not block.
                commDlg.dismiss();
                commDlg = null;
            }
        }
    }

    /**
     * Width comes from the shorter screen side and height from the longer one, so orientation does
     * not change the result. Both 1080x1920 and 1920x1080 give 540x576.
     */
    private void initSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.width = (int) (dm.widthPixels * 0.5);
        this.height = (int) (dm.heightPixels * 0.3);
        if (dm.widthPixels > dm.heightPixels) {
            this.width = (int) (dm.heightPixels * 0.5);
            this.height = (int) (dm.widthPixels * 0.3);
        }
    }

    /**
     * Update the describe context in the common dialog
     * 
     * @param content
     *            the describe context to show in the dialog
     */
    public static void updateGeneralDialogText(String content) {
        synchronized (lock) {
            // This is a no-op when no shared dialog exists.
            if (commDlg == null) {
                return;
            }
            commDlg.updateText(content);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        synchronized (lock) {
            // Only the shared instance clears commDlg. A separately constructed WaitingDialog
            // leaves it alone.
            if (this == commDlg) {
                commDlg = null;
            }
        }
    }

    /**
     * Set the progress bar visible or not
     * 
     * @param visible
     *            if true the progress bar will visible; else unvisible.
     */
    public void setProgressBarVisible(boolean visible) {
        if (visible) {
            this.bar.setVisibility(View.VISIBLE);
        } else {
            this.bar.setVisibility(View.GONE);
        }
    }

    /**
     * Update the describe context in the dialog
     * 
     * @param content
     *            the describe context to show in the dialog
     */
    public void updateText(String content) {
        // Content that StringUtils.isEmpty accepts is shown as an empty string.
        if (StringUtils.isEmpty(content))
            content = "";
        this.text.setText(content);
    }
}
