package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;

/**
 * Shows how many users the user in extra_user follows.
 */
public class UserFollowActivity extends UserFansActivity {

    @Override
    protected int getTitleRes() {
        return R.string.user_follow_title;
    }

    @Override
    protected int getNumIndex() {
        return 1;
    }

    @Override
    protected int getNumFormatRes() {
        return R.string.onroad_attention_follow;
    }
}
