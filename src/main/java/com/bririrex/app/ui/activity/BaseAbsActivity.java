/*
 * Template base for setting screens. onCreate runs beforeInit, sets the layout from getLayoutId,
 * then calls initView, shouldInitData and initListener in that order, and subclasses override
 * these hooks. initListener registers for a device-manager message. It also observes an event that
 * opens the Wi-Fi connection help screen for the device carried by the event. The home item closes
 * the screen.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.LiveEventBusUtils;
import com.bririrex.app.ui.activity.car.SettingActionActivity;

public abstract class BaseAbsActivity extends SettingActionActivity {

    protected abstract int getLayoutId();

    protected boolean shouldInitData() {
        return true;
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeInit();
        // beforeInit runs before the layout is set, so overrides there must not look up views.
        // initView runs after, when they can.
        setContentView(getLayoutId());
        initView();
        shouldInitData();
        initListener();
    }

    public void beforeInit() {

    }

    public void initView() {

    }

    /**
     * Overrides should call super to keep the registration and the event observer.
     */
    public void initListener() {
        AppLib.getInstance().devMgr.register(265477, this);
        //oppo、vivo手机连接wifi时，出现提示框
        LiveEventBusUtils.observe(this, "oppo_vivo_connect_wifi_android10", o -> {
            // Skipped when the help screen is already the current activity, so repeated events do
            // not stack copies. The payload is cast to Device, and its ssid, password and bssid
            // are passed as extras.
            if (!(VApplication.getApplication().curActivity instanceof ConnectWifiHelpOppoAndVivoActivity)) {
                Intent intent = new Intent(this, ConnectWifiHelpOppoAndVivoActivity.class);
                Device device = (Device) o;
                intent.putExtra("ssid", device.ssid);
                intent.putExtra("pwd", device.wifiPwd);
                intent.putExtra("bssid", device.bssid);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
