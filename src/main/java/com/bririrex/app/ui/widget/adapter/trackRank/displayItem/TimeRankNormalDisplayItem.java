package com.bririrex.app.ui.widget.adapter.trackRank.displayItem;

/**
 * Row of a friend's TimeRank in the rank list.
 */
public class TimeRankNormalDisplayItem extends AbsRankDisplayItem {
    public TimeRankNormalDisplayItem() {
        super(false);
    }
}
