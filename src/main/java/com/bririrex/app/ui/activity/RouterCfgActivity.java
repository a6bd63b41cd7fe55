/*
 * Form page that sends a router's WiFi name and password to a camera: initForm labels the two
 * inputs, onConfirm builds a VWifi from them and runs setRouterAuth on a background AsyncTask
 * through SystemUtils.asyncTaskExec. The result code comes back in onPostExecute, where 0 marks
 * the device and closes the page and anything else leaves the form open with a failure toast.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.util.VToast;

/**
 * 网络摄像头(devType 2)的路由器配置：输入路由器WiFi名称和密码，通过setRouterAuth下发给相机。
 */
public class RouterCfgActivity extends AbsDevFormActivity {
    private EditText ssidEdit;
    private EditText pwdEdit;

    @Override
    protected void initForm() {
        setActionBarTitle(getString(R.string.setting_lable_device_router));
        ((TextView) findViewById(R.id.form_tip)).setText(R.string.router_cfg_tip);
        ssidEdit = findViewById(R.id.form_input1);
        ssidEdit.setHint(R.string.router_cfg_ssid_hint);
        pwdEdit = findViewById(R.id.form_input2);
        pwdEdit.setHint(R.string.device_search_pwd_hint);
    }

    @Override
    protected void onConfirm() {
        final WifiHandler.VWifi router = new WifiHandler.VWifi();
        // The name is trimmed but the password is not, so leading or trailing spaces stay part of
        // the password.
        router.SSID = ssidEdit.getText().toString().trim();
        router.wifiPwd = pwdEdit.getText().toString();
        // Only the name is required; an empty password is sent as is, and the hint text doubles as
        // the error message.
        if (StringUtils.isEmpty(router.SSID)) {
            ssidEdit.setError(getString(R.string.router_cfg_ssid_hint));
            return;
        }
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                // Runs off the UI thread; the returned code is the only result used.
                return AppLib.getInstance().devMgr.setRouterAuth(device, router);
            }

            @Override
            protected void onPostExecute(Integer err) {
                // Any non-zero code counts as failure and the form stays open for another try.
                if (err != 0) {
                    VToast.makeShort(R.string.setting_set_failed);
                    return;
                }
                // Set on the device object only after a zero result.
                device.isRouterAuthVaild = true;
                VToast.makeShort(R.string.setting_set_successed);
                finish();
            }
        });
    }
}
