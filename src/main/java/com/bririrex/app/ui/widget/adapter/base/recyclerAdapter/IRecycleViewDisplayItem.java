package com.bririrex.app.ui.widget.adapter.base.recyclerAdapter;

/**
 * One row of a {@link UniversalRecyclerViewAdapter}: its data, the controller that holds its
 * views, and how the data is shown in them.
 */
public interface IRecycleViewDisplayItem {
    void setDisplayData(Object data);

    /** Rows of the same type share controllers; the row layout id serves as the type. */
    int getViewType();

    AbsRecyclerViewHolderController createViewHolderController();

    void bindViewHolder(AbsRecyclerViewHolderController controller);
}
