/*
 * Stacks a header indicator, the subclass's content view and a footer indicator vertically, the
 * indicators collapsed to height 0. findPull, called from interception, records the down position
 * and picks header or footer once the finger passes the touch slop at a ready edge. onTouchEvent
 * then sizes that indicator by half the drag and, on release, either starts a refresh or
 * collapses. While refreshing, touches are neither intercepted nor handled until onRefreshComplete
 * resets the state.
 */
package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;

/**
 * 下拉/上拉刷新容器：内容控件（getRefreshableView）到顶时下拉、到底时上拉，
 * 拉过一定距离松手即进入刷新并回调监听，直到onRefreshComplete收起提示。
 * <p>
 * The pulled side shows a text indicator between the content and the edge. Mode says which
 * sides may be pulled; setRefreshing starts a refresh from code as if pulled from the start.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Which edges may be pulled; DISABLED stops pulling by touch, but setRefreshing still starts a
     * refresh.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean canStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** 刷新回调，两端拉动都回调onRefresh */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** 分别回调下拉与上拉 */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView headerView, footerView;
    /**
     * touchSlop is the movement needed before a pull starts; refreshHeight is both the release
     * threshold and the indicator height while refreshing.
     */
    private final int touchSlop, refreshHeight;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    /** 当前拉动的是头部（下拉）还是尾部，null表示没在拉动 */
    private TextView pulling;
    /**
     * Y of the last down event, the origin for the slop check and the pull height.
     */
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48 dp, e.g. 144 px at density 3; with the halving in onTouchEvent the finger must travel
        // twice that.
        refreshHeight = (int) (48 * getResources().getDisplayMetrics().density);
        headerView = createIndicator(context);
        // Called from this constructor, so a subclass implementation runs before the subclass's
        // own field initializers.
        refreshableView = createRefreshableView(context, attrs);
        footerView = createIndicator(context);
        // The indicators start at height 0; the content has weight 1 and so fills the height they
        // leave.
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    /** 创建内容控件，attrs为本控件在布局中的属性 */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 内容已到顶，可以下拉 */
    protected abstract boolean isReadyForPullStart();

    /** 内容已到底，可以上拉 */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 代码触发刷新：显示头部（只允许上拉时显示尾部）并回调监听
     */
    public void setRefreshing() {
        if (!refreshing) {
            startRefresh(mode == Mode.PULL_FROM_END ? footerView : headerView);
        }
    }

    /** 刷新结束，收起提示 */
    public void onRefreshComplete() {
        refreshing = false;
        pulling = null;
        setIndicatorHeight(headerView, 0);
        setIndicatorHeight(footerView, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a pull is found this returns true, the child receives a cancel, and the rest of the
        // gesture comes to onTouchEvent.
        return findPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false ignores the gesture, down event included, during a refresh or when
        // disabled.
        if (refreshing || mode == Mode.DISABLED) {
            return false;
        }
        // Touches the content did not take (an empty list) arrive here from the down event on.
        if (pulling == null) {
            findPull(event);
            return true;
        }
        // Half the finger's travel, so the pull feels damped.
        int height = (int) Math.max(0, (pulling == headerView ? 1 : -1) * (event.getY() - downY) / 2);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setIndicatorHeight(pulling, height);
                pulling.setText(height >= refreshHeight ? R.string.ptr_release_label : R.string.ptr_pull_label);
                break;
            case MotionEvent.ACTION_UP:
                // E.g. with refreshHeight 144, a release at 150 refreshes, and at 100 it collapses
                // through onRefreshComplete.
                if (height >= refreshHeight) {
                    startRefresh(pulling);
                } else {
                    onRefreshComplete();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                onRefreshComplete();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 记下按下位置；移动超过touchSlop且内容在对应一端时开始拉动。返回是否正在拉动
     */
    private boolean findPull(MotionEvent ev) {
        if (refreshing || mode == Mode.DISABLED) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            // Each new gesture starts with no pull side chosen.
            pulling = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling == null) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && mode.canStart() && isReadyForPullStart()) {
                pulling = headerView;
            } else if (dy < -touchSlop && mode.canEnd() && isReadyForPullEnd()) {
                pulling = footerView;
            }
        }
        return pulling != null;
    }

    private void startRefresh(TextView indicator) {
        refreshing = true;
        pulling = null;
        indicator.setText(R.string.comm_loading);
        setIndicatorHeight(indicator, refreshHeight);
        // Both listeners are called when both are set; the two-sided one is told which indicator
        // started the refresh.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
        if (onRefreshListener2 != null) {
            if (indicator == headerView) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private static TextView createIndicator(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private static void setIndicatorHeight(View indicator, int height) {
        // Relies on the layout params set by addView in the constructor.
        indicator.getLayoutParams().height = height;
        indicator.requestLayout();
    }
}
