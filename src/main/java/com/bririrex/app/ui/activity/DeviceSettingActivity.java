/*
 * Shows and edits the settings of one connected camera. onCreate finds the device from the
 * extra_uuid and extra_bssid extras and finishes if it is missing or offline; otherwise it binds
 * views, registers for device and alarm messages, then runs initDisplay, initListener and initData
 * in that order. initData reads the device's parameters on a background task into devParams, the
 * same object as device.params, and refreshView paints the rows from it. Clicks pass
 * hasDeviceAuthority first; then switchOpt saves one value and reconciles the switch, or
 * switch2OtherFragment opens a detail page over the list, which backActionInner later closes.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.LanguageUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.CurrentCameraSetFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAccountFragment;
import com.bririrex.app.ui.fragment.SettingDeviceAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingDeviceFlowStatisticsFragment;
import com.bririrex.app.ui.fragment.SettingDeviceParamsFragment;
import com.bririrex.app.ui.fragment.SettingDeviceStorageNewFrament;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.NumUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;
import com.bririrex.app.ui.widget.switcher.Switch;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备设置
 */
public class DeviceSettingActivity extends DeviceAssociationActivity {
    public static final String TAG = "DeviceSettingActivity";
    /**
     * Action codes passed to switchOpt. They choose which devParams field doPost updates on
     * success. For a devApiType other than 0 they also choose the device call, and only
     * SWITCH_AUTO_RECORD has one there.
     */
    private final static int SAVE_PHONE_IMEI = 1;
    protected View.OnClickListener clickListener;
    private View rootView;
    private TextView nameText, voiceText, recSize, graphicText, videoMmodeText, spareFlowTv, fetchVideoText;
    private Switch autoRecSwitch, defaultDevSwith, micSwitch, imgFetchVideoSwitch, edogSwitch, continuousRecording;
    private View tableList;
    private ActionBar actionBar = null;
    private ViewGroup fragmentArea;
    private DeviceService devMgr;
    private AlarmService alarmMgr;
    private Device device;
    /**
     * Points at device.params. initData fills it on a background thread and refreshView reads it,
     * so it must be reassigned together with device, as turnToSubDev and backActionInner do.
     */
    private DeviceParamInfo devParams;
    /**
     * Page most recently opened through the click listener. backActionInner offers it the back
     * press first and clears it when the last page closes; msgArrival uses it to refresh record
     * time.
     */
    private AbsFragment curFragment;
    private RelativeLayout assCarmLayout, currentCarmLayout, realseAssociaLayout, flowStaLayout, authorityLayout;
    private TextView assCarmTv, currentFrontCarmTv;
    private Button authorityBtn;
    private EmojiconTextView otherUserAuthTip;
    private VodService vodService;
    /**
     * 防止重复切换fragment
     */
    private boolean actionSwitch = false;
    /**
     * Set by turnToSubDev when the screen moves from a parent camera to its first associated
     * camera. backActionInner then reloads the connected device instead of finishing.
     */
    private boolean isFromParentDev = false;

    private Context context;

    private static final int SWITCH_AUTO_RECORD = 2;
    private static final int SWITCH_MIC = 3;
    private static final int SWITCH_IMG_FETCH_VIDEO = 4;
    private static final int SWITCH_E_DOG = 5;

    private ImageView storageWarnImg;

    private static final int ACTION_H265 = 7;
    private static final int SWITCH_CONTINUOUS_RECORDING = 8;

    /** 选择强制定时录制G-sensor参数
     */
    private Spinner discontinuousRecordingGsensorSpinner;
    private ViewGroup discontinuousRecordingGsensorLayout;

    private Switch mSwitchH265Codec;
    private ViewGroup mH265CodecLayout;
    private static final int SWITCH_USB_PROTECT = 9;
    private Switch usbProtectSwitch;
    View usbProtectLayout;
    /**
     * Created on the first tap that turns USB protection off and reused afterwards; switchOpt
     * dismisses it after every save result.
     */
    private InfoSimpleDlg usbProtectDlg;
    private InfoSimpleDlg mH265ConfirmDialog;
    private ViewGroup continuousRecordingLayout;

