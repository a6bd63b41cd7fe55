/*
 * A pull-to-refresh wrapper whose refreshable child is a ListView built from this view's own
 * layout attributes. The base class asks the two isReadyFor methods whether a pull may begin at
 * the top or the bottom. The setters pass adapter, item clicks and the scroll bar through to the
 * inner list.
 */
package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉/上拉刷新的ListView，列表属性（divider等）取自本控件的布局属性。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // Passing attrs makes list settings such as the divider, written on this view in XML,
        // apply to the inner ListView.
        ListView listView = new ListView(context, attrs);
        // Uses the platform list id, so code that looks the list up by android.R.id.list finds the
        // inner view.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        // An empty list is ready at once; otherwise the first row must be showing and its top must
        // not sit above the top padding, so any upward scroll blocks the pull.
        return lv.getChildCount() == 0
                || (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        int count = lv.getChildCount();
        // Mirrors the start check: the last adapter item must be visible and its bottom must sit
        // within the bottom padding, or the list must be empty.
        return count == 0 || (lv.getLastVisiblePosition() == lv.getCount() - 1
                && lv.getChildAt(count - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        getRefreshableView().setVerticalScrollBarEnabled(enabled);
    }
}
