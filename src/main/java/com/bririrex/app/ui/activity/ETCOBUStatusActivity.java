/*
 * Shows the OBU tamper state and the card issue status of a device. After finding the device from
 * the uuid and bssid extras, initData starts two independent AsyncTasks, one per field, so either
 * may finish first. Each task refreshes its own row in onPostExecute whatever the request result.
 * A failed request therefore still shows ETCUtils' mapping of whatever device.mETCInfo currently
 * holds. initView runs first so both rows exist.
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
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.widget.LayoutItemView;

/**
 * ETC OBU信息
 */
public class ETCOBUStatusActivity extends DeviceAssociationActivity {

    private ActionBar actionBar;

    private DeviceService devService;
    private Device device;
    private FrameLayout frameLayout;
    private LayoutItemView livTamper;
    private LayoutItemView livIssueStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obu_status_information);
        initView();
        initData();
    }

    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc_v2_obu_status_information));
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        fetchTamperData();
        fetchStatusData();
    }

    private void fetchTamperData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                // The boolean result is computed but not checked in onPostExecute.
                return devService.getEtcObuStatusInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on success and on failure alike, showing the tag value currently in
                // device.mETCInfo.
                refreshTamperView();
            }
        });
    }

    private void fetchStatusData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                // Issue status is a separate request from the tamper query, so neither row waits
                // for the other.
                return devService.getEtcIssueStatusInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Like the tamper row, this refreshes regardless of faultNo.
                refreshIssueStatusView();
            }
        });
    }

    @Override
    public void backActionInner(boolean checkFlag) {
        super.backActionInner(checkFlag);
        finish();
    }

    private void initView() {
        livTamper = (LayoutItemView) findViewById(R.id.liv_tamper);
        livIssueStatus = (LayoutItemView) findViewById(R.id.liv_etc_issue_status);
    }

    private void refreshTamperView() {
        // The raw tag is turned into display text by ETCUtils.getTamperV2.
        livTamper.setRightText(ETCUtils.getTamperV2(device.mETCInfo.getTag()));
    }

    private void refreshIssueStatusView() {
        // The raw issue status is turned into display text by ETCUtils.getIssueStatus.
        livIssueStatus.setRightText(ETCUtils.getIssueStatus(device.mETCInfo.getIssueStatus()));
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
