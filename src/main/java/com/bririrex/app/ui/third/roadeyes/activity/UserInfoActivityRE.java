package com.bririrex.app.ui.third.roadeyes.activity;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.activity.PersonalHomePageActivity;

/**
 * The RoadEyes build's user info page: the user in extra_user, or the current user.
 */
public class UserInfoActivityRE extends PersonalHomePageActivity {

    @Override
    protected int getTitleRes() {
        return R.string.user_info_title;
    }
}
