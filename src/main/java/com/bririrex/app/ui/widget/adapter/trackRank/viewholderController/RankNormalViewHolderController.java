/*
 * Looks up the four views of an ordinary ranking row (level, avatar, name, value) from the
 * rank_list_item layout. It keeps them in public fields that are set for each entry.
 */
package com.bririrex.app.ui.widget.adapter.trackRank.viewholderController;

import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.AbsRecyclerViewHolderController;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

public class RankNormalViewHolderController extends AbsRecyclerViewHolderController {
    public TextView tvLevel, tvValue;
    public EmojiconTextView tvName;
    public CircleNetworkImageView civUser;

    @Override
    protected void initViews(View v) {
        // Unlike the own-entry row, this row has no unit view, so only these four fields exist.
        tvLevel = (TextView) v.findViewById(R.id.tv_level);
        civUser = (CircleNetworkImageView) v.findViewById(R.id.civ_user);
        tvName = (EmojiconTextView) v.findViewById(R.id.tv_name);
        tvValue = (TextView) v.findViewById(R.id.tv_value);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rank_list_item;
    }
}
