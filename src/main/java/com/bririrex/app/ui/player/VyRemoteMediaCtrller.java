package com.bririrex.app.ui.player;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

/**
 * OSD of the remote (cloud) live view: back button, camera name and how long the camera has been
 * shared. It refreshes every second while shown and hides itself after 10 quiet seconds; a touch
 * resets mRefreshCount.
 */
public class VyRemoteMediaCtrller extends MediaController implements View.OnClickListener {

    /** Seconds since the last touch while shown. */
    public int mRefreshCount;
    private final Device device;
    private TextView titleText, shareTimeText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            shareTimeText.setText(device.vodRelativeDev.shareInfo.getShareDurationStr());
            if (++mRefreshCount > 10) hide(true);
            else handler.postDelayed(this, 1000);
        }
    };

    public VyRemoteMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib playerLib, View osdRoot, Device device) {
        super(activity, playerLib, osdRoot);
        this.device = device;
    }

    @Override
    protected void initOsdView(View rootView) {
        rootView.findViewById(R.id.title_back).setOnClickListener(this);
        titleText = (TextView) rootView.findViewById(R.id.player_video_title);
        shareTimeText = (TextView) rootView.findViewById(R.id.time_text);
        titleText.setText(device.getName());
    }

    @Override
    public void showPost() {
        mRefreshCount = 0;
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override
    public void hidePre(boolean needCallback) {
        handler.removeCallbacks(refresh);
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

    @Override
    public void destroy() {
        super.destroy();
        handler.removeCallbacks(refresh);
    }
}
