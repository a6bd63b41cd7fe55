/*
 * Reads the name and password and runs userMgr.logon off the UI thread in a VTask. On a result of
 * 0 it runs the callback parked under callbackKey and finishes. A new intent cancels the key held
 * so far before taking the new one. onDestroy cancels the current key unless a logon succeeded.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.VToast;

/**
 * Signs in with login name and password through the account service. On success the callback
 * parked by ServerUiUtils under extras_login_call_back_key runs and the screen closes; leaving
 * without signing in drops that callback.
 */
public class LogonActivity extends AbsPlainScreenActivity implements View.OnClickListener {
    private EditText nameEdit, passwordEdit;
    private String callbackKey;
    /**
     * Set only after a successful logon, so onDestroy does not cancel a callback that already ran.
     */
    private boolean logonOk;

    @Override
    protected int getTitleRes() {
        return R.string.logon_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.logon_activity_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackKey = getIntent().getStringExtra("extras_login_call_back_key");
        nameEdit = (EditText) findViewById(R.id.logon_name_edit);
        passwordEdit = (EditText) findViewById(R.id.logon_password_edit);
        findViewById(R.id.logon_btn).setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only one key is held, so the one being replaced is cancelled before the new key
        // overwrites it.
        ServerUiUtils.onLogonCancel(callbackKey);
        callbackKey = intent.getStringExtra("extras_login_call_back_key");
    }

    @Override
    public void onClick(View v) {
        // The name is trimmed but the password is taken as typed, so spaces in a password count.
        final String name = nameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(password)) {
            (StringUtils.isEmpty(name) ? nameEdit : passwordEdit).setError(getString(R.string.comm_msg_input_cannot_blank));
            return;
        }
        // Disabling the button stops a second tap from starting another logon while one runs;
        // doPost enables it again.
        v.setEnabled(false);
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object o) {
                return AppLib.getInstance().userMgr.logon(name, password);
            }

            @Override
            protected void doPost(Integer result) {
                findViewById(R.id.logon_btn).setEnabled(true);
                // Only 0 counts as success; a null result or any other code shows the failure
                // toast.
                if (result != null && result == 0) {
                    logonOk = true;
                    ServerUiUtils.onLogonDo(callbackKey);
                    finish();
                } else {
                    VToast.makeShort(R.string.account_logon_failed);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        if (!logonOk) {
            ServerUiUtils.onLogonCancel(callbackKey);
        }
        super.onDestroy();
    }
}
