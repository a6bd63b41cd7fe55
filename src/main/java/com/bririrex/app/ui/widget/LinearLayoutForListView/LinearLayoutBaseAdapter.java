package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * Items of a {@link LinearLayoutForListView}: one view per item of the list.
 */
public abstract class LinearLayoutBaseAdapter<T> {
    private final Context context;
    private final List<T> datas;

    public LinearLayoutBaseAdapter(Context context, List<T> datas) {
        this.context = context;
        this.datas = datas;
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public Object getItem(int position) {
        return datas.get(position);
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    /** The view of the item at position. */
    public abstract View getView(int position);
}
