/*
 * Touches go to the normal edit-text handling except one case. An ACTION_UP whose x falls in the
 * strip taken by the right compound drawable is sent to the registered listener and consumed.
 * Until setDrawableRightListener is called, nothing changes.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text whose right compound drawable (a clear icon, say) is clickable: lifting a touch over
 * it calls the DrawableRightListener instead of moving the cursor.
 */
public class EditTextDrawableClick extends AppCompatEditText {

    public interface DrawableRightListener {
        void onDrawableRightClick(View view);
    }

    private DrawableRightListener drawableRightListener;

    public EditTextDrawableClick(Context context) {
        super(context);
    }

    public EditTextDrawableClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableRightListener(DrawableRightListener listener) {
        drawableRightListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right drawable (the order is left, top, right,
        // bottom); it is null when none is set.
        Drawable right = getCompoundDrawables()[2];
        // The hit zone is measured from the right edge: width 300, right padding 20 and icon width
        // 40 give x >= 240. Only x is tested, so a tap at any height counts.
        if (event.getAction() == MotionEvent.ACTION_UP && right != null && drawableRightListener != null
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            drawableRightListener.onDrawableRightClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
