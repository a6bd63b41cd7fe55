package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;

/**
 * The user's orders (order_list_type says which list; 1 is all orders).
 */
public class OrderListActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.order_list_title;
    }
}
