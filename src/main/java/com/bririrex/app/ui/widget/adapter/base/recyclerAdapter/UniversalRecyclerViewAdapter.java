/*
 * Feeds a RecyclerView from a list of display items: view types come from the items, each new row
 * gets a controller made by the first item of that type, and binding hands the row's controller to
 * the item at its position.
 */
package com.bririrex.app.ui.widget.adapter.base.recyclerAdapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter over display items: each item names its row type, creates the controller for
 * it and binds its data.
 */
public class UniversalRecyclerViewAdapter<T extends IRecycleViewDisplayItem>
        extends RecyclerView.Adapter<UniversalRecyclerViewAdapter.Holder> {
    private final Context context;
    private List<T> list = new ArrayList<T>();

    public UniversalRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<T> list) {
        // The caller's list is kept, not copied; null becomes an empty list so size and get never
        // see null.
        this.list = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getViewType();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The first item with the requested type builds the controller, which works because rows
        // of one type share a controller class; if no item has the type, creating the row throws.
        for (T item : list) {
            if (item.getViewType() == viewType) {
                AbsRecyclerViewHolderController controller = item.createViewHolderController();
                return new Holder(controller.createView(parent), controller);
            }
        }
        throw new IllegalStateException("no item of view type " + viewType);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        list.get(position).bindViewHolder(holder.controller);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final AbsRecyclerViewHolderController controller;

        Holder(android.view.View itemView, AbsRecyclerViewHolderController controller) {
            super(itemView);
            this.controller = controller;
        }
    }
}
