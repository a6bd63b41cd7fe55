/*
 * Lets the user change either the Wi-Fi name or the Wi-Fi password of a device; setParameters
 * picks the mode and must run before the view is created. onCreateView builds the form from the
 * Device, then wires the action-bar save text (and, on the car layout, cancel and confirm buttons)
 * to doSave. doSave checks the input and passes a full name/password pair to handleSave.
 * handleSave's background task writes the pair to the device through DeviceService, updates the
 * in-memory Device, its stored row and the matching album name, then reboots the device Wi-Fi.
 * onPostExecute turns the result code into a toast, a finish, or handleRebootUIWait, which reboots
 * the camera behind a 35-second countdown.
 */
package com.bririrex.app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticStatusInfo;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.DeviceSettingActivity;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.EditTextDrawableClick;
import com.bririrex.app.ui.widget.dialog.CountdownDlg;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.VDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as the click listener only for the action bar's save text; the car layout's buttons get
 * their own listener in initListener.
 */
public class SettingDeviceAccountFragment extends AbsFragment implements View.OnClickListener {
    /**
     * The two mode values, compared with equals in initView, doSave, handleSave and getTitle.
     */
    public static final String SETTING_NAME = "setting_username";
    public static final String SETTING_PASSWORD = "setting_password";
    private static final String TAG = "SettingDeviceAccountFragment";
    private DeviceService devService;
    /**
     * Stays SETTING_NAME until setParameters runs. Any other value shows neither layout, makes
     * doSave do nothing and makes getTitle return null.
     */
    private String currSettingView = SETTING_NAME;
    /**
     * Must be set through setParameters before onCreateView, because initView reads
     * device.filtedWifiHead straight away.
     */
    private Device device;
    private VDialog confirmDlg;
    /**
     * Holds "_5G" when initData strips it from the shown name; doSave appends it again, so the
     * user cannot edit or remove it.
     */
    private String mustSuffix = "";
    private EditTextDrawableClick editName;
    private EditText editNewPwd,editconfirmPwd;
    private View mView;

    private ActionBar actionBar;
    private View customView;
    private TextWatcher editNameTW;
    private TextView customTitle;
    private TextView title;

