/*
 * A plain screen titled nearby_title; the base class builds the rest.
 */
package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;

/**
 * Nearby drivers.
 */
public class NearByActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.nearby_title;
    }
}
