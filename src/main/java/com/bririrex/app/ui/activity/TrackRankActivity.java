package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.trackRank.TrackRankService;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.ui.fragment.MileageRankTabFragment;
import com.bririrex.app.ui.fragment.TimeRankTabFragment;
import com.bririrex.app.ui.util.VToast;

/**
 * The friends' journey ranking: a mileage tab and a driving time tab over the AllTrackRank that
 * TrackRankService gets from the server when the screen opens (the tabs show once it arrives).
 */
public class TrackRankActivity extends AbsPlainScreenActivity implements View.OnClickListener {
    private AllTrackRank allTrackRank;
    private boolean timeTab;

    @Override
    protected int getTitleRes() {
        return R.string.track_rank_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.track_rank_activity_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.tab_mileage_rank).setOnClickListener(this);
        findViewById(R.id.tab_time_rank).setOnClickListener(this);
        TrackRankService.queryRank(new TrackRankService.Callback() {
            @Override
            public void onResult(int faultNo, AllTrackRank rank) {
                if (isDestroyed()) {
                    return;
                }
                if (faultNo != 0) {
                    VToast.makeLong(R.string.svr_network_err);
                    return;
                }
                allTrackRank = rank;
                showTab();
            }
        });
    }

    @Override
    public void onClick(View v) {
        timeTab = v.getId() == R.id.tab_time_rank;
        if (allTrackRank != null) {
            showTab();
        }
    }

    private void showTab() {
        Fragment tab = timeTab ? new TimeRankTabFragment() : new MileageRankTabFragment();
        Bundle args = new Bundle();
        args.putParcelable("All_Rank", allTrackRank);
        tab.setArguments(args);
        showFragment(tab);
    }
}
