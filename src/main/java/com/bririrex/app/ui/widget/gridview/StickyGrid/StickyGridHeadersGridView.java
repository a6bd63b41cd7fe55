/*
 * Shows a sectioned adapter in a GridView by wrapping it in an inner adapter that maps grid cells
 * to items, section headers and blank fillers. The cell layout depends on the column count, so the
 * wrapper records the count it was built for, and measuring rebuilds it when the grid's columns
 * change. The delegate's data-change notifications also trigger a rebuild. Header cells reuse a
 * FrameLayout holder around the delegate's header view, and fillers copy the height of the cell
 * before them so rows line up.
 */
package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid whose items are grouped in sections under headers (the album's days): each section
 * starts a new row with its header cell.
 */
public class StickyGridHeadersGridView extends GridView {
    /** Set from the constructor's attributes too, so no initial value here. */
    private int requestedColumns;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            // Only adapters implementing the sectioned interface are wrapped; any other adapter is
            // shown as a plain grid.
            adapter = new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    private int columns() {
        // Falls back to the grid's own count, and to 1 when that is not positive, so the padding
        // loops in rebuild always have a positive divisor.
        int n = requestedColumns > 0 ? requestedColumns : getNumColumns();
        return n > 0 ? n : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        // The column count can change at measure time, e.g. auto-fit on a new width; the cells are
        // then rebuilt and the grid is measured again with the new count.
        if (adapter instanceof HeadersAdapter && ((HeadersAdapter) adapter).builtColumns != columns()) {
            ((HeadersAdapter) adapter).rebuild();
            ((HeadersAdapter) adapter).notifyDataSetChanged();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * An empty cell as tall as the cell before it in its row: the grid starts the next row below
     * a row's last cell.
     */
    private class Filler extends View {
        Filler() {
            super(StickyGridHeadersGridView.this.getContext());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // indexOfChild and getChildAt belong to the grid here, so this reads the cell placed
            // just before the filler; at index 0, or when not found, the height is 0.
            int i = indexOfChild(this);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), i > 0 ? getChildAt(i - 1).getMeasuredHeight() : 0);
        }
    }

    /**
     * Lays the sections out in rows: a header cell followed by empty cells to the end of its row,
     * then the section's items, then empty cells to the end of their last row.
     */
    private class HeadersAdapter extends BaseAdapter {
        private static final int KIND_ITEM = 0;
        private static final int KIND_HEADER = 1;
        private static final int KIND_FILLER = 2;
        private final StickyGridHeadersSimpleAdapter delegate;
        /** Per cell: item position, or -(position + 1) for a header / Integer.MIN_VALUE for a filler. */
        private final List<Integer> cells = new ArrayList<Integer>();
        /** The column count the cells were last laid out for. */
        private int builtColumns;

        HeadersAdapter(StickyGridHeadersSimpleAdapter delegate) {
            this.delegate = delegate;
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                    notifyDataSetInvalidated();
                }
            });
            rebuild();
        }

        /**
         * E.g. 3 columns, items 0 and 1 under one header id and item 2 under another: cells become
         * [-1, F, F, 0, 1, F, -3, F, F, 2], F a filler. Each header starts a row, and the row
         * after it starts with an item.
         */
        private void rebuild() {
            cells.clear();
            int cols = columns();
            builtColumns = cols;
            int count = delegate.getCount();
            for (int i = 0; i < count; i++) {
                if (i == 0 || delegate.getHeaderId(i) != delegate.getHeaderId(i - 1)) {
                    while (cells.size() % cols != 0) {
                        cells.add(Integer.MIN_VALUE);
                    }
                    // The header stores its section's first item position, which getHeaderView
                    // later receives.
                    cells.add(-(i + 1));
                    while (cells.size() % cols != 0) {
                        cells.add(Integer.MIN_VALUE);
                    }
                }
                cells.add(i);
            }
        }

        private int kind(int cell) {
            int v = cells.get(cell);
            return v >= 0 ? KIND_ITEM : v == Integer.MIN_VALUE ? KIND_FILLER : KIND_HEADER;
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int cell) {
            return kind(cell) == KIND_ITEM ? delegate.getItem(cells.get(cell)) : null;
        }

        @Override
        public long getItemId(int cell) {
            return kind(cell) == KIND_ITEM ? delegate.getItemId(cells.get(cell)) : -1;
        }

        @Override
        public boolean isEnabled(int cell) {
            // Headers and fillers can't be clicked or selected; areAllItemsEnabled returns false
            // so the grid asks per cell.
            return kind(cell) == KIND_ITEM;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // Two extra types, 0 for header holders and 1 for fillers; delegate types are shifted
            // up by 2, and negative ones pass through unchanged.
            return delegate.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int cell) {
            int kind = kind(cell);
            if (kind == KIND_ITEM) {
                int type = delegate.getItemViewType(cells.get(cell));
                return type < 0 ? type : type + 2;
            }
            return kind == KIND_HEADER ? 0 : 1;
        }

        @Override
        public View getView(int cell, View convertView, ViewGroup parent) {
            int kind = kind(cell);
            if (kind == KIND_ITEM) {
                return delegate.getView(cells.get(cell), convertView, parent);
            }
            if (kind == KIND_FILLER) {
                return new Filler();
            }
            // A recycled header cell is a FrameLayout holder; its current child is offered to the
            // delegate as convertView and is replaced only if the delegate returns a different
            // view.
            FrameLayout holder = convertView instanceof FrameLayout ? (FrameLayout) convertView : new FrameLayout(getContext());
            View old = holder.getChildCount() > 0 ? holder.getChildAt(0) : null;
            // Decodes the header marker back to the first item's position, e.g. -(-3) - 1 = 2.
            View header = delegate.getHeaderView(-cells.get(cell) - 1, old, holder);
            if (header != old) {
                holder.removeAllViews();
                holder.addView(header);
            }
            return holder;
        }
    }
}
