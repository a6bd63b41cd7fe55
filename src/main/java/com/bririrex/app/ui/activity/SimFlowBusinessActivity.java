package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.fragment.SimMainFlowHandleFragment;
import com.fennera.peksunny.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Buying data for the SIM of the device in "extra_uuid"/"extra_bssid": the main-plan purchase
 * page above the total to pay. The plans offered are the main plans the server lists for the SIM.
 */
public class SimFlowBusinessActivity extends AbsActionbarActivity {
    /** Money value of one user point; 0 turns point deduction off. */
    public double rateplanDiscount;
    /** Most months of the main plan bought at once. */
    public long mainBuyMonLimit = 12;
    public TextView totalPriceTv;
    /** The amount to pay, set by the purchase page. */
    public BigDecimal toPaidPrice = BigDecimal.ZERO;
    private Device dev;
    private SimMainFlowHandleFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim_flow_business_activity);
        getSupportActionBar().setTitle(R.string.sim_flow_pruchase_btn_txt);
        dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        totalPriceTv = (TextView) findViewById(R.id.sim_flow_total_price);
        mainFragment = new SimMainFlowHandleFragment(this);
        mainFragment.tabFragmentAppear(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.sim_flow_fragment_area, mainFragment).commit();
    }

    /**
     * The plans are read once the page's views exist; each start reads them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return AppLib.getInstance().vodService.queryRatePlanFromSer(dev);
            }

            @Override
            protected void onPostExecute(Integer errno) {
                List<BoughtRatePlan> bought = new ArrayList<BoughtRatePlan>(dev.simCardParamInfo.curMonthPlans);
                bought.addAll(dev.simCardParamInfo.boughtRatePlans);
                List<SimRatePlan> plans = new ArrayList<SimRatePlan>();
                for (BoughtRatePlan plan : bought) {
                    // Type 1 is the main plan; each plan is offered once.
                    if (plan.getSimRatePlan().getRatePlanType() == 1 && !plans.contains(plan.getSimRatePlan())) {
                        plans.add(plan.getSimRatePlan());
                    }
                }
                mainFragment.setRatePlanAdapterData(plans);
            }
        });
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
