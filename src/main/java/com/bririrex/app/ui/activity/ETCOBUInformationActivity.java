/*
 * Shows five OBU details of a device: MAC id, serial number, firmware version, hardware version
 * and SDK version. initData finds the device from the uuid and bssid extras and requests OBU info
 * on an AsyncTask. Only when faultNo is 0 does refreshView copy the values from device.mETCInfo
 * into the rows. initView must run before initData so the rows exist when the task completes.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.widget.LayoutItemView;

/**
 * ETC OBU信息
 */
public class ETCOBUInformationActivity extends DeviceAssociationActivity {

    private ActionBar actionBar;
    private DeviceService devService;
    private Device device;
    private LayoutItemView livEtcMacID;
    private LayoutItemView livEtcSN;
    private LayoutItemView livEtcVersion;
    private FrameLayout frameLayout;
    private LayoutItemView livEtcHardwareVersion;
    private LayoutItemView livEtcSdkVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etc_obu_information);
        initView();
        initData();
    }

    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc_v2_obu_system_information));
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                // The request runs off the main thread; faultNo 0 is the only success condition
                // checked.
                return AppLib.getInstance().devMgr.getEtcObuInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // On failure nothing is refreshed and the rows keep their layout values.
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
        livEtcHardwareVersion = (LayoutItemView) findViewById(R.id.liv_etc_hardware_version);
        livEtcSdkVersion = (LayoutItemView) findViewById(R.id.liv_etc_sdk_version);
    }

    private void refreshView() {
        // Reads mETCInfo once into a local, so all five rows are filled from the same object.
        ETCInfo eTCInfo = device.mETCInfo;
        livEtcMacID.setRightText(eTCInfo.getMacId());
        livEtcSN.setRightText(eTCInfo.getSn());
        livEtcVersion.setRightText(eTCInfo.getVersion());
        livEtcHardwareVersion.setRightText(eTCInfo.getHardwareVersion());
        livEtcSdkVersion.setRightText(eTCInfo.getSdkVersion());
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
