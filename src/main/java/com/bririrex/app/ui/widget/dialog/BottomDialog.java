/*
 * Shows a content view in a PopupWindow anchored to the bottom of the activity's window, lifted by
 * the virtual bar height, and can dim the activity while it is open. Dimming sets the activity
 * window's alpha to 0.5 in show and back to 1 in dismiss.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.fennera.peksunny.R;

/**
 * 从页面底部弹出的菜单窗口，可选显示时调暗页面
 */
public class BottomDialog extends PopupWindow {
    private final Activity activity;
    private boolean backgroundAlphaEnable;
    private int virtualBarHeight;

    public BottomDialog(Activity activity, View contentView) {
        this(activity, contentView, false);
    }

    /**
     * @param fullScreen true 窗口占满整个屏幕（内容自行布置菜单位置）
     */
    public BottomDialog(Activity activity, View contentView, boolean fullScreen) {
        // Full width; the last argument makes the window focusable so it takes key events such as
        // back.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        setAnimationStyle(R.style.widget_dialog_bottom_style);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /** 点击窗口外是否关闭 */
    public void setOutsideTouchDismiss(boolean dismiss) {
        setOutsideTouchable(dismiss);
        // Focusability follows the same flag, so a window that is not dismissed by outside touches
        // also stops taking key input.
        setFocusable(dismiss);
    }

    /** 显示时是否调暗页面 */
    public void setBackgroundAlphaEnable(boolean enable) {
        backgroundAlphaEnable = enable;
    }

    /** 底部虚拟按键栏高度，窗口显示在它之上 */
    public void setVirtualBarHeigh(int height) {
        virtualBarHeight = height;
    }

    public void show() {
        // Skipping here means the popup is never attached to a window that is going away.
        if (activity.isFinishing()) {
            return;
        }
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, virtualBarHeight);
        if (backgroundAlphaEnable) {
            setWindowAlpha(0.5f);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Restoring follows the flag's value now, not the value it had at show.
        if (backgroundAlphaEnable) {
            setWindowAlpha(1f);
        }
    }

    private void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
