/*
 * A subclass that only passes both constructors through, so it behaves exactly like
 * PullToRefreshListView.
 */
package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 应用内使用的下拉刷新列表名字，行为同PullToRefreshListView。
 */
public class VPullToRefreshListView extends PullToRefreshListView {

    public VPullToRefreshListView(Context context) {
        super(context);
    }

    public VPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
