/*
 * Sets up the purchase of the main SIM data plan for a chosen number of months. The add and
 * subtract buttons change `buyMonthNum` and then update three things: the count text, the price
 * and the tip that lists the covered calendar months. `refreshPurchasePrice` multiplies the
 * selected plan's price by the month count and subtracts the point deduction when it is enabled.
 * It writes the result to `businessActivity`'s total text and `toPaidPrice`. Views are looked up
 * in `onCreateView`, which must run before `onResume` or a tab appearance triggers a refresh.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.VLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * sim流量主套餐处理
 */
public class SimMainFlowHandleFragment extends AbsSimFlowHandleFragment implements View.OnClickListener {
    private static final String TAG = "SimMainFlowHandleFragment";

    // 添加/减少购买月份
    private ImageView           buyMonthAddIv, buyMonthSubIv;
    // 更新购买月份的数量显示
    private TextView            buyMonthTv;
    private LinearLayout        monthLayout;
    // 购买月份提示
    private TextView            buyMonthTip;

    /**
     * Anchor for the month tip: when set, the listed months start with the month after it; when
     * null, today's date decides the start.
     */
    public Calendar             startCal;
    
    public SimMainFlowHandleFragment() {
    }
    
    public SimMainFlowHandleFragment(Activity activity) {
        super(activity);
    }
    
    /**
     * Runs every display refresh in one pass; it is called from `onResume` only while `isShow` is
     * true.
     */
    private void initDipaly() {
        refreshPurchasePrice();
        refresPurchaseLimit();
        refreshPayStyle();
        setBuyMonthTipTv();
    }

    private void initListener() {
        // 添加购买月份
        buyMonthAddIv.setOnClickListener(this);
        // 减购买月份
        buyMonthSubIv.setOnClickListener(this);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
    
    private void initView() {
        monthLayout = (LinearLayout)contentView.findViewById(R.id.purchase_month_layout);
        monthLayout.setVisibility(View.VISIBLE);
        buyMonthAddIv = (ImageView)contentView.findViewById(R.id.buy_month_add);
        buyMonthSubIv = (ImageView)contentView.findViewById(R.id.buy_month_sub);
        buyMonthTv = (TextView)contentView.findViewById(R.id.purchase_month);
        buyMonthTip = (TextView)contentView.findViewById(R.id.purchase_month_tip);
    }

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass call must come first because it sets `contentView`, which `initView`
        // reads; without it every lookup would fail on a null view.
        super.onCreateView(inflater, container, savedInstanceState);
        initView();
        initListener();
        return contentView;
    }

    // 刷新购买有限
    private void refresPurchaseLimit() {
        // Shows the current month count, which the click handler keeps between 1 and
        // `mainBuyMonLimit`.
        buyMonthTv.setText(String.valueOf(buyMonthNum));
    }

    

