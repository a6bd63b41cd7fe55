package com.bririrex.app.ui.widget.adapter.trackRank.displayItem;

/**
 * Row of the user's own MileageRank in the rank list.
 */
public class MileageRankMineDisplayItem extends AbsRankDisplayItem {
    public MileageRankMineDisplayItem() {
        super(true);
    }
}
