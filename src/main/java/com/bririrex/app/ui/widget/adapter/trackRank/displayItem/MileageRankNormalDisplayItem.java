package com.bririrex.app.ui.widget.adapter.trackRank.displayItem;

/**
 * Row of a friend's MileageRank in the rank list.
 */
public class MileageRankNormalDisplayItem extends AbsRankDisplayItem {
    public MileageRankNormalDisplayItem() {
        super(false);
    }
}
