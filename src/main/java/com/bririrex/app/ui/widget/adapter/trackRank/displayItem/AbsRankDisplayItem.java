/*
 * Turns a TimeRank or MileageRank into a rank row: setDisplayData stores the rank, name, avatar
 * path, formatted value and unit, and bindViewHolder writes them into the controller of the mine
 * or ordinary layout. The mine flag, fixed by each subclass, picks the layout id used as view
 * type, the controller class and the cast in bindViewHolder, so all three stay in step.
 */
package com.bririrex.app.ui.widget.adapter.trackRank.displayItem;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.AbsRecyclerViewHolderController;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.IRecycleViewDisplayItem;
import com.bririrex.app.ui.widget.adapter.trackRank.viewholderController.RankMineViewHolderController;
import com.bririrex.app.ui.widget.adapter.trackRank.viewholderController.RankNormalViewHolderController;

import java.util.Locale;

/**
 * One row of a rank list: the user's own row (rank_mine_list_item) or an ordinary row
 * (rank_list_item), showing a TimeRank in hours or a MileageRank in kilometres.
 */
public abstract class AbsRankDisplayItem implements IRecycleViewDisplayItem {
    private final boolean mine;
    private int rank;
    private String nickName, coverPath, value;
    private int unitRes;

    protected AbsRankDisplayItem(boolean mine) {
        this.mine = mine;
    }

    @Override
    public void setDisplayData(Object data) {
        // Any data that is not a TimeRank is cast to MileageRank.
        if (data instanceof TimeRank) {
            TimeRank r = (TimeRank) data;
            rank = r.rank;
            nickName = r.nickName;
            coverPath = r.coverPath;
            // Locale.US keeps a dot as decimal separator on every device; a time of 5400 divided
            // by 3600 becomes 1.5 hours.
            value = String.format(Locale.US, "%.1f", r.time / 3600f);
            unitRes = R.string.rank_unit_hour;
        } else {
            MileageRank r = (MileageRank) data;
            rank = r.rank;
            nickName = r.nickName;
            coverPath = r.coverPath;
            value = String.format(Locale.US, "%.1f", r.mileage / 1000);
            unitRes = R.string.rank_unit_km;
        }
    }

    @Override
    public int getViewType() {
        // Two layout ids give two view types, so the adapter never binds an own-rank item to an
        // ordinary row's controller.
        return mine ? R.layout.rank_mine_list_item : R.layout.rank_list_item;
    }

    @Override
    public AbsRecyclerViewHolderController createViewHolderController() {
        return mine ? new RankMineViewHolderController() : new RankNormalViewHolderController();
    }

    @Override
    public void bindViewHolder(AbsRecyclerViewHolderController controller) {
        if (mine) {
            RankMineViewHolderController c = (RankMineViewHolderController) controller;
            c.tvMyRank.setText(String.valueOf(rank));
            c.tvName.setString(nickName);
            c.tvValue.setText(value);
            c.tvUnit.setText(unitRes);
            showAvatar(c.civMine);
        } else {
            RankNormalViewHolderController c = (RankNormalViewHolderController) controller;
            c.tvLevel.setText(String.valueOf(rank));
            c.tvName.setString(nickName);
            // The ordinary row has no unit view, so the unit text is appended to the value, e.g.
            // 1.5, a space, then the hour string.
            c.tvValue.setText(value + " " + c.tvValue.getContext().getString(unitRes));
            showAvatar(c.civUser);
        }
    }

    private void showAvatar(CircleNetworkImageView civ) {
        // An empty avatar path shows the built-in unknown-user picture.
        if (StringUtils.isEmpty(coverPath)) {
            civ.setImageResource(R.drawable.user_img_unknown_user);
        } else {
            civ.setImageUrl(coverPath);
        }
    }
}
