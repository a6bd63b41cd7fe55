package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.trackRank.model.AllTrackRank;
import com.bririrex.app.ui.fragment.MileageRankTabFragment;
import com.bririrex.app.ui.fragment.TimeRankTabFragment;

/**
 * The friends' journey ranking: a mileage tab and a driving time tab over the AllTrackRank in
 * the extra All_Rank.
 */
public class TrackRankActivity extends AbsPlainScreenActivity implements View.OnClickListener {
    private AllTrackRank allTrackRank;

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
        allTrackRank = getIntent().getParcelableExtra("All_Rank");
        findViewById(R.id.tab_mileage_rank).setOnClickListener(this);
        findViewById(R.id.tab_time_rank).setOnClickListener(this);
        showTab(new MileageRankTabFragment());
    }

    @Override
    public void onClick(View v) {
        showTab(v.getId() == R.id.tab_time_rank ? new TimeRankTabFragment() : new MileageRankTabFragment());
    }

    private void showTab(Fragment tab) {
        Bundle args = new Bundle();
        args.putParcelable("All_Rank", allTrackRank);
        tab.setArguments(args);
        showFragment(tab);
    }
}
