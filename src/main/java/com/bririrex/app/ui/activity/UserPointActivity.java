/*
 * Screen titled with the points string that hosts UserPointInfoFragment, adding the fragment only
 * on a fresh create.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.fragment.UserPointInfoFragment;

/**
 * The current user's points, shown by UserPointInfoFragment.
 */
public class UserPointActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.mine_point;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state already holds the fragment, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            showFragment(new UserPointInfoFragment());
        }
    }
}
