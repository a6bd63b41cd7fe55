/*
 * setDeviceAndActivity binds the device and the activity that shows it. refreshDevStatus then runs
 * two server queries off the main thread and writes the results into the two text rows built in
 * the constructor. With no device bound, a refresh does nothing. The flow query runs first, and
 * its figures are then read from the device's simCardParamInfo once the task finishes.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.utils.SystemUtils;

/**
 * The 4G tab of a camera in the camera list: whether the camera is online in the cloud and the
 * data of its SIM card (used, left, this month), asked from the server on each refresh.
 */
public class G4DevListMoreInfoView extends LinearLayout {

    private final TextView stateText, flowText;
    private Device device;
    private Activity activity;

    public G4DevListMoreInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        stateText = new TextView(context);
        flowText = new TextView(context);
        addView(stateText);
        addView(flowText);
    }

    public void setDeviceAndActivity(Device device, Activity activity) {
        this.device = device;
        this.activity = activity;
    }

    public void refreshDevStatus() {
        if (device == null) return;
        // Snapshot of the bound device, so the task works on the one it started for even if
        // setDeviceAndActivity replaces the field meanwhile.
        final Device dev = device;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                AppLib.getInstance().vodService.queryDevSimFlowFromServer(dev);
                // The result of the flow query is not returned; only the line-state code reaches
                // onPostExecute.
                return AppLib.getInstance().vodService.queryRemoteDevLineState(dev.vodRelativeDev, dev.devUuid);
            }

            @Override
            protected void onPostExecute(Integer status) {
                // Drops the result when the activity is closing or the view has since been bound
                // to another device, so a late answer never overwrites another device's figures.
                if (activity.isFinishing() || dev != device) return;
                // Codes 1 and 3 show online, 2 shows sleep, and any other value shows offline.
                stateText.setText(status == 1 || status == 3 ? R.string.g4_dev_state_online
                        : status == 2 ? R.string.g4_dev_state_sleep : R.string.g4_dev_state_offline);
                SimCardParamInfo sim = dev.simCardParamInfo;
                flowText.setText(getContext().getString(R.string.g4_dev_flow_info, sim.dataUsedTraffic,
                        sim.dataRemainTraffic, sim.dataUsedThisMonth));
            }
        });
    }
}
