/*
 * Shows an about screen for a dashcam device: its model, its software version and the app version,
 * over a blurred background with the action bar hidden. onCreate runs initView, initBundleData,
 * initData and then initListener, and each step depends on the ones before it. The device is
 * looked up from the uuid and bssid intent extras. If that finds nothing, the first known device
 * is used and a network activation is started for it. Any value still missing is shown as "--".
 */
package com.bririrex.app.ui.activity.car;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.popwindow.FastBlur;

/**
 * 行车记录仪的关于
 */
public class CarAboutActivity extends AbsActionbarActivity {

    /**
     * Stays null when no device is found, which leaves the model and version fields null so they
     * render as "--".
     */
    private Device device;
    /**
     * 终端型号
     */
    private String ddpModel;
    /**
     * 终端软件版本
     */
    private String terminalVersion;
    private String appVersion;
    private TextView ddpModelTv;
    private TextView terminalVersionTv;
    private TextView appVersionTv;
    private View backBtn;
    private DeviceService devService;
    /**
     * Null when blurring returns nothing; the layout's own background is then kept.
     */
    private Bitmap overlay = null;

    private void initBundleData() {
        // Passed to the network activation. Only a result of 0 re-renders the labels, and it does
        // so from the stored fields, not from any new device data.
        DlgCallBack callback = new DlgCallBack() {

            @Override
            public boolean numCallBack(Object obj, boolean isLongClick) {
                int flag = (int) obj;
                if (flag == 0) {
                    updateView();
                }
                return true;
            }

            @Override
            public void isCancel() {
            }
        };
        if (getIntent() != null) {
            devService = AppLib.getInstance().devMgr;
            device = devService.getDevByUuidAndBssid(getIntent().getStringExtra("extra_uuid"),getIntent().getStringExtra("extra_bssid"));
        }
        // Fallback used only when the extras match no device and the device list is non-empty; it
        // takes index 0.
        if (device == null&&devService.getDevs()!=null&&!devService.getDevs().isEmpty()) { // 如果没有相关的设备，使用第一个设备
            device = devService.getDevs().get(0);
            if (device != null) {
                // Activation is started only for the fallback device, never for one matched by the
                // extras.
                NetworkUtils.doNetworkActivate(this,device , callback, true);
            }
        }
    }

    private void initData() {
        appVersion = AppLib.getInstance().appVer;
        if (device != null) {
            terminalVersion = device.version;
            ddpModel = device.model;
        }
        // Runs after the fields are copied from the device, so the first render already shows
        // them.
        updateView();
    }

    private void initListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        ddpModelTv = (TextView) findViewById(R.id.ddp_model);
        terminalVersionTv = (TextView) findViewById(R.id.terminal_version_tv);
        appVersionTv = (TextView) findViewById(R.id.app_version_tv);
        backBtn = findViewById(R.id.back_btn);
        getSupportActionBar().hide();
        overlay = FastBlur.getFlurBitmap(getContext(), R.drawable.car_about_bg, 4, 8);
        if (overlay != null)
            findViewById(R.id.root).setBackgroundDrawable(new BitmapDrawable(overlay));
    }

    private void updateView() {
        // A null value becomes the "--" placeholder, so the labels never show empty text for a
        // missing field.
        ddpModelTv.setText(ddpModel == null ? "--" : ddpModel);
        terminalVersionTv.setText(terminalVersion == null ? "--" : terminalVersion);
        appVersionTv.setText(appVersion == null ? "--" : appVersion);
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_about);
        // initView must come first, because updateView in initData writes to the text views it
        // finds. initBundleData must precede initData so the device is chosen before its fields
        // are read.
        initView();
        initBundleData();
        initData();
        initListener();
    }

}
