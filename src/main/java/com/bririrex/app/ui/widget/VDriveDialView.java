package com.bririrex.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.utils.TimeUtils;

/**
 * Driving tab of a camera in the camera list: the current speed (km/h, rolling to a new value
 * when asked), the total driving time and distance, and where the camera last was.
 */
public class VDriveDialView extends LinearLayout {

    private final TextView speedText, totalText, locationText;
    private int speed;
    private ValueAnimator speedAnimator;

    public VDriveDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        speedText = new TextView(context);
        speedText.setTextSize(32);
        totalText = new TextView(context);
        locationText = new TextView(context);
        addView(speedText);
        addView(totalText);
        addView(locationText);
        showSpeed(0);
    }

    public void setDriveSpeed(int kmPerHour, boolean animate) {
        if (speedAnimator != null) speedAnimator.cancel();
        if (!animate) {
            showSpeed(kmPerHour);
            return;
        }
        speedAnimator = ValueAnimator.ofInt(speed, kmPerHour).setDuration(500);
        speedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showSpeed((Integer) animation.getAnimatedValue());
            }
        });
        speedAnimator.start();
    }

    private void showSpeed(int kmPerHour) {
        speed = kmPerHour;
        speedText.setText(getContext().getString(R.string.drive_dial_speed, kmPerHour));
    }

    /** totalTime in seconds, totalMileage in metres. */
    public void setDriveTotalInfo(long totalTime, long totalMileage) {
        totalText.setText(getContext().getString(R.string.drive_dial_total,
                TimeUtils.generateTime(totalTime * 1000), totalMileage / 1000f));
    }

    /** rmc is the camera's last $GPRMC sentence; nothing valid in it clears the place. */
    public void setDriveLocation(String rmc) {
        GpsRmcInfo info = rmc == null ? null : GpsRmcInfo.parse(rmc);
        VLatLng latLng = info == null ? null : info.getLatLng();
        locationText.setText(latLng == null ? "" : latLng.latitude + ", " + latLng.longitude);
    }
}
