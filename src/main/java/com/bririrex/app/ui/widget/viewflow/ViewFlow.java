/*
 * A FrameLayout that holds exactly one adapter view at a time, the one at the current position.
 * That position moves forward on a main-looper timer while auto flow is on, or by one step on a
 * mostly horizontal fling. Every change of position goes through setSelection and showCurrent.
 * showCurrent hands the previous view back to the adapter as the convert view and tells the
 * indicator to redraw. Nothing is shown until both an adapter and a nonzero side buffer are set,
 * because the cycle length is the smaller of the two.
 */
package com.bririrex.app.ui.widget.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Banner that shows one view of its adapter at a time, flips to the next one every time span
 * while the auto flow timer runs, and follows horizontal flings.
 */
public class ViewFlow extends FrameLayout {
    private Adapter adapter;
    private CircleFlowIndicator indicator;
    private int current;
    /**
     * Starts at 0, so getViewsCount is 0 and no view is shown until setmSideBuffer is called.
     */
    private int sideBuffer;
    private long timeSpan = 3000;
    private boolean autoFlow;
    private View shownView;
    /**
     * Flips are posted to the main looper, so they run on the UI thread whichever thread started
     * the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;

    /**
     * An adapter data change re-fetches the view at the current position, and may reset that
     * position to 0 if the count shrank.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCurrent();
        }

        @Override
        public void onInvalidated() {
            showCurrent();
        }
    };

    private final Runnable flipTask = new Runnable() {
        @Override
        public void run() {
            setSelection(current + 1);
            if (autoFlow) {
                handler.postDelayed(this, timeSpan);
            }
        }
    };

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts only when its horizontal speed beats its vertical speed. A
                // negative velocityX, a swipe to the left, moves to the next view.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                setSelection(velocityX < 0 ? current + 1 : current - 1);
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            // Detaches the observer from the old adapter, so its data changes no longer refresh
            // this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        current = 0;
        showCurrent();
    }

    /** The number of banner views the flow cycles through (the adapter may hold more). */
    public void setmSideBuffer(int sideBuffer) {
        this.sideBuffer = sideBuffer;
        showCurrent();
    }

    public void setFlowIndicator(CircleFlowIndicator indicator) {
        this.indicator = indicator;
        // Links both ways: the indicator reads the count and selection from this flow when it
        // draws.
        indicator.setViewFlow(this);
    }

    public void setTimeSpan(long timeSpan) {
        this.timeSpan = timeSpan;
    }

    public void startAutoFlowTimer() {
        autoFlow = true;
        // Removing pending runs first keeps repeated starts from stacking several timers.
        handler.removeCallbacks(flipTask);
        handler.postDelayed(flipTask, timeSpan);
    }

    public void stopAutoFlowTimer() {
        autoFlow = false;
        handler.removeCallbacks(flipTask);
    }

    /** Views the flow cycles through: the side buffer, limited to the adapter's count. */
    public int getViewsCount() {
        return adapter == null ? 0 : Math.min(sideBuffer, adapter.getCount());
    }

    public int getSelectedItemPosition() {
        return current;
    }

    /** Shows the view at position, wrapping around at both ends. */
    public void setSelection(int position) {
        int count = getViewsCount();
        // Wraps in both directions. With count 3, position -1 gives (-1%3+3)%3=2, and position 3
        // gives 0.
        current = count == 0 ? 0 : (position % count + count) % count;
        showCurrent();
    }

    private void showCurrent() {
        int count = getViewsCount();
        if (current >= count) {
            current = 0;
        }
        // The currently shown view is passed as the convert view. When the adapter returns that
        // same view, the child is left in place and no remove or add happens.
        View view = count == 0 ? null : adapter.getView(current, shownView, this);
        if (view != shownView) {
            removeAllViews();
            if (view != null) {
                addView(view);
            }
            shownView = view;
        }
        if (indicator != null) {
            indicator.invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the children do, but the result is not consumed, so
        // child clicks still work alongside flings.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
