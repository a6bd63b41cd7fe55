package com.bririrex.app.ui.widget.adapter.base.recyclerAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates one row layout of a {@link UniversalRecyclerViewAdapter} and keeps its views.
 */
public abstract class AbsRecyclerViewHolderController {
    protected View itemView;

    /** Looks up the row's views in the inflated layout. */
    protected abstract void initViews(View v);

    protected abstract int getLayoutId();

    public View createView(ViewGroup parent) {
        itemView = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        initViews(itemView);
        return itemView;
    }

    public View getItemView() {
        return itemView;
    }
}
