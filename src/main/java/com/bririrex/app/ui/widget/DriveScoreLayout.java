package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.util.Locale;

/**
 * Shows the figures of a journey's track: mileage, driving time and average speed, and for
 * TYPE_MINE also the route from start to end.
 */
public class DriveScoreLayout extends LinearLayout {
    /** The mine tab's last journey: the route line is shown. */
    public static final int TYPE_MINE = 0;
    /** A story in the on-road feed, which shows its location itself. */
    public static final int TYPE_ONROAD = 1;

    private final int type;
    private TextView mileageTv, timeTv, speedTv, routeTv;

    public DriveScoreLayout(Context context, int type) {
        super(context);
        this.type = type;
        init();
    }

    protected DriveScoreLayout(Context context, AttributeSet attrs, int type) {
        super(context, attrs);
        this.type = type;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.drive_score_layout, this);
        mileageTv = (TextView) findViewById(R.id.drive_score_mileage);
        timeTv = (TextView) findViewById(R.id.drive_score_time);
        speedTv = (TextView) findViewById(R.id.drive_score_speed);
        routeTv = (TextView) findViewById(R.id.drive_score_route);
        routeTv.setVisibility(type == TYPE_MINE ? View.VISIBLE : View.GONE);
    }

    /** Shows the resfrag's track; a resfrag without track clears the figures. */
    public void setData(Resfrag resfrag) {
        MotionTrack track = resfrag == null ? null : resfrag.track;
        if (track == null) {
            mileageTv.setText("");
            timeTv.setText("");
            speedTv.setText("");
            routeTv.setText("");
            return;
        }
        mileageTv.setText(String.format(Locale.US, "%.1f", track.totalMileage / 1000f) + " "
                + getContext().getString(R.string.rank_unit_km));
        timeTv.setText(TimeUtils.formatDurationTime(track.totalTime * 1000));
        speedTv.setText(track.avgSpeed + " " + getContext().getString(R.string.drive_score_speed_unit));
        routeTv.setText(track.getLocationAll(false));
    }
}
