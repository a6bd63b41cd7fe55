/*
 * Click listener that serves both as a View listener and as a DialogInterface button listener.
 * View clicks are forwarded as a positive-button click with a null dialog, so onPreClick and
 * onConfirm must accept a null dialog.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.DialogInterface;
import android.view.View;

/**
 * 确认按钮监听：onPreClick返回true时执行onConfirm
 */
public abstract class SimpleDlgListener implements View.OnClickListener, DialogInterface.OnClickListener {

    @Override
    public void onClick(View v) {
        // The dialog is null on this path.
        onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onPreClick(dialog, which)) {
            onConfirm(dialog, which);
        }
    }

    /** 确认前的检查，返回false不执行onConfirm */
    public boolean onPreClick(DialogInterface dialog, int which) {
        return true;
    }

    public abstract void onConfirm(DialogInterface dialog, int which);
}
