/*
 * Shows a device's SIM data-plan records in one list: the current month's plans first, then a
 * divider row when both kinds exist, then the other bought plans. onCreate resolves the device
 * from the intent extras and binds an adapter to the device's plan lists. Every onResume starts a
 * background query through VodService. On the UI thread it then either swaps in the lists or shows
 * the empty text. The adapter's getCount, getItem and getView share one position mapping, and that
 * mapping depends on the divider sitting at index curboughtRatePlans.size().
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.pulltorefresh.PullToRefreshBase;
import com.bririrex.app.ui.widget.pulltorefresh.VPullToRefreshListView;

import java.util.List;

/**
 * SIM卡流量套餐详情
 */

public class SimRatePlanDetailActivity extends AbsActionbarActivity {
    /**
     * Log tag used by the adapter's getView.
     */
    private static final String     tag             = "SimRatePlanDetailActivity";
    /**
     * Device whose simCardParamInfo holds both plan lists; it is looked up in onCreate and read
     * again after each query.
     */
    private Device                  dev;
    private VodService              vodMgr;
    private VPullToRefreshListView  curMonthRateDetail;
    private RateDetailAdapter       curAdapter;
    private TextView                emptyView;


    /**
     * 初始化数据
     */
    private void initData() {
        // Runs the server query off the UI thread; onResume calls this, so the data is fetched
        // again each time the screen returns to the foreground.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                return vodMgr.queryRatePlanFromSer(dev);
            }

