/*
 * Displays one ETC transaction record passed in the intent as a serialized ETCChangeInfo: exit
 * time, car type, plate number, card number, charge and toll station. initData registers the
 * activity as a network switch listener, and the screen closes when the camera Wi-Fi disconnects
 * or either back action fires. The device looked up from the uuid and bssid extras feeds only
 * getAssociationDevice and isDeviceTypeOne, not the displayed values. initView must run before
 * initData so the rows exist when they are filled.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCChangeInfo;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.widget.LayoutItemView;

/**
 * ETC异动信息
 */
public class ETCChangeInfoActivity extends DeviceAssociationActivity implements NetworkSwitchListener {

    private ActionBar actionBar;
    private LayoutItemView livExitTime;
    private LayoutItemView livCarType;
    private LayoutItemView livPlateNumber;
    private LayoutItemView livCardNumber;
    private LayoutItemView livCharge;
    private LayoutItemView livTollStationNumber;
    private String TAG = "ETCChangeInfoActivity";
    private DeviceService devService;
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etc_change_info);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.transaction_record));
        initView();
        initData();
    }

    private void initData() {
        // Registration is what lets onCameraWifiDisconnected close this screen.
        AppLib.getInstance().phoneMgr.netMgr.registerNetworkSwitchListener(this);
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        // The whole record comes from the etc_change_info extra; if it is missing the cast yields
        // null and the next line throws.
        ETCChangeInfo etcChangeInfo = (ETCChangeInfo) getIntent().getSerializableExtra("etc_change_info");
        livExitTime.setRightText(etcChangeInfo.getTime());
        livCarType.setRightText(ETCUtils.getCartype(etcChangeInfo.getCarType()));
        // The plate text goes through gb2312ToGBK; if that throws, the error is logged and the row
        // keeps the text it had before.
        try {
            livPlateNumber.setRightText(ETCUtils.gb2312ToGBK(etcChangeInfo.getCarTag()));
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        // When test data is enabled, the raw car tag overwrites whatever plate text was set above.
        if (ETCInfo.isApplyTestData()) {
            livPlateNumber.setRightText(etcChangeInfo.getCarTag());
        }
        livCardNumber.setRightText(etcChangeInfo.getCardNum());
        // Cost and station are turned into text with String.valueOf, so a cost of 150 shows as
        // "150".
        livCharge.setRightText(String.valueOf(etcChangeInfo.getCost()));
        livTollStationNumber.setRightText(String.valueOf(etcChangeInfo.getStation()));
    }

    @Override
    public void backAction() {
        super.backAction();
        // Both back paths call the base handling first and then close the screen.
        finish();
    }

    @Override
    public void backActionInner(boolean checkFlag) {
        super.backActionInner(checkFlag);
        finish();
    }

    private void initView() {
        livExitTime = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_exit_time);
        livCarType = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_car_type);
        livPlateNumber = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_plate_number);
        livCardNumber = (LayoutItemView) findViewById(R.id.liv_etc_change_infomationcard_number);
        livCharge = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_charge);
        livTollStationNumber = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_toll_station_number);
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }

    @Override
    protected boolean isDeviceTypeOne() {
        // True only when a device was found and its devType is 1.
        return device != null && device.devType == 1;
    }

    @Override
    public void onCameraWifiConnected(Device device) {

    }

    @Override
    public void onCameraWifiDisconnected(boolean follow) {
        // The follow flag is not used; any camera Wi-Fi disconnect closes the screen.
        finish();
    }

    @Override
    public void onInternetConnected(WifiHandler wifiHandler) {

    }
}
