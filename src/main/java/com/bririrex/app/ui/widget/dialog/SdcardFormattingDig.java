/*
 * Shows SD card formatting progress in a dialog. The constructor inflates the car layout when
 * GlobalConfig.isCarVersion() is true and the standard layout otherwise, then sets it as content.
 * setProgress updates a progress bar and a percentage label.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;

/**
 * SD卡格式化进度对话框
 */
public class SdcardFormattingDig extends VDialog {
    private ProgressBar formattingBar;
    private TextView formattingPer;
    private View viewDialog;
    /**
     * Upper bound that setProgress checks against; defaults to 100.
     */
    private int maxValue = 100;

    public SdcardFormattingDig(Context ctx, String cansel_tag) {
        super(ctx, cansel_tag);
        init();
        // Must run after init, which creates viewDialog.
        setViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void init() {
        LayoutInflater mInflater = getLayoutInflater();
        viewDialog = mInflater.inflate(GlobalConfig.isCarVersion() ? R.layout.dialog_sdcard_formatting_waiting_car : R.layout.dialog_sdcard_formatting_waiting, null);
        formattingPer = (TextView) viewDialog.findViewById(R.id.formatting_percent);
        formattingBar = (ProgressBar) viewDialog.findViewById(R.id.formatting_bar);
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setProgress(int progress) {
        // Out-of-range values are ignored; with maxValue 100, both -1 and 101 leave the display
        // unchanged.
        if (progress < 0 || progress > maxValue) {
            return;
        }
        formattingBar.setProgress(progress);
        // The label shows the raw value, so progress 50 with maxValue 200 still reads "50%".
        formattingPer.setText(progress + "%");
    }

    public void setViewLayoutParams(int width, int height) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        // Each call sets viewDialog again as the content, using the new size.
        setContentView(viewDialog, layoutParams);
    }


}
