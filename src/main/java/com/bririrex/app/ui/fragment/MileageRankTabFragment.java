/*
 * Shows a mileage ranking list taken from an AllTrackRank passed in the fragment arguments under
 * "All_Rank". Each MileageRank is wrapped in a display item for the shared
 * UniversalRecyclerViewAdapter. The first entry gets a MileageRankMineDisplayItem and every other
 * entry a MileageRankNormalDisplayItem. When the ranking reports no friends, a hint view is made
 * visible.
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
import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.ui.widget.adapter.ConvertFountional;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.IRecycleViewDisplayItem;
import com.bririrex.app.ui.widget.adapter.base.recyclerAdapter.UniversalRecyclerViewAdapter;
import com.bririrex.app.ui.widget.adapter.trackRank.displayItem.MileageRankMineDisplayItem;
import com.bririrex.app.ui.widget.adapter.trackRank.displayItem.MileageRankNormalDisplayItem;

import java.util.List;

public class MileageRankTabFragment extends AbsFragment {
    private static final String TAG = MileageRankTabFragment.class.getName();
    private List<MileageRank> mileageRankList;
    private AllTrackRank allTrackRank;
    private RelativeLayout rlytNoFriendHint;
    private UniversalRecyclerViewAdapter mAdapter;

    /**
     * Position alone decides the item type, so the list must already hold the entry for the first
     * row at index 0. With three ranks the result is one mine item followed by two normal items.
     */
    private List<IRecycleViewDisplayItem> convertAdapterDataType(List<MileageRank> mileageRankList){
        return ConvertFountional.forEach(mileageRankList, new ConvertFountional.Processor<MileageRank, IRecycleViewDisplayItem>() {
            @Override
            public IRecycleViewDisplayItem process(MileageRank element, int index) {
                IRecycleViewDisplayItem iRecycleViewDisplayItem;
                if(index == 0){
                    iRecycleViewDisplayItem = new MileageRankMineDisplayItem();
                    iRecycleViewDisplayItem.setDisplayData(element);
                }
                else{
                    iRecycleViewDisplayItem = new MileageRankNormalDisplayItem();
                    iRecycleViewDisplayItem.setDisplayData(element);
                }
                return iRecycleViewDisplayItem;
            }
        });
    }

    /**
     * A missing ranking counts as having friends, so the hint stays hidden when the "All_Rank"
     * parcel is absent.
     */
    private boolean isNoFriend() {
        if (allTrackRank != null && allTrackRank.isNoFriend) {
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_fragment_layout, container, false);
        final RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        rlytNoFriendHint = (RelativeLayout) view.findViewById(R.id.rlyt_no_friend_hint);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);
        // Arguments must be set before the view is created. A missing "All_Rank" entry leaves both
        // allTrackRank and mileageRankList null.
        allTrackRank = getArguments().getParcelable("All_Rank");
        if (allTrackRank != null) mileageRankList = allTrackRank.mileageRank;
        mAdapter = new UniversalRecyclerViewAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        // When allTrackRank was null, this passes a null list to the converter.
        mAdapter.setList(convertAdapterDataType(mileageRankList));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        //如果朋友个数为0，显示无朋友提示，否则隐藏提示.
        if (isNoFriend()) {
            rlytNoFriendHint.setVisibility(View.VISIBLE);
        } else {
            rlytNoFriendHint.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
