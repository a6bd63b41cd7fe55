package com.bririrex.app.ui.widget.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that tells when the soft keyboard opens or closes, read from its own height: the first
 * size is the start, shrinking means the keyboard opened, growing that it closed.
 */
public class VKeyboardLayout extends LinearLayout {
    public static final int KEYBOARD_STATE_INIT = -1;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    public interface onKeyboardChangeListener {
        void onKeyBoardStateChange(int state);
    }

    private onKeyboardChangeListener listener;

    public VKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnkeyBoardStateListener(onKeyboardChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener == null || h == oldh) {
            return;
        }
        if (oldh == 0) {
            listener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
        } else {
            listener.onKeyBoardStateChange(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
        }
    }
}
