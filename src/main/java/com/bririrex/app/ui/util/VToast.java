/*
 * Shows toasts from any thread by posting them to a main-looper Handler. It cancels the previous
 * toast before showing the next, so only the latest message is on screen.
 */
package com.bririrex.app.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bririrex.app.VApplication;

/**
 * 全局提示：可在任意线程调用，在主线程以应用上下文显示，新提示替换正在显示的提示
 */
public class VToast {
    /**
     * Built on the main looper, so it can be created from any thread.
     */
    private static Handler handler;
    private static Toast curToast;

    /** 在主线程调用一次，准备主线程Handler */
    public static synchronized void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static void makeShort(int resId) {
        show(VApplication.getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void makeShort(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void makeLong(int resId) {
        show(VApplication.getContext().getString(resId), Toast.LENGTH_LONG);
    }

    public static void makeLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final String text, final int duration) {
        // Creates the handler on first use if init was never called.
        init();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // curToast is only touched inside posted runnables, which all run on the main
                // thread.
                if (curToast != null) {
                    curToast.cancel();
                }
                curToast = Toast.makeText(VApplication.getContext(), text, duration);
                curToast.show();
            }
        });
    }
}
