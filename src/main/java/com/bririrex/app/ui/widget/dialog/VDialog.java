/*
 * Base dialog that keeps a static registry of the dialogs currently shown, guarded by
 * synchronizing on the list, and a shared main-looper handler for timed closing. show and
 * show(int) both go through showNow, which refuses to show when the owning activity is finishing,
 * cancels any pending timeout and registers the dialog. dismiss cancels the timeout, unregisters
 * the dialog and logs exceptions from the platform dismiss instead of throwing them. The static
 * lookups loop over a copy, so dismiss, which edits the list, can be called during the loop. The
 * back key does nothing unless isBackCancel is set.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用对话框基类。每个对话框带一个标签，显示中的对话框登记在列表里，可按标签或页面统一关闭；
 * show(int)显示指定秒数后自动关闭。
 */
public class VDialog extends Dialog {
    private static final String TAG = "VDialog";
    /**
     * Holds each dialog from showNow until dismiss; every access locks on the list itself.
     */
    private static final List<VDialog> showingDialogs = new ArrayList<VDialog>();
    /**
     * Shared by all instances. Because each instance has its own timeoutDismiss, removeCallbacks
     * cancels only that dialog's timer.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** 返回键是否关闭对话框 */
    public boolean isBackCancel = false;
    private final String dlgTag;
    /**
     * Compared by identity in dismissAll(Activity) and checked in showNow for a finishing
     * activity.
     */
    private final Context ownerContext;
    private final Runnable timeoutDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public VDialog(Context context, String tag) {
        this(context, R.style.DialogStyle, tag);
    }

    public VDialog(Context context, int theme, String tag) {
        super(context, theme);
        this.ownerContext = context;
        this.dlgTag = tag;
        // Must run before any content view is set, because the platform rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    public String getDlgTag() {
        return dlgTag;
    }

    /**
     * 以指定大小设置布局
     */
    public void setContentView(int layoutResID, int width, int height) {
        setContentView(VViewInflate.inflate(getContext(), layoutResID, null), new ViewGroup.LayoutParams(width, height));
    }

    /**
     * 窗口包裹内容并居中
     */
    public void setWindowWrapCenter() {
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void show() {
        showNow();
    }

    /** show() itself, which show(int) calls so that a subclass's show() may call show(int). */
    private void showNow() {
        // A finishing activity cannot host a window.
        if (ownerContext instanceof Activity && ((Activity) ownerContext).isFinishing()) {
            VLog.w(TAG, "activity finishing, dialog " + dlgTag + " not shown");
            return;
        }
        // Cancels the timer from an earlier show(int), so a later plain show stays open.
        handler.removeCallbacks(timeoutDismiss);
        synchronized (showingDialogs) {
            // The contains check keeps a single entry when show is called on a dialog that is
            // already showing.
            if (!showingDialogs.contains(this)) {
                showingDialogs.add(this);
            }
        }
        super.show();
    }

    /**
     * 显示对话框，seconds秒后自动关闭
     */
    public void show(int seconds) {
        showNow();
        // Example: show(5) closes the dialog after 5000 ms; the 1000L factor makes the product a
        // long.
        handler.postDelayed(timeoutDismiss, seconds * 1000L);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(timeoutDismiss);
        synchronized (showingDialogs) {
            showingDialogs.remove(this);
        }
        // Any exception from the platform dismiss is only logged, after the dialog has already
        // left the registry.
        try {
            super.dismiss();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public void onBackPressed() {
        // With the default false, the back key leaves the dialog open.
        if (isBackCancel) {
            super.onBackPressed();
        }
    }

    /**
     * 关闭除自己外所有标签为tag的对话框
     */
    public void dismissDialog(String tag) {
        // Skips this dialog, so a new dialog can close older ones that carry its own tag.
        for (VDialog dlg : snapshot()) {
            if (dlg != this && tag.equals(dlg.dlgTag)) {
                dlg.dismiss();
            }
        }
    }

    /**
     * 显示中的标签为tag的对话框，没有时返回null
     */
    public static VDialog getDialog(String tag) {
        // Returns the earliest-registered match when several dialogs share the tag.
        for (VDialog dlg : snapshot()) {
            if (tag.equals(dlg.dlgTag)) {
                return dlg;
            }
        }
        return null;
    }

    /** 关闭所有显示中的对话框 */
    public static void dismissAll() {
        for (VDialog dlg : snapshot()) {
            dlg.dismiss();
        }
    }

    /** 关闭属于该页面的所有对话框 */
    public static void dismissAll(Activity activity) {
        for (VDialog dlg : snapshot()) {
            if (dlg.ownerContext == activity) {
                dlg.dismiss();
            }
        }
    }

    /**
     * The copy is made under the lock; callers then loop without holding it.
     */
    private static List<VDialog> snapshot() {
        synchronized (showingDialogs) {
            return new ArrayList<VDialog>(showingDialogs);
        }
    }
}
