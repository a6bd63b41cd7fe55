package com.bririrex.app.ui.widget.adapter.trackRank.displayItem;

/**
 * Row of the user's own TimeRank in the rank list.
 */
public class TimeRankMineDisplayItem extends AbsRankDisplayItem {
    public TimeRankMineDisplayItem() {
        super(true);
    }
}