    /**
     * Handler bound weakly to this activity; handleMessage only reads msg.what, and onDestroy
     * calls destroy on it.
     */
    public WeakHandler<DeviceSettingActivity>
            uiHandler = new WeakHandler<DeviceSettingActivity>(this) {
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                }
            };

    /**
     * Does nothing when vodService already reports status 1 or no user is logged in. Otherwise it
     * stores a local option record with the user's server id, the device uuid, 1 and false, plus
     * an authority relation carrying the user's nickname. It then shows the success toast and
     * repaints the button as status 1.
     */
    private void authDevToCurUser() {
        VLog.d(TAG, " authDevToCurUser()");
        User user = AppLib.getInstance().userMgr.getUser();
        if(1 !=  vodService.getDevUserAuthStatus(device)) {
            if(user != null) {
                LocalSaveUserOptBean saveBean = new LocalSaveUserOptBean(user.serverUserId,
                        device.devUuid, 1, false);
                VLog.d(TAG, " authDevToCurUser() saveBean:" + saveBean.toString());
                vodService.insertLocalSaveOptBean(saveBean);
                VToast.makeLong(R.string.g4_dev_authority_succ);
                DevUserAuthorityModel devUserAuth = new DevUserAuthorityModel(
                        device.devUuid, user.serverUserId, user.nickName);
                vodService.insertDevUserAuthRe(devUserAuth);

                setAuthLayoutView(1);
            }
        }
    }

    /**
     * 主用户注册 Dialog 窗口
     */
    @SuppressLint("StaticFieldLeak")
    private void confirmRegister2MainUser() {
        // On confirm, a first background task re-reads default_user through updateDefaultUser, so
        // the binding check below sees the device's current owner; its return value is not
        // consulted. The dialog stays open until the second step has finished.
        final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(context,
            getResources().getString(R.string.setting_lable_device_bind_tip));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(Object... params) {
                        return updateDefaultUser();
                    }//doInBackground

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Only when no phone at all holds the binding is this phone's IMEI written
                        // as default_user. On fault 0 the switch, bindedPhoneFlag, the database
                        // row for this bssid and listeners are updated. If another phone took the
                        // binding meanwhile, the failed-save toast is shown instead.
                        if (!device.isBinded() && !device.isOtherBinded()) {
                            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

                                @Override
                                protected Integer doInBackground(Object... params) {

                                    GeneralParam generalParam = new GeneralParam();
                                    generalParam.strParam.put("default_user",
                                            phoneMgr.getImei());
                                    RspMsg rspMsg = devMgr.generalSaveParams(device, generalParam);
                                    return rspMsg.faultNo;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    if (result == 0) {
                                        defaultDevSwith.setChecked(true);
                                        device.bindedPhoneFlag = phoneMgr.getImei();
                                        devMgr.devDao.updateBindedPhoneByBssid(device.bindedPhoneFlag,
                                            device.bssid);
                                        // Same message id that updateDefaultUser, initData and
                                        // switchOpt send whenever bindedPhoneFlag changes.
                                        devMgr.notifyMessage(262401, device);
                                        refreshView();
                                    } else {
                                        VToast.makeLong(R.string.comm_msg_save_failed);
                                    }
                                    dlg.dismiss();

                                }//onPostExecute
                            });
                        } else {
                            VLog.v(TAG, "main user exits.");
                            refreshView();
                            VToast.makeLong(R.string.comm_msg_save_failed);
                            dlg.dismiss();
                        }

                    }//onPostExecute
                });//SystemUtils.asyncTaskExec(

            }
        });
        dlg.show();
    }//confirmRegister2MainUser

    /**
     * 双镜头解绑 Dialog窗口
     */
    @SuppressLint("StaticFieldLeak")
    private void confirmUnbingAss() {
        // On confirm the dialog closes at once while a background task releases every associated
        // camera and then the main one. Only the main device's result decides success; subRsp
        // keeps just the last sub-device result and is only logged.
        final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(context, getResources().getString(
            R.string.setting_double_device_unbind_confirm));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Object... params) {
                        boolean subRsp = false;
                        for (Device dev : device.associationdevList) {
                            subRsp = devMgr.releaseAssCarmera(dev);//解绑副机
                        }
                        boolean rsp1 = devMgr.releaseAssCarmera(device);//解绑主机

                        VLog.d(TAG, "rsp:" + subRsp + " rsp1:" + rsp1);
                        if (rsp1) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            // Cleanup applies to devMgr's currently connected device, not to
                            // this.device, and only while that device is still associated with a
                            // non-null list.
                            Device curConnectDev = devMgr.getCurConnectDev();
                            if (curConnectDev != null) {
                                if (curConnectDev.isAssociated()
                                    && curConnectDev.associationdevList != null) {
                                    // Iterates a copy. The real list is cleared only after every
                                    // entry has been marked offline and disconnected, detached
                                    // from its parent and saved to the database.
                                    ArrayList<Device> devs = new ArrayList<Device>();
                                    devs.addAll(curConnectDev.associationdevList);
                                    for (Device d : devs) {
                                        if (d.isOnLine) {
                                            d.isOnLine = false;
                                            devMgr.notifyMessage(265219,
                                                    curConnectDev.getParentDev());
                                        }
                                        if (d.isConnected) {
                                            d.isConnected = false;
                                            d.disConnected();
                                            devMgr.notifyMessage(265220,
                                                    curConnectDev.getParentDev());
                                            //更新主副镜头切换控制按钮
                                            if(d.getCurOprDev() == d) {
                                                d.associatDevSwitchDev();
                                            }
                                        }
                                        d.setParentDev(null);
                                        devMgr.devDao.update(d);
                                    }
                                    curConnectDev.associationdevList.clear();

                                    // A Wi-Fi scan starts after the list is cleared, then 265218
                                    // is sent; msgArrival handles that id by hiding the
                                    // double-camera rows once the device reports no association.
                                    AppLib.getInstance().phoneMgr.netMgr.wifiHandler.startScan();

                                    devMgr.notifyMessage(265218,
                                            curConnectDev);
                                }
                            }
                            setDoubleItemShow(false);
                            VToast.makeShort(R.string.setting_release_association_success_tip);
                        } else {
                            VToast.makeShort(R.string.setting_release_association_failed_tip);
                        }
                    }
                });
                dlg.dismiss();
            }
        });//setConfirmListener
        dlg.show();
    }//confirmUnbingAss

    /**
     * Shown when the e-dog switch is turned on while the device reports a no-data state (3 or 4).
     * Both buttons first send edog_switch with the switch's current checked state. The cancel
     * button, labelled with the confirm text, then flips the switch back. The confirm button opens
     * MainActivity with is_need_check_update set and FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void createUpdateEdogDlg() {
        InfoSimpleDlg dlg = new InfoSimpleDlg(context, getResources().getString(
                R.string.update_edog_dlg_content_text), 2);
        dlg.setCancelBtnText(getResources().getString(R.string.comm_btn_confirm1));
        dlg.setConfirmBtnText(getResources().getString(R.string.about_goto_update));
        dlg.setCancelCallBack(new VCallBack() {
            @Override
            public Object callBack(Object data) {
                switchOpt(SWITCH_E_DOG, edogSwitch, null, "edog_switch", edogSwitch.isChecked() ? "on" : "off");
                edogSwitch.setChecked(!edogSwitch.isChecked());
                return null;
            }
        });

        dlg.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switchOpt(SWITCH_E_DOG, edogSwitch, null, "edog_switch", edogSwitch.isChecked() ? "on" : "off");
                dlg.dismiss();

                Intent intent = new Intent(DeviceSettingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_need_check_update", true);
                startActivity(intent);
            }
        });
        dlg.show();

    }

    /**
     * When the device reports ifcan_set_eventTime as 1, the row that opens the event-time page
     * (type 5) is shown. For any other value the plain on/off switch row is shown.
     */
    private void displayNewFetchVideo() {
        if (device.params.ifcan_set_eventTime == 1) {
            findViewById(R.id.setting_img_fetch_video_layout).setVisibility(View.GONE);
            findViewById(R.id.setting_img_fetch_video_layout_2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.setting_img_fetch_video_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_img_fetch_video_layout_2).setVisibility(View.GONE);
        }
    }

    /**
     * After confirmation the app returns to MainActivity first. Only then is the device removed
     * from devMgr's in-memory list and its database row deleted by bssid. initDisplay hides the
     * row that leads here.
     */
    private void doDeleteDevice() {
        final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(
                DeviceSettingActivity.this,
                getString(R.string.setting_con_confirm_delete_device));
        dlg.isBackCancel = true;
        dlg.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dlg.dismiss();

                Intent intent = new Intent(DeviceSettingActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                AppLib.getInstance().devMgr.getDevs().remove(device);
                AppLib.getInstance().devMgr.devDao.deleteDeviceByBSSID(device.bssid);
            }
        });
        dlg.show();
    }

    /**
     * Saves the spinner choice at once. On success it stores the spinner's position at completion
     * time, not the value that was sent. On failure a toast is shown, gSensorDiscontinuous keeps
     * its old value and the spinner goes back to it.
     */
    private void forthwithSave(final GeneralParam genParam) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                RspMsg rspMsg = devMgr.generalSaveParams(device, genParam);
                return rspMsg.faultNo;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The save can finish after the screen is gone or after devParams was swapped to
                // null; then nothing is touched.
                if (!isActivityShow()) {
                    return;
                }
                if (devParams == null) {
                    return;
                }
                if (result == 0) {
                    devParams.gSensorDiscontinuous = discontinuousRecordingGsensorSpinner.getSelectedItemPosition();
                } else {
                    discontinuousRecordingGsensorSpinner.setSelection(devParams.gSensorDiscontinuous);
                    VToast.makeShort(R.string.comm_msg_save_failed);
                }
            }
        });
    }

    /**
     * Gate run before every click and spinner change. Unless GlobalConfig's version check at the
     * top is true, every view passes. Under that check the default-user switch is saved here
     * directly, and false is returned so the click handler does not save it a second time. Other
     * views are refused, with their toggle flipped back, when no phone is bound (unless
     * VerConstant exempts the device) or when another phone holds the binding.
     */
    private boolean hasDeviceAuthority(android.view.View v) {
        if (GlobalConfig.isVolvoVersion()) {
            if (v.getId() == R.id.setting_default_switch) {
                // The string "null", not a Java null, is sent to clear the binding; doPost stores
                // the same string in bindedPhoneFlag.
                String userId = "null";
                if(defaultDevSwith.isChecked()) {
                    userId = phoneMgr.getImei();
                }
                switchOpt(SAVE_PHONE_IMEI, defaultDevSwith, null, "default_user", userId);
                return false;
            }

            //主用户是否必须绑定设备
            if (!device.isBinded() && !device.isOtherBinded() && !VerConstant.isV200Device(device)) {
                VToast.makeShort(R.string.device_setting_no_main_user_tip_text);
                setCheckedToggleState(v);
                return false;
            } else if (!device.isBinded() && device.isOtherBinded()) {
                VToast.makeShort(R.string.device_setting_not_main_user_tip_text);
                setCheckedToggleState(v);
                return false;
            }
        }
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private void initData() {
        // Reads every setting the screen shows in one general query and retries once on failure. A
        // disconnected device returns 0 without querying, so the view is painted from cached
        // params. Two failed queries finish the activity. On success refreshView runs. When no
        // phone is bound and VerConstant does not exempt the device, the main-user registration
        // dialog is then offered.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                VLog.d(TAG, "device.isConnected:" + device.isConnected + "device:" + device.toString());
                if (!device.isConnected) {
                    return 0;
                }
                String[] keyArrays = new String[]{"wdr_enable", "gsensor_mode", "cycle_record_space",
                        "speaker_turn", "default_user", "ldc_switch", "anti_fog", "is_need_update",
                        "event_after_time", "event_before_time", "mic_switch", "usb_protection_switch",
                        "image_quality", "display_mode",
                        "osd_switch", "osd_speedswitch", "start_sound_switch","delay_poweroff_time",
                        "edog_switch","parking_mode_switch","timelapse_rec_switch","quick_report","ifcan_set_eventTime", "video_codec",
                        "continuous_recording", "discontinuous_gsensor_mode"};
                JsonRspMsg rsp = devMgr.generalQueryParams(device, keyArrays);
                if (rsp.faultNo != 0) {
                    rsp = devMgr.generalQueryParams(device, keyArrays);
                }
                if (rsp.faultNo == 0) {
                    JSONObject jsonObject = JsonUtils.unpackGeneralRes2Comm(rsp.jsonRstData);
                    // Keys missing from the reply fall back to optInt's 0 unless a default is
                    // given; gsensor_mode and discontinuous_gsensor_mode default to -1.
                    devParams.sound = jsonObject.optInt("speaker_turn");
                    devParams.wdrSwitch = JsonUtils.turn2Boolean(jsonObject, "wdr_enable", "on");
                    devParams.gSensor = jsonObject.optInt("gsensor_mode", -1);
                    devParams.cycleRecordSpace = jsonObject.optInt("cycle_record_space");
                    devParams.ridFog = jsonObject.optInt("anti_fog");
                    // turnString2Int maps each listed string to the int at the same index, here na
                    // to 0, on to 1 and off to 2. Several rows are hidden when such a value is 0.
                    devParams.ldcState =
                        JsonUtils.turnString2Int(jsonObject, "ldc_switch", new String[]{"na", "on",
                            "off"}, new int[]{0, 1, 2});
                    devParams.videoOsd =  JsonUtils.turnString2Int(jsonObject, "osd_switch",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    devParams.speedOsd =  JsonUtils.turnString2Int(jsonObject, "osd_speedswitch",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    devParams.bootSound =  JsonUtils.turnString2Int(jsonObject, "start_sound_switch",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});

                    // edog_switch adds two no-data states, 3 and 4. switchViewEdog answers these
                    // with the update dialog instead of a direct save.
                    devParams.edogStatus = JsonUtils.turnString2Int(jsonObject, "edog_switch",
                            new String[]{"na", "on", "off", "on_no_data", "off_no_data"}, new int[]{0, 1, 2, 3, 4});
                    devParams.parkingMode = JsonUtils.turnString2Int(jsonObject,
                            "parking_mode_switch", new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    devParams.onekeyTrafficReport = JsonUtils.turnString2Int(jsonObject, "quick_report",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    devParams.timelapseRecMode = JsonUtils.turnString2Int(jsonObject, "timelapse_rec_switch",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    // h265 maps to 1 and h264 to 2; refreshView shows the H265 row for either and
                    // checks it only for 1.
                    devParams.video_codec = JsonUtils.turnString2Int(jsonObject, "video_codec",
                            new String[]{"na", "h265", "h264"}, new int[]{0, 1, 2});

                    // A missing default_user becomes a single space. Any value that differs from
                    // bindedPhoneFlag replaces it in memory and sends 262401.
                    String name = jsonObject.optString("default_user", " ");
                    if (!name.equals(device.bindedPhoneFlag)) {
                        device.bindedPhoneFlag = name;
                        devMgr.notifyMessage(262401, device);
                    }
                    devParams.eventBefore = jsonObject.optInt("event_before_time");
                    devParams.eventAfter = jsonObject.optInt("event_after_time");
                    devParams.isOpenMIC = JsonUtils.turn2Boolean(jsonObject, "mic_switch", "on");
                    /**
                     * 返回为0时表示设备没有该字段，取消布局显示
                     */
                    devParams.isOpenUsbProtect = JsonUtils.turnString2Int(jsonObject, "usb_protection_switch",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                            // doInBackground runs off the UI thread, so hiding the USB row is
                            // posted to the view's queue rather than done here.
                            if (devParams.isOpenUsbProtect == 0) {
                                usbProtectLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        usbProtectLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                    devParams.displayMode = jsonObject.optInt("display_mode");
                    // high, middle and low map to 0, 1 and 2. refreshView resets a negative or
                    // too-large index to DEFUALT_QC.
                    devParams.graphicQC = JsonUtils.turnString2Int(jsonObject, "image_quality", new String[]{"high", "middle", "low"}, new int[]{0, 1, 2});
                    devParams.ifcan_set_eventTime = jsonObject.optInt("ifcan_set_eventTime");
                    devParams.continuous_recording = JsonUtils.turnString2Int(jsonObject, "continuous_recording",
                            new String[]{"na", "on", "off"}, new int[]{0, 1, 2});
                    devParams.gSensorDiscontinuous = jsonObject.optInt("discontinuous_gsensor_mode", -1);

                    // The delay is bucketed into an index: below 0 gives -1, up to 10 gives 0, up
                    // to 30 gives 1, up to 60 gives 2, up to 180 gives 3 and up to 300 gives 4.
                    // For example, 45 fails the first two checks and yields 2. A value above 300
                    // matches no branch and leaves powerTime as it was.
                    int time = jsonObject.optInt("delay_poweroff_time", -1);

                    if (time < 0) {
                        //不支持此字段显示
                        devParams.powerTime = -1;
                    } else if (time <= 10) {
                        devParams.powerTime = 0;
                    } else if (time <= 30) {
                        devParams.powerTime = 1;
                    } else if (time <= 60) {
                        devParams.powerTime = 2;
                    } else if (time <= 180) {
                        devParams.powerTime = 3;
                    } else if (time <= 300) {
                        devParams.powerTime = 4;
                    }

                    return 0;
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    refreshView();
                    if (!device.isBinded() && !device.isOtherBinded() && !VerConstant.isV200Device(device)) {
                        confirmRegister2MainUser();
                    }
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Re-reads only discontinuous_gsensor_mode, with the same single retry as initData. On success
     * it reselects the spinner through setDiscontinuousRecordingGsensor. A disconnected device
     * returns 0 and reapplies the cached value; a failed read leaves the screen unchanged.
     */
    private void queryDiscontinuousRecordingGsensor() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                VLog.d(TAG, "device.isConnected:" + device.isConnected + "device:" + device.toString());
                if (!device.isConnected) {
                    return 0;
                }
                String[] keyArrays = new String[]{"discontinuous_gsensor_mode"};
                JsonRspMsg rsp = devMgr.generalQueryParams(device, keyArrays);
                if (rsp.faultNo != 0) {
                    rsp = devMgr.generalQueryParams(device, keyArrays);
                }
                if (rsp.faultNo == 0) {
                    JSONObject jsonObject = JsonUtils.unpackGeneralRes2Comm(rsp.jsonRstData);
                    devParams.gSensorDiscontinuous = jsonObject.optInt("discontinuous_gsensor_mode", -1);


                    return 0;
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    setDiscontinuousRecordingGsensor();
                }
            }
        });
    }

    /**
     * Label text is the spare-flow tip resource followed by device.params.curSpareFlowStr().
     */
    private void refreshSpaFlowData(){
        String str = context.getResources().getString(R.string.setting_lable_device_spare_flow_tip) + device.params.curSpareFlowStr();
        spareFlowTv.setText(str);
    }

    /**
     * Repaints the rows from device and devParams, and first clears actionSwitch so another page
     * can be opened. A disconnected device gets only the disconnect layout. A connected one gets
     * rows whose visibility depends on who holds the binding, the app mode, the UI language and
     * the values devParams reports.
     */
    private void refreshView() {
        actionSwitch = false;
        displayNewFetchVideo();
        findViewById(R.id.setting_update_layout).setVisibility(View.GONE);
        if (!device.isConnected) {
            findViewById(R.id.setting_delete_layout).setVisibility(View.GONE);
            findViewById(R.id.device_connect_layout).setVisibility(View.GONE);
            findViewById(R.id.device_disconnect_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.device_connect_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.device_disconnect_layout).setVisibility(View.GONE);

            // Password, binding and double-camera rows appear only when no other phone holds the
            // binding. The three association rows set here are set again at the end of this method
            // by setDoubleItemShow.
            if (!device.isOtherBinded()) {
                if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE) {
                    findViewById(R.id.setting_password_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.setting_password_layout).setVisibility(View.VISIBLE);
                }
                if (!FeatureSupportChecker.isSuporUserBind()) {
                    findViewById(R.id.dev_default_layout).setVisibility(View.GONE);
                } else if (VerConstant.isV200Device(device)) {
                    findViewById(R.id.dev_default_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.dev_default_layout).setVisibility(View.VISIBLE);
                }

                findViewById(R.id.setting_release_association_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_current_front_carmera_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.setting_Association_carmera_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.vertical_padding_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.vertical_padding_layout).setVisibility(View.GONE);
                findViewById(R.id.dev_default_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_release_association_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_current_front_carmera_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_Association_carmera_layout).setVisibility(View.GONE);
                findViewById(R.id.vertical_padding_layout).setVisibility(View.GONE);

            }
            VLog.d(TAG, "before set deviceName: device.ssid:" + device.ssid + " device:" + device);
            VLog.d(TAG, "VerConstant.getShowWifiName(device.ssid, device):" + VerConstant.getShowWifiName(device.ssid, device));
            // Devices for which IOVWifiUtils.isSsidStartsWithIOV is true show thirdDeviceSsid,
            // others show ssid; the front-camera name below is chosen the same way.
            if(IOVWifiUtils.isSsidStartsWithIOV(device)) {
                nameText.setText(VerConstant.getShowWifiName(device.thirdDeviceSsid, device));
            } else {
                nameText.setText(VerConstant.getShowWifiName(device.ssid, device));
            }

            defaultDevSwith.setChecked(device.isBinded());

            voiceText.setText(devParams.sound + "%");

            micSwitch.setChecked(devParams.isOpenMIC);
            /** usb保护开关状态取值 0，1，2
             * 0-不支持
             * 1-开
             * 2-关
             */
                    usbProtectSwitch.setChecked(devParams.isOpenUsbProtect == 1);

            // The switch is on only when both event times are 5; any other pair, such as 5 and 0,
            // shows it off.
            imgFetchVideoSwitch.setChecked(devParams.eventBefore == 5 && devParams.eventAfter == 5);

            // The H265 row needs both a reported codec (1 or 2) and a Chinese UI language as
            // judged by LanguageUtils.
            boolean showH265Codec = devParams.video_codec >= 1 && LanguageUtils.isChinese(context);
            if (showH265Codec) {
                mH265CodecLayout.setVisibility(View.VISIBLE);
                mSwitchH265Codec.setChecked(devParams.video_codec == 1);
            } else {
                mH265CodecLayout.setVisibility(View.GONE);
            }
            // The continuous recording switch is checked when the device reports off (2);
            // setDiscontinuousRecordingGsensor then also shows the G-sensor spinner. A new adapter
            // is set on every refresh. The listener returns early when the position equals the
            // stored value, so this reselection is not saved back.
            if (devParams.continuous_recording > 0 && LanguageMgr.isSupportDiscontinuousLanguage()) {
                continuousRecordingLayout.setVisibility(View.VISIBLE);
                continuousRecording.setChecked(devParams.continuous_recording == 2);
                String[] items = getResources().getStringArray(R.array.gravity_parking_sensor_mode);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.comm_spinner_simple_item, items);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                discontinuousRecordingGsensorSpinner.setAdapter(arrayAdapter);
                setDiscontinuousRecordingGsensor();
            } else {
                continuousRecordingLayout.setVisibility(View.GONE);
                discontinuousRecordingGsensorLayout.setVisibility(View.GONE);
            }

            // With support_query_quality set, the names come from the device: each P_ entry whose
            // second element is non-empty adds its name, from 1600 down to 480. For example, a
            // device with only P_1080 and P_720 filled yields two names, so graphicQC must be 0 or
            // 1. Without that flag a fixed array is chosen by resolution support, checking 2K
            // first.
            String[] graphics = getResources().getStringArray(R.array.graphic_level_hd);
            if (device.params.support_query_quality) {
                List<String> list = new ArrayList<>();
                if (!StringUtils.isEmpty(devParams.P_1600[1])) {
                    list.add(getString(R.string.video_record_quality_1600));
                }
                if (!StringUtils.isEmpty(devParams.P_1440[1])) {
                    list.add(getString(R.string.video_record_quality_1440));
                }
                if (!StringUtils.isEmpty(devParams.P_1296[1])) {
                    list.add(getString(R.string.video_record_quality_1296));
                }
                if (!StringUtils.isEmpty(devParams.P_1080[1])) {
                    list.add(getString(R.string.video_record_quality_1080));
                }
                if (!StringUtils.isEmpty(devParams.P_720[1])) {
                    list.add(getString(R.string.video_record_quality_720));
                }
                if (!StringUtils.isEmpty(devParams.P_480[1])) {
                    list.add(getString(R.string.video_record_quality_480));
                }
                graphics = list.toArray(new String[list.size()]);
            } else {
                if (device.isSuport2K()) {
                    graphics = getResources().getStringArray(R.array.graphic_level_2k);
                } else if (device.isSuport1296P()) {
                    graphics = getResources().getStringArray(R.array.graphic_level_1296p);
                } else if (device.isSuport2KPlus()) {
                    graphics = getResources().getStringArray(R.array.graphic_level_2kplus);
                }
            }
            // Out-of-range indexes fall back to DEFUALT_QC. If even that lies past the end, as
            // with an empty list, the text is left blank instead of throwing.
            if (devParams.graphicQC < 0) {
                devParams.graphicQC = DeviceParamInfo.DEFUALT_QC;
            }
            if (devParams.graphicQC >= graphics.length) {
                devParams.graphicQC = DeviceParamInfo.DEFUALT_QC;
            }
            if (devParams.graphicQC >= graphics.length) {
                graphicText.setText("");
            } else {
                graphicText.setText(graphics[devParams.graphicQC]);
            }


            String[] modes = getResources().getStringArray(R.array.display_modes);
            // An out-of-range mode shows DEFUALT_MODE; an in-range value shows its own entry.
            if (devParams.displayMode < 0 || devParams.displayMode >= modes.length) {
                videoMmodeText.setText(modes[DeviceParamInfo.DEFUALT_MODE]);
            } else {
                videoMmodeText.setText(modes[devParams.displayMode]);
            }
            String[] fetchVideoModes = getResources().getStringArray(R.array.fetch_video_modes);
            // NumUtil.initFetchVideoMode derives the index into fetch_video_modes from devParams.
            fetchVideoText.setText(fetchVideoModes[NumUtil.initFetchVideoMode(devParams)]);
            // The row shows for any non-zero status, but the switch is checked only for plain on
            // (1); the no-data states 3 and 4 show it off.
            if (devParams.edogStatus > 0) {
                findViewById(R.id.setting_edog_layout).setVisibility(View.VISIBLE);
                edogSwitch.setChecked(devParams.edogStatus == 1);
            } else {
                findViewById(R.id.setting_edog_layout).setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the icon's space in the row.
            if (alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_DEV_STORAGE)) {
                storageWarnImg.setVisibility(View.VISIBLE);
            } else {
                storageWarnImg.setVisibility(View.INVISIBLE);
            }

            // Double-camera rows appear only on the parent of a software association: the device
            // is not a child, is associated, is not hardware-associated and isAssociaParentSelf
            // holds. The count is the size of associationdevList. The front camera falls back to
            // this device when devMgr has none.
            if (!device.isAssociaChildSelf() && device.isAssociated()
                && !device.isAssociateByHard()) {
                if (device.isAssociaParentSelf()) {
                    setDoubleItemShow(true);
                    int mainNum = device.associationdevList.size();
                    assCarmTv.setText(String.valueOf(mainNum));
                    Device curFrontDev = devMgr.getCurFrontDev();
                    if(curFrontDev == null) {
                        curFrontDev = device;
                    }
                    if (IOVWifiUtils.isSsidStartsWithIOV(curFrontDev)) {
                        currentFrontCarmTv.setText(VerConstant
                                .getShowWifiName(curFrontDev.thirdDeviceSsid, curFrontDev));
                    } else {
                        currentFrontCarmTv.setText(VerConstant
                                .getShowWifiName(curFrontDev.ssid, curFrontDev));
                    }
                } else {
                    setDoubleItemShow(false);
                }
            } else {
                setDoubleItemShow(false);
            }

        }

    }

    /**
     * Status 0 offers to authorise the current user. Status 1 shows the button greyed as already
     * authorised. Status 2 offers to authorise again and shows a tip naming the other user's
     * nickname. Any other value leaves the button as it was.
     */
    private void setAuthLayoutView(int status){
        if(0 == status) {
            authorityBtn.setText(getString(R.string.g4_dev_authority_cur_user));
            authorityBtn.setBackgroundResource(R.drawable.comm_white_f9f9f9_rectangle);
            authorityBtn.setTextColor(getResources().getColor(R.color.comm_theme_color));
            otherUserAuthTip.setVisibility(View.GONE);
        } else if(1 == status) {
            authorityBtn.setText(getString(R.string.g4_dev_has_authority_cur_user));
            authorityBtn.setBackgroundResource(R.drawable.comm_grey_dddddd_rectangle);
            authorityBtn.setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            otherUserAuthTip.setVisibility(View.GONE);
        } else if(2 == status) {
            authorityBtn.setText(getString(R.string.g4_dev_authority_again));
            authorityBtn.setBackgroundResource(R.drawable.comm_white_f9f9f9_rectangle);
            authorityBtn.setTextColor(getResources().getColor(R.color.comm_theme_color));
            otherUserAuthTip.setVisibility(View.VISIBLE);
            otherUserAuthTip.setString(getString(R.string.g4_dev_cur_dev_authority_other_user_tip,
                    AppLib.getInstance().vodService.getDevAuthUserNickName(device)));
        }
    }

    /**
     * 无操作权限时恢复被点击开关的状态
     */
    private void setCheckedToggleState(android.view.View v) {

        // Only these five switches are flipped back. Any other view, including the spinner, is
        // left alone and must be reset by its caller, as onItemSelected does.
        if (v.getId() == R.id.setting_img_fetch_video_switch) {
            imgFetchVideoSwitch.setChecked(!imgFetchVideoSwitch.isChecked());

        } else if (v.getId() == R.id.setting_mic_switch) {
            micSwitch.setChecked(!micSwitch.isChecked());
        } else if(v.getId() == R.id.switch_h265_codec) {
            mSwitchH265Codec.setChecked(!mSwitchH265Codec.isChecked());
        } else if(v.getId() == R.id.setting_continuous_recording) {
            continuousRecording.setChecked(!continuousRecording.isChecked());
        } else if (v.getId() == R.id.usb_protect_switch) {
            usbProtectSwitch.setChecked(!usbProtectSwitch.isChecked());
        }
    }

    /**
     * The spinner shows only while continuous recording reports off (2), selecting the stored
     * gSensorDiscontinuous position; any other value hides it.
     */
    private void setDiscontinuousRecordingGsensor() {
        if (devParams.continuous_recording == 2) {
            discontinuousRecordingGsensorLayout.setVisibility(View.VISIBLE);
            discontinuousRecordingGsensorSpinner.setSelection(devParams.gSensorDiscontinuous);
        } else {
            discontinuousRecordingGsensorLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The three double-camera rows are always shown or hidden together.
     */
    private void setDoubleItemShow(boolean isShow) {

        if (isShow) {
            assCarmLayout.setVisibility(View.VISIBLE);
            currentCarmLayout.setVisibility(View.VISIBLE);
            realseAssociaLayout.setVisibility(View.VISIBLE);
        } else {
            assCarmLayout.setVisibility(View.GONE);
            currentCarmLayout.setVisibility(View.GONE);
            realseAssociaLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog only informs. It is built once, its cancel button is hidden and its confirm
     * button just dismisses it. The caller sends the codec save right away without waiting for it.
     */
    private void showH265ConfirmDialog() {
        if (mH265ConfirmDialog == null) {
            mH265ConfirmDialog = DialogUitls.createConfirmDlg2(this,
                    getString(R.string.open_h265_video_dialog_desc));
            mH265ConfirmDialog.setConfirmBtnText(getString(R.string.comm_confirm));
            //隐藏取消按钮
            mH265ConfirmDialog.setCancelVisible(false);
            mH265ConfirmDialog.setConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mH265ConfirmDialog.dismiss();
                }
            });
        }
        if (!mH265ConfirmDialog.isShowing()) {
            mH265ConfirmDialog.show();
        }
    }

    /**
     * Saves one setting in the background and reconciles the switch with the result. For
     * devApiType 0 it sends gp when given, otherwise a single string pair key=value. For any other
     * API type only SWITCH_AUTO_RECORD has a device call, and every other action yields -1, the
     * failure path. The switch has already toggled on click, so doPost copies its new state into
     * devParams on fault 0 and toggles it back with a toast otherwise.
     */
    private void switchOpt(final int action,
                           final Switch switchView, final GeneralParam gp, final String key, final String value) {
        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object param) {
                RspMsg rsp = null;
                if(device.devApiType == 0) {
                    GeneralParam generalParam;
                    if (gp == null) {
                        generalParam = new GeneralParam();
                        generalParam.strParam.put(key, value);
                    } else {
                        generalParam = gp;
                    }
                    rsp = devMgr.generalSaveParams(device, generalParam);
                    return rsp.faultNo;
                } else {
                    switch (action) {
                        case SAVE_PHONE_IMEI:
                            break;
                        case SWITCH_AUTO_RECORD:
                            rsp = devMgr.setAutoRecordStatus(device, value);
                            break;
                        case SWITCH_MIC:
                        case SWITCH_IMG_FETCH_VIDEO:
                            break;
                        case SWITCH_E_DOG:
                            break;
                        case ACTION_H265:
                            break;
                        case SWITCH_CONTINUOUS_RECORDING:
                            break;
                        case SWITCH_USB_PROTECT:
                            break;
                        default:
                            break;
                    }
                    if (rsp != null) {
                        return rsp.faultNo;
                    } else {
                        return -1;
                    }
                }

            }

            @Override
            protected void doPost(Integer result) {
                // A result arriving while the activity is finishing touches no views.
                if(isFinishing()) {
                    return;
                }
                if ((int) result == 0) {
                    switch (action) {
                        case SAVE_PHONE_IMEI:
                            // Unchecked stores the string "null", matching what the click handler
                            // and hasDeviceAuthority send.
                            device.bindedPhoneFlag = "null";
                            if(defaultDevSwith.isChecked()) {
                                device.bindedPhoneFlag = phoneMgr.getImei();
                            }
                            devMgr.devDao.updateBindedPhoneByBssid(device.bindedPhoneFlag,device.bssid);
                            devMgr.notifyMessage(262401, device);
                            break;
                        case SWITCH_AUTO_RECORD:
                            devParams.isAutoRecordOn = switchView.isChecked();
                            break;
                        case SWITCH_MIC:
                            devParams.isOpenMIC = switchView.isChecked();
                            break;
                        case SWITCH_IMG_FETCH_VIDEO:
                            // Example: on success with the switch checked, both times become 5,
                            // which refreshView reads back as on.
                            devParams.eventBefore = switchView.isChecked() ? 5 : 0;
                            devParams.eventAfter = switchView.isChecked() ? 5 : 0;
                            break;
                        // edogStatus is not changed here, so switchViewEdog keeps deciding from
                        // the value initData read.
                        case SWITCH_E_DOG:
                            break;
                        case ACTION_H265:
                            devParams.video_codec = mSwitchH265Codec.isChecked() ? 1 : 2;
                            break;
                        case SWITCH_CONTINUOUS_RECORDING:
                            // Checked means off was sent, stored as 2, and the G-sensor mode is
                            // then re-read from the device; unchecked stores 1 and hides the
                            // spinner.
                            devParams.continuous_recording = continuousRecording.isChecked() ? 2 : 1;
                            if (devParams.continuous_recording == 2) {
                                queryDiscontinuousRecordingGsensor();
                            } else {
                                setDiscontinuousRecordingGsensor();
                            }
                            break;
                        case SWITCH_USB_PROTECT:
                            devParams.isOpenUsbProtect = usbProtectSwitch.isChecked() ? 1 : 2;
                            // The USB switch was disabled before the request; it is re-enabled
                            // here on success and in the failure branch below.
                            usbProtectSwitch.setEnabled(true);
                            break;
                        default:
                            break;
                    }
                } else {
                    if (action == SWITCH_USB_PROTECT) {
                        usbProtectSwitch.setEnabled(true);
                    }
                    switchView.setChecked(!switchView.isChecked());
                    VToast.makeShort(R.string.comm_msg_save_failed);
                }
                //关闭弹框
                if (usbProtectDlg != null && usbProtectDlg.isShowing()) {
                    usbProtectDlg.dismiss();
                }
            }
        };
    }

    /**
     * Plain on or off (1 or 2) is saved directly. In the no-data states 3 and 4, turning the
     * switch on opens the update dialog and turning it off sends nothing. Status 0 sends nothing
     * either.
     */
    private void switchViewEdog(Switch csb) {
        boolean needOptForDevp = devParams.edogStatus == 1 || devParams.edogStatus == 2;
        VLog.v(TAG, " devParams.edogStatus = " + devParams.edogStatus);
        if (needOptForDevp) {
            switchOpt(SWITCH_E_DOG, edogSwitch, null, "edog_switch", edogSwitch.isChecked() ? "on" : "off");
        } else {
            if ((devParams.edogStatus == 4 || devParams.edogStatus == 3) && csb.isChecked()) {
                createUpdateEdogDlg();
            }
        }
    }

    private void turnToCurFrontCarmera() {
        Intent intent = new Intent(this, CurrentCarmeraSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Switches this screen in place to the first associated camera. device and devParams are
     * swapped together, isFromParentDev is set so back returns to the parent, and the display and
     * data are reloaded. Both callers first check that the list is not empty and that the first
     * entry is connected.
     */
    private void turnToSubDev() {
        this.device = device.associationdevList.get(0);
        this.devParams = this.device.params;
        isFromParentDev = true;

        initDisplay();
        initData();
    }

    /**
     * Called from a background task and refreshes only default_user, with one retry. Returns 0
     * when the device is disconnected or the read succeeds, and -1 when both queries fail. A
     * changed value updates bindedPhoneFlag and sends 262401.
     */
    private Integer updateDefaultUser() {

        VLog.d(TAG, "device.isConnected:" + device.isConnected + "device:" + device.toString());
        if (!device.isConnected) {
            return 0;
        }
        String[] keyArrays = new String[]{"default_user"};
        JsonRspMsg rsp = devMgr.generalQueryParams(device, keyArrays);
        if (rsp.faultNo != 0) {
            rsp = devMgr.generalQueryParams(device, keyArrays);
        }
        if (rsp.faultNo == 0) {
            JSONObject jsonObject = JsonUtils.unpackGeneralRes2Comm(rsp.jsonRstData);
            String name = jsonObject.optString("default_user", " ");
            if (!name.equals(device.bindedPhoneFlag)) {
                device.bindedPhoneFlag = name;
                devMgr.notifyMessage(262401, device);
            }
            return 0;
        }
        return -1;

    }

    //==========================================================
    //======================= 重写部分 ==========================
    //==========================================================
    @Override
    public void backAction() {
        // The back key passes false, letting an open page handle back first; the toolbar home
        // button passes true and skips that.
        backActionInner(false);
    }

    @Override
    public void backActionInner(boolean isActionBack) {
        try {
            // With a page open, refreshView repaints the rows and clears actionSwitch before the
            // page is closed.
            if (fragmentArea.getVisibility() == View.VISIBLE) {
                refreshView();
                FragmentManager fragmentManager = getSupportFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                //优先交给当前fragment处理返回
                if (curFragment != null && !isActionBack && curFragment.onBack()) {
                    return;
                }
                // More than one back-stack entry pops a single page; otherwise the row list is
                // animated back in. fragmentArea is not hidden here: its close animation carries a
                // FragmentCloseExitAnimListener built with the manager and the area.
                if (count > 1) {
                    fragmentManager.popBackStack();
                } else {
                    curFragment = null;

                    tableList.setAnimation(AnimationUtils.loadAnimation(
                            DeviceSettingActivity.this, getCloseEnter()));
                    tableList.setVisibility(View.VISIBLE);
                    Animation fragAnim = AnimationUtils.loadAnimation(
                            DeviceSettingActivity.this, getCloseExit());
                    fragAnim.setAnimationListener(new AbsFragment.FragmentCloseExitAnimListener(
                            fragmentManager, fragmentArea));
                    fragmentArea.setAnimation(fragAnim);

                    setActionBarTitle(VViewInflate
                            .getString(R.string.activity_title_setting_device));
                }
            } else {
                // With no page open, a child camera reached from its parent returns to devMgr's
                // current connected device, as long as the parent is still connected. In any other
                // case the activity finishes.
                if (device.isAssociaChildSelf() && device.getParentDev().isConnected && isFromParentDev == true) {
                    VLog.d(TAG, "device.getParentDev().isConnected:" + device.getParentDev().isConnected);
                    this.device = devMgr.getCurConnectDev();
                    this.devParams = this.device.params;
                    initDisplay();
                    initData();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            // Any exception while closing a page or switching devices is logged and ends the
            // screen.
            VLog.e(TAG, e);
            finish();
        }
    }

    @Override
    public void connected(Device dev) {
        // Only the device shown here matters. Its reconnection re-runs initDisplay and initData,
        // posted to the global UI handler so the view work runs on that handler's thread.
        if (!dev.equals(this.device)) {
            return;
        }
        super.connected(device);
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                initDisplay();
                initData();
            }
        });

    }

    @Override
    public void disconnected(final Device disconnectedDev) {
        // Matches the device shown here by devUuid, ignoring case. After the toast the screen
        // finishes unless the account page occupies fragment_area_layout, in which case the
        // activity stays open.
        if (disconnectedDev == null) {
            return;
        }
        if (getAssociationDevice() == null) {
            return;
        }
        if (!disconnectedDev.devUuid.equalsIgnoreCase(getAssociationDevice().devUuid)) {
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                VToast.makeLong(MessageFormat.format(
                        getString(R.string.device_msg_disconncet), disconnectedDev.getName()));
                Fragment fragment = getSupportFragmentManager().findFragmentById(
                        R.id.fragment_area_layout);
                if (fragment == null || !(fragment instanceof SettingDeviceAccountFragment)) {
                    finish();
                }
            }
        });
        // A disconnected child camera also hides the double-camera rows, posted to the global UI
        // handler.
        if (disconnectedDev.isAssociaChildSelf()) {
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    setDoubleItemShow(false);
                }
            });
        }
    }

    /**
     * Closes the page area without popping the back stack and clears actionSwitch so another page
     * can be opened.
     */
    public void dismissFrameLayout() {
        if (fragmentArea.getVisibility() == View.VISIBLE) {
            fragmentArea.setAnimation(AnimationUtils.loadAnimation(DeviceSettingActivity.this,
                    getOpenExit()));
            fragmentArea.setVisibility(View.GONE);
            tableList.setAnimation(AnimationUtils.loadAnimation(DeviceSettingActivity.this,
                    getOpenEnter()));
            tableList.setVisibility(View.VISIBLE);
        }
        actionSwitch = false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public Device getAssociationDevice() {
        return device;
    }


    @Override
    protected boolean isConnectedApCamera() {
        // Reports an AP camera only when devType is 1; a null device gives false.
        if (device != null
            && device.devType == 1) {
            return true;
        }
        return false;
    }


    public void disableCommonFeature() {
    }

    /**
     * Sets the row visibility that needs only the device and its cached params: the title by child
     * status, rows by app mode, devApiType and display capability, and the authority row. It runs
     * before initData on create and after each device switch, so it sees device.params as they
     * were before the new query.
     */
    public void initDisplay() {
        setActionBarTitle(device.isAssociaChildSelf() ?
            VViewInflate.getString(R.string.activity_title_setting_device_for_subdevice) : VViewInflate
            .getString(R.string.activity_title_setting_device));
        findViewById(R.id.setting_autorecord_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_record_size_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_router_layout).setVisibility(GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_eroad ? View.VISIBLE : View.GONE);
        findViewById(R.id.setting_awss3_layout).setVisibility(GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_eroad ? View.VISIBLE : View.GONE);
        findViewById(R.id.setting_voice_layout).setVisibility(GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE ? View.GONE : View.VISIBLE);
        findViewById(R.id.setting_delete_layout).setVisibility(View.GONE);
        findViewById(R.id.setting_edog_layout).setVisibility(devParams.edogStatus > 0 ? View.VISIBLE : View.GONE);
        displayNewFetchVideo();
        // For devApiType 0 the video mode row is hidden for sport type 1, on full-screen phones or
        // for display mode 2; for any other API type it is always hidden.
        if(device.devApiType == 0) {
            if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE) {
                findViewById(R.id.setting_graphic_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_img_fetch_video_layout).setVisibility(View.GONE);
                findViewById(R.id.setting_img_fetch_video_layout_2).setVisibility(View.GONE);
                findViewById(R.id.setting_advanced_layout).setVisibility(View.GONE);
            }
            if (VerConstant.supportSportType(device.model) == 1) {
                findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
            } else if (PhoneMgr.IS_FULL_SCREEN) {
                findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
            } else {
                if (devParams.displayMode == 2) {
                    findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.setting_video_mode_layout).setVisibility(View.GONE);
        }

        if(device.isSupportCloudConnect()){
            flowStaLayout.setVisibility(View.GONE);
        }else{
            flowStaLayout.setVisibility(View.GONE);
        }
        User user = AppLib.getInstance().userMgr.getUser();
        // The authority row needs a SIM-capable device and a logged-on user; its button is painted
        // from the current vodService status.
        if (device.isSupportSim() && user != null && user.isLogon) {
            authorityLayout.setVisibility(View.VISIBLE);

            int authStatus = AppLib.getInstance().vodService.getDevUserAuthStatus(device);
            setAuthLayoutView(authStatus);

        } else {
            authorityLayout.setVisibility(View.GONE);
        }

    }

    protected void initListener() {
        // One listener serves every row. hasDeviceAuthority runs first and may already have
        // reverted a toggle or saved the default-user switch, so a false result ends the click.
        // Rows that open pages set curFragment and go through switch2OtherFragment; switches call
        // switchOpt with the state they have after the click.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final android.view.View v) {
                if (!hasDeviceAuthority(v)) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.setting_name_layout:
                        SettingDeviceAccountFragment accountFragment = new SettingDeviceAccountFragment();
                        accountFragment.setParameters(device, "setting_username");
                        curFragment = accountFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_password_layout:
                        SettingDeviceAccountFragment passwordFragment = new SettingDeviceAccountFragment();
                        passwordFragment.setParameters(device, "setting_password");
                        curFragment = passwordFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_advanced_layout:
                        curFragment = new SettingDeviceAdvancedFragment();
                        curFragment.setParameters(device);
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_default_switch:
                        // Unchecked sends the string "null" to clear the binding, checked sends
                        // this phone's IMEI.
                        String userId = "null";
                        if(defaultDevSwith.isChecked()) {
                            userId = phoneMgr.getImei();
                        }
                        switchOpt(SAVE_PHONE_IMEI, defaultDevSwith, null, "default_user", userId);
                        break;
                    case R.id.setting_voice_layout:
                        SettingDeviceParamsFragment settingFragment = new SettingDeviceParamsFragment();
                        settingFragment.setParameters(device, 0);
                        curFragment = settingFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_router_layout:
                        // NetworkUtils reports the outcome through numCallBack: 0 opens router
                        // setup for this device, anything else shows a connection-failure toast.
                        DlgCallBack callBack = new DlgCallBack() {
                            @Override
                            public boolean numCallBack(Object num, boolean isAutoCancel) {
                                if ((int) num == 0) {
                                    Intent intent = new Intent(DeviceSettingActivity.this, RouterCfgActivity.class);
                                    intent.putExtra("extra_uuid", device.devUuid);
                                    intent.putExtra("extra_bssid", device.bssid);
                                    startActivity(intent);
                                } else {
                                    VToast.makeShort(R.string.device_conncet_failed);
                                }
                                return true;
                            }

                            @Override
                            public void isCancel() {
                            }
                        };
                        NetworkUtils.doNetworkActivate(DeviceSettingActivity.this, device, callBack, true);
                        break;
                    case R.id.setting_awss3_layout:
                        Intent intent = new Intent(DeviceSettingActivity.this, AwsS3Activity.class);
                        intent.putExtra("extra_uuid", device.devUuid);
                        intent.putExtra("extra_bssid", device.bssid);
                        startActivity(intent);
                        break;
                    case R.id.setting_auto_rec_switch:
                        // The value is 1 when checked and 0 otherwise; for a devApiType other than
                        // 0 it goes to setAutoRecordStatus.
                        switchOpt(SWITCH_AUTO_RECORD, autoRecSwitch, null, "", autoRecSwitch.isChecked()?"1":"0");
                        break;
                    case R.id.setting_record_size_layout:
                        SettingDeviceParamsFragment recSizeFragment = new SettingDeviceParamsFragment();
                        recSizeFragment.setParameters(device, 1);
                        curFragment = recSizeFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_storage_layout:
                        curFragment = new SettingDeviceStorageNewFrament();
                        curFragment.setParameters(device);
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_info_layout:
                        Intent devinfoIntent = new Intent(context, DeviceInfoActivity.class);
                        devinfoIntent.putExtra("extra_uuid", device.devUuid);
                        devinfoIntent.putExtra("extra_bssid", device.bssid);
                        startActivity(devinfoIntent);
                        break;
                    case R.id.setting_mic_switch:
                        // The value comes from the stored isOpenMIC, not from the switch: stored
                        // off sends on, stored on sends off.
                        GeneralParam gp1 = new GeneralParam();
                        gp1.strParam.put("mic_switch", !devParams.isOpenMIC ? "on" : "off");
                        switchOpt(SWITCH_MIC, micSwitch, gp1, null, null);
                        break;
                    case R.id.setting_img_fetch_video_switch:
                        GeneralParam gp = new GeneralParam();
                        // Both times become 5 only when both are 0; any other pair, for example 5
                        // and 0, clears both to 0.
                        if ((devParams.eventBefore == 0 && devParams.eventAfter == 0)) {
                            gp.intParam.put("event_before_time", 5);
                            gp.intParam.put("event_after_time", 5);
                        } else {
                            gp.intParam.put("event_before_time", 0);
                            gp.intParam.put("event_after_time", 0);
                        }
                        switchOpt(SWITCH_IMG_FETCH_VIDEO, imgFetchVideoSwitch, gp, null, null);
                        break;
                    case R.id.setting_img_fetch_video_layout_2:
                        SettingDeviceParamsFragment fetchVideoFragment = new SettingDeviceParamsFragment();
                        fetchVideoFragment.setParameters(device, 5);
                        curFragment = fetchVideoFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_graphic_layout:
                        SettingDeviceParamsFragment graphicFragment = new SettingDeviceParamsFragment();
                        graphicFragment.setParameters(device, 4);
                        curFragment = graphicFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_video_mode_layout:
                        SettingDeviceParamsFragment modeFragment = new SettingDeviceParamsFragment();
                        modeFragment.setParameters(device, 3);
                        curFragment = modeFragment;
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_edog_switch:
                        switchViewEdog(edogSwitch);
                        break;
                    case R.id.setting_Association_carmera_layout:
                        // Both association rows need at least one associated camera, and a
                        // non-null first entry must be connected.
                        if (device.associationdevList.size() <= 0) {
                            return;
                        }
                        if ((device.associationdevList.get(0) != null
                            && !device.associationdevList.get(0).isConnected)) {
                            VToast.makeShort(R.string.setting_double_sub_device_not_connect);
                            return;
                        }
                        turnToSubDev();
                        break;
                    case R.id.setting_current_front_carmera_layout:
                        if (device.associationdevList.size() <= 0) {
                            return;
                        }
                        if ((device.associationdevList.get(0) != null
                            && !device.associationdevList.get(0).isConnected)) {
                            VToast.makeShort(R.string.setting_double_sub_device_not_connect);
                            return;
                        }
                        curFragment = new CurrentCameraSetFragment();
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_release_association_layout:
                        confirmUnbingAss();
                        break;
                    case R.id.setting_flow_statistics_layout:
                        curFragment = new SettingDeviceFlowStatisticsFragment();
                        curFragment.setParameters(device);
                        switch2OtherFragment(curFragment);
                        break;
                    case R.id.setting_delete_layout:
                        doDeleteDevice();
                        break;
                    case R.id.switch_h265_codec:
                        // The H265 notice shows only when turning it on; the save follows at once
                        // without waiting for the dialog.
                        if (mSwitchH265Codec.isChecked()) {
                            showH265ConfirmDialog();
                        }
                        switchOpt(ACTION_H265, mSwitchH265Codec, null, "video_codec", mSwitchH265Codec.isChecked() ? "h265" : "h264");
                        break;
                    case R.id.usb_protect_switch:
                        // The value follows the stored state: anything but 1 sends on. The switch
                        // stays disabled until doPost or the dialog's cancel re-enables it, which
                        // blocks repeat taps. Turning it on saves directly. Turning it off first
                        // asks for confirmation, and cancelling flips the switch back.
                        GeneralParam usbParam = new GeneralParam();
                        usbParam.strParam.put("usb_protection_switch", devParams.isOpenUsbProtect != 1 ? "on" : "off");
                        usbProtectSwitch.setEnabled(false);
                        if (usbProtectSwitch.isChecked()) {
                            switchOpt(SWITCH_USB_PROTECT, usbProtectSwitch, usbParam, null, null);
                        } else {
                            if (usbProtectDlg == null) {
                                usbProtectDlg = DialogUitls.createConfirmDlgAutoHeight(DeviceSettingActivity.this, getString(R.string.usb_protect_dialog_desc));
                                usbProtectDlg.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        switchOpt(SWITCH_USB_PROTECT, usbProtectSwitch, usbParam, null, null);
                                    }
                                });
                                usbProtectDlg.setCancelCallBack(new VCallBack() {
                                    @Override
                                    public Object callBack(Object data) {
                                        usbProtectSwitch.setChecked(!usbProtectSwitch.isChecked());
                                        usbProtectSwitch.setEnabled(true);
                                        return null;
                                    }
                                });
                            }
                            if (!usbProtectDlg.isShowing()) {
                                usbProtectDlg.show();
                            }
                        }
                        break;
                    case R.id.setting_continuous_recording:
                        // A waiting dialog is shown while the save runs. Checked after the click
                        // sends off, which the device reports back as 2.
                        WaitingDialog.createGeneralDialog(getContext(), getString(R.string.comm_setting)).show(5);
                        switchOpt(SWITCH_CONTINUOUS_RECORDING, continuousRecording, null, "continuous_recording",
                                continuousRecording.isChecked()?"off":"on");
                        break;
                    case R.id.authority_status_btn:
                        authDevToCurUser();
                        break;
                }
            }
        };
        findViewById(R.id.setting_name_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_password_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_default_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_voice_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_router_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_awss3_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_auto_rec_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_record_size_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_advanced_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_storage_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_info_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_update_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_mic_switch).setOnClickListener(clickListener);
        findViewById(R.id.switch_h265_codec).setOnClickListener(clickListener);
        findViewById(R.id.setting_continuous_recording).setOnClickListener(clickListener);

        findViewById(R.id.setting_img_fetch_video_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_img_fetch_video_layout_2).setOnClickListener(clickListener);

        findViewById(R.id.setting_graphic_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_video_mode_layout).setOnClickListener(clickListener);
        findViewById(R.id.setting_edog_switch).setOnClickListener(clickListener);
        findViewById(R.id.setting_flow_statistics_layout).setOnClickListener(clickListener);
        findViewById(R.id.usb_protect_switch).setOnClickListener(clickListener);
        assCarmLayout.setOnClickListener(clickListener);
        currentCarmLayout.setOnClickListener(clickListener);
        realseAssociaLayout.setOnClickListener(clickListener);
        authorityBtn.setOnClickListener(clickListener);

        // Spinner choices are saved through forthwithSave. When the gate refuses, the spinner is
        // reset to the stored position, because setCheckedToggleState does not handle it.
        discontinuousRecordingGsensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // 选择未变化时，无需请求
                if (devParams.gSensorDiscontinuous == position) {
                    return;
                }
                if (hasDeviceAuthority(adapterView)) {
                    GeneralParam generalParam = new GeneralParam();
                    generalParam.intParam.put("discontinuous_gsensor_mode", position);
                    forthwithSave(generalParam);
                } else {
                    discontinuousRecordingGsensorSpinner.setSelection(devParams.gSensorDiscontinuous);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    @Override
    public boolean msgArrival(int msgId, Object data) {
        // Handles ids registered in onCreate. 265218 hides the double-camera rows once the device
        // is no longer associated. 265220, 327936 and 327953 ask an open
        // SettingDeviceParamsFragment to refresh its record time. 17825824 syncs the continuous
        // recording switch from devParams. The last two groups post their view work with runOnUi.
        // The method always returns false.
        switch (msgId) {
            case 265218:
                VLog.d(TAG, "globalMsgID == GlobalMsgID.DEVICE_WIFI_NETWORK_INFO_CHANGE:device.isAssociated():"
                        + device.isAssociated());
                if (!device.isAssociated()) {
                    VToast.makeShort(R.string.setting_release_association_success_tip);
                    setDoubleItemShow(false);
                }
                break;
            case 265220:
            case 327936:
            case 327953:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (curFragment instanceof SettingDeviceParamsFragment) {
                            ((SettingDeviceParamsFragment) curFragment).refreshRecordTime();
                        }
                    }
                });
                break;
            case 17825824:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Same mapping as refreshView: 2 (off) checks the switch and re-reads the
                        // G-sensor mode; anything else unchecks it and hides the spinner.
                        if (devParams.continuous_recording == 2) {
                            continuousRecording.setChecked(true);
                            queryDiscontinuousRecordingGsensor();
                        } else {
                            continuousRecording.setChecked(false);
                            setDiscontinuousRecordingGsensor();
                        }
                    }
                });
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // The toolbar home button passes true, so the open page's onBack is skipped.
        if (menuId == android.R.id.home) {
            backActionInner(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.setting_activity_camera_layout);
        // Unless GlobalConfig's variant check is true, the window background is made transparent.
        if (!GlobalConfig.isVolvoPekSunnyVersion()) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        rootView = findViewById(R.id.root);
        this.setGestureEnable(true);
        devMgr = AppLib.getInstance().devMgr;
        vodService = AppLib.getInstance().vodService;
        alarmMgr = AppLib.getInstance().alarmMgr;
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        device = devMgr.getDevByUuidAndBssid(uuid, bssid);
        VLog.v(TAG, "uuid:"+uuid+",bssid"+bssid+",device:"+device);
        // Finishing here skips all view binding and registration.
        if (device == null || !device.isConnected) {
            finish();
            return;
        }

        this.devParams = this.device.params;
        actionBar = getSupportActionBar();
        this.fragmentArea = (ViewGroup) this.findViewById(R.id.fragment_area_layout);
        this.tableList = this.findViewById(R.id.table_list_scorll);
        this.nameText = (TextView) this.findViewById(R.id.device_name_text);
        this.defaultDevSwith = (Switch) this.findViewById(R.id.setting_default_switch);
        this.voiceText = (TextView) this.findViewById(R.id.voice_desc_text);
        this.autoRecSwitch = (Switch) this.findViewById(R.id.setting_auto_rec_switch);
        this.edogSwitch = (Switch) this.findViewById(R.id.setting_edog_switch);
        this.recSize = (TextView) this.findViewById(R.id.rec_size_des_text);
        this.graphicText = (TextView) this.findViewById(R.id.graphic_des_text);
        this.videoMmodeText = (TextView) this.findViewById(R.id.video_mode_des_text);
        this.micSwitch = (Switch) this.findViewById(R.id.setting_mic_switch);
        this.imgFetchVideoSwitch = (Switch) this.findViewById(R.id.setting_img_fetch_video_switch);
        this.usbProtectLayout = this.findViewById(R.id.usb_protect_layout);
        this.usbProtectSwitch = (Switch) this.findViewById(R.id.usb_protect_switch);
        fetchVideoText = (TextView) this.findViewById(R.id.fetch_video_text);
        mH265CodecLayout = (ViewGroup) findViewById(R.id.h265_codec_layout);
        mSwitchH265Codec = (Switch) findViewById(R.id.switch_h265_codec);
        continuousRecordingLayout = (ViewGroup)findViewById(R.id.setting_continuous_recording_layout);
        continuousRecording = (Switch) findViewById(R.id.setting_continuous_recording);
        discontinuousRecordingGsensorLayout = (ViewGroup)findViewById(R.id.setting_discontinuous_recording_gsensor_layout);
        discontinuousRecordingGsensorSpinner = (Spinner)findViewById(R.id.discontinuous_recording_gsensor_spinner_model);

        storageWarnImg = (ImageView) this.findViewById(R.id.storage_warn_img);
        assCarmLayout = (RelativeLayout) this.findViewById(R.id.setting_Association_carmera_layout);
        assCarmTv = (TextView) this.findViewById(R.id.Association_carmera);

        currentCarmLayout = (RelativeLayout) this.findViewById(R.id.setting_current_front_carmera_layout);
        currentFrontCarmTv = (TextView) this.findViewById(R.id.current_front_carmera);
        realseAssociaLayout = (RelativeLayout) findViewById(R.id.setting_release_association_layout);
        flowStaLayout = (RelativeLayout) this.findViewById(R.id.setting_flow_statistics_layout);
        spareFlowTv = (TextView) this.findViewById(R.id.spare_flow);

        authorityLayout = (RelativeLayout) findViewById(R.id.g4_dev_authority_layout);
        authorityBtn = (Button) findViewById(R.id.authority_status_btn);
        otherUserAuthTip = (EmojiconTextView) findViewById(R.id.other_user_authority);

        // Registrations here are undone in onDestroy. initListener must run after the views above
        // are bound, since it attaches listeners to them.
        alarmMgr.register(327936, this);
        alarmMgr.register(327953, this);
        devMgr.register(265220, this);
        devMgr.register(265218, this);
        devMgr.register(1114115, this);
        devMgr.register(17825824, this);
        devMgr.registerDeviceStateListener(this);
        this.initDisplay();
        this.initListener();
        this.initData();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the window goes away; the registrations from onCreate
        // are removed after super.onDestroy.
        if (mH265ConfirmDialog != null && mH265ConfirmDialog.isShowing()) {
            mH265ConfirmDialog.dismiss();
            mH265ConfirmDialog = null;
        }
        if (usbProtectDlg != null && usbProtectDlg.isShowing()) {
            usbProtectDlg.dismiss();
            usbProtectDlg = null;
        }
        super.onDestroy();
        alarmMgr.unRegister(this);
        devMgr.unRegister(this);
        devMgr.unRegisterDeviceStateListener(this);
        AppLib.getInstance().alarmMgr.unRegister(this);
        uiHandler.destroy();
    }

    @Override
    public boolean onHorizentalSlide(boolean isLeftSlide, int cursorY) {
        VLog.d(TAG, "onHorizentalSlide");
        // A left slide behaves like the back key, giving an open page the first chance to handle
        // it; other slides are not consumed.
        if (isLeftSlide) {
            backActionInner(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may have finished without binding views, and an offline device has nothing
        // fresh to show, so refreshView is skipped in both cases.
        if (device == null || !device.isConnected) {
            return;
        }
        refreshView();
    }

    /**
     * Opens a page in fragmentArea over the row list. actionSwitch lets repeated taps open only
     * one page until refreshView or dismissFrameLayout clears it. Each page replaces the previous
     * one and goes on the back stack, which backActionInner counts. commitAllowingStateLoss lets
     * the commit proceed even after state was saved. The slide animations run only when the area
     * is first shown.
     */
    public void switch2OtherFragment(AbsFragment t) {
        if (t == null) {
            return;
        }
        if (actionSwitch == true) {
            return;
        }
        actionSwitch = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_area_layout, t);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        if (fragmentArea.getVisibility() != View.VISIBLE) {
            fragmentArea.setAnimation(AnimationUtils.loadAnimation(DeviceSettingActivity.this,
                    getOpenEnter()));
            fragmentArea.setVisibility(View.VISIBLE);
            tableList.setAnimation(AnimationUtils.loadAnimation(DeviceSettingActivity.this,
                    getOpenExit()));
            tableList.setVisibility(View.GONE);
        }

    }
}
