package com.bririrex.app.sdk.utils;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    /** Shows the views when visible is true, otherwise sets them GONE; null views are skipped. */
    public static void fillVisibleOrGone(boolean visible, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null) {
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
