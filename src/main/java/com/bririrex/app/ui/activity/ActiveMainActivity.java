/*
 * Plain screen for the on-road activities; this class supplies only its title.
 */
package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;

/**
 * The on-road activities.
 */
public class ActiveMainActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.active_main_title;
    }
}