    private TextView tvModifyTips;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = VViewInflate.inflate(GlobalConfig.isCarVersion() ? R.layout.setting_fragment_device_account_layout_car : R.layout.setting_fragment_device_account_layout,null);
        // The cast assumes the host is DeviceSettingActivity; its action bar's custom view holds
        // the title and the save text used throughout this class.
        DeviceSettingActivity activity = (DeviceSettingActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        customView = actionBar.getCustomView();
        // initView must run before initData, because initData writes into editName and replaces
        // the length filter set there.
        initView();
        initData();
        initListener();
        return mView;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    private void initView(){
        tvModifyTips = (TextView) mView.findViewById(R.id.tv_modify_tips);
        editName = (EditTextDrawableClick) mView.findViewById(R.id.edit_name);
        editNewPwd = (EditText) mView.findViewById(R.id.edit_new_password);
        editconfirmPwd = (EditText) mView.findViewById(R.id.edit_confire_password);
        // The name limit is 32 minus the length of device.filtedWifiHead; for example, a head of 4
        // characters allows 28.
        editName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32 - device.filtedWifiHead.length())});
        editNewPwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        editconfirmPwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        customTitle = (TextView) customView.findViewById(androidx.media.R.id.title);
        editName.setDrawableRightListener(new EditTextDrawableClick.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                editName.setText("");
            }
        });
        // Both layouts are hidden first, and only the one for the current mode is shown again
        // below.
        mView.findViewById(R.id.setting_device_name_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.setting_device_password_layout).setVisibility(View.GONE);

        if(GlobalConfig.isCarVersion()){
            // title is looked up only on the car layout, and it is used only under the same check.
            title = (TextView)mView.findViewById(androidx.media.R.id.title);
        }
        if(currSettingView.equals(SETTING_NAME)){
            mView.findViewById(R.id.setting_device_name_layout).setVisibility(View.VISIBLE);
            VLog.v(TAG, "currSettingView is SETTING_NAME");
            if(GlobalConfig.isCarVersion()){
                title.setText(R.string.setting_lable_camera_name);
            }
            // The tip shows the same bounds the code enforces: at least 5 characters (doSave) and
            // at most the filter length.
            tvModifyTips.setText(getString(R.string.modify_device_wifi_name_tips, String.valueOf(5),
                    String.valueOf(32 - device.filtedWifiHead.length())));
        }else if(currSettingView.equals(SETTING_PASSWORD))  {
            mView.findViewById(R.id.setting_device_password_layout).setVisibility(View.VISIBLE);
            VLog.v(TAG, "currSettingView is SETTING_PASSWORD");
            if(GlobalConfig.isCarVersion()){
                title.setText(R.string.setting_lable_device_password);
            }
            // These bounds match doSave's minimum of 8 and the 32-character filters on both
            // password fields.
            tvModifyTips.setText(getString(R.string.modify_device_wifi_password_tips, String.valueOf(8),
                    String.valueOf(32)));
        }

        editconfirmPwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hides the keyboard on Enter key-down only; returning false lets the key still
                // reach the field's default handling.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if(event.getAction()==KeyEvent.ACTION_DOWN){
                        hideSoftInput();
                    }}
                return false;
            }
        });
        editNameTW = new TextWatcher() {

            // afterTextChanged puts back the last ASCII-only text when a non-ASCII character is
            // typed. The setText call runs this watcher again with that ASCII text, which is then
            // stored again. Because initData sets the text after the watcher is added, the initial
            // SSID becomes the first saved value if it is ASCII.
            String lastValidText = "";

            @Override
            public void afterTextChanged(Editable s) {
                // 输入非ASCII字符时恢复上一次的有效内容
                if (!StringUtils.isAscallChars(s.toString())) {
                    if (StringUtils.isAscallChars(lastValidText)) {
                        String tempStr = lastValidText;
                        editName.setText(tempStr);
                        editName.setSelection(tempStr.length());
                    }
                } else {
                    lastValidText = s.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        editName.addTextChangedListener(editNameTW);
    }

    private void initData() {
        // IOV devices show thirdDeviceSsid as it is; other devices show ssid with a trailing "_5G"
        // removed.
        String ssid = "";
        if (IOVWifiUtils.isSsidStartsWithIOV(device)) {
            ssid = VerConstant.getShowWifiName(device.thirdDeviceSsid, device);
        }else {
            ssid = VerConstant.getShowWifiName(device.ssid, device);
            int index = ssid.lastIndexOf("_5G");
            // The suffix is stripped only at the very end. For example, "Cam_1234_5G" has length
            // 11 and "_5G" starts at index 8, so 8 + 3 == 11: mustSuffix becomes "_5G" and
            // "Cam_1234" is shown. In "A_5G_x" the text stays as it is.
            if(index >= 0 && index + 3 == ssid.length()){
                mustSuffix = "_5G";
                ssid = ssid.substring(0, index);
            }
            // Non-IOV names keep 3 more characters free for "_5G", whether or not a suffix was
            // found; a head of 4 characters leaves 25.
            editName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32 - device.filtedWifiHead.length()-3)});
        }
        editName.setText(ssid);
        String hintName = getStrings(R.string.setting_hint_camera_new_name);
        // Hints longer than 30 characters are cut to 27 characters plus "...", so the shown hint
        // is at most 30 long.
        if (hintName.length() > 30) {
            String newHintName = hintName.substring(0, 27);
            newHintName += "...";
            editName.setHint(newHintName);
        } else {
            editName.setHint(hintName);
        }
        editNewPwd.setHint(getStrings(R.string.setting_hint_camera_new_pwd));
        editconfirmPwd.setHint(getStrings(R.string.setting_hint_camera_confirm_pwd));

    }

    /**
     * Must be called before the fragment's view is created; devService comes from the AppLib
     * singleton.
     */
    public void setParameters(Device device,String currSettingView) {
        this.devService = AppLib.getInstance().devMgr;
        this.device = device;
        this.currSettingView = currSettingView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover a fragment destroyed before onCreateView ever ran.
        if (editName != null && editNameTW != null) {
            editName.removeTextChangedListener(editNameTW);
        }
    }

    /**
     * In name mode, the name is trimmed and checked, then saved with the current password, so only
     * the name changes. In password mode, the password is checked untrimmed and saved with the
     * current SSID.
     */
    protected void doSave() {
        if (currSettingView.equals(SETTING_NAME)) {
            String ssid = editName.getText().toString().trim();
            // An empty or missing value becomes "", so the length check below rejects it with an
            // error on the field.
            if(StringUtils.isEmpty(ssid)){
                ssid = "";
            }

            int minCount = 5;
            // The length is checked before mustSuffix is added; "Cam1" (4 characters) is rejected
            // even though "Cam1_5G" would be 7.
            if(ssid.length() < minCount) {
                editName.setError(MessageFormat.format(
                        getStrings(R.string.setting_other_camera_name_error),minCount));
                editName.requestFocus();
                return;
            }
            ssid = ssid + mustSuffix;
            // The suffix is added back, then VerConstant.saveWifiName turns the shown name into
            // the value sent to the device.
            ssid = VerConstant.saveWifiName(ssid, device);
            hideSoftInput();
            // The stored password of the matching pair (ssid/wifiPwd or
            // thirdDeviceSsid/thirdDevicePwd) is passed on unchanged.
            if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
                handleSave(ssid, device.wifiPwd);
            } else {
                handleSave(ssid, device.thirdDevicePwd);
            }
        } else if (currSettingView.equals(SETTING_PASSWORD)) {
            String newPwd = editNewPwd.getText().toString();
            if(StringUtils.isEmpty(newPwd)){
                newPwd = "";
            }
            String confirmPwd = editconfirmPwd.getText().toString();
            if(StringUtils.isEmpty(confirmPwd)){
                confirmPwd = "";
            }

            int minCount = 8;
            if(newPwd.length() < minCount) {
                editNewPwd.setError(MessageFormat.format(
                        getStrings(R.string.wifi_pwd_noblank),minCount));
                editNewPwd.requestFocus();
                return;
            }


            // The confirm field must match exactly; a mismatch puts the error and focus on the
            // confirm field, not on the new-password field.
            if (!newPwd.equals(confirmPwd)) {
                editconfirmPwd.setError(getStrings(
                        R.string.setting_other_camera_confirm_pwd_error));
                editconfirmPwd.requestFocus();
                return;
            }
            hideSoftInput();

            // Sets a boolean flag keyed by the device bssid before the save starts, so it is set
            // whether or not the save succeeds.
            VParams.putParam(String.format("app_reset_ssid_password%s_tagboolean", device.bssid), true);

            if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
                // The current SSID of the matching pair is kept, so only the password changes.
                handleSave(device.ssid, confirmPwd);
            } else {
                handleSave(device.thirdDeviceSsid, confirmPwd);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void handleSave(final String ssid, final String pwd) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            // Result codes are plain ints that onPostExecute compares; 0 means success and -1
            // means an exception was thrown.
            int failCode = 13579;
            int rebootCode = 24680;
            int wifiSwitchFailCode = 12345;

            @Override
            protected void onPreExecute() {
                WaitingDialog waitingDiaolog = WaitingDialog.createGeneralDialog(getActivity(), getStrings(R.string.comm_waiting));
                waitingDiaolog.show();
                // The handshake service is turned off and isChangingDevName is set for the whole
                // save; onPostExecute undoes both for every result.
                ShakeHandsService.setEnable(false);
                devService.isChangingDevName = true;
            }

            @Override
            protected Integer doInBackground(Object... params) {
                try {
                    int netId = -1;
                    // When the device has no bindedPhoneFlag, a default_user parameter with the
                    // string "null" is written first.
                    if(StringUtils.isEmpty(device.bindedPhoneFlag)){
                        GeneralParam para = new GeneralParam();
                        para.strParam.put("default_user", "null");
                        devService.generalSaveParams(device, para);
                    }

                    int re = 0;
                    //设置ssid名称
                    if(device.devApiType == 1){
                        if (currSettingView.equals(SETTING_NAME)) {
                            re = devService.setSSIDName(device, ssid).faultNo;
                        }
                        //设置ssid密码
                        else if (currSettingView.equals(SETTING_PASSWORD)) {
                            re = devService.setSSIDPwd(device, pwd).faultNo;
                        }
                    }
                    //设置wifi帐号
                    else if(device.devApiType == 0){
                        JSONObject wifiAccount = new JSONObject();
                        wifiAccount.put("username", ssid);
                        wifiAccount.put("password", pwd);
                        re = devService.setDeviceWifiAccount(device, wifiAccount.toString()).faultNo;
                    }
                    // Any non-zero faultNo from the device stops the task here; nothing in memory
                    // or storage has changed yet.
                    if(re != 0){
                        return failCode;
                    }
                    //ssid变更时记录原wifi配置的networkId
                    if(!device.ssid.equals(ssid)){
                        netId = networkMgr.getWifiNetworkIdByBssid(device.bssid);
                    }
                    // 流水统计
                    if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
                        // A password-change statistic event is logged only when the new password
                        // differs from the stored one of the matching pair.
                        if (!device.wifiPwd.equals(pwd)) {
                            AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD,
                                    device.devUuid, StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value), true);
                        }
                    }else {
                        if (!device.thirdDevicePwd.equals(pwd)) {
                            AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO.DEV_UPDATE_PASSWORD,
                                    device.devUuid, StatisticConstant.STATUS_CAMERA_PASSWORD.CHANGE.value), true);
                        }
                    }
                    // 修改内存里的密码和wifi信息
                    if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
                        // Memory is updated after the device accepts the change but before the
                        // Wi-Fi reboot, so a failed reboot still leaves the new values here.
                        device.ssid = ssid;
                        device.wifiPwd = pwd;
                    }else {
                        device.thirdDeviceSsid = ssid;
                        device.thirdDevicePwd = pwd;
                    }

                    // The changed Device is saved to storage, matched by its bssid.
                    devService.devDao.updateByBssid(device);

                    // Only the first album found for this bssid is renamed, to the display form of
                    // device.ssid.
                    List<VAlbum> albums = AppLib.getInstance().localResMgr.albumDao.queryByDevName(device.bssid);
                    if (!albums.isEmpty()){
                        VAlbum vAlbum = albums.get(0);
                        vAlbum.name = VerConstant.getShowWifiName(device.ssid, device);
                        AppLib.getInstance().localResMgr.albumDao.update(vAlbum);
                    }
                    // BelteTix X720 不重启wifi
                    if(!VerConstant.modeMatchMethod(device.model).equalsIgnoreCase("BelteTix X720")){
                        // The model named in the condition skips the Wi-Fi reboot. For other
                        // models, a failed reboot returns rebootCode, and onPostExecute then
                        // reboots the whole camera instead.
                        int rebootResult = devService.reBootWIFI(device).faultNo;
                        if (rebootResult != 0) {
                            return rebootCode;
                        }
                    }
                    if (!IOVWifiUtils.isSsidStartsWithIOV(device)) {
                        // Removes the phone's saved network found earlier by bssid; netId is -1
                        // when the name did not change.
                        networkMgr.removeWifiConfigByNetworkId(netId);
                    }
                    devService.notifyMessage(262915, null);
                    if (DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
                        return 0;
                    }
                    // When the Wi-Fi API is supported, a success keeps the task and its waiting
                    // dialog for 8 more seconds before onPostExecute runs.
                    TimeUtils.sleep(8000);
                } catch (Exception e) {
                    // Any exception, including a JSON failure, returns -1, which gets the same
                    // failure toast as failCode.
                    VLog.e(TAG, e);
                    return -1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                ShakeHandsService.setEnable(true);
                devService.isChangingDevName = false;
                // API type 1 dismisses the dialog and returns before the visibility check. Any
                // result other than failCode or -1, including rebootCode, marks the device as
                // disconnected.
                if(device.devApiType == 1){
                    WaitingDialog.dismissGeneralDialog();
                    if (result == failCode || result == -1) {
                        VToast.makeShort(R.string.comm_msg_save_failed);
                    } else {
                        devService.deviceDisconnected(device);
                    }
                    return;
                }
                // For rebootCode the waiting dialog stays open; handleRebootUIWait dismisses it
                // once the camera reboot call returns.
                if(result != rebootCode){
                    WaitingDialog.dismissGeneralDialog();
                }
                //如果界面已经销毁，对话框已经消失，不再做处理
                if(!isVisible()){
                    return;
                }
                if (result == failCode || result == -1) {
                    VToast.makeShort(R.string.comm_msg_save_failed);
                }else if(result == rebootCode) {
                    handleRebootUIWait();
                }else if (result == wifiSwitchFailCode) {
                    devService.deviceDisconnected(device);
                    finish();
                    VToast.makeShort(R.string.setting_msg_switchover_wifi_fail);
                } else {
                    VToast.makeShort(R.string.comm_msg_save_success);
                    // When the Wi-Fi API is unsupported, a success only marks the device as
                    // disconnected and leaves the screen open.
                    if (DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
                        devService.deviceDisconnected(device);
                        return;
                    }
                    if(getActivity() != null){
                        getActivity().finish();
                    }
                    // The update notice carries the changed device and is sent after the activity
                    // is asked to finish.
                    devService.notifyMessage(262657, device);
                }
            }

        });
    }

    /**
     * Reboots the whole camera in the background. A failure shows a toast and closes the activity.
     * A success starts a countdown that, when it ends, sends a notice and closes the activity.
     */
    private void handleRebootUIWait() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                return devService.reBootCamera(device).faultNo;
            }
            @Override
            protected void onPostExecute(Integer faultNo) {
                WaitingDialog.dismissGeneralDialog();
                // 设置界面已经finish
                if(!isVisible()) {
                    return;
                }
                // The device is marked as disconnected before the fault code is checked, so this
                // happens on failure too.
                devService.deviceDisconnected(device);
                if (faultNo != 0) {
                    VToast.makeShort(R.string.setting_msg_reboot_device_fail);
                    getActivity().finish();
                    return;
                }
                final String waitFormat = getStrings(R.string.setting_con_reboot_device_wait);
                // The wait text is filled with the seconds left: 35 first, then each value passed
                // to onCountdown.
                int configureWaitDuration = 35;
                String waitTxt = String.format(waitFormat, configureWaitDuration);
                CountdownDlg cuntdownDlg = new CountdownDlg(getActivity(), waitTxt) {
                    @Override
                    public void onCountdown(int secondleft) {
                        // If the fragment is no longer visible, the countdown dialog closes itself
                        // without sending a notice.
                        if(!SettingDeviceAccountFragment.this.isVisible()) {
                            dismiss();
                            return ;
                        }
                        if (secondleft > 0) {
                            String nextWaitText = String.format(waitFormat, secondleft);
                            updateText(nextWaitText);
                        } else {
                            // When zero is reached, the dialog closes, the reboot notice is sent
                            // with the device, and the host activity finishes.
                            dismiss();
                            devService.notifyMessage(262913, device);
                            SettingDeviceAccountFragment.this.getActivity().finish();
                        }
                    }
                };
                // The dialog is shown only while the fragment is visible and its activity is not
                // finishing.
                if (isVisible() && !getActivity().isFinishing()) {
                    cuntdownDlg.show(configureWaitDuration);
                }
            }
        });
    }

    @Override
    public void restoreMultilingual() {
        super.restoreMultilingual();
        String language = Locale.getDefault().getLanguage();
        switch (language){
            case "de":
            case "ja":
                ((TextView)customView.findViewById(androidx.media.R.id.title)).setTextSize(DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_16));
                ((TextView)customView.findViewById(R.id.common_text)).setTextSize(DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_15));
                break;
        }
    }

    @Override
    public String getTitle() {
        // Returns null when the mode is neither constant.
        if (currSettingView.equals(SETTING_NAME)) {
            return getStrings(R.string.setting_title_camera_authname);
        } else if (currSettingView.equals(SETTING_PASSWORD)) {
            return getStrings( R.string.setting_title_camera_password);
        }else {
            return null;
        }
    }

    @Override
    public void adapterMultilingual() {
        super.adapterMultilingual();
        String language = Locale.getDefault().getLanguage();
        switch (language){
            case "de":
            case "ja":
                customTitle.setTextSize(DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_15));
                ((TextView)customView.findViewById(R.id.common_text)).setTextSize(DisplayUtils.dimenSp2sp(getContext(), R.dimen.font_size_14));
                break;
        }
    }

    private void initListener() {
        // The cancel and confirm buttons exist only on the car layout, so they get listeners only
        // there.
        if (GlobalConfig.isCarVersion()) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cancle_btn:
                            finish();
                            break;
                        case R.id.confirm_btn:
                            // The car confirm button asks for confirmation whenever
                            // isAssociaParentSelf is true, with no extra checks on the slave
                            // device.
                            if (device.isAssociaParentSelf()) {
                                createSaveConfirmDlg();
                            } else {
                                doSave();
                            }
                            break;
                    }
                }
            };
            mView.findViewById(R.id.cancle_btn).setOnClickListener(listener);
            mView.findViewById(R.id.confirm_btn).setOnClickListener(listener);
        }
        // The action-bar save text is wired on both layouts; onResume makes it visible and sets
        // its label.
        customView.findViewById(R.id.common_text).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_text:
                if (device.isAssociaParentSelf()) {
                    // The confirm dialog appears only when the slave device is not connected and
                    // the link is not a hardware one; otherwise the save runs at once.
                    if (!device.getSlaveDev().isConnected && !device.isAssociateByHard()) {
                        createSaveConfirmDlg();
                    } else {
                        doSave();
                    }
                } else {
                    doSave();
                }
                break;
        }
    }

    private void createSaveConfirmDlg() {
        // The dialog is shown on the application's current activity. Back cancels it, and confirm
        // runs doSave before closing the dialog.
        final InfoSimpleDlg dlg = DialogUitls
                .createConfirmDlg(VApplication.getApplication().curActivity, getStrings(R.string.setting_double_main_device_modify_info_tip));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default action-bar control is swapped for the save text while this screen is
        // resumed; onPause swaps them back.
        customView.findViewById(R.id.common).setVisibility(View.GONE);
        customView.findViewById(R.id.common_text).setVisibility(View.VISIBLE);
        ((TextView) customView.findViewById(R.id.common_text)).setText(getStrings(R.string.comm_btn_save));
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the superclass pauses; afterwards the save text is hidden
        // again.
        hideSoftInput();
        super.onPause();
        customView.findViewById(R.id.common).setVisibility(View.INVISIBLE);
        customView.findViewById(R.id.common_text).setVisibility(View.GONE);
    }

    /**
     * Asks the input method to hide the keyboard using each field's window token in turn.
     */
    public void hideSoftInput() {
        inputMethodManager.hideSoftInputFromWindow(editName.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(editNewPwd.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(editconfirmPwd.getWindowToken(), 0);
    }
}
