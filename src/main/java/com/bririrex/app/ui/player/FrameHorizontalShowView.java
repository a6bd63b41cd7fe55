/*
 * A landscape overlay on the player that shows the camera switch button and text for place, speed,
 * time and cloud share time. A click on the switch, whether direct or passed on by the gesture
 * layer through clickedMediaSwitch, goes through a debounce and a device check and then reaches
 * the controller given by setMediaCtrl. The text methods each overwrite their own line from GPS
 * fixes, coordinates, play times, track starts or the connected device's share info.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.util.AntiShakeUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * Landscape overlay of the player beside FrameVerticalShowView: the camera switch button and the
 * place, speed, time and share time of the picture being played.
 */
public class FrameHorizontalShowView extends RelativeLayout implements View.OnClickListener {

    public ImageView mediaSwitch;
    private final TextView locationText, timeText, vodTimeText;
    /**
     * Null until setMediaCtrl runs, and onClick does nothing while it is null.
     */
    private VMediaController mediaCtrl;

    public FrameHorizontalShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VViewInflate.inflate(context, R.layout.frame_horizontal_show_view_lay, this);
        mediaSwitch = (ImageView) findViewById(R.id.media_switch_btn);
        locationText = (TextView) findViewById(R.id.frame_location_text);
        timeText = (TextView) findViewById(R.id.frame_time_text);
        vodTimeText = (TextView) findViewById(R.id.frame_vod_time_text);
        mediaSwitch.setOnClickListener(this);
    }

    public void setMediaCtrl(VMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    /** Passes a tap of the gesture layer on to the switch button when it falls on it. */
    public void clickedMediaSwitch(MotionEvent e) {
        // The visibility check keeps a hidden button from reacting. performClick runs onClick, so
        // a tap passed on here gets the same debounce and device checks as a direct click.
        if (mediaSwitch.getVisibility() == View.VISIBLE && TouchUtils.isTouchOnView(mediaSwitch, e)) {
            mediaSwitch.performClick();
        }
    }

    @Override
    public void onClick(View v) {
        // If the 800 ms debounce check returns true, the click is dropped, and it is also dropped
        // while no controller is set.
        if (AntiShakeUtils.debounce(800L) || mediaCtrl == null) return;
        Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        // If no camera is connected, or it cannot switch, the user sees a long toast and the
        // controller is never called.
        if (dev == null || !dev.isSupportSwitch()) {
            VToast.makeLong(R.string.double_camera_not_support_switch);
            return;
        }
        mediaCtrl.onPerformClick(v, null);
    }

    public void updateLocation(GpsRmcInfo info) {
        // The position and speed share one line, with the rate divided by 1000 and labelled km/h.
        // The fix's own time goes to the time line.
        locationText.setText(info.latitude + ", " + info.longitude + "  " + info.getSpeedRate() / 1000 + " km/h");
        timeText.setText(TimeUtils.formatFull(info.time, false));
    }

    /**
     * Only the coordinates are written, so the speed and the time text stay as they were.
     */
    public void updateLocation(VLatLng latLng) {
        locationText.setText(latLng.latitude + ", " + latLng.longitude);
    }

    public void setPlayTime(long time) {
        timeText.setText(TimeUtils.formatFull(time, false));
    }

    public void updateTrack(GpsTrack track) {
        timeText.setText(TimeUtils.formatFull(track.start, false));
    }

    /** Shows how long the connected camera has been shared to the cloud. */
    public void refreshVodTime() {
        Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (dev == null) return;
        vodTimeText.setVisibility(View.VISIBLE);
        // The text view is made visible on the first call and stays so; the duration string comes
        // from the share info of the device's cloud counterpart.
        vodTimeText.setText(dev.vodRelativeDev.shareInfo.getShareDurationStr());
    }
}