            @Override
            protected void onPostExecute(Integer errno) {
                // The returned errno is not consulted: the choice between the empty text and the
                // list rests only on the sizes of the device's two lists at this point, so both
                // lists must be non-null.
                if (dev.simCardParamInfo.curMonthPlans.size() == 0 && dev.simCardParamInfo.boughtRatePlans.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    curMonthRateDetail.setVisibility(View.GONE);
                } else {
                    // Passes the device's lists again so the adapter points at whatever lists the
                    // device holds after the query, then redraws.
                    curAdapter.setData(dev.simCardParamInfo.curMonthPlans, dev.simCardParamInfo.boughtRatePlans);
                    emptyView.setVisibility(View.GONE);
                    curMonthRateDetail.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.activity_title_simcard_rateplan_detail);
        setContentView(R.layout.activity_sim_rate_plan_detail);

        //获取仪表信息
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(uuid, bssid);
        vodMgr = AppLib.getInstance().vodService;

        //控件初始化
        curMonthRateDetail = (VPullToRefreshListView) findViewById(R.id.cur_month_flow);
        // Pull-to-refresh is turned off; data is refreshed only through initData on resume.
        curMonthRateDetail.setMode(PullToRefreshBase.Mode.DISABLED);
        // The adapter starts on the device's current lists, so plans already held show before the
        // query in onResume finishes.
        curAdapter = new RateDetailAdapter(this, dev.simCardParamInfo.curMonthPlans, dev.simCardParamInfo.boughtRatePlans);
        curMonthRateDetail.setAdapter(curAdapter);

        emptyView = (TextView) findViewById(R.id.tv_empty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen; the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    };

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    /**
     * 套餐详情Adapter
     */
    private class RateDetailAdapter extends BaseAdapter {
        /**
         * Current-month plans occupy rows 0 to size-1; the other plans follow, shifted by one for
         * the divider when this list is non-empty.
         */
        private List<BoughtRatePlan>    curboughtRatePlans;
        private List<BoughtRatePlan>    otherBoughtRateplans;
        private Context                 mContext;

        public RateDetailAdapter(Context context, List<BoughtRatePlan> boughtRatePlans, List<BoughtRatePlan> otherBoughtRateplans) {
            this.mContext = context;
            this.curboughtRatePlans = boughtRatePlans;
            this.otherBoughtRateplans = otherBoughtRateplans;
        }

        @Override
        public int getCount() {
            // Row count is 0 when both lists are empty, a single list's size when only one has
            // items, and both sizes plus one divider otherwise; e.g. 2 current and 3 other plans
            // give 6 rows.
            if (curboughtRatePlans.size() + otherBoughtRateplans.size() == 0) {
                return 0;
            } else if (curboughtRatePlans.size() == 0 && otherBoughtRateplans.size() != 0) {
                return otherBoughtRateplans.size();
            } else if (otherBoughtRateplans.size() == 0) {
                return curboughtRatePlans.size();
            } else {
                // This branch runs only when both current and history plans exist, so the
                // divider row always sits between them.
                return curboughtRatePlans.size() + otherBoughtRateplans.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            // With 2 current and 3 other plans: positions 0 and 1 return current plans, 2 is the
            // divider (null), and 3 to 5 return other plans 0 to 2 via position - 2 - 1.
            if (position < curboughtRatePlans.size()) {
                return curboughtRatePlans.get(position);
            } else if (curboughtRatePlans.size() == 0) {
                return otherBoughtRateplans.get(position);
            } else if (position == curboughtRatePlans.size()) {
                // 历史流量套餐分割线
                return null;
            } else {
                return otherBoughtRateplans.get(position - curboughtRatePlans.size() - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VLog.d(tag, "position:" + position);
            ViewHolder holder;
            // Inflates the row once and keeps its views in a ViewHolder on the tag; recycled rows
            // reuse it, so each branch below resets the visibility and text it relies on.
            if (convertView == null) {
                convertView = VViewInflate.inflate(mContext, R.layout.sim_rate_detail_item, null);
                holder = new ViewHolder();
                holder.activateIcon = (ImageView) convertView.findViewById(R.id.activate_icon);
                holder.monthText = (TextView) convertView.findViewById(R.id.month_tv);
                holder.rateplanDescription = (TextView) convertView.findViewById(R.id.rateplan_description);
                holder.totalData = (TextView) convertView.findViewById(R.id.total_data);
                holder.rateplanDuration = (TextView) convertView.findViewById(R.id.rateplan_duration);
                holder.spareDay = (TextView) convertView.findViewById(R.id.spare_day);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root);
                holder.lineLayout = (RelativeLayout) convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Divider row: the position equals the current-list size and that size is nonzero,
            // which matches the extra row getCount adds; e.g. with 2 current plans, position 2
            // shows only the line layout.
            if (position == curboughtRatePlans.size() && position != 0) {
                holder.lineLayout.setVisibility(View.VISIBLE);
                holder.rootLayout.setVisibility(View.GONE);
            } else {
                holder.lineLayout.setVisibility(View.GONE);
                holder.rootLayout.setVisibility(View.VISIBLE);

                BoughtRatePlan sdkRatePlan = null;
                // Current-month rows get their own background, the days-to-expiry text, and the
                // current-month label and duration strings.
                if (position < curboughtRatePlans.size()) {
                    sdkRatePlan = curboughtRatePlans.get(position);
                    holder.rootLayout.setBackgroundResource(R.drawable.sim_rate_detail_cur_month);
                    holder.spareDay.setVisibility(View.VISIBLE);
                    holder.spareDay.setText(String.format(getString(R.string.sim_rateplan_cur_month_spare_days), sdkRatePlan.toExpiryDays()));
                    holder.monthText.setText(sdkRatePlan.getCurMonthStr() + getString(R.string.comm_month));
                    holder.rateplanDuration.setText(sdkRatePlan.getCurMonDurationStr());
                } else {
                    // Same offset as getItem: skip the current rows and the divider when current
                    // plans exist, else index directly.
                    if (curboughtRatePlans.size() != 0) {
                        sdkRatePlan = otherBoughtRateplans.get(position - curboughtRatePlans.size() - 1);
                    } else {
                        sdkRatePlan = otherBoughtRateplans.get(position);
                    }
                    holder.rootLayout.setBackgroundResource(R.drawable.sim_rate_detail_other_month);
                    holder.spareDay.setVisibility(View.GONE);
                    holder.monthText.setText(sdkRatePlan.getMonthStr() + getString(R.string.comm_month));
                    holder.rateplanDuration.setText(sdkRatePlan.getDurationStr());
                }
                // Plan type selects the row content: type 0 shows the icon and a description built
                // from the flow amount, while types 1, 2 and 3 each format the price into their
                // own string.
                holder.activateIcon.setVisibility(sdkRatePlan.getSimRatePlan().getRatePlanType() == 0 ? View.VISIBLE : View.GONE);
                // Total data is the plan's flow as a double, formatted by
                // StringUtils.getFlowShowStr.
                holder.totalData.setText(StringUtils.getFlowShowStr(sdkRatePlan.getSimRatePlan().getRatePlanFlow().doubleValue()));
                if (sdkRatePlan.getSimRatePlan().getRatePlanType() == 1) {
                    holder.rateplanDescription.setText(getString(R.string.sim_rateplan_detail_main_description,
                            sdkRatePlan.getSimRatePlan().getRatePlanPrice()));
                } else if (sdkRatePlan.getSimRatePlan().getRatePlanType() == 2) {
                    holder.rateplanDescription.setText(getString(R.string.sim_rateplan_detial_increment_description,
                            sdkRatePlan.getSimRatePlan().getRatePlanPrice()));
                } else if (sdkRatePlan.getSimRatePlan().getRatePlanType() == 0) {
                    holder.rateplanDescription.setText(getString(R.string.sim_rateplan_detial_free_description)
                            + StringUtils.getFlowShowStr(sdkRatePlan.getSimRatePlan().getRatePlanFlow().doubleValue()));
                } else if (sdkRatePlan.getSimRatePlan().getRatePlanType() == 3) {
                    holder.rateplanDescription.setText(getString(R.string.sim_rateplan_detail_activate_description,
                            sdkRatePlan.getSimRatePlan().getRatePlanPrice()));
                }
            }
            return convertView;
        }

        /**
         * 设置流量套餐数据
         */
        public void setData(List<BoughtRatePlan> currentmonRateplans, List<BoughtRatePlan> otherRatePlans) {
            // Nothing changes only when both lists are null; otherwise both references are
            // replaced and the list is redrawn.
            if (currentmonRateplans == null  && otherRatePlans == null) {
                return;
            }
            this.curboughtRatePlans = currentmonRateplans;
            this.otherBoughtRateplans = otherRatePlans;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds a row's looked-up views so getView calls findViewById only on first inflation.
     */
    private static class ViewHolder {
        RelativeLayout  lineLayout;         // 历史流量套餐分割线布局
        RelativeLayout  rootLayout;         // 每个item布局
        ImageView       activateIcon;       // “免费”、“活动”图标
        TextView        monthText;          // 当前月份字样
        TextView        rateplanDescription;// 流量套餐描述
        TextView        totalData;          // 总流量tv
        TextView        rateplanDuration;   // 套餐期限tv
        TextView        spareDay;           // 距离到期日tv
    }
}
