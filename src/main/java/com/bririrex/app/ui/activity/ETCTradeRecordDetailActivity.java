/*
 * Shows one ETC transaction record handed over by the list screen, filling six label rows from the
 * serialized record in the launching intent. onCreate inflates the layout, then runs initView to
 * bind the rows, and only then runs initData, which needs those rows. initData also looks up the
 * associated device from the uuid and bssid extras and registers this screen for network switch
 * events; onDestroy removes that registration. Any camera Wi-Fi disconnect closes the screen.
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
 * 首页=》交易记录   点击交易记录逐条记录
 */
public class ETCTradeRecordDetailActivity extends DeviceAssociationActivity implements NetworkSwitchListener {
    private String TAG = "ETCChangeInfoActivity";
    private ActionBar actionBar;
    /**
     * Reported to the base class through getAssociationDevice; isConnectedApCamera checks it
     * against null before reading devType.
     */
    private Device device;

    private LayoutItemView livExitTime;
    private LayoutItemView livCarType;
    private LayoutItemView livPlateNumber;
    private LayoutItemView livCardNumber;
    private LayoutItemView livCharge;
    private LayoutItemView livTollStationNumber;

    private DeviceService devService;

    /**
     * 初始化视图
     */
    private void initView() {
        livExitTime = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_exit_time);
        livCarType = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_car_type);
        livPlateNumber = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_plate_number);
        livCardNumber = (LayoutItemView) findViewById(R.id.liv_etc_change_infomationcard_number);
        livCharge = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_charge);
        livTollStationNumber = (LayoutItemView) findViewById(R.id.liv_etc_change_infomation_toll_station_number);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Registered here and unregistered in onDestroy, so each instance holds one listener
        // registration for its lifetime.
        AppLib.getInstance().phoneMgr.netMgr.registerNetworkSwitchListener(this);
        String uuid = this.getIntent().getStringExtra("extra_uuid");
        String bssid = this.getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        // 获取交易信息
        final ETCChangeInfo etcChangeInfo = (ETCChangeInfo) this.getIntent().getSerializableExtra("etc_change_info");
        livExitTime.setRightText(etcChangeInfo.getTime());
        livCarType.setRightText(ETCUtils.getCarTypeInChinese(etcChangeInfo.getCarType()));
        try {
            livPlateNumber.setRightText(etcChangeInfo.getCarTag());
        } catch (Exception e) {
            VLog.e(TAG, e);
        }

        if (ETCInfo.isApplyTestData()) {
            livPlateNumber.setRightText(etcChangeInfo.getCarTag());
        }

        livCardNumber.setRightText(etcChangeInfo.getCardNum());
        // The cost is passed as the format argument of a string resource, so the currency text
        // around it comes from resources.
        livCharge.setRightText(getString(R.string.etc_v2_etc_unit_RMB, etcChangeInfo.getCost()));
        // String.valueOf turns the station value into the text shown in the row.
        livTollStationNumber.setRightText(String.valueOf(etcChangeInfo.getStation()));
    }

    @Override
    public void backAction() {
        super.backAction();
        finish();
    }

    @Override
    public void backActionInner(boolean searchPro) {
        super.backActionInner(searchPro);
        finish();
    }

    @Override
    public void onCameraWifiConnected(Device dev) {

    }

    /**
     * Any camera Wi-Fi disconnect ends this screen, whatever the value of unconnectedWifi.
     */
    @Override
    public void onCameraWifiDisconnected(boolean unconnectedWifi) {
        finish();
    }

    @Override
    public void onInternetConnected(WifiHandler wifiHandler) {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because its findViewById calls need the inflated
        // views and initData then writes into them.
        setContentView(R.layout.activity_etc_trade_detail);
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc_v2_transaction_record));
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy runs, matching the registration made in initData.
        AppLib.getInstance().phoneMgr.netMgr.unRegisterNetworkSwitchListener(this);
        super.onDestroy();
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }

    @Override
    protected boolean isConnectedApCamera() {
        // True only when a device was resolved and its devType equals 1; a null device gives
        // false.
        if (device != null && device.devType == 1) {
            return true;
        }
        return false;
    }
}
