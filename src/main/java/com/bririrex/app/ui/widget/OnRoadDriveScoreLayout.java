package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;

/**
 * The drive figures of a track story in the on-road feed, placed in the row layout.
 */
public class OnRoadDriveScoreLayout extends DriveScoreLayout {

    public OnRoadDriveScoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs, TYPE_ONROAD);
    }

    public void updateData(Resfrag resfrag) {
        setData(resfrag);
    }
}
