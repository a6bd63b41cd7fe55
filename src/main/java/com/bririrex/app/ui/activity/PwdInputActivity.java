/*
 * Form page for re-entering a camera's WiFi password: initForm sets up a single input, onConfirm
 * checks it and stores it on the device, and NetworkUtils.doNetworkActivate reconnects with it.
 * The callback hands the result code to onConnectResult, which either marks the field, shows a
 * toast, or opens the next screen and closes this one.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.third.nvt.NvtDevSettingActivity;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;

import java.text.MessageFormat;

/**
 * 相机WiFi密码输入：密码错误(65794)时打开。用新密码重新连接相机，成功后按key_into_view
 * 进入实时预览(0)或设备设置(3)。
 */
public class PwdInputActivity extends AbsDevFormActivity {
    /**
     * Read only after a successful connect: 3 opens device settings, any other value, including
     * the default 0 when absent, opens the live player.
     */
    public static final String KEY_INTO_VIEW = "key_into_view";
    private EditText pwdEdit;

    @Override
    protected void initForm() {
        setActionBarTitle(getString(R.string.pwd_input_title));
        ((TextView) findViewById(R.id.form_tip)).setText(device.getName());
        pwdEdit = findViewById(R.id.form_input1);
        pwdEdit.setHint(R.string.device_search_pwd_hint);
        // Only one password is asked for, so the second form field is hidden.
        findViewById(R.id.form_input2).setVisibility(View.GONE);
    }

    @Override
    protected void onConfirm() {
        String pwd = pwdEdit.getText().toString();
        // 相机WiFi密码至少8位
        if (pwd.length() < 8) {
            // The 8 fills the placeholder of wifi_pwd_noblank; shorter input never reaches the
            // connect step.
            pwdEdit.setError(MessageFormat.format(getString(R.string.wifi_pwd_noblank), 8));
            return;
        }
        // Set before connecting so that the activation uses the new password.
        device.wifiPwd = pwd;
        NetworkUtils.doNetworkActivate(this, device, new DlgCallBack() {
            @Override
            public boolean numCallBack(Object obj, boolean isClick) {
                // The callback object is taken to be the Integer result code; 0 means connected.
                onConnectResult((Integer) obj);
                return true;
            }

            @Override
            public void isCancel() {
            }
        }, true);
    }

    private void onConnectResult(int err) {
        // The wrong-password code keeps the page open with the error on the field so the user can
        // retry.
        if (err == 65794) {
            pwdEdit.setError(getString(R.string.wifi_pwd_error));
            return;
        }
        if (err != 0) {
            VToast.makeShort(R.string.device_network_conncet_failed);
            return;
        }
        Intent intent;
        if (getIntent().getIntExtra(KEY_INTO_VIEW, 0) == 3) {
            // devApiType 1 selects NvtDevSettingActivity; any other value selects
            // DeviceSettingActivity.
            intent = new Intent(this, device.devApiType == 1 ? NvtDevSettingActivity.class : DeviceSettingActivity.class);
        } else {
            intent = new Intent(this, LivePlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.putExtra("extra_uuid", device.devUuid);
        intent.putExtra("extra_bssid", device.bssid);
        startActivity(intent);
        // Closed after starting the next screen so Back does not return to the password form.
        finish();
    }
}
