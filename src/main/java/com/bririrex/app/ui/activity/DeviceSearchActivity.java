/*
 * Lists nearby camera Wi-Fi hotspots that are not yet added as devices, lets the user pick one and
 * type its password, then joins the hotspot, finds the device on it and connects, opening the live
 * player on success. A first list is built synchronously in beforeInit; later scans run in an
 * AsyncTask, and both pass through removeRepeat and initDefalutSelect, which set devWifiList and
 * currIndex, the state the adapter draws from. The confirm button goes through the storage
 * permission to postDevConnect, which either starts startConnectDeviceAsyncTask or sends the user
 * to the system Wi-Fi page; onResume restarts the connection for the BSSID remembered in
 * mTrySystemWifiConnectMap. msgArrival handles the manager messages registered in initListener and
 * unregistered in onDestroy, and the isConnecting flag blocks a second connection task while one
 * runs.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.collection.ArrayMap;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.OsUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.PermissionUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeviceSearchActivity extends BaseAbsActivity {
    public static final String TAG = "DeviceSearchActivity";
    /**
     * 搜索设备对话框请求超时时间
     */
    public static final int SEARCH_DEV_DLG_TIMEOUT = 25;
    /**
     * 连接设备热点超时时间(毫秒)
     */
    public static final int CONNECT_TIME_OUT = 30000;
    /**
     * Intent extra key read in beforeInit into isjumpHome; when the caller omits the extra the
     * value defaults to true.
     */
    public static final String ISJUMPHOME = "isjumpHome";
    private boolean isjumpHome = true;
    private ActionBar actionBar = null;
    private LayoutInflater mInflater;
    /**
     * Filtered scan results that back the list adapter and that currIndex points into; each search
     * replaces the list, and initDefalutSelect may empty it.
     */
    private List<WifiHandler.VWifi> devWifiList;
    private ListView devsListView;
    private DevListAdapter devAdapter;
    private TextView errText;
    private Button btnConfirm;
    private TextView currDevText;
    private EditText pwdEdit;
    /**
     * SSID of the selected row, used to keep the same hotspot selected across rescans (compared
     * case-insensitively) and to clear the password error only when the selection moves to another
     * SSID.
     */
    private String curSSID = "";
    /**
     * Selected row position; the confirm button rejects it when out of range, and
     * initDefalutSelect clamps it to the last row.
     */
    private int currIndex = 0;
    /**
     * 搜索到的可添加的摄像头
     */
    private WifiHandler.VWifi wifi;
    private InputMethodManager imm;
    /**
     * 是否正在连接中
     */
    private boolean isConnecting = false;
    /**
     * Dialog of the running connection task; the background loop polls its isCancel flag, and
     * message 132353 cancels it through setManualCancel.
     */
    private WaittingCancelDlg connDlg;
    /**
     * Counts message 132356 arrivals for the current target's BSSID; from the second matching
     * arrival on, the system Wi-Fi dialog is shown.
     */
    private int errPwdCount = 0;
    private View deviceConnectedLayout;
    private View rightBtn;
    private View backBtn;
    private View refleshBtn;
    private View preBtn;
    private View nextBtn;
    /**
     * Scroll step for the car previous/next buttons, computed on the first click and reused
     * afterwards; zero means not yet computed.
     */
    private int visibleItemNum;
    /**
     * BSSID of the hotspot the user was last sent to system Wi-Fi settings for; onResume only
     * resumes a connection whose key equals it.
     */
    private String mTrySystemWifiConnectBssid;
    /**
     * Hotspots sent to system Wi-Fi settings, keyed by BSSID, so onResume can restart the
     * connection with the VWifi that still carries the typed password.
     */
    private ArrayMap<String, WifiHandler.VWifi> mTrySystemWifiConnectMap = new ArrayMap<>();

    @Override
    protected int getLayoutId() {
        // The car layout must also hold the back, refresh, previous and next buttons, since
        // initView looks them up only in car builds.
        return GlobalConfig.isCarVersion() ? R.layout.device_activity_search_layout_4car : R.layout.device_activity_search_layout;
    }

    @Override
    public void beforeInit() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (!GlobalConfig.isVolvoPekSunnyVersion()) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setActionBarTitle(this.getString(R.string.activity_title_nearby_device));
        if (GlobalConfig.isCarVersion()) {
            getSupportActionBar().hide();
        }
        mInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The first list comes from the handler's current camera list without waiting for a scan,
        // so initView has rows to show; it is sorted by VWifi's natural order and then filtered
        // against devices already added.
        List<WifiHandler.VWifi> wifiList = netMgr.wifiHandler.getCameraWifiList();
        Collections.sort(wifiList);
        devWifiList = removeRepeat(wifiList, AppLib.getInstance().devMgr.getDevs());

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        isjumpHome = getIntent().getBooleanExtra(ISJUMPHOME, true);
        actionBar = getSupportActionBar();
        // The action bar's custom view must contain R.id.common; it is turned into the refresh
        // button whose click runs searchDevice.
        rightBtn = actionBar.getCustomView().findViewById(R.id.common);
        rightBtn.setBackgroundResource(R.drawable.web_browser_refresh_btn);
        rightBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void initView() {
        btnConfirm = (Button) findViewById(R.id.confirm_button);
        deviceConnectedLayout = findViewById(R.id.device_connect_help_layout);
        currDevText = (TextView) findViewById(R.id.curr_dev_text);
        pwdEdit = (EditText) findViewById(R.id.pwd_input);
        // Caps the password at 32 characters; the confirm handler separately requires at least 8.
        pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        devsListView = (ListView) findViewById(R.id.devs_list);
        devsListView.setVerticalScrollBarEnabled(false);
        // A transparent selector leaves the adapter's checkbox icon as the only mark of the
        // selected row.
        devsListView.setSelector(new ColorDrawable(0x00000000));
        if (GlobalConfig.isCarVersion()) {
            ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.gray_4a4f61));
            devsListView.setDivider(color);
            devsListView.setDividerHeight(1);
        }
        devAdapter = new DevListAdapter();
        devsListView.setAdapter(devAdapter);
        errText = (TextView) findViewById(R.id.devs_list_error_text);
        pwdEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (GlobalConfig.isCarVersion()) {
            backBtn = findViewById(R.id.back_btn);
            refleshBtn = findViewById(R.id.reflesh_btn);
            refleshBtn.setVisibility(View.VISIBLE);
            preBtn = findViewById(R.id.pre_btn);
            nextBtn = findViewById(R.id.next_btn);
        }
        // Runs last because it needs devAdapter, errText and currDevText already bound.
        initDefalutSelect();
    }

    @Override
    public void initListener() {
        super.initListener();
        // Messages for these three ids arrive in msgArrival; onDestroy unregisters this activity
        // from both managers.
        AppLib.getInstance().devMgr.register(143426, this);
        AppLib.getInstance().devMgr.register(132356, this);
        phoneMgr.register(132353, this);
        devsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                itemClicked(position);
            }
        });
        deviceConnectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help area opens a local page in WebActivity, clearing any activities above
                // an existing WebActivity instance.
                Intent webIntent = new Intent(DeviceSearchActivity.this, WebActivity.class);
                webIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                webIntent.putExtra("web_url", DeviceSearchActivity.this.getString(R.string.device_connect_url));
                webIntent.putExtra("title", "");
                webIntent.putExtra("islocal", true);
                startActivity(webIntent);
            }
        });

        // 设备连接确认
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also catches an empty list after a search found nothing, where even index 0 is
                // out of range.
                if (currIndex < 0 || currIndex >= devWifiList.size()) {
                    VToast.makeShort(R.string.device_msg_noselect);
                    return;
                }
                final WifiHandler.VWifi wifi = devWifiList.get(currIndex);
                // The password is stored on the VWifi itself, so the same object carries it into
                // postDevConnect, mTrySystemWifiConnectMap and the Device sent to the dialogs.
                wifi.wifiPwd = pwdEdit.getText().toString();
                // 密码至少8位
                if (StringUtils.isEmpty(wifi.wifiPwd) || wifi.wifiPwd.length() < 8) {
                    // A seven-character password such as "1234567" fails here and the message is
                    // formatted with the minimum length 8.
                    setConnError(MessageFormat.format(getString(R.string.wifi_pwd_noblank), 8));
                    return;
                }
                hideKeyboard();
                // The listener is set before the request so the storage manager can show and close
                // its permission dialog on this activity.
                AppLib.getInstance().phoneMgr.storeMgr.setShowPermissionDialogListener(new StorageMgr.showPermissionDialogListener() {
                    @Override
                    public void dismissDialog() {
                        PermissionUtils.closeExternalDlg(DeviceSearchActivity.this);
                    }

                    @Override
                    public void showDialog(List<String> list) {
                        PermissionUtils.showFilPermissionDialog(DeviceSearchActivity.this, list);
                    }
                });
                // The connection only starts from the callback, once permission and directory
                // creation are done; fromSettings is false because this is the first attempt.
                AppLib.getInstance().phoneMgr.storeMgr.requestPermissionAndCreateDir(DeviceSearchActivity.this,
                        () -> {
                            postDevConnect(wifi, false);
                        });
            }
        });

        // Click handler shared by the four car-only buttons wired at the end of initListener.
        View.OnClickListener preClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.back_btn:
                        Intent data = new Intent();
                        setResult(RESULT_CANCELED, data);
                        finish();
                        break;
                    case R.id.reflesh_btn:
                        searchDevice();
                        break;
                    case R.id.pre_btn:
                        if (visibleItemNum <= 0) {
                            // With rows 2 to 7 visible this gives 5, reduced to 4 below, so one
                            // row from the old page stays on screen after scrolling.
                            visibleItemNum = devsListView.getLastVisiblePosition() - devsListView.getFirstVisiblePosition();
                            /** 向上滚动一个，保留一个旧项目 */
                            visibleItemNum = ( visibleItemNum > 1 ? visibleItemNum - 1 : visibleItemNum);
                            VLog.v(TAG, "devsListView.getLastVisiblePosition() = " + devsListView.getLastVisiblePosition() + ", devsListView.getFirstVisiblePosition() = " + devsListView.getFirstVisiblePosition() + ", visibleItemNum = " + visibleItemNum);
                        }
                        // Scrolls up by the step, clamped at 0: first visible 3 with step 4 gives
                        // -1, so it goes to 0.
                        int pre = ( (devsListView.getFirstVisiblePosition() - visibleItemNum) > 0 ? (devsListView.getFirstVisiblePosition() - visibleItemNum) : 0);
                        devsListView.smoothScrollToPosition(pre);
                        break;
                    case R.id.next_btn:
                        if (visibleItemNum <= 0) {
                            visibleItemNum = devsListView.getLastVisiblePosition() - devsListView.getFirstVisiblePosition();
                            /** 向上滚动一个，保留一个旧项目 */
                            visibleItemNum = ( visibleItemNum > 1 ? visibleItemNum - 1 : visibleItemNum);
                            VLog.v(TAG, "devsListView.getLastVisiblePosition() = " + devsListView.getLastVisiblePosition() + ", devsListView.getFirstVisiblePosition() = " + devsListView.getFirstVisiblePosition() + ", visibleItemNum = " + visibleItemNum);
                        }
                        // Scrolls down by the step, clamped at the last row: last visible 7, step
                        // 4 and 10 rows give 11, so it goes to 9.
                        int next = ( (devsListView.getLastVisiblePosition() + visibleItemNum) > (devsListView.getCount() - 1) ? (devsListView.getCount() - 1) : (devsListView.getLastVisiblePosition() + visibleItemNum));
                        devsListView.smoothScrollToPosition(next);
                        break;
                    default:
                        break;
                }
            }
        };

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchDevice();
            }
        });

        if (GlobalConfig.isCarVersion()) {
            backBtn.setOnClickListener(preClick);
            refleshBtn.setOnClickListener(preClick);
            preBtn.setOnClickListener(preClick);
            nextBtn.setOnClickListener(preClick);
        }

        // The first async scan only runs once the location permission callback fires.
        onCallPermission();
    }

    public void onCallPermission() {
        PermissionUtils.requestLocationPermission(this, () -> {
            searchDevice();
        });
    }

    /***
     * 初始化默认选择对象
     */
    private void initDefalutSelect() {
        // Three outcomes: a single all-zero BSSID entry means nothing was found, other non-empty
        // lists show and select a row, and an empty list hides the whole add-device area.
        if (devWifiList.size() > 0) {
            findViewById(R.id.ll_add_device).setVisibility(View.VISIBLE);
            /** 没有搜索到有效的设备 */
            if (devWifiList.size() == 1 && devWifiList.get(0).BSSID.equals("00:00:00:00:00:00")) {
                devsListView.setVisibility(View.GONE);
                currDevText.setText(getString(R.string.device_title_nearby_nofound_device));
                // Emptying the list keeps the adapter at zero rows and makes the confirm guard
                // reject any press.
                devWifiList.clear();
                devAdapter.notifyDataSetChanged();
                errText.setVisibility(View.VISIBLE);
            } else {
                // Keeps the selection in range after the list shrank, for example currIndex 5 with
                // 3 rows becomes 2.
                if (currIndex >= devWifiList.size()) currIndex = devWifiList.size() - 1;
                devsListView.setVisibility(View.VISIBLE);
                devsListView.setSelection(currIndex);
                // Goes through itemClicked so the header text, curSSID and the row's checkbox all
                // match the selection.
                itemClicked(currIndex);
                errText.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ll_add_device).setVisibility(View.GONE);
            devsListView.setVisibility(View.GONE);
            currDevText.setText(getString(R.string.device_title_nearby_nofound_device));
        }
    }

    /***
     * 设备对象选择事件
     *
     * @param position 选中的列表位置
     */
    private void itemClicked(int position) {
        // The position must be inside devWifiList; callers pass a list click position or the
        // clamped currIndex.
        WifiHandler.VWifi info = devWifiList.get(position);
        // Reselecting the same hotspot keeps a shown password error; moving to another SSID clears
        // it.
        if (!curSSID.equals(info.SSID)) {
            pwdEdit.setError(null);
        }
        currDevText.setText(VerConstant.getShowWifiName(info.SSID, null));
        curSSID = info.SSID;
        currIndex = position;
        // getView decides the checkbox icon from currIndex, so the rows must be redrawn after it
        // changes.
        devAdapter.notifyDataSetChanged();
    }

    /**
     * 发起设备连接
     * @param wifi 将要连接的设备热点
     * @param fromSettings 是否从系统WiFi设置页面返回
     */
    @SuppressLint("StaticFieldLeak")
    private void postDevConnect(final WifiHandler.VWifi wifi, final boolean fromSettings) {
        // The target is kept in the wifi field, which msgArrival, saveWifiSystemConnected and the
        // connection task's background step read later.
        this.wifi = wifi;
        VLog.i(TAG, "isSystemConnectDevice " + DeviceConnectUtils.isSystemConnectDevice(this.wifi.BSSID) + " isPasswordErrorNumberOfReach = " + AppLib.getInstance().phoneMgr.netMgr.wifiHandler.isPasswordErrorNumberOfReach(this.wifi.BSSID));
        // Connects directly only when the BSSID is neither marked for system connection nor past
        // its password error limit; otherwise it remembers the hotspot and shows the system Wi-Fi
        // dialog, and onResume retries with fromSettings true.
        if (!DeviceConnectUtils.isSystemConnectDevice(this.wifi.BSSID) && !AppLib.getInstance().phoneMgr.netMgr.wifiHandler.isPasswordErrorNumberOfReach(this.wifi.BSSID)) {
            startConnectDeviceAsyncTask(this.wifi, fromSettings);
        } else {
            // 不能连接，需要去系统WiFi页面进行连接
            mTrySystemWifiConnectMap.put(this.wifi.BSSID, this.wifi);
            mTrySystemWifiConnectBssid = this.wifi.BSSID;
            Device device = new Device();
            // macAddr and bssid both take the hotspot BSSID, matching how the connection task
            // fills the found device.
            device.macAddr = device.bssid = this.wifi.BSSID;
            device.wifiPwd = this.wifi.wifiPwd;
            device.ssid = this.wifi.SSID;
            // The dialog is shown on the application's current activity, not on this one.
            DeviceConnectUtils.showSettingWiFiDialog(VApplication.getApplication().curActivity, VApplication.getApplication().curActivity.getString(R.string.tips_go_setting_wifi_dialog_conent2), device);
        }
    }

    /**
     * 搜索附近的设备热点
     */
    private void searchDevice() {
        // Scans off the main thread behind a cancellable waiting dialog; the results replace
        // devWifiList only if the user did not cancel.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<WifiHandler.VWifi>>() {
            WaittingCancelDlg waitDlg = null;
            @Override
            protected void onPreExecute() {
                hideKeyboard();
                waitDlg = new WaittingCancelDlg(DeviceSearchActivity.this, getString(R.string.device_con_devcice_searching));
                waitDlg.show(SEARCH_DEV_DLG_TIMEOUT);
            }

            @Override
            protected List<WifiHandler.VWifi> doInBackground(Object... params) {
                List<WifiHandler.VWifi> wifiList = netMgr.wifiHandler.getCameraWifiList(15000);
                Collections.sort(wifiList);
                return wifiList;
            }

            @Override
            protected void onPostExecute(List<WifiHandler.VWifi> wifiList) {
                // The cancel flag is read before the dialog is dismissed, so a user cancel
                // discards the results while the dialog is still closed.
                boolean cencel = waitDlg.isCancel();
                if (waitDlg != null && waitDlg.isShowing()) {
                    waitDlg.dismiss();
                }

                VLog.v(TAG, "wifiList size:" + wifiList.size());
                if (cencel) {
                    return;
                }
                // 没有搜索到资源
                if (wifiList.size() == 1 && wifiList.get(0).BSSID.equals("00:00:00:00:00:00") && Locale.SIMPLIFIED_CHINESE.equals(GlobalConfig.curLocale)) {
                    wifiList.clear();
                    errText.setVisibility(View.VISIBLE);
                } else {
                    errText.setVisibility(View.GONE);
                }
                // The adapter is invalidated before the list field is swapped so no row is drawn
                // from the old list.
                devAdapter.notifyDataSetInvalidated();
                devWifiList = removeRepeat(wifiList, AppLib.getInstance().devMgr.getDevs());
                currIndex = 0;
                // Restores the previous selection by SSID; the loop keeps the last match and falls
                // back to 0 when nothing matches.
                for (int i = 0; i < devWifiList.size(); i++) {
                    if (devWifiList.get(i).SSID.equalsIgnoreCase(curSSID)) {
                        currIndex = i;
                    }
                }
                devAdapter.notifyDataSetChanged();
                // initDefalutSelect applies the clamp, visibility and header text, and calls
                // itemClicked for the restored row.
                initDefalutSelect();
                // Tests the raw scan list, so a scan whose hotspots were all filtered out as
                // already added does not trigger the location service check.
                if(wifiList.isEmpty()){
                    DeviceConnectUtils.checkLocServiceEnable(DeviceSearchActivity.this);
                }
            }
        });
    }

    /**
     * Blocking call for the background thread: starts joining the hotspot, then polls until the
     * camera answers, the dialog is cancelled, or timeout milliseconds pass.
     */
    private boolean tryConnectWifi(WifiHandler.VWifi wifi, int timeout) {
        phoneMgr.setTempDeviceWifiInfo(wifi.BSSID, wifi.SSID);
        netMgr.wifiHandler.connectToWifi(wifi.SSID, wifi.wifiPwd, wifi.BSSID);
        netMgr.wifiHandler.openWifi(10000);

        boolean connected = false;
        // beginTime bounds the whole wait and the initial grace period; checkTime spaces the
        // probes.
        long beginTime = System.currentTimeMillis(), checkTime = beginTime;
        boolean strongSet = true;
        while (System.currentTimeMillis() - beginTime < timeout) {
            if (connDlg.isCancel()) {
                break;
            }

            // 稍等3.5秒，之后每1.5秒检查一次
            if (System.currentTimeMillis() - beginTime < 3500) {
                TimeUtils.sleep(50);
                continue;
            }
            if (System.currentTimeMillis() - checkTime < 1500) {
                TimeUtils.sleep(50);
                continue;
            }

            checkTime = System.currentTimeMillis();
            // Camera SSIDs are probed at the default address from NetworkContast; other SSIDs at a
            // fixed alternate address.
            String wifiIps = NetworkContast.VYOU_DFT_IPADDR;
            if (!VerConstant.isCameraWifi(wifi.SSID)) {
                wifiIps = "192.168.1.254";
            }
            if (netMgr.wifiHandler.isCameraWifiOk(wifi.SSID, 0, wifiIps)) {
                connected = true;
                VLog.v(TAG, "connect to ap " + wifi.SSID + " success.");
                break;
            }

            // After the first failed probe, weakConnToWifi is called once unless the SSID is a
            // system-opt one; the flag is cleared either way so it is never repeated.
            if (strongSet) {
                if (!netMgr.wifiHandler.isSystemOptSsid(wifi.SSID)) {
                    netMgr.wifiHandler.weakConnToWifi(wifi.SSID);
                }
                strongSet = false;
            }
        }

        return connected;
    }

    /**
     * 连接设备
     * @param targetWifi   将要连接的设备对象
     * @param fromSettings 是否从系统WiFi设置页面返回
     */
    private void startConnectDeviceAsyncTask(final WifiHandler.VWifi targetWifi, final boolean fromSettings) {
        // A second call while a task runs is dropped, which also covers duplicate starts from
        // message 143426 and onResume.
        if (isConnecting) {
            VLog.v(TAG, "isConnecting");
            return;
        }
        // Set before the task starts; the dialog's dismiss listener and onPostExecute both reset
        // it.
        isConnecting = true;
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            Device device;

            @Override
            protected void onPreExecute() {
                // A provisional Device built from the target so the dialog can show it; on success
                // it is replaced by the device found on the hotspot.
                device = new Device();
                device.ssid = targetWifi.SSID;
                device.wifiPwd = targetWifi.wifiPwd;
                device.bssid = targetWifi.BSSID;
                connDlg = new WaittingCancelDlg(DeviceSearchActivity.this,
                        getString(R.string.device_con_network_init), device);
                connDlg.show(35);
                // 状态还原
                if (connDlg != null) {
                    // Any dismissal, including the user closing the dialog mid-task, frees the
                    // guard for a new attempt.
                    connDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isConnecting = false;
                        }
                    });
                }
            }

            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    boolean connected = tryConnectWifi(wifi, CONNECT_TIME_OUT);
                    // Cancellation is checked after each blocking step; 65801 is returned but
                    // onPostExecute ignores it because isCancel is still true.
                    if (connDlg.isCancel()) {
                        // 已取消
                        return 65801;
                    }
                    if (!connected) {
                        // Failure codes are picked in order: authenticating gives 65793, obtaining
                        // an IP gives 65795, last connection detail 3 gives 65794, hotspot no
                        // longer nearby gives 65797, anything else 65796; only 65794 has its own
                        // message in onPostExecute.
                        NetworkInfo.DetailedState ds = netMgr.getCurrentWifiState();
                        if (ds == NetworkInfo.DetailedState.AUTHENTICATING) {
                            return 65793;
                        } else if (ds == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            return 65795;
                        } else if (netMgr.wifiHandler.getWifiLastConnDetailsBySsid(
                                wifi.SSID) == 3) {
                            // 密码错误
                            return 65794;
                        } else if (!netMgr.wifiHandler.isNearby(targetWifi.SSID)) {
                            return 65797;
                        } else {
                            return 65796;
                        }
                    }

                    TimeUtils.sleep(300);
                    connDlg.updateContentText(getString(R.string.device_con_connect_device));
                    // Looks for the device on the joined hotspot; an empty result reuses 65797.
                    List<Device> devlist = netMgr.searchDevice(false, targetWifi);
                    if (connDlg.isCancel()) {
                        return 65801;
                    }
                    if (devlist.isEmpty()) {
                        return 65797;
                    }

                    // 进入这步以后不能取消
                    connDlg.setCancelButtonEnable(false);
                    // The first device found is used, and its identity fields are then overwritten
                    // with the hotspot's BSSID, password and SSID.
                    device = devlist.get(0);

                    // The currently connected device is disconnected before the new one is
                    // connected.
                    AppLib.getInstance().devMgr.deviceDisconnected(AppLib.getInstance().devMgr.getCurConnectDev());
                    device.macAddr = device.bssid = targetWifi.BSSID;
                    device.wifiPwd = targetWifi.wifiPwd;
                    device.ssid = targetWifi.SSID;
                    IOVWifiUtils.getThirdPartyWifi(device);
                    device.isFistConnect = true;
                    // 关键性一步
                    AppLib.getInstance().devMgr.connectToDevWhenAdd(device);
                    // The device's uCode becomes the result; onPostExecute treats 0 as success.
                    return device.uCode;
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    // Any exception becomes 131585, which falls into the generic failure branch.
                    return 131585;
                }
            }

            @Override
            protected void onPostExecute(Integer rstCode) {
                VLog.v(TAG, "rstCode: " + rstCode + "   isCancel: " + connDlg.isCancel());
                isConnecting = false;
                // A cancelled task shows nothing; the dialog was already closed by the user.
                if (connDlg.isCancel()) {
                    return;
                }
                connDlg.dismiss();
                String errInfo = getString(R.string.device_add_fail);
                // On success the live player opens for the connected device and this activity
                // finishes; a device of type 2 without valid router auth also opens
                // RouterCfgActivity.
                if (rstCode == 0) {
                    VToast.makeLong(R.string.device_add_success);
                    GlobalConfig.isCarVersion();
                    VLog.v(TAG, "intoPlayView ,device uuid : " + device.devUuid + "  bssid:" + device.bssid);
                    Intent plaerIntent = new Intent(getContext(), LivePlayerActivity.class);
                    plaerIntent.putExtra("extra_uuid", device.getCurConnectDev().devUuid);
                    plaerIntent.putExtra("extra_bssid", device.getCurConnectDev().bssid);
                    plaerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(plaerIntent);

                    finish();
                    if (device.devType == 2 && !device.isRouterAuthVaild) {
                        VLog.v(TAG, "start to config ipcam router.");
                        Intent intent = new Intent(DeviceSearchActivity.this, RouterCfgActivity.class);
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        startActivity(intent);
                    }
                    return;
                } else if (rstCode == 131842) {
                    errInfo = getString(R.string.device_add_unsupport);
                } else if (rstCode == 65794) {
                    errInfo = getString(R.string.wifi_pwd_error);
                } else if (rstCode == 131332) {
                    errInfo = getString(R.string.device_msg_login_rejectee);
                } else if (rstCode == 131841) {
                    errInfo = getString(R.string.device_msg_login_illegal);
                } else if (rstCode == 131334) {
                    errInfo = getString(R.string.device_msg_login_over_num);
                } else {
                    // 是否是从设置过来的
                    if (fromSettings) {
                        VToast.makeLong(errInfo);
                    } else {
                        saveWifiSystemConnected();
                        DeviceConnectUtils.showSettingWiFiDialog(VApplication
                                        .getApplication().curActivity, VApplication.getApplication()
                                        .curActivity.getString(R.string.tips_go_setting_wifi_dialog_conent2),
                                this.device);
                    }
                    return;
                }

                // 提示错误消息
                if (GlobalConfig.IS_PRINTF_VLOG_MODE) {
                    // In debug log mode the code is appended in hex, for example 65794 shows as
                    // "(0x10102)".
                    errInfo += "(0x" + Integer.toHexString(rstCode) + ")";
                }
                VToast.makeLong(errInfo);
            }
        });
    }

    /**
     * An empty or null error clears the field's error without moving focus.
     */
    private void setConnError(String err) {
        pwdEdit.setError(err);
        if(!StringUtils.isEmpty(err)){
            pwdEdit.requestFocus();
        }
    }

    /**
     * Also clears the password error, so every search or connect starts with a clean field.
     */
    private void hideKeyboard() {
        pwdEdit.setError(null);
        imm.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);
    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        // UI work is posted to the main looper, so delivery may come from another thread; the
        // method returns false on every path.
        switch (msgId) {
            case 143426:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts a connection only when the message's object equals the current
                        // target's SSID.
                        if (wifi != null && wifi.SSID.equals(obj)) {
                            startConnectDeviceAsyncTask(wifi, false);
                        }
                    }
                });
                break;
            case 132356: {
                final Device device = (Device) obj;
                if (wifi == null) {
                    break;
                }
                if (WifiHandler
                        .isBssidLikeMatch(device.bssid, wifi.BSSID)) {
                    VLog.i(TAG, "PHONE_WIFI_CONNECTED_ERROR_AUTHENTICATING_COUNT isHarmonyOs: " + OsUtils.isHarmonyOs() + " getHarmonyVersion: " + OsUtils.getHarmonyVersion());
                    // Starting from 0, the first matching arrival only counts; the second shows
                    // the settings dialog. A non-matching arrival sets the count to 1, so the next
                    // match shows it at once.
                    if (errPwdCount >= 1) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                saveWifiSystemConnected();
                                DeviceConnectUtils.showSettingWiFiDialog(DeviceSearchActivity.this, "", device);
                            }
                        });
                    }
                    errPwdCount++;
                } else {
                    errPwdCount = 1;
                }
                break;
            }
            case 132353:
                // Marks the connection dialog as manually cancelled so the background loop and
                // task stop at their next isCancel check.
                if (isConnecting && connDlg != null) {
                    connDlg.setManualCancel();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void backActionInner(boolean clickBackBtnOrKey) {
        super.backActionInner(clickBackBtnOrKey);
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        phoneMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
    }

    @Override
    protected boolean shouldInitData() {
        return false;
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes permission dialogs that may still be open when the user returns.
        PermissionUtils.closeExternalDlg(this);
        PermissionUtils.closeLocationDlg(this);
        // When returning from the system Wi-Fi page, the remembered hotspot is retried once with
        // fromSettings true, so a second failure only shows a toast instead of reopening settings.
        Iterator<String> ite = mTrySystemWifiConnectMap.keySet().iterator();
        while (ite.hasNext()) {
            String bssid = ite.next();
            VLog.v(TAG, "DeviceConnectUtils.isTryOpenSystemWifiView:" + DeviceConnectUtils.isTryOpenSystemWifiView + "   mTrySystemWifiConnectBssid:" + mTrySystemWifiConnectBssid + "   bssid:" + bssid);
            if (DeviceConnectUtils.isTryOpenSystemWifiView && !StringUtils.isEmpty(mTrySystemWifiConnectBssid) && !StringUtils.isEmpty(bssid)) {
                if (StringUtils.isEqual(mTrySystemWifiConnectBssid, bssid)) {
                    // Clearing the flag first keeps a later resume from retrying the same hotspot
                    // again.
                    DeviceConnectUtils.isTryOpenSystemWifiView = false;
                    WifiHandler.VWifi wifi = mTrySystemWifiConnectMap.get(bssid);
                    VLog.v(TAG, "system connect back, try connect bssid = " + bssid + ", wifi = " + wifi);
                    startConnectDeviceAsyncTask(wifi, true);
                    break;
                }
            }
        }
    }

    /**
     * Keeps, in scan order, only entries VerConstant recognises whose BSSID matches no added
     * device's bssid, nor, for IOV devices with one set, the thirdDeviceBssid; with no added
     * devices every recognised entry is kept.
     */
    public List<WifiHandler.VWifi> removeRepeat(List<WifiHandler.VWifi> scanList, List<Device> addList) {
        List<WifiHandler.VWifi> filterList = new ArrayList<WifiHandler.VWifi>();
        for (WifiHandler.VWifi wifi : scanList) {
            if (VerConstant.getVyouWifi(wifi.SSID, null) == null)
                continue;
            boolean isAdd = true;
            for (Device dev : addList) {
                if (wifi.BSSID.equals(dev.bssid))
                    isAdd = false;
                if (IOVWifiUtils.isSsidStartsWithIOV(dev) && !StringUtils.isEmpty(dev.thirdDeviceBssid)) {
                    if (wifi.BSSID.equals(dev.thirdDeviceBssid)) {
                        isAdd = false;
                    }
                }
            }
            if (isAdd) {
                filterList.add(wifi);
            }
        }
        return filterList;
    }

    /**
     * Relies on wifi having been set by postDevConnect; the stored entry lets onResume retry this
     * hotspot.
     */
    public void saveWifiSystemConnected() {
        mTrySystemWifiConnectMap.put(wifi.BSSID, wifi);
        mTrySystemWifiConnectBssid = wifi.BSSID;
    }

    /**
     * Reads devWifiList and currIndex straight from the activity, so any change to either must be
     * followed by a notify call.
     */
    public class DevListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns zero rows while the list field is still null.
            return devWifiList == null ? 0 : devWifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return devWifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: a new view is inflated only when none is given, and its
            // child views are cached in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        GlobalConfig.isCarVersion() ? R.layout.device_listitem_search_line_4car : R.layout.device_listitem_search_line,
                        null);
                holder = new ViewHolder();
                holder.checkImage = (ImageView) convertView
                        .findViewById(R.id.dev_choice_cb);
                holder.lineText = (TextView) convertView
                        .findViewById(R.id.dev_line_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            WifiHandler.VWifi wifi = devWifiList.get(position);
            holder.lineText.setText(VerConstant.getShowWifiName(wifi.SSID, null));
            // Only the row at currIndex gets the filled checkbox; all others get the empty one.
            if (currIndex == position) {
                holder.checkImage.setImageDrawable(getResources().getDrawable(
                        GlobalConfig.isCarVersion() ? R.drawable.comm_img_checkbox_full_car : R.drawable.comm_img_checkbox_full));
            } else {
                holder.checkImage.setImageDrawable(getResources().getDrawable(
                        GlobalConfig.isCarVersion() ? R.drawable.comm_img_checkbox_empty_gray_car : R.drawable.comm_img_checkbox_empty_gray));
            }
            return convertView;
        }
    }

    /**
     * Holds a row's checkbox and text views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView checkImage;
        TextView lineText;
    }
}
