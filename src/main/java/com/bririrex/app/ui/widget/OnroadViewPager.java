package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the on-road tabs. Once a gesture has turned into a vertical scroll of a list, the
 * pager no longer takes it over for paging until the gesture ends or clearLimit is called.
 */
public class OnroadViewPager extends ViewPager {
    private final int touchSlop;
    private boolean limited;
    private float downX, downY;

    public OnroadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                limited = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
                if (!limited && dy > touchSlop && dy > dx) {
                    limited = true;
                }
                break;
        }
        return !limited && super.onInterceptTouchEvent(ev);
    }

    /** Lets the pager page again. */
    public void clearLimit() {
        limited = false;
    }
}
