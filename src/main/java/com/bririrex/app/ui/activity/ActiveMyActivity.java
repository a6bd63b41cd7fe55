package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;

/**
 * The activities the user takes part in.
 */
public class ActiveMyActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.active_my_title;
    }
}
