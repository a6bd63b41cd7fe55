/*
 * Shows a camera's last known position: the device is looked up from the two extras, its stored
 * lastGpsRmc text is parsed into a GpsRmcInfo, and its coordinates drive both the text and the
 * map. When there is no device the page closes; when there is no stored fix or no position in it,
 * only the none text is shown and the map is left where it is.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.VMapView;

/**
 * Where a cloud-connected camera last was (extras extra_uuid, extra_bssid): its last GPS fix on
 * the map, with the time and speed of that fix.
 */
public class RemoteLocationActivity extends AbsActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_location_layout);
        Device dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        if (dev == null) {
            VToast.makeLong(R.string.vod_device_not_online_text);
            finish();
            return;
        }
        setTitle(dev.getName());
        TextView infoText = (TextView) findViewById(R.id.remote_location_text);
        // Either a missing stored sentence or a parse that yields no position ends in the none
        // text below.
        GpsRmcInfo rmc = dev.lastGpsRmc == null ? null : GpsRmcInfo.parse(dev.lastGpsRmc);
        VLatLng latLng = rmc == null ? null : rmc.getLatLng();
        if (latLng == null) {
            infoText.setText(R.string.remote_location_none);
            return;
        }
        // The speed value is divided by 1000 before it fills frame_speed_info, the fix time is
        // formatted with the false flag, and the raw latitude and longitude follow on a second
        // line.
        infoText.setText(getString(R.string.frame_speed_info, rmc.getSpeedRate() / 1000, TimeUtils.formatFull(rmc.time, false))
                + "\n" + latLng.latitude + ", " + latLng.longitude);
        ((VMapView) findViewById(R.id.remote_location_map)).getAdapter().moveCameraToLocation(latLng.getMapLatLng(), 16, 0);
    }

    /**
     * The page reads stored data from the device record and reports false here.
     */
    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
