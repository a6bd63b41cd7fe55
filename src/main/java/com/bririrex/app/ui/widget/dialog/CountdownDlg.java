/*
 * Waiting dialog that counts seconds down on a main-looper handler, calls onCountdown with the
 * seconds left after each second, and closes itself once it has reported 0.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * 倒计时等待框：show(seconds)后每秒回调onCountdown(剩余秒数)，到0回调后关闭
 */
public abstract class CountdownDlg extends VDialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView text;
    private int secondLeft;
    /**
     * Example: show(3) reports 2, 1 and then 0 at one-second intervals and dismisses right after
     * reporting 0.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondLeft--;
            onCountdown(secondLeft);
            if (secondLeft > 0) {
                handler.postDelayed(this, 1000);
            } else {
                dismiss();
            }
        }
    };

    public CountdownDlg(Context context, String content) {
        super(context, "general_waiting_dlg");
        setContentView(VViewInflate.inflate(context, R.layout.widget_dialog_waiting_dlg, null));
        setWindowWrapCenter();
        text = (TextView) findViewById(R.id.waitting_text);
        text.setText(content);
    }

    /** 每秒回调一次，secondleft为剩余秒数 */
    public abstract void onCountdown(int secondleft);

    public void updateText(String content) {
        text.setText(content);
    }

    @Override
    public void show(int seconds) {
        secondLeft = seconds;
        show();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(tick);
        super.dismiss();
    }
}
