/*
 * Full-screen waiting dialog whose layout fills the window in both directions.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.WindowManager;

import com.fennera.peksunny.R;

/**
 * 通用等待对话框
 */

public class WaitingFullDialog extends VDialog {

    private static String dlgID = "WaitingFullDialog_" + System.currentTimeMillis();

    public WaitingFullDialog(Context context) {
        super(context, dlgID);

        this.setContentView(R.layout.common_wait_layout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Renews the static tag from the current time after each construction, so the next
        // instance is registered under a fresh tag.
        dlgID = "WaitingFullDialog_" + System.currentTimeMillis();
    }
}
