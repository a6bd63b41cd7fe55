/*
 * Shared base for the SIM data-plan purchase tab: it lists plans, tracks the chosen plan, the
 * points deduction and the payment method, and shows the resulting figures. onCreateView inflates
 * a fixed layout and binds views and click listeners. The per-point deduction rate comes from the
 * host SimFlowBusinessActivity and the user's points from AppLib. setRatePlanAdapterData supplies
 * the plans and selects the first one. Taps on a plan, the points option or a payment option
 * change the public state fields and refresh the matching views, while subclasses compute totals
 * in refreshPurchasePrice. A full display refresh runs on resume only while tabFragmentAppear last
 * reported the tab as shown.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.SimRatePlan;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.SimFlowBusinessActivity;
import com.bririrex.app.ui.activity.WebActivity;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.gridview.NoScrollGridView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsSimFlowHandleFragment extends AbsTabFragment {
    private static final String TAG = "AbsSimFlowHandleFragment";

    protected View contentView;
    protected NoScrollGridView rateplanGrid;
    /** 总价 */
    protected TextView purchaseTotalPrice;
    /** 应付金额 */
    protected TextView payTotalPrice;
    /** 积分抵扣 */
    protected TextView pointDeductionPrice;
    protected RelativeLayout usePointCheck;
    protected ImageView usePointCheckIcon;
    protected TextView pointDeductionTip;
    protected RelativeLayout alipayCheckLayout;
    protected ImageView alipayCheckIcon;
    protected RelativeLayout wxpayCheckLayout;
    protected ImageView wxpayCheckIcon;
    protected RelativeLayout purchaseRulesLayout;
    /** 购买提示 */
    protected TextView payAttention;
    /** 购买须知 */
    protected TextView payRules;
    /**
     * Set to the first plan by the adapter's setData and changed when a plan row is tapped; null
     * until plans arrive, in which case the deduction calculation leaves its values unchanged.
     */
    public SimRatePlan selectSimRatePlan;
    public RatePlanAdapter rateAdapter;
    protected SimFlowBusinessActivity businessActivity;

    /** 是否使用支付宝 */
    public boolean isUseAlipay;
    /** 是否使用微信 */
    public boolean isUseWxPay;
    /** 是否使用积分抵扣 */
    public boolean isUsePointDeduction;
    /**
     * Multiplies the plan's discounted price when computing the maximum deductible amount;
     * defaults to one month.
     */
    public int buyMonthNum = 1;
    /**
     * Money covered by points, paired with deducationPoint, the number of points that amount
     * consumes; both are filled by calculateDideucationPri.
     */
    public double pointDeductionPri;
    public int deducationPoint;
    private List<SimRatePlan> showPlans = new ArrayList<>();
    protected boolean isShow;

    public AbsSimFlowHandleFragment() {

    }

    public AbsSimFlowHandleFragment(Activity activity) {
        // The host must be a SimFlowBusinessActivity or this cast throws. The no-argument
        // constructor leaves the host null, so the deduction calculation returns without changes.
        businessActivity = (SimFlowBusinessActivity) activity;
    }
    private String getShowFlow(double value) {
        String flowVal;
        // The value is in MB: 512 gives "512MB", 2048 gives "2GB", and 1536 gives "1GB" because
        // the division is truncated to an integer.
        if(value < 1024){
            flowVal = String.valueOf((Double.valueOf(value).intValue()))+"MB";
        }else if(value < 1048576){
            flowVal = String.valueOf((Double.valueOf(value/1024).intValue()))+"GB";
        }else{
            // Values of 1048576 or more are shown unconverted as a double, so 1048576 gives
            // "1048576.0MB".
            flowVal = value + "MB";
        }
        return flowVal;
    }

    /**
     * 初始化数据展示
     */
    private void initDipaly() {
        // The deduction is calculated first so the tip, the price and the icons below all read
        // fresh values.
        calculateDideucationPri();
        refreshPointDeductionIcon();
        refreshDeducationPoint();
        refreshPurchasePrice();
        refreshPayStyle();
    }

    private void initListener() {
        usePointCheck.setOnClickListener(itemListener);
        alipayCheckLayout.setOnClickListener(itemListener);
        wxpayCheckLayout.setOnClickListener(itemListener);
        purchaseRulesLayout.setOnClickListener(itemListener);
    }

    private void initView() {
        rateplanGrid = (NoScrollGridView) contentView.findViewById(R.id.rateplan_grid);
        // Starts with an empty list, so the grid shows nothing until setRatePlanAdapterData
        // supplies plans.
        rateAdapter = new RatePlanAdapter(null);
        rateplanGrid.setAdapter(rateAdapter);
        purchaseTotalPrice = contentView.findViewById(R.id.purchase_total_price);
        payTotalPrice = contentView.findViewById(R.id.pay_total_price);
        pointDeductionPrice = contentView.findViewById(R.id.point_deduction_price);
        usePointCheck = contentView.findViewById(R.id.use_point_check);
        usePointCheckIcon = contentView.findViewById(R.id.use_point_check_iv);
        pointDeductionTip = contentView.findViewById(R.id.point_deduction_tip);
        // Defaults for a new view: Alipay selected, WeChat Pay and points deduction off.
        isUsePointDeduction = false;
        alipayCheckLayout = contentView.findViewById(R.id.alipay_check_layout);
        alipayCheckIcon = contentView.findViewById(R.id.alipay_check_icon);
        isUseAlipay = true;
        wxpayCheckLayout = contentView.findViewById(R.id.wxpay_check_layout);
        wxpayCheckIcon = contentView.findViewById(R.id.wxpay_check_icon);
        isUseWxPay = false;
        purchaseRulesLayout = contentView.findViewById(R.id.purchase_rules_layout);
        payAttention = contentView.findViewById(R.id.pay_attention);
        payRules = contentView.findViewById(R.id.pay_rules);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /** 计算积分抵扣目标价格 */
    public void calculateDideucationPri() {
        if (businessActivity == null) {
            return;
        }
        // The rate is the money value of one point; a zero rate clears the deduction, and a
        // negative rate leaves the previous values untouched.
        double pointDeductionStandard = businessActivity.rateplanDiscount;
        if (pointDeductionStandard > 0) {
            if (selectSimRatePlan == null) {
                return;
            }
            User user = AppLib.getInstance().userMgr.getUser();
            // Example: a plan discounted to 30 bought for 2 months caps the deduction at 60; with
            // a rate of 0.01, a user holding 1000 points gets 10, which is below the cap, so all
            // 1000 points are used.
            double totalPriValue = selectSimRatePlan.ratePlanDiscount * buyMonthNum;
            double totalDesuPriValue = user.point.totalPoints * pointDeductionStandard;
            if (totalDesuPriValue <= totalPriValue) {
                pointDeductionPri = totalDesuPriValue;
                deducationPoint = user.point.totalPoints;
            } else {
                pointDeductionPri = totalPriValue;
                // Dividing as BigDecimal built from strings avoids binary rounding: 0.3 / 0.1 as
                // doubles yields 2.9999999999999996, which truncates to 2, while this yields 3.
                deducationPoint = new BigDecimal(String.valueOf(totalPriValue)).divideToIntegralValue(new BigDecimal(String.valueOf(pointDeductionStandard))).intValue();
            }
        } else if (pointDeductionStandard == 0) {
            pointDeductionPri = 0;
            deducationPoint = 0;
        }
    }

    /**
     * 刷新支付宝选择状态
     */
    protected void refreshAlipayIcon() {
        alipayCheckIcon.setImageResource(isUseAlipay?R.drawable.flow_selected:R.drawable.no_select_state);
    }

    /**
     * 刷新积分抵扣选择状态
     */
    protected void refreshPointDeductionIcon() {
        usePointCheckIcon.setImageResource(isUsePointDeduction?R.drawable.flow_selected:R.drawable.no_select_state);
    }

    /**
     * 刷新微信选择状态
     */
    protected void refreshWxPayIcon() {
        wxpayCheckIcon.setImageResource(isUseWxPay?R.drawable.flow_selected:R.drawable.no_select_state);
    }

    /**
     *【计算总价】刷新购买价格
     */
    protected abstract void refreshPurchasePrice();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the view is returned as this fragment's view.
        contentView = VViewInflate.inflate(R.layout.fragment_sim_main_flow_handle,null);
        initView();
        initListener();
        return contentView;
    }

    /**
     * 积分抵扣说明
     */
    public void refreshDeducationPoint() {
        int totalPoint = AppLib.getInstance().userMgr.getUser().point.totalPoints;
        // The format arguments are, in order, the user's total points, the points to be deducted,
        // and the deducted amount prefixed with the yuan sign.
        pointDeductionTip.setText(String.format(getStrings(R.string.sim_rateplan_point_deducation_tip), totalPoint,deducationPoint, "¥" + pointDeductionPri));
    }

    @Override
    public void onResume() {
        VLog.d(TAG,"onResume() isShow:"+isShow);
        super.onResume();
        // A hidden tab skips the display refresh; it runs on the next resume after
        // tabFragmentAppear(true).
        if (isShow) {
            initDipaly();
        }
    }

    /**
     * 刷新支付方式选择
     */
    public void refreshPayStyle() {
        refreshAlipayIcon();
        refreshWxPayIcon();
    }

    /**
     * 【设置可选套餐列表】
     * @param showPlans
     */
    public void setRatePlanAdapterData(List<SimRatePlan> showPlans) {
        // The adapter ignores a null or empty list, keeping its old plans and selection, although
        // the field below still stores the new list.
        rateAdapter.setData(showPlans);
        this.showPlans = showPlans;
        if (isShow) {
            refreshPurchasePrice();
        }
    }

    /**
     * 记录当前tab页面是否显示
     */
    @Override
    public void tabFragmentAppear(boolean isShow) {
        // Only records the flag; nothing is redrawn until the next resume or plan update.
        this.isShow = isShow;
    }

    //各套餐Item点击处理
    private View.OnClickListener itemOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.root: {
                    // getView stores the row's holder as the tag of its root view, and the
                    // holder's plan is rebound on every bind, so the tapped row's current plan is
                    // read here.
                    ViewHolder holder = (ViewHolder)v.getTag();
                    selectSimRatePlan = holder.plan;
                    // Redrawing the grid moves the highlight to the new selection before the price
                    // is recalculated.
                    rateAdapter.notifyDataSetChanged();
                    refreshPurchasePrice();
                    break;
                }
            }
        }
    };

    /**选择列表的适配器
     */
    private class RatePlanAdapter extends BaseAdapter {
        private List<SimRatePlan> plans;
        public RatePlanAdapter(List<SimRatePlan> plans) {
            if (null == plans) {
                this.plans = new ArrayList<>();
            } else {
                this.plans = plans;
            }
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return plans.get(position).getId();
        }

        @Override
        public View getView(int position, View convertview, ViewGroup arg2) {
            ViewHolder holder;
            if (convertview == null) {
                // A row is inflated only when no recycled view is offered; recycled rows reuse the
                // holder stored in their tag.
                convertview= VViewInflate.inflate(getContext(),R.layout.sim_rateplan_item_for_buy,null);
                holder = new ViewHolder();
                holder.rateplanName = (TextView) convertview.findViewById(R.id.rateplan_name);
                holder.ratePrice = (TextView) convertview.findViewById(R.id.rateplan_price);
                holder.root = (RelativeLayout) convertview.findViewById(R.id.root);
                convertview.setTag(holder);
            } else {
                holder = (ViewHolder) convertview.getTag();
            }
            SimRatePlan ratePlan = plans.get(position);
            holder.rateplanName.setText(getShowFlow(ratePlan.getRatePlanFlow().doubleValue()));
            holder.ratePrice.setText(ratePlan.getRatePlanPrice() + getStrings(R.string.sim_ratePlan_purchase_price_unit));
            // The highlight depends on SimRatePlan.equals matching the selected plan.
            if (ratePlan.equals(selectSimRatePlan)) {
                holder.root.setBackgroundResource(R.drawable.sim_rateplan_pre_back);
                holder.rateplanName.setTextColor(getResources().getColor(R.color.comm_theme_color));
                holder.ratePrice.setTextColor(getResources().getColor(R.color.comm_theme_color));
            } else {
                holder.root.setBackgroundResource(R.drawable.sim_rateplan_nor_back);
                holder.rateplanName.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
                holder.ratePrice.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            }
            // The listener, the tag and the plan are reassigned on every bind because recycled
            // rows can show a different plan.
            holder.root.setOnClickListener(itemOnclickListener);
            holder.root.setTag(holder);
            holder.plan = ratePlan;
            return convertview;
        }

        public void setData(List<SimRatePlan> data) {
            // A non-empty list replaces the plans and selects its first entry; null or empty input
            // changes nothing.
            if (null != data && data.size() != 0) {
                selectSimRatePlan = data.get(0);
                this.plans = data;
                notifyDataSetChanged();
            }
        }
    }

    static class ViewHolder {
        /** 套餐名称 */
        TextView rateplanName;
        /** 套餐价格 */
        TextView ratePrice;
        /** 各流量Item的背景 */
        RelativeLayout root;
        SimRatePlan plan;
    }

    private View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.use_point_check: {
                    // Toggling the points option only redraws its icon and the price; the
                    // deduction amount itself is recalculated only in initDipaly.
                    isUsePointDeduction = !isUsePointDeduction;
                    refreshPointDeductionIcon();
                    refreshPurchasePrice();
                    break;
                }
                case R.id.alipay_check_layout: {
                    // Choosing either payment method clears the other, so at most one is true,
                    // though toggling the active one again leaves neither selected.
                    isUseAlipay = !isUseAlipay;
                    isUseWxPay = false;
                    refreshPayStyle();
                    break;
                }
                case R.id.wxpay_check_layout: {
                    isUseAlipay = false;
                    isUseWxPay = !isUseWxPay;
                    refreshPayStyle();
                    break;
                }
                case R.id.purchase_rules_layout: {
                    // 跳转H5页面显示购买及使用规则
                    Intent intent = new Intent(getActivity(),WebActivity.class);
                    // Opens the rules web page; CLEAR_TOP lets an existing WebActivity instance in
                    // the task be reused, clearing any activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("web_url",getStrings(R.string.app_sim_rateplan_purchase_rules_url));
                    intent.putExtra("title",getStrings(R.string.sim_rateplan_purchase_and_use_rule));
                    startActivity(intent);
                    break;
                }
            }
        }
    };
}
