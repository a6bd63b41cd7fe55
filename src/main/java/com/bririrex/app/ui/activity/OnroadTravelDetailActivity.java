package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;

/**
 * Detail of a travel-note story (storyShowType 2) in extra_resfrag; shown like any other story.
 */
public class OnroadTravelDetailActivity extends OnroadDetailActivityVideo {

    @Override
    protected int getTitleRes() {
        return R.string.onroad_travel_detail_title;
    }
}
