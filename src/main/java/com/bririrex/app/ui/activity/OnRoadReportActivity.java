package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;

/**
 * Reports the story whose id is in key_story_id.
 */
public class OnRoadReportActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.comm_btn_report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoText.setText(getString(R.string.onroad_report_story, getIntent().getLongExtra("key_story_id", -1)));
    }
}
