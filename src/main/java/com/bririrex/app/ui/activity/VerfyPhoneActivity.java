/*
 * Form with an area-code field and a number field, prefilled from the extra_area_code and
 * extra_number extras. Confirm checks that the number is digits only. It then stores the number as
 * the logged-in user's temporaryContact through the user DAO and finishes the screen. If this
 * activity is the task's root, it first opens the main screen. onDestroy clears the static
 * isShowing and isStarted flags.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.car.MainActivity4Car;

/**
 * 绑定手机：登录用户没有联系电话时(SVR_USER_FORCE_BIND_PHONE)打开，输入的号码存为用户的
 * temporaryContact。isShowing/isStarted防止重复打开，界面销毁时清除。
 */
public class VerfyPhoneActivity extends BaseAbsActivity {
    private static final String TAG = "VerfyPhoneActivity";
    /** 启动页打开时置位 */
    public static boolean isShowing = false;
    /** 其他界面打开时置位 */
    public static boolean isStarted = false;
    private EditText areaEdit;
    private EditText numberEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_input_form;
    }

    @Override
    public void initView() {
        setActionBarTitle(getString(R.string.verfy_phone_title));
        ((TextView) findViewById(R.id.form_tip)).setText(R.string.verfy_phone_tip);
        areaEdit = findViewById(R.id.form_input1);
        areaEdit.setHint(R.string.verfy_phone_area_code_hint);
        areaEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        areaEdit.setText(getIntent().getStringExtra("extra_area_code"));
        numberEdit = findViewById(R.id.form_input2);
        numberEdit.setHint(R.string.verfy_phone_number_hint);
        numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        numberEdit.setText(getIntent().getStringExtra("extra_number"));
        VLog.v(TAG, "bind phone type: " + getIntent().getIntExtra("extra_bind_phone_type", 0));
    }

    @Override
    public void initListener() {
        super.initListener();
        findViewById(R.id.form_confirm).setOnClickListener(v -> {
            String number = numberEdit.getText().toString().trim();
            // A rejected number leaves the screen open with the hint shown as the field's error,
            // and nothing is saved.
            if (!StringUtils.isNumbers(number)) {
                numberEdit.setError(getString(R.string.verfy_phone_number_hint));
                return;
            }
            String area = areaEdit.getText().toString().trim();
            AccountService accountService = AppLib.getInstance().userMgr;
            User user = accountService.getUser();
            if (user != null) {
                // Example: area 86 and number 123456 give "86-123456"; an empty area keeps just
                // "123456".
                user.temporaryContact = StringUtils.isEmpty(area) ? number : area + "-" + number;
                // Without a logged-in user nothing is stored, but the screen still closes below.
                accountService.userDao.update(user);
            }
            // 启动页已结束时，绑定后进入首页
            if (isTaskRoot()) {
                startActivity(new Intent(this, GlobalConfig.isCarVersion() ? MainActivity4Car.class : MainActivity.class));
            }
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // Both flags are cleared however the screen ends, so another screen may open this one
        // again.
        isShowing = false;
        isStarted = false;
        super.onDestroy();
    }
}
