/*
 * Help screen shown before the user is sent to the system Wi-Fi page to connect. The confirm
 * button starts disabled, and a Timer counts down three ticks, updating its label on the UI thread
 * and enabling it on the last tick. Pressing confirm asks the phone's network handler to connect
 * using the ssid, password and bssid extras from the launching intent, then closes the screen.
 * Back presses are ignored, so the confirm button is the only way out.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.ViewUtils;
import com.bririrex.app.ui.util.span.SpanOptions;
import com.bririrex.app.ui.util.span.SpanUtils;

import java.util.Timer;
import java.util.TimerTask;

//oppo和vivo手机连接wifi时需要提示用户做一些操作辅助才能成功连接的页面
public class ConnectWifiHelpOppoAndVivoActivity extends BaseAbsActivity {
    /**
     * Assigned in initView and used in initListener, so initView must have run first.
     */
    TextView tvConnectHelpOppoVivoConfirm;
    private ImageView ivBack;
    private TextView tvConnectHelpOppoVivoTipContent;


    /**
     * Extra key for the password; ssid and bssid are read with literal keys.
     */
    public static final String PWD = "pwd";
    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_help_oppo_vivo;
    }

    @Override
    public void initListener() {
        super.initListener();
        tvConnectHelpOppoVivoConfirm.setEnabled(false);
        // 创建计时器对象
        Timer timer = new Timer();

        // 定义计时器任务
        TimerTask task = new TimerTask() {
            // Countdown state lives inside the task and is changed only on the timer thread.
            int countdown = 3; // 倒计时开始为3秒

            @Override
            public void run() {
                // 在计时器任务中更新TextView显示倒计时，这里需要使用Handler或runOnUiThread
                final int shown = countdown - 1;
                tvConnectHelpOppoVivoConfirm.post(() -> {
                    tvConnectHelpOppoVivoConfirm.setText(shown != 0 ? getString(R.string.going_to_the_system_wifi_page_soon_confirm_format, shown)
                            : getString(R.string.going_to_the_system_wifi_page_soon_confirm)); // 更新TextView文本
                    tvConnectHelpOppoVivoConfirm.setEnabled(shown == 0);
                });



                // 每秒减一次
                countdown--;

                // 如果倒计时结束，则取消计时器
                if (countdown == 0) {
                    // Cancelling after the third tick ends the timer thread, so no further updates
                    // are posted.
                    timer.cancel();
                }
            }
        };

        // The first tick runs immediately, so the label is updated as soon as the listener is set
        // up.
        timer.schedule(task, 0, 1000); // 延迟0毫秒后开始执行，每1秒执行一次任务
        tvConnectHelpOppoVivoConfirm.setOnClickListener(view -> {
            // 连接一个wifi，它可能有密码或没有密码
            Intent intent = getIntent();
            AppLib.getInstance().phoneMgr.netMgr.wifiHandler.connectToWifi(intent.getStringExtra("ssid"), intent.getStringExtra(PWD), intent.getStringExtra("bssid"),true);
            // Closes the screen right after requesting the connection, without waiting for it to
            // complete.
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // do nothing,不允许用户返回
    }

    @Override
    public void initView() {
        super.initView();
        getSupportActionBar().hide();
         setActionBarTitle(getString(R.string.going_to_the_system_wifi_page_soon_title));
        tvConnectHelpOppoVivoTipContent = findViewById(R.id.tv_connect_help_oppo_vivo_tip_content);
        // Bold text in the red color, applied to the two given substrings of the tip text.
        SpanOptions spanOptions = new SpanOptions.Builder().setTypeface(Typeface.DEFAULT_BOLD).setForegroundSpanColor(getResources().getColor(R.color.red)).build();
        tvConnectHelpOppoVivoTipContent.setText(SpanUtils.getSpanStr(getString(R.string.going_to_the_system_wifi_page_soon_tip), spanOptions, getString(R.string.click), getString(R.string.and_wait_a_moment)));
        tvConnectHelpOppoVivoConfirm = findViewById(R.id.tv_connect_help_oppo_vivo_confirm);
        ViewUtils.fillVisibleOrGone(false, ivBack);

    }

}
