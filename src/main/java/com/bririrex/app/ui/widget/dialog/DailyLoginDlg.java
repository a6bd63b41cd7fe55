/*
 * Shows a daily check-in result dialog whose width is 80% of the screen's shorter side. Callers
 * fill it through updateLoginView, which appends the highlighted day count and writes the gold
 * amount. They display it through show, which only posts a message. The handler then calls
 * dismissDialog with the same tag the constructor passes to VDialog, and then shows the dialog on
 * the handler's thread.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * Description: 签到成功dialog
 */
public class DailyLoginDlg extends VDialog{

    private TextView dialyAddGoldTv;
    private TextView dailyDayNumTv;
    private DisplayMetrics dm;
    private Context context;
    private ImageView cancelBtn;
    private static final int UPATE_TEXT =0;// 更新文本
    private static final int UPATE_BUTTON =1;// 更新按钮
    private static final int DISMISS_DLG = 2;
    private static final int SHOW_DLG = 3;
    private static final int SHOW_TIME_DLG = 4;
    private static final int WEEK = 7;

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the dialog. That thread must have one, and show() can then be called from any thread.
     */
    private Handler uiHandler =new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if(msg.what == SHOW_DLG){
                dismissDialog("waiting_cancel_dlg");
                DailyLoginDlg.super.show();
            }
            super.handleMessage(msg);
        };
    };

    public DailyLoginDlg(Context context) {
        super(context, "waiting_cancel_dlg");
        this.dm = context.getResources().getDisplayMetrics();
        this.context = context;
        int linWidth;
        // Uses the shorter side so the width is the same in both orientations, e.g. 1080x2340
        // gives 1080*0.8 = 864 pixels.
        if (dm.widthPixels>dm.heightPixels){
            linWidth =(int)((float)dm.heightPixels*0.8);
        }else {
            linWidth = (int)((float)dm.widthPixels*0.8);
        }
        View view= VViewInflate.inflate(context, R.layout.dialog_daily_login_layout, null);
        setContentView(view,new ViewGroup.LayoutParams(linWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        initView();
        initListener();
    }

    private void initListener(){
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyLoginDlg.super.dismiss();
            }
        });
    }

    private void initView(){
        dialyAddGoldTv = (TextView) findViewById(R.id.dialy_add_gold);
        dailyDayNumTv = (TextView) findViewById(R.id.daily_day_num);
        cancelBtn = (ImageView) findViewById(R.id.cancel_dlg);

    }

    /**
     * Appends rather than replaces, so text already in the view stays. Colours the characters from
     * index 4, as many as the count has digits: 7 colours 4..5, 42 colours 4..6 and 365 colours
     * 4..7. A count of 1000 or more gets no colour.
     */
    private void updateLoginDay(int loginDays){
        String dayText = String.format(context.getString(R.string.daily_day_text),loginDays);
        SpannableString spannableString = new SpannableString(dayText);
        if(loginDays<10){
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().
                    getColor(R.color.comm_layout_bg_theme)),4,5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(loginDays<100){
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().
                    getColor(R.color.comm_layout_bg_theme)),4,6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(loginDays<1000){
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().
                    getColor(R.color.comm_layout_bg_theme)),4,7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        dailyDayNumTv.append(spannableString);
    }



    /**
     * Writes 6 into the gold text when the day count is a positive multiple of WEEK (7, 14, ...)
     * and 1 otherwise, including 0; e.g. 14 gives 6 and 15 gives 1. Negative counts leave the text
     * untouched.
     */
    public void setGoldNum(int loginDays) {
        if(loginDays<0){
            return;
        }
        String boldTextFormat = context.getString(R.string.daily_add_gold_text);
        if(loginDays==0){
            dialyAddGoldTv.setText(String.format(boldTextFormat,1));
        }else if(loginDays%WEEK==0){
            dialyAddGoldTv.setText(String.format(boldTextFormat,6));
        }else{
            dialyAddGoldTv.setText(String.format(boldTextFormat,1));
        }
    }
    /**
     * Only posts SHOW_DLG; the handler does the real display, so the dialog is not visible yet
     * when this returns.
     */
    @Override
    public void show()
    {
        Message msg = Message.obtain();
        msg.what = SHOW_DLG;
        uiHandler.sendMessage(msg);
    }

    /**
     * Counts of 0 or less change nothing, so on this path setGoldNum never sees 0.
     */
    public void updateLoginView(int loginDays) {
        if(loginDays<=0){
            return;
        }
        updateLoginDay(loginDays);
        setGoldNum(loginDays);
    }
}
