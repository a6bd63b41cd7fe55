/*
 * Entry screen for ETC transaction failures with two rows: one opens the feedback submit screen,
 * the other opens the failure code list for the associated device. A warning flag on the feedback
 * row shows whether a non-empty String is stored under the error log parameter. It is rechecked in
 * onStart and whenever the device manager delivers message 265481, which this screen registers for
 * in onCreate and unregisters from in onDestroy.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.ui.widget.LayoutItemView;

public class ETCTransactionFailureActivity extends DeviceAssociationActivity {

    private ActionBar actionBar;

    private Device device;

    private DeviceService devService;

    private LayoutItemView feedbackView;

    /**
     * 初始化数据
     */
    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc_v2_transaction_failure));
        String uuid = this.getIntent().getStringExtra("extra_uuid");
        String bssid = this.getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
    }

    private void initView() {

        feedbackView = (LayoutItemView) findViewById(R.id.etc_failure_feedback);

        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit screen is started with no extras, unlike the list screen below.
                Intent intent = new Intent(ETCTransactionFailureActivity.this, ETCTransactionFailureSubmitActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.etc_failure_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ETCTransactionFailureActivity.this, ETCTransactionFailureListActivity.class);
                // device is read when the row is clicked, after initData has run in onCreate, so
                // the listener set up earlier in initView still sees it.
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                startActivity(intent);
            }
        });
    }

    private void queryETCErrorLog() {
        // Missing entries come back as "". hasLog becomes true only for a String value that is not
        // empty, so a missing entry or a value of any other type clears the flag.
        Object data = VParams.getParam("etc_error_log_tagstring", "");
        boolean hasLog = false;
        if (data instanceof String && !TextUtils.isEmpty((String) data)){
                hasLog = true;
        }
        feedbackView.setWarnFlag(hasLog);
    }

    @Override
    public void backActionInner(boolean searchPro) {
        super.backActionInner(searchPro);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etc_transaction_failure);
        initView();
        initData();
        // The same code is matched in msgArrival. Registration comes after initView, so a
        // delivered message finds feedbackView already bound.
        AppLib.getInstance().devMgr.register(265481, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rechecked on every start, so coming back from the submit screen updates the flag.
        queryETCErrorLog();
    }

    @Override
    protected void onDestroy() {
        AppLib.getInstance().devMgr.unRegister(this);
        super.onDestroy();
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }

    @Override
    protected boolean isConnectedApCamera() {
        if (device != null && device.devType == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        if (what == 265481){
            // The view update is posted through runOnUi rather than run inside the callback. The
            // method returns false for every message, including the one it handles.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    queryETCErrorLog();
                }
            });
        }
        return false;
    }
}
