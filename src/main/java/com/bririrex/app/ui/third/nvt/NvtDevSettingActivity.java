/*
 * Settings page for one camera found by the extra_uuid and extra_bssid extras; an unknown device
 * closes the page at once. The views first show the cached device.params. They are shown again
 * after a background status query returns. A switch click or a new G-sensor choice calls save,
 * which sends one set command on a background task. On failure, save shows a toast and calls
 * refreshView, which puts the views back to the values in device.params.
 */
package com.bririrex.app.ui.third.nvt;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * Settings of a Novatek camera (devApiType 1), found by the extra_uuid/extra_bssid extras. Its
 * current values are read with the status query; each switch and the G-sensor choice is written
 * at once, and a switch the camera refuses flips back.
 */
public class NvtDevSettingActivity extends AbsActionbarActivity implements View.OnClickListener {
    private DeviceService devMgr;
    private Device device;
    private Switch autoRecSwitch, micSwitch, dateImprintSwitch, motionDetSwitch, wdrSwitch;
    private Spinner gsensorSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devMgr = AppLib.getInstance().devMgr;
        device = devMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        if (device == null) {
            finish();
            // Returning before setContentView leaves every view field null, so nothing below may
            // run for a missing device.
            return;
        }
        setContentView(R.layout.nvt_dev_setting_layout);
        getSupportActionBar().setTitle(R.string.activity_title_setting_device);
        autoRecSwitch = initSwitch(R.id.nvt_auto_record_switch);
        micSwitch = initSwitch(R.id.nvt_mic_switch);
        dateImprintSwitch = initSwitch(R.id.nvt_date_imprint_switch);
        motionDetSwitch = initSwitch(R.id.nvt_motion_det_switch);
        wdrSwitch = initSwitch(R.id.nvt_wdr_switch);
        gsensorSpinner = (Spinner) findViewById(R.id.nvt_gsensor_spinner);
        // Positions in gravity_sensor_mode are used as the G-sensor level itself: params.gSensor
        // selects a position, and a picked position is sent as the value.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item,
                getResources().getStringArray(R.array.gravity_sensor_mode));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gsensorSpinner.setAdapter(adapter);
        refreshView();
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                // The fault number is returned but not checked; doPost refreshes the views
                // whatever the result.
                return RemoteOptor.synSendCtrlCmd(device, AbsApi.DEV_QUERY_INFO, null).faultNo;
            }

            @Override
            protected void doPost(Integer result) {
                // The query can finish after the page has closed, and this check keeps it from
                // touching views that are gone.
                if (!isDestroy()) {
                    refreshView();
                }
            }
        };
    }

    private Switch initSwitch(int id) {
        Switch sw = (Switch) findViewById(id);
        sw.setOnClickListener(this);
        return sw;
    }

    /** Shows the values the device params hold; the G-sensor listener goes on after the selection. */
    private void refreshView() {
        DeviceParamInfo params = device.params;
        autoRecSwitch.setChecked(params.isAutoRecordOn);
        micSwitch.setChecked(params.isOpenMIC);
        dateImprintSwitch.setChecked(params.isDateImprint);
        motionDetSwitch.setChecked(params.isMotionDet);
        wdrSwitch.setChecked(params.isWdrOn);
        // The listener is removed before setSelection so that selecting the stored level from code
        // does not call save.
        gsensorSpinner.setOnItemSelectedListener(null);
        // An out-of-range level, for example -1 or one past the last item, leaves the spinner's
        // current selection in place.
        if (params.gSensor >= 0 && params.gSensor < gsensorSpinner.getCount()) {
            gsensorSpinner.setSelection(params.gSensor, false);
        }
        gsensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // A selection equal to the stored level sends nothing. This covers a late callback
                // caused by the selection made in refreshView.
                if (position == device.params.gSensor) {
                    return;
                }
                save(null, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the five switches get this listener, so the cast holds; the level argument is
        // ignored whenever sw is not null.
        save((Switch) v, 0);
    }

    /** Writes one switch (sw) or, with sw null, the G-sensor level. */
    private void save(final Switch sw, final int level) {
        // Example: a checked switch sends "1", an unchecked one "0", and G-sensor position 2 sends
        // "2".
        final String value = sw == null ? String.valueOf(level) : (sw.isChecked() ? "1" : "0");
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                RspMsg rsp;
                // Switches are matched by reference; a null sw matches none of them and falls
                // through to the G-sensor command.
                if (sw == autoRecSwitch) {
                    rsp = devMgr.setAutoRecordStatus(device, value);
                } else if (sw == micSwitch) {
                    rsp = devMgr.setMicStatus(device, value);
                } else if (sw == dateImprintSwitch) {
                    rsp = devMgr.setDateImprintStatus(device, value);
                } else if (sw == motionDetSwitch) {
                    rsp = devMgr.setMotionDetStatus(device, value);
                } else if (sw == wdrSwitch) {
                    rsp = devMgr.setWdrStatus(device, value);
                } else {
                    rsp = devMgr.setGsensorSensitivity(device, value);
                }
                return rsp.faultNo;
            }

            @Override
            protected void doPost(Integer result) {
                // A null result or any nonzero fault number is treated as failure; null is checked
                // first so the Integer is not unboxed when it is null.
                if (isDestroy() || (result != null && result == 0)) {
                    return;
                }
                VToast.makeShort(R.string.comm_msg_set_failed);
                // Resetting from params undoes the click on screen. For the G-sensor, it
                // re-selects the stored level with the listener detached.
                refreshView();
            }
        };
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
