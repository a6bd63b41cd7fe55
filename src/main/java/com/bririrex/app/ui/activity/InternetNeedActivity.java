/*
 * Starts the network manager's internet connect task on every resume. The result is posted back to
 * the UI thread and is dropped once the screen is destroyed; otherwise it reaches three hooks in a
 * fixed order. lastAvailable keeps the previous result, so onNetworkStateChange fires on the first
 * result and then only on changes.
 */
package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.bz.phone.AbsNetworkConnectListener;

/**
 * 需要外网的页面基类：每次回到页面时连接外网，结果通过onNetworkChecked、onNetworkAvailable回调，
 * 可用状态与上次不同时另回调onNetworkStateChange
 */
public abstract class InternetNeedActivity extends AbsActionbarActivity {
    private Boolean lastAvailable;

    @Override
    protected void onResume() {
        super.onResume();
        // Without a network manager no check runs and none of the hooks is called.
        if (netMgr == null) {
            return;
        }
        netMgr.startInternetConnectTask(new AbsNetworkConnectListener() {
            @Override
            public void onConnectResult(final boolean success, boolean isWifiConnected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroy()) {
                            dispatchNetworkResult(success);
                        }
                    }
                });
            }
        });
    }

    private void dispatchNetworkResult(boolean available) {
        onNetworkChecked(available);
        // Null means no result yet, so the first check always counts as a change. Results true,
        // true, false call onNetworkStateChange for the first and third only.
        if (lastAvailable == null || lastAvailable != available) {
            lastAvailable = available;
            onNetworkStateChange(available);
        }
        onNetworkAvailable(available);
    }

    /** 每次检测完成 */
    protected void onNetworkChecked(boolean isNetworkAvailable) {
    }

    /** 外网可用状态变化 */
    protected void onNetworkStateChange(boolean active) {
    }

    /** 外网是否可用 */
    protected void onNetworkAvailable(boolean isAvailable) {
    }
}
