/*
 * Each show method places the content in screen coordinates, then goes through create, which
 * builds a PopupWindow whose focus and outside-touch closing both follow the menu flag. Every path
 * stores the new window in one field, so dismiss closes only the latest window. An earlier window
 * stays up until something else closes it.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹出窗口工具：把内容视图显示在锚点视图旁边或指定位置，返回显示的PopupWindow；
 * dismiss关闭本对象最后显示的窗口。
 * <p>
 * Menus (they take focus, a touch outside closes them) and hints (no focus, touches reach the
 * screen below) are the two kinds.
 */
public class PopupView {
    private PopupWindow window;

    /**
     * 显示在锚点旁：Gravity.RIGHT为锚点右侧、垂直居中；1为锚点上方居中的菜单；2等其他值为锚点上方居中的提示
     */
    public PopupWindow showActionWindow(Context context, View anchor, View content, int gravity) {
        // Measured with no limits, so the content's natural size is known before any window
        // exists.
        Point size = measure(content);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int x, y;
        if (gravity == Gravity.RIGHT) {
            x = loc[0] + anchor.getWidth();
            // Right placement, centred vertically: anchor at y 500 with height 100 and content 60
            // tall give y 520.
            y = loc[1] + (anchor.getHeight() - size.y) / 2;
        } else {
            x = loc[0] + (anchor.getWidth() - size.x) / 2;
            // Any other gravity centres the content horizontally, with its bottom edge on the
            // anchor's top.
            y = loc[1] - size.y;
        }
        // Only gravity 1 makes a menu; Gravity.RIGHT and every other value make a hint.
        return show(anchor, content, x, y, gravity == 1);
    }

    /**
     * 菜单显示在锚点上方、左边对齐，再按xOff右移、yOff上移
     */
    public PopupWindow showActionWindow(Context context, View anchor, View content, int xOff, int yOff) {
        Point size = measure(content);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // Anchor top 800, content 120 tall and yOff 10 give y 800 - 120 - 10 = 670.
        return show(anchor, content, loc[0] + xOff, loc[1] - size.y - yOff, true);
    }

    /**
     * 提示显示在屏幕坐标location（左上角）
     */
    public PopupWindow showActionWindow(Context context, View anchor, View content, int[] location) {
        return show(anchor, content, location[0], location[1], false);
    }

    /**
     * 菜单显示在屏幕坐标position（左上角），大小取lp的宽高，关闭时回调onDismiss（可为null）
     */
    public PopupWindow showActionWindow(Context context, View anchor, View content, Point position,
                                        ViewGroup.LayoutParams lp, PopupWindow.OnDismissListener onDismiss) {
        // Takes the size from lp instead of wrap content, and is always a menu.
        window = create(content, lp.width, lp.height, true);
        window.setOnDismissListener(onDismiss);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, position.x, position.y);
        return window;
    }

    /**
     * 画质切换菜单：显示在锚点上方居中
     */
    public PopupWindow showActionWindowForVideoQualitSwitch(Context context, View anchor, View content) {
        // Same as gravity 1: a focusable menu centred above the anchor.
        return showActionWindow(context, anchor, content, 1);
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    private PopupWindow show(View anchor, View content, int x, int y, boolean menu) {
        window = create(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, menu);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        return window;
    }

    private static PopupWindow create(View content, int width, int height, boolean menu) {
        // The last constructor argument is the focusable flag.
        PopupWindow pw = new PopupWindow(content, width, height, menu);
        // A background is what lets a touch outside close the window.
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Hints let outside touches pass through instead of closing the window.
        pw.setOutsideTouchable(menu);
        return pw;
    }

    private static Point measure(View content) {
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new Point(content.getMeasuredWidth(), content.getMeasuredHeight());
    }
}
