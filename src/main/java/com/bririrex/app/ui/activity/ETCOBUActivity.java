/*
 * Shows the MAC id, serial number and version of a device's ETC OBU. initData finds the device
 * from the uuid and bssid extras, then asks the device manager for OBU info on an AsyncTask. Only
 * when faultNo is 0 does refreshView copy the values from device.mETCInfo into the three rows.
 * initView runs first so the rows exist when the task finishes.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.widget.LayoutItemView;

/**
 * ETC OBU信息
 */
public class ETCOBUActivity extends DeviceAssociationActivity {

    private ActionBar actionBar;
    private DeviceService devService;
    private Device device;
    private LayoutItemView livEtcMacID;
    private LayoutItemView livEtcSN;
    private LayoutItemView livEtcVersion;
    private FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_obu_system_information);
        initView();
        initData();
    }

    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.obu_system_information));
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                // Success means faultNo is 0; the returned object is not read further, and
                // refreshView takes its values from device.mETCInfo.
                return AppLib.getInstance().devMgr.getEtcObuInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // On failure the rows keep whatever the layout gave them.
                    refreshView();
                }
            }
        });
    }

    @Override
    public void backActionInner(boolean checkFlag) {
        super.backActionInner(checkFlag);
        // Closes the screen after the base back handling.
        finish();
    }

    private void initView() {
        livEtcMacID = (LayoutItemView) findViewById(R.id.liv_etc_mac_id);
        livEtcSN = (LayoutItemView) findViewById(R.id.liv_etc_sn);
        livEtcVersion = (LayoutItemView) findViewById(R.id.liv_etc_version);
    }

    private void refreshView() {
        livEtcMacID.setRightText(device.mETCInfo.getMacId());
        livEtcSN.setRightText(device.mETCInfo.getSn());
        livEtcVersion.setRightText(device.mETCInfo.getVersion());
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }

    @Override
    protected boolean isDeviceTypeOne() {
        // True only when a device was found and its devType is 1.
        return device != null && device.devType == 1;
    }

}
