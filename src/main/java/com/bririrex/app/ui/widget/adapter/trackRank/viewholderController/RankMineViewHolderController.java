/*
 * Holds the views of the ranking row for the user's own entry: avatar, name, rank, value and its
 * unit. They are looked up once from the rank_mine_list_item layout and kept in public fields for
 * the adapter to fill.
 */
package com.bririrex.app.ui.widget.adapter.trackRank.viewholderController;

import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.AbsRecyclerViewHolderController;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

public class RankMineViewHolderController extends AbsRecyclerViewHolderController {
    public TextView tvMyRank, tvUnit, tvValue;
    public EmojiconTextView tvName;
    public CircleNetworkImageView civMine;

    @Override
    protected void initViews(View v) {
        // Each cast assumes the layout gives this id that view type; any other type fails here
        // with a ClassCastException.
        civMine = (CircleNetworkImageView) v.findViewById(R.id.civ_user);
        tvName = (EmojiconTextView) v.findViewById(R.id.tv_name);
        tvMyRank = (TextView) v.findViewById(R.id.tv_my_rank);
        tvUnit = (TextView) v.findViewById(R.id.tv_unit);
        tvValue = (TextView) v.findViewById(R.id.tv_value);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rank_mine_list_item;
    }
}
