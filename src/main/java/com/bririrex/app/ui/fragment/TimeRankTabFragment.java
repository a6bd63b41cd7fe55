/*
 * Lists time-ranking entries taken from the `AllTrackRank` passed in the arguments under
 * "All_Rank". `onCreateView` turns the `timeRank` list into display items, with the first entry
 * drawn as the user's own item and the rest as normal items. It hands these to a
 * `UniversalRecyclerViewAdapter` and shows a no-friend hint when the rank's `isNoFriend` flag is
 * set. The list is filled once at creation, and nothing in this class updates it afterwards.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.ui.widget.adapter.ConvertFountional;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.IRecycleViewDisplayItem;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.UniversalRecyclerViewAdapter;
import com.bririrex.app.ui.widget.adapter.trackRank.displayItem.TimeRankMineDisplayItem;
import com.bririrex.app.ui.widget.adapter.trackRank.displayItem.TimeRankNormalDisplayItem;

import java.util.List;

/**
 * 时长排行榜table
 */
public class TimeRankTabFragment extends AbsFragment {
    private static final String                TAG = MileageRankTabFragment.class.getName();
    private RelativeLayout                     rlytNoFriendHint;
    private List<TimeRank>                     timeRankList;
    private UniversalRecyclerViewAdapter       mAdapter;
    private AllTrackRank                       allTrackRank;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.rank_fragment_layout, container, false);
        RecyclerView mRecyclerList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        rlytNoFriendHint  = (RelativeLayout) rootView.findViewById(R.id.rlyt_no_friend_hint);
        mRecyclerList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerList.setHasFixedSize(true);

        // Needs arguments holding an `AllTrackRank` under "All_Rank"; when that is null,
        // `timeRankList` stays null and `isNoFriend` reports false.
        AllTrackRank allMile = getArguments().getParcelable("All_Rank");
        this.allTrackRank = allMile;
        if (allMile != null) {
            timeRankList = allMile.timeRank;
        }
        mAdapter = new UniversalRecyclerViewAdapter<>(getContext());
        mRecyclerList.setAdapter(mAdapter);
        // The adapter receives the converted list once; it is not replaced later.
        mAdapter.setList(convertAdapterDataType(timeRankList));
        mRecyclerList.setItemAnimator(new DefaultItemAnimator());
        if (isNoFriend()) {
            rlytNoFriendHint.setVisibility(View.VISIBLE);
        } else {
            rlytNoFriendHint.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getTitle() {
        // No title is supplied for this tab.
        return null;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    /**
     * 转换适配器数据类型
     */
    private List<IRecycleViewDisplayItem> convertAdapterDataType(List<TimeRank> ranks) {
        // Maps each rank to a display item using its index in the list.
        List<IRecycleViewDisplayItem> viewDisplayItems = ConvertFountional.forEach(ranks, new ConvertFountional.Processor<TimeRank, IRecycleViewDisplayItem>() {
            @Override
            public IRecycleViewDisplayItem process(TimeRank timeRank, int idx) {
                // The first entry is the current user, so a list of three becomes mine, normal,
                // normal.
                if (idx == 0) { // 栈顶的是个人
                    IRecycleViewDisplayItem displayItem = new TimeRankMineDisplayItem();
                    displayItem.setDisplayData(timeRank);
                    return displayItem;
                } else {
                    IRecycleViewDisplayItem displayItem = new TimeRankNormalDisplayItem();
                    displayItem.setDisplayData(timeRank);
                    return displayItem;
                }
            }
        });

        return viewDisplayItems;
    }

    /**
     * rank 是否没有好友
     * @return true 无好友
     *          false 有好友
     */
    private boolean isNoFriend() {
        // Without rank data the hint is hidden, because this returns false.
        if (allTrackRank != null) {
            return allTrackRank.isNoFriend;
        }
        return false;
    }
}