    /**
     * Builds the list of months the purchase covers. Example with `startCal` null: on 10 March,
     * before the 26th at 23:59:59, the base moves back to February, so 2 months gives 3 and 4. On
     * 27 March there is no shift, so 2 months gives 4 and 5.
     */
    private void setBuyMonthTipTv() {
        List<Integer> buyList = new ArrayList<Integer>();
        Calendar calendar = Calendar.getInstance();
        if (startCal == null) {
            // 当月26日之前，从上个月开始计算
            Calendar tempCal = Calendar.getInstance();
            tempCal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 26, 23, 59, 59);
            // Compares in whole seconds, so any time up to 23:59:59 on the 26th still counts as
            // "before".
            if ((calendar.getTimeInMillis() / 1000) < (tempCal.getTimeInMillis() / 1000)) {
                calendar.add(Calendar.MONTH, -1);
            }
        }else {
            calendar.setTimeInMillis(startCal.getTimeInMillis());
        }
        for (int i = 0; i < buyMonthNum; i++) {
            calendar.add(Calendar.MONTH, 1);
            // `Calendar.MONTH` is zero-based, hence the +1 to show 1–12; adding a month before
            // reading makes the first listed month the one after the base.
            buyList.add(calendar.get(Calendar.MONTH) + 1);
        }
        String buyTip = super.getStrings(R.string.sim_rateplan_purchase_month_tip);
        for (Integer integer : buyList) {
            buyTip = buyTip + integer + super.getStrings(R.string.comm_month) + "、";
        }
        // Drops the separator that follows the last month.
        buyTip = buyTip.substring(0, buyTip.lastIndexOf("、"));
        buyMonthTip.setText(buyTip);  
    }

    
    // 设置主套餐的点击
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 增加购买月份
            case R.id.buy_month_add:
                // At the limit the count stays put, with the limit cast to int; otherwise it grows
                // by one.
                if (buyMonthNum == businessActivity.mainBuyMonLimit) {
                    buyMonthNum = (int)businessActivity.mainBuyMonLimit;
                } else {
                    buyMonthNum = buyMonthNum + 1;
                }
                // After a change the count text, the price and the month tip are refreshed in that
                // order so all three match the new `buyMonthNum`.
                refresPurchaseLimit();
                refreshPurchasePrice();
                setBuyMonthTipTv();
                break;
            // 减少购买月份
            case R.id.buy_month_sub:
                // The count never drops below 1.
                if (buyMonthNum == 1) {
                    buyMonthNum = 1;
                } else {
                    buyMonthNum = buyMonthNum - 1;
                }
                refresPurchaseLimit();
                refreshPurchasePrice();
                setBuyMonthTipTv();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.sim_flow_pruchase_btn_txt);
    }
    
    @Override
    public void onResume() {
        VLog.d(TAG, "-----onResume()---isShow:"+isShow);
        super.onResume();
        // `isShow` comes from the superclass; the refresh runs only while this fragment is the one
        // shown.
        if(isShow){
            initDipaly();
        }
    }

    
    // 刷新选定的套餐的价格和积分抵扣
    @Override
    public void refreshPurchasePrice() {
        // Computes the point-deduction values first, because the code below reads
        // `pointDeductionPri`.
        calculateDideucationPri();
        refreshDeducationPoint();
        // 需要支付的金额
        BigDecimal topriBig;

        // 当前选择的购买套餐
        if (selectSimRatePlan != null) {
            VLog.d(TAG, "refreshPurchasePrice() selectSimRatePlan:" + selectSimRatePlan.toString());

            // Going through `String.valueOf` keeps the decimal text of the price rather than its
            // binary double value. Example: 19.9 × 3 months = 59.7.
            BigDecimal bigPrice = new BigDecimal(String.valueOf(selectSimRatePlan.getRatePlanPrice())).multiply(new BigDecimal(buyMonthNum));
            // Rounds half-up to two decimals, so 59.7 becomes 59.70.
            BigDecimal paidPri = bigPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
            purchaseTotalPrice.setText("¥" + paidPri.toString());
            payTotalPrice.setText("¥" + paidPri.toString());
         // 判断是否使用积分抵扣
            pointDeductionPrice.setText("¥" + (isUsePointDeduction ? pointDeductionPri : 0.0));
            // The amount due is the total minus the deduction when it is enabled: 59.70 − 5.0 =
            // 54.70; with the deduction off, 0.0 is subtracted.
            topriBig = paidPri.subtract(new BigDecimal(String.valueOf(isUsePointDeduction ? pointDeductionPri : 0.0)));
            
        } else {
            
            purchaseTotalPrice.setText("¥0");
            payTotalPrice.setText("¥0");
            pointDeductionPrice.setText("¥0");
            // With no plan selected, every price shows zero and nothing is due.
            topriBig = new BigDecimal(0);
        }

        businessActivity.totalPriceTv.setText(getStrings(R.string.sim_flow_deal_total_price) + "¥"
        + topriBig);
        // The amount due is also saved on `businessActivity` as `toPaidPrice`, next to the text it
        // shows.
        businessActivity.toPaidPrice = topriBig;
    }

    @Override
    public void tabFragmentAppear(boolean appear) {
        super.tabFragmentAppear(appear);
        // This can be called before `onCreateView` has built the views; the null check skips the
        // refresh until then.
        if (null == contentView) {
            return;
        }
        if (appear) {
            VLog.d(TAG, "tabFragmentAppear view!=null:");
            refreshPurchasePrice();
        }
    }
    
}
