/*
 * Form screens tied to one camera: initView looks the device up by the extra_uuid and extra_bssid
 * extras and finishes the screen when none matches. Otherwise the subclass fills the form in
 * initForm, and the confirm button calls onConfirm.
 */
package com.bririrex.app.ui.activity;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;

/**
 * 相机的输入表单页(activity_input_form)：按extra_uuid/extra_bssid找到设备，找不到即关闭；
 * 找到时子类在initForm中填写表单，点确认时调用onConfirm。
 */
public abstract class AbsDevFormActivity extends BaseAbsActivity {
    protected Device device;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_input_form;
    }

    @Override
    public void initView() {
        device = AppLib.getInstance().devMgr.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),
                getIntent().getStringExtra("extra_bssid"));
        if (device == null) {
            finish();
            return;
        }
        initForm();
    }

    @Override
    public void initListener() {
        super.initListener();
        // Skipped when no device was found, so onConfirm never runs without a device.
        if (device != null) {
            findViewById(R.id.form_confirm).setOnClickListener(v -> onConfirm());
        }
    }

    protected abstract void initForm();

    protected abstract void onConfirm();
}
