/*
 * Classifies a drag between two touch events as horizontal or vertical, and checks whether a touch
 * falls on a view. The view checks compare raw screen coordinates with the view's position on
 * screen.
 */
package com.bririrex.app.ui.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸判断：滑动方向，触摸点是否落在控件（及其周围）上。控件判断用屏幕坐标。
 */
public class TouchUtils {

    /** 横向移动至少minDistance且大于纵向移动 */
    public static boolean isHorizental(MotionEvent e1, MotionEvent e2, int minDistance) {
        float dx = Math.abs(e2.getX() - e1.getX());
        float dy = Math.abs(e2.getY() - e1.getY());
        // A tie counts as neither direction: a move of 30 by 30 with minDistance 20 is neither
        // horizontal nor vertical.
        return dx >= minDistance && dx > dy;
    }

    /** 纵向移动至少minDistance且大于横向移动 */
    public static boolean isVertical(MotionEvent e1, MotionEvent e2, int minDistance) {
        float dx = Math.abs(e2.getX() - e1.getX());
        float dy = Math.abs(e2.getY() - e1.getY());
        return dy >= minDistance && dy > dx;
    }

    public static boolean isTouchOnView(View view, MotionEvent e) {
        // Uses the view's exact bounds, with the edges included.
        return isTouchOnViewAround(view, e, 0, 0);
    }

    /**
     * 触摸点是否在控件向四周扩展aroundX、aroundY像素的区域内
     */
    public static boolean isTouchOnViewAround(View view, MotionEvent e, int aroundX, int aroundY) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        float x = e.getRawX();
        float y = e.getRawY();
        // Both sides are inclusive. For example, a view at x 100 with width 50 and aroundX 10
        // accepts raw x from 90 to 160.
        return x >= loc[0] - aroundX && x <= loc[0] + view.getWidth() + aroundX
                && y >= loc[1] - aroundY && y <= loc[1] + view.getHeight() + aroundY;
    }

    /** 触摸点是否在控件左半边 */
    public static boolean isTouchOnViewLeft(View view, MotionEvent e) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // A touch exactly at the middle counts as right: with width 50, an offset of 25 is not
        // left.
        return e.getRawX() - loc[0] < view.getWidth() / 2f;
    }
}
