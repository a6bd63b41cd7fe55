package com.bririrex.app.ui.player;

import android.view.MotionEvent;

import com.bririrex.app.ui.util.TouchUtils;

/**
 * Swipe direction checks of the player's gesture layer; they are the app's TouchUtils checks.
 */
final class VideoGestureDetector {

    private VideoGestureDetector() {
    }

    static boolean isHorizental(MotionEvent e1, MotionEvent e2, int minDistance) {
        return TouchUtils.isHorizental(e1, e2, minDistance);
    }

    static boolean isVertical(MotionEvent e1, MotionEvent e2, int minDistance) {
        return TouchUtils.isVertical(e1, e2, minDistance);
    }
}
