package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.contast.VerConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * SIM card of the device in extra_uuid / extra_bssid: its traffic, refreshed from the server.
 */
public class SimManageActivity extends AbsPlainScreenActivity {
    private Device dev;

    @Override
    protected int getTitleRes() {
        return R.string.sim_manage_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        if (dev == null) {
            finish();
            return;
        }
        showFlow();
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object o) {
                return AppLib.getInstance().vodService.queryDevSimFlowFromServer(dev);
            }

            @Override
            protected void doPost(Integer result) {
                if (result != null && result == 0) {
                    showFlow();
                } else {
                    infoText.setText(R.string.svr_network_err);
                }
            }
        };
    }

    private void showFlow() {
        SimCardParamInfo sim = dev.simCardParamInfo;
        infoText.setText(VerConstant.getShowWifiName(dev.ssid, dev));
        List<String> lines = new ArrayList<String>();
        lines.add(getString(R.string.sim_flow_remain) + " " + SimCardParamInfo.getFlowShowStr(sim.dataRemainTraffic));
        lines.add(getString(R.string.sim_flow_used_month) + " " + SimCardParamInfo.getFlowShowStr(sim.dataUsedThisMonth));
        lines.add(getString(R.string.sim_flow_total) + " " + SimCardParamInfo.getFlowShowStr(sim.dataTotalTraffic));
        showLines(lines);
    }
}
