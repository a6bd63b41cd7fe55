/*
 * Shows and edits the advanced settings of a connected camera device, binding switches, spinners
 * and a seek bar to fields of the device's DeviceParamInfo. setParameters must run before the view
 * is created, because initView reads the shared info object at once and then calls initDisplay,
 * initListener and initRemoteData in that order. Every user change goes through forthwithSave,
 * which sends one GeneralParam on a background AsyncTask and, back on the UI thread, either copies
 * the widget state into info or rolls the widget back. initRemoteData queries all keys from the
 * device again, refills info and redraws the screen. Messages delivered to msgArrival close the
 * pairing countdown or reveal the video-region entry.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.VideoRegionChooseActivity;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.CountdownDlg;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.switcher.Switch;

import org.json.JSONObject;

/**
 * 设备高级设置
 */
public class SettingDeviceAdvancedFragment extends AbsFragment implements IMsgObserver{
    public static final String TAG                       = "SettingDeviceAdvancedFragment";
    /**
     * Tags passed to forthwithSave so its result handler knows which info field to copy on success
     * and which widget to roll back on failure. They are only compared with each other, so each
     * must be distinct, and a new setting needs a new value plus a branch in both the success and
     * failure halves of onPostExecute.
     */
    private static final int   SAVE_DEFORMITY_STATE      = 0;
    private static final int   SAVE_RIDFOG_STATE         = 1;
    private static final int   SAVE_GSENSOR_STATE        = 2;
    private static final int   SAVE_SPLIT_TIME           = 3;
    private static final int   SAVE_VIDEO_OSD_STATE      = 4;
    private static final int   SAVE_BOOT_SOUND_STATE     = 5;
    private static final int   SAVE_POWER_TIME           = 6;
    private static final int   SAVE_PARKING_STATE        = 7;
    private static final int   SAVE_TIME_APSE_STATE      = 8;
    private static final int   SAVE_SPEED_OSD_STATE      = 9;
    private static final int   SAVE_VERTICAL_MIRROR      = 10;
    private static final int   SAVE_HORIZONTAL_MIRROR    = 11;
    private static final int   SAVE_TRAFFIC_REPORT       = 13;
    private static final int   SAVE_PARKING_POWER_STATE  = 14;
    private static final int   SAVE_POWER_GUARD_VALUE    = 15;
    private static final int   SAVE_REAL_VERTICAL_MIRROR = 16;
    private static final int   SAVE_REAL_HORIZONTAL_MIRROR = 17;
    private static final int   SAVE_PARKING_VIDEO_STATE  = 18;
    private static final int   SAVE_PARKING_GSENSOR_STATE  = 19;//注意:SAVE_PARKING_GSENSOR_STATE SAVE_REAL_WARNING这两个变量内容不能相同，否则需要修改forthwithSave()里面的判断条件
    private static final int   SAVE_REAL_WARNING  = 20;//同上

    /**
     * Upper bound of the anti-fog seek bar, set in initView, so the progress and the "anti_fog"
     * value sent to the device run from 0 to 255.
     */
    private static final int   RID_FOG_MAX               = 255;
    
    private TextView           pairModeText;
    private Button             pairModeBtn;
    private TextView           ridFogTittleView;
    private SeekBar            ridFogBar;
    private Switch             deformitySwitch;
    private Switch             videoOsdSwitch;
    private Switch             bootSoundSwitch;
    private Switch             speedOsdSwitch;
    private Spinner            gsensorModeSpinner;
    private View               gsensorModeLayout;
    private Spinner            gsensorrParkingModeSpinner;
    private View               gsensorParkingModeLayout;
    private Spinner            splitTimeModeSpinner;
    private View               splitTimeModeLayout;
    private Spinner            powerTimeModeSpinner;
    private View               powerTimeModeLayout;
    private Switch             parkingModeSwitch;
    private View               parkingModeLayout;
    private Switch             timeRecModeSwitch;
    private View               timeRecModeLayout;
    private Switch             trafficReportSwitch;
    private View               trafficReportLayout;
    private Switch             verticalMrrorSwitch;
    private View               verticalMirrorLayout;
    private Switch             horizontalMirrorSwitch;
    private View               horizontalMirrorLayout;
    private Switch             realVerticalMrrorSwitch;
    private View               realVerticalMirrorLayout;
    private Switch             realHorizontalMirrorSwitch;
    private View               realHorizontalMirrorLayout;
    private Switch             realAbnormalSwitch;
	private View               realAbnormalLayout;
    private LinearLayout       parkingPowerLayout;
    private Spinner            parkingPowerSpinner;
    private Spinner            parkingVideoSpinner;
    private View               parkingVideoLayout;
    private Spinner            powerGuardSpinner;
    private View               powerGuardLayout;
    private View               deformityLayout;
    private View               speedOsdLayout;

    
    private View               videoRegionLayout;
    /**
     * Loading dialog for initRemoteData; it is created in onPreExecute and dismissed and cleared
     * in onPostExecute, before the visibility check there.
     */
    private WaitingDialog      waitDialog;
    /**
     * Pairing countdown opened by enablePairMode; msgArrival dismisses it and sets it to null when
     * the pairing message arrives, and the tick callback checks it for null before updating its
     * text.
     */
    private CountdownDlg       countDownDlg;
    /**
     * Format strings loaded once in initView; each takes a single integer, the remaining pairing
     * time and the fog level respectively.
     */
    private String             pairTimeStr;
    private String             ridFogTittleText;
    /**
     * info is assigned device.params in setParameters, so writes to info below also change the
     * parameters held by the Device passed in.
     */
    private Device             device;
    private DeviceService      devService;
    private DeviceParamInfo    info;
    /**
     * True during the 100 ms window opened by doBeforeGsensorParkingSetLsn; while set, the parking
     * g-sensor listener ignores selection callbacks, so a programmatic setSelection is not sent
     * back to the device as a user change.
     */
    private boolean            isJustSetSelLsn      = false;
    private View               mView;
    private View.OnClickListener listener;
    /**
     * Kept in a field so setGsensorParkingModeLayoutVisibility can detach it while it swaps the
     * adapter and selection, then attach it again.
     */
    private AdapterView.OnItemSelectedListener gsensorParkingModeLsn;
    
    /**
     * Crop region last reported by the device through msgArrival; each stays -1 until a report
     * passes isVideoRegionDataOk, and the four values are handed as extras to
     * VideoRegionChooseActivity.
     */
    private int videoRegionDefaultPx = -1;
    private int videoRegionDefaultPy = -1;
    private int videoRegionDefaultWidth = -1;
    private int videoRegionDefaultHeight = -1;
    
    /**
     * Set in initDisplay from info.gSensorParking5Level being 0 or more; it picks the spinner
     * strings, the key sent on change and the info field updated after a save.
     */
    private boolean gSensorParking5Level = false;//是否使用5级别的gsensor参数，在停车监控时
    
    @Override
    public String getTitle() {
        return getStrings(R.string.setting_title_advanced);
    }

    /**
     * Hook run by onCreateView between inflating the layout and initView; it does nothing here.
     */
    protected void onInflateView(LayoutInflater inflater, View view) {

    }

    /**
     * Must be called before onCreateView, since initView dereferences info immediately. The
     * argument is cast to Device, so any other type fails with ClassCastException and null fails
     * when reading device.params.
     */
    @Override
    public void setParameters(Object object) {
        // devService comes from the app-wide AppLib instance and carries every query, save and
        // pairing request on this screen.
        devService = AppLib.getInstance().devMgr;
        device = (Device) object;
        info = device.params;
    }

    /**
     * Opens the 100 ms window in which the parking g-sensor listener drops callbacks. A Spinner
     * can deliver its selection callback later, after layout, so clearing a flag right after
     * setSelection would be too early; the delayed runnable lets that pending callback be
     * swallowed before saves resume.
     */
    private void doBeforeGsensorParkingSetLsn(){
        isJustSetSelLsn = true;
        runOnUiDelayed(new Runnable() {
            public void run() {
                    isJustSetSelLsn = false;
            }
        }, 100);
    }
    
    /**
     * Shows the parking g-sensor row only when parking mode is on (1) and the device reported at
     * least one of the two parking sensitivity values; otherwise hides it. When shown, it rebuilds
     * the adapter from the 5-level array or the parking array depending on gSensorParking5Level
     * and selects the stored level.
     */
    private void setGsensorParkingModeLayoutVisibility(){
        if (info.parkingMode != 1
                || (info.gSensorParking < 0 && info.gSensorParking5Level < 0)) {
            gsensorParkingModeLayout.setVisibility(View.GONE);
        } else {
            VLog.v(TAG, "setGsensorParkingModeLayoutVisibility gSensorParking = " + info.gSensorParking + "gSensorParking5Level" + info.gSensorParking5Level);
            gsensorParkingModeLayout.setVisibility(View.VISIBLE);
            String[] modeStrs = getRes().getStringArray(
                    gSensorParking5Level ? R.array.gravity_sensor_mode_5level
                            : R.array.gravity_parking_sensor_mode);
            ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.comm_spinner_simple_item, modeStrs);
            modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gsensorrParkingModeSpinner.setAdapter(modeAdapter);
            
            // The listener is detached before setSelection and re-attached after
            // doBeforeGsensorParkingSetLsn, so the selection change made here is not saved back to
            // the device.
            gsensorrParkingModeSpinner.setOnItemSelectedListener(null);
            // The stored level is clamped to the last index assumed for each list: on the 5-level
            // list a value of 7 becomes 4 while 3 stays 3; on the other list any value of 3 or
            // more becomes 2.
            int selPosition = 0;
            if(gSensorParking5Level) {
                selPosition=info.gSensorParking5Level >= 5 ? 4 : info.gSensorParking5Level;
            } else {
                selPosition=info.gSensorParking >= 3 ? 2 : info.gSensorParking;
            }
            gsensorrParkingModeSpinner.setSelection(selPosition);
            doBeforeGsensorParkingSetLsn();
            gsensorrParkingModeSpinner.setOnItemSelectedListener(gsensorParkingModeLsn);
        }
    }
    
    /**
     * Pushes every value in info into the widgets and decides which rows are visible. It runs once
     * from initView with whatever info held before the query, and again from initRemoteData after
     * fresh values arrive. On/off fields follow the codes from initRemoteData: 0 means the device
     * lacks the feature, 1 on, 2 off, so a row is usually hidden on 0 and its switch checked only
     * on 1.
     */
    private void initDisplay() {
    	// A value of -1 here means the query had no gsensor_mode_parking_5level key, so the older
    	// parking scale is used for the rest of the screen's lifetime until initDisplay runs
    	// again.
    	gSensorParking5Level = info.gSensorParking5Level >= 0;
        // The remote pairing row appears only when button_match was reported as on (1).
        if (info.btnMatch == 1) {
            mView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.setting_remote_ctrl_layout).setVisibility(View.GONE);
        }

        // 防雾强度设置
        ridFogBar.setProgress(info.ridFog);
        ridFogTittleView.setText(String.format(ridFogTittleText, info.ridFog));
        // The anti-fog row is hidden unconditionally, although the bar and its title above are
        // still filled from info and its listener stays attached.
        mView.findViewById(R.id.setting_rid_fog_intensity_layout).setVisibility(View.GONE);

        // 畸变矫正设置
        deformitySwitch.setChecked(info.ldcState == 1);
        if (info.ldcState == 0) {
            deformityLayout.setVisibility(View.GONE);
        } else {
            deformityLayout.setVisibility(View.VISIBLE);
        }

        // 录像osd
        videoOsdSwitch.setChecked(info.videoOsd == 1);
        // With video OSD unavailable (0) both OSD rows are hidden; otherwise the speed OSD row
        // shows only while video OSD is on (1) and speed OSD was reported (not 0). forthwithSave
        // applies the same test after the video OSD switch is saved.
        if (info.videoOsd == 0) {
            mView.findViewById(R.id.video_osd_layout).setVisibility(View.GONE);
            speedOsdLayout.setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.video_osd_layout).setVisibility(View.VISIBLE);
            speedOsdSwitch.setChecked(info.speedOsd == 1);
            if(info.speedOsd != 0 && info.videoOsd == 1){
            	speedOsdLayout.setVisibility(View.VISIBLE);
            }else
            	speedOsdLayout.setVisibility(View.GONE);
        }

        // 开机音
        bootSoundSwitch.setChecked(info.bootSound == 1);
        if (info.bootSound == 0) {
            mView.findViewById(R.id.boot_sound_layout).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.boot_sound_layout).setVisibility(View.VISIBLE);
        }

        // A negative gSensor means the query lacked gsensor_mode; otherwise the stored value is
        // used directly as the spinner index.
        if (info.gSensor < 0) {
            gsensorModeLayout.setVisibility(View.GONE);
        } else {
            String[] modeStrs = getRes().getStringArray(R.array.gravity_sensor_mode);
            ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),
                                                                        R.layout.comm_spinner_simple_item,
                                                                        modeStrs);
            modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gsensorModeSpinner.setAdapter(modeAdapter);
            gsensorModeLayout.setVisibility(View.VISIBLE);
            gsensorModeSpinner.setSelection(info.gSensor);
        }
        
        // Runs before the parking block below, which reads the same info.parkingMode.
        setGsensorParkingModeLayoutVisibility();
        // parkingMode 1 is on and 2 off, so the row shows for both; the time-lapse row
        // additionally needs parking on and time-lapse reported.
        if (info.parkingMode > 0) {
            parkingModeLayout.setVisibility(View.VISIBLE);
            parkingModeSwitch.setChecked(info.parkingMode == 1);
            timeRecModeSwitch.setChecked(info.timelapseRecMode == 1);
            if (info.timelapseRecMode > 0 && info.parkingMode == 1) {
                timeRecModeLayout.setVisibility(View.VISIBLE);
            }else
                timeRecModeLayout.setVisibility(View.GONE);
        } else {
            parkingModeLayout.setVisibility(View.GONE);
            timeRecModeLayout.setVisibility(View.GONE);
        }
        
        // When the device reports parking power management, the parking switch row is hidden and
        // replaced by the parking video spinner. Both the video and power rows stay hidden when
        // GlobalConfig reports the custom build checked below.
        if(info.parkingPower < 0) {
            parkingPowerLayout.setVisibility(View.GONE);    
            parkingVideoLayout.setVisibility(View.GONE);
        }else {
            if(info.parkingMode > 0) {
                parkingModeLayout.setVisibility(View.GONE);
                // 定制版本隐藏视频停车监控
                if(GlobalConfig.isVolvoVersion()) {
                    parkingVideoLayout.setVisibility(View.GONE);
                }else{
                    parkingVideoLayout.setVisibility(View.VISIBLE);
                }
                // Selection follows info.parkingMode through getParkingVideoMode: parkingMode 1
                // selects index 1, parkingMode 2 selects index 0.
                parkingVideoSpinner.setSelection(getParkingVideoMode());
                
                //当停车视频监控时，停车中电源选项，往下移动一点
                LinearLayout.LayoutParams lp = 
                         (LinearLayout.LayoutParams) parkingPowerLayout.getLayoutParams();
                lp.bottomMargin = DisplayUtils.dip2px(activity, 20);
                parkingPowerLayout.setLayoutParams(lp);
            } else {
                parkingVideoLayout.setVisibility(View.GONE);
            }
            
            // 定制版本隐藏停车中电源控制
            if(GlobalConfig.isVolvoVersion()) {
                parkingPowerLayout.setVisibility(View.GONE);
            }else{
                parkingPowerLayout.setVisibility(View.VISIBLE);
            }
            
            parkingPowerSpinner.setSelection(info.parkingPower);
        }
        
        // The split-time row is hidden in the Custom_NE app mode even when the device reports a
        // value.
        if (info.recordIntervalTime >= 0 && GlobalConfig.APP_MODE.Custom_NE!=GlobalConfig.appMode) {
            splitTimeModeLayout.setVisibility(View.VISIBLE);
            splitTimeModeSpinner.setSelection(info.recordIntervalTime);
        } else {
            splitTimeModeLayout.setVisibility(View.GONE);
        }

        // powerTime is the spinner index that initRemoteData derived from delay_poweroff_time, not
        // the raw device value.
        if (info.powerTime < 0) {
            powerTimeModeLayout.setVisibility(View.GONE);
        } else {
            powerTimeModeLayout.setVisibility(View.VISIBLE);
            powerTimeModeSpinner.setSelection(info.powerTime);
        }
        
        // Traffic report, the four mirror rows and the rear warning row below share one rule:
        // shown when reported (greater than 0), checked only when the value is 1.
        if(info.onekeyTrafficReport > 0) {
            trafficReportLayout.setVisibility(View.VISIBLE);
            trafficReportSwitch.setChecked(info.onekeyTrafficReport == 1);
        } else {
            trafficReportLayout.setVisibility(View.GONE);
        }
        
        if(info.verticalMirrorMode  > 0) {
            verticalMirrorLayout.setVisibility(View.VISIBLE);
            verticalMrrorSwitch.setChecked(info.verticalMirrorMode == 1);
        } else {
            verticalMirrorLayout.setVisibility(View.GONE);
        }
        if(info.horizontalMirrorMode  > 0) {
            horizontalMirrorLayout.setVisibility(View.VISIBLE);
            horizontalMirrorSwitch.setChecked(info.horizontalMirrorMode == 1);
        } else {
            horizontalMirrorLayout.setVisibility(View.GONE);
        }
        
        if(info.realVerticalMirrorMode  > 0) {
            realVerticalMirrorLayout.setVisibility(View.VISIBLE);
            realVerticalMrrorSwitch.setChecked(info.realVerticalMirrorMode == 1);
        } else {
            realVerticalMirrorLayout.setVisibility(View.GONE);
        }
        if(info.realHorizontalMirrorMode  > 0) {
            realHorizontalMirrorLayout.setVisibility(View.VISIBLE);
            realHorizontalMirrorSwitch.setChecked(info.realHorizontalMirrorMode == 1);
            
        } else {
            realHorizontalMirrorLayout.setVisibility(View.GONE);
        }
		if(info.realWarningMode  > 0) {
            realAbnormalSwitch.setChecked(info.realWarningMode == 1);
            realAbnormalLayout.setVisibility(View.VISIBLE);
        } else {
        	realAbnormalLayout.setVisibility(View.GONE);
        }
        // Only the spinner selection is restored here, from the index initRemoteData derived from
        // the device string.
        if(info.powerGuardValue >= 0) {
            // 断电保护参数始终隐藏
            powerGuardLayout.setVisibility(View.GONE);
            powerGuardSpinner.setSelection(info.powerGuardValue);
        } else {
            powerGuardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches a handler to every editable widget. Each handler builds a GeneralParam holding one
     * key, either an int in intParam or an "on"/"off" string in strParam, and passes it to
     * forthwithSave with the matching SAVE_ tag. It also subscribes this fragment to the two
     * messages handled by msgArrival; onDestroy removes both subscriptions.
     */
    private void initListener() {
        // Only the final position is saved, when the finger is lifted; onProgressChanged merely
        // rewrites the title while dragging.
        ridFogBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                GeneralParam setParam = new GeneralParam();
                setParam.intParam.put("anti_fog", seekBar.getProgress());
                forthwithSave(SAVE_RIDFOG_STATE, setParam);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ridFogTittleView.setText(String.format(ridFogTittleText, progress));
                
            }
        });
        // One click listener serves all switches, the pairing button and the video-region row,
        // telling them apart by view id. By the time onClick runs a switch has already toggled, so
        // isChecked gives the new state to send, and a failed save flips it back.
        listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GeneralParam setParam = null;
                switch (v.getId()) {
                    case R.id.fetch_deformity_intensity_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("ldc_switch", deformitySwitch.isChecked() ? "on" : "off");
                        forthwithSave(SAVE_DEFORMITY_STATE, setParam);
                        break;
                    case R.id.video_osd_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("osd_switch", videoOsdSwitch.isChecked() ? "on" : "off");
                        forthwithSave(SAVE_VIDEO_OSD_STATE, setParam);
                        break;
                    case R.id.speed_osd_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("osd_speedswitch", speedOsdSwitch.isChecked() ? "on" : "off");
                        forthwithSave(SAVE_SPEED_OSD_STATE, setParam);
                        break;
                    case R.id.boot_sound_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("start_sound_switch",
                                bootSoundSwitch.isChecked() ? "on" : "off");
                        forthwithSave(SAVE_BOOT_SOUND_STATE, setParam);
                        break;
                    // Pairing does not go through forthwithSave; enablePairMode runs its own
                    // request and countdown dialog.
                    case R.id.remote_ctrl_pair_enable_btn:
                        enablePairMode();
                        break;
                    // Opens the region chooser with the last region reported through msgArrival;
                    // before any valid report all four extras are -1.
                    case R.id.setting_lable_device_video_region_layout :
                        Intent intent = new Intent(getContext(), VideoRegionChooseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("video_region_default_px", videoRegionDefaultPx);
                        bundle.putInt("video_region_default_py", videoRegionDefaultPy);
                        bundle.putInt("video_region_default_w", videoRegionDefaultWidth);
                        bundle.putInt("video_region_default_h", videoRegionDefaultHeight);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    // Turning parking mode on asks for confirmation first; turning it off saves at
                    // once. Cancelling the dialog flips the switch back to its previous state and
                    // sends nothing.
                    case R.id.parking_switch:
                        if(parkingModeSwitch.isChecked()){
                            final InfoSimpleDlg dlg = DialogUitls
                                    .createConfirmDlg(getActivity(),getStrings(R.string.setting_lable_camera_parking_mode_tip));
                            dlg.setConfirmListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    optParkingModeSwitch();
                                    dlg.dismiss();
                                }
                            });

                            dlg.setCancelCallBack(new VCallBack() {

                                @Override
                                public Object callBack(Object result) {
                                    parkingModeSwitch
                                            .setChecked(!parkingModeSwitch
                                                    .isChecked());
                                    return null;
                                }
                            });
                            dlg.isBackCancel = true;
                            dlg.show();
                        }else{
                            optParkingModeSwitch();
                        }
                        
                        break;
                    case R.id.timerec_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("timelapse_rec_switch", timeRecModeSwitch.isChecked() ? "on"
                                : "off");
                        forthwithSave(SAVE_TIME_APSE_STATE, setParam);
                        break;
                    case R.id.onekey_traffic_report_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("quick_report", trafficReportSwitch.isChecked() ? "on"
                                : "off");
                        forthwithSave(SAVE_TRAFFIC_REPORT, setParam);
                        break;
                    case R.id.vertical_mirror_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("vertical_mirror", verticalMrrorSwitch.isChecked() ? "on"
                                : "off");
                        forthwithSave(SAVE_VERTICAL_MIRROR, setParam);
                        break;
                    case R.id.horizontal_mirror_switch:
                        setParam = new GeneralParam();
                        setParam.strParam.put("horizontal_mirror", horizontalMirrorSwitch.isChecked() ? "on"
                                : "off");
                        forthwithSave(SAVE_HORIZONTAL_MIRROR, setParam);
                        break;
                    case R.id.real_vertical_mirror_switch :
                        setParam = new GeneralParam();
                        setParam.strParam.put("scam_vertical_mirror", realVerticalMrrorSwitch.isChecked() ? "on"
                                : "off");
                        forthwithSave(SAVE_REAL_VERTICAL_MIRROR, setParam);                     
                        break;
                    case R.id.real_horizontal_mirror_switch :
                        // Same confirm-then-save pattern as the parking switch, applied when the
                        // rear horizontal mirror is turned on.
                        if (realHorizontalMirrorSwitch.isChecked()) {
                            final InfoSimpleDlg dlg = DialogUitls
                                    .createConfirmDlg(getActivity(), getStrings(R.string.tips_set_rear_camera_mirror));
                            dlg.setConfirmBtnText(getString(R.string.comm_confirm));
                            dlg.setCancelBtnText(getString(R.string.comm_btn_cancel));
                            dlg.setConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    optRealHorizontalSwitch();
                                    dlg.dismiss();
                                }
                            });

                            dlg.setCancelCallBack(new VCallBack() {

                                @Override
                                public Object callBack(Object result) {
                                    realHorizontalMirrorSwitch
                                            .setChecked(!realHorizontalMirrorSwitch.isChecked());
                                    return result;
                                }
                            });
                            dlg.isBackCancel = true;
                            dlg.show();
                        } else {
                            optRealHorizontalSwitch();
                        }

                        break;
                    case R.id.real_abnormal_warning_switch :
                        setParam = new GeneralParam();
                        setParam.strParam.put("rear_warning_switch", realAbnormalSwitch.isChecked() ? "on"
                                : "off");
                        forthwithSave(SAVE_REAL_WARNING, setParam);                        
                        break;
                }
            }
        };
        pairModeBtn.setOnClickListener(listener);
        deformitySwitch.setOnClickListener(listener);
        videoOsdSwitch.setOnClickListener(listener);
        speedOsdSwitch.setOnClickListener(listener);
        bootSoundSwitch.setOnClickListener(listener);
        videoRegionLayout.setOnClickListener(listener);
        parkingModeSwitch.setOnClickListener(listener);
        trafficReportSwitch.setOnClickListener(listener);
        timeRecModeSwitch.setOnClickListener(listener);
        verticalMrrorSwitch.setOnClickListener(listener);
        horizontalMirrorSwitch.setOnClickListener(listener);
        realVerticalMrrorSwitch.setOnClickListener(listener);
        realHorizontalMirrorSwitch.setOnClickListener(listener);
        realAbnormalSwitch.setOnClickListener(listener);

        // The comparison with info.gSensor turns away callbacks that only echo the stored value,
        // such as one the Spinner fires after the selection made in initDisplay.
        gsensorModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (info.gSensor == position) {
                    return;
                }
                GeneralParam setParam = new GeneralParam();
                setParam.intParam.put("gsensor_mode", position);
                forthwithSave(SAVE_GSENSOR_STATE, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }

        });
        
        // Has two guards before saving: the isJustSetSelLsn window and a comparison with the
        // stored level on whichever scale gSensorParking5Level selects. It then sends either
        // gsensor_mode_parking_5level or gsensor_mode_parking with the chosen index.
        gsensorParkingModeLsn = new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                VLog.v(TAG, "isJustSetSelLsn = " + isJustSetSelLsn 
                        + " info.gSensorParking = " + info.gSensorParking 
                        + " info.gSensorParking5Level = " + info.gSensorParking5Level 
                        + ", postion = " + position);
                if(isJustSetSelLsn)
                    return;
                GeneralParam setParam = new GeneralParam();
                if(gSensorParking5Level){
                    if (info.gSensorParking5Level == position) {
                        return;
                    }
                    setParam.intParam.put("gsensor_mode_parking_5level", position);
                }else{
                    if (info.gSensorParking == position) {
                        return;
                    }
                    setParam.intParam.put("gsensor_mode_parking", position);
                }
                
                // Both scales share one tag; forthwithSave checks gSensorParking5Level again to
                // decide which info field receives the new index.
                forthwithSave(SAVE_PARKING_GSENSOR_STATE, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                
            }
            
        };
        // Opens the ignore window before the first attach, so a selection callback arising from
        // the initial layout is not saved.
        doBeforeGsensorParkingSetLsn();
        gsensorrParkingModeSpinner.setOnItemSelectedListener(gsensorParkingModeLsn);

        // The selected index is sent unchanged as parking_power_mgr; on success forthwithSave
        // stores it in info.parkingPower.
        parkingPowerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (info.parkingPower == position) {
                    return;
                }
                GeneralParam setParam = new GeneralParam();
                setParam.intParam.put("parking_power_mgr", position);
                forthwithSave(SAVE_PARKING_POWER_STATE, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }

        });

        // The video spinner drives the same parking_mode_switch key as the parking switch: index 1
        // sends "on", index 0 "off", and on success forthwithSave stores 1 or 2 in
        // info.parkingMode through getParkingModeByVideoMode.
        parkingVideoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (getParkingVideoMode() == position) {
                    return;
                }

                GeneralParam setParam = new GeneralParam();
                setParam.strParam.put("parking_mode_switch", switchParkingVideo2ParkingMode(position));
                forthwithSave(SAVE_PARKING_VIDEO_STATE, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }

        });

        splitTimeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (info.recordIntervalTime == position) {
                    return;
                }
                GeneralParam setParam = new GeneralParam();
                setParam.intParam.put("record_split_time", position);
                forthwithSave(SAVE_SPLIT_TIME, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }

        });

        // Spinner index and sent value differ: the index is turned into a delay_poweroff_time
        // value by the table below, and initRemoteData turns a reported value back into an index.
        powerTimeModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (info.powerTime == position) {
                    return;
                }
                // Index 0 sends 10, 1 sends 30, 2 sends 60, 3 sends 180 and 4 sends 300; any other
                // index leaves power at 0. For example choosing index 3 sends 180, and on success
                // info.powerTime becomes 3.
                int power = 0;
                if (position == 0)
                    power = 10;
                else if (position == 1)
                    power = 30;
                else if (position == 2)
                    power = 60;
                else if (position == 3)
                    power = 180;
                else if (position == 4)
                    power = 300;
                GeneralParam setParam = new GeneralParam();
                setParam.intParam.put("delay_poweroff_time", power);
                forthwithSave(SAVE_POWER_TIME, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }

        });

        // Index 0 sends "high", 1 "mid" and 2 "low"; any other index keeps the initial "mid". The
        // guard compares against the index initRemoteData derived from the device string.
        powerGuardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                if (info.powerGuardValue == position) {
                    return;
                }
                String value = "mid";
                if (position == 0)
                    value = "high";
                else if (position == 1)
                    value = "mid";
                else if (position == 2)
                    value = "low";
                GeneralParam setParam = new GeneralParam();
                setParam.strParam.put("power_guard_value", value);
                forthwithSave(SAVE_POWER_GUARD_VALUE, setParam);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }

        });
        // Subscribes to the device message that closes the pairing countdown and, through liveMgr
        // on the next line, to the video-region message; msgArrival matches both IDs again.
        devService.register(262146, this);
        // 视频区域状态消息
        AppLib.getInstance().liveMgr.register(262151, this);
    }

    /**
     * Converts a parking video spinner index into the parking_mode_switch string: 1 gives "on",
     * while 0 and any other index give "off".
     */
    private String switchParkingVideo2ParkingMode(int position) {
        if (position == 0) {
            return "off";
        } else if (position == 1) {
            return "on";
        }
        return "off";
    }

    /**
     * Converts the same index into the stored parkingMode code: 1 gives 1 (on), every other index
     * 2 (off), matching the on/off codes produced by initRemoteData.
     */
    private int getParkingModeByVideoMode(int position) {
        if (position == 0) {
            return 2;
        } else if (position == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Reverse direction: parkingMode 1 selects index 1, while any other value, including 0 and 2,
     * selects index 0.
     */
    private int getParkingVideoMode() {
        if (info.parkingMode == 1) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Looks up every widget in mView, attaches adapters built from string arrays and selects the
     * values already in info. The closing order matters: initDisplay needs the widgets found here,
     * initListener attaches handlers only after these first selections, and initRemoteData then
     * refreshes info from the device and redraws.
     */
    private void initView() {
        pairModeBtn = (Button) mView.findViewById(R.id.remote_ctrl_pair_enable_btn);
        pairModeText = (TextView) mView.findViewById(R.id.remote_ctrl_pair_exp_text);
        pairTimeStr = getStrings(R.string.setting_con_camera_remote_ctrl_pair_time);
        ridFogTittleText = getStrings(R.string.setting_lable_camera_rid_fog_intensity);
        ridFogTittleView = (TextView) mView.findViewById(R.id.rid_fog_intensity_text);
        ridFogBar = (SeekBar) mView.findViewById(R.id.rid_fog_seekbar);
        ridFogBar.setMax(RID_FOG_MAX);

        deformityLayout = mView.findViewById(R.id.deformity_intensity_layout);
        deformitySwitch = (Switch) mView.findViewById(R.id.fetch_deformity_intensity_switch);

        videoOsdSwitch = (Switch) mView.findViewById(R.id.video_osd_switch);
        bootSoundSwitch = (Switch) mView.findViewById(R.id.boot_sound_switch);
        
        speedOsdLayout = mView.findViewById(R.id.speed_osd_layout);
        speedOsdSwitch = (Switch) mView.findViewById(R.id.speed_osd_switch);
        
        gsensorModeLayout = mView.findViewById(R.id.setting_gsensor_layout);
        gsensorModeSpinner = (Spinner) mView.findViewById(R.id.gsensor_spinner_model);
        
        gsensorParkingModeLayout = mView.findViewById(R.id.setting_gsensor_parking_layout);
        gsensorrParkingModeSpinner = (Spinner) mView.findViewById(R.id.gsensor_spinner_parking_model);
        // Each spinner gets its adapter before setSelection is called on it, so the selection has
        // items to point at.
        String[] modeStrs = getRes().getStringArray(R.array.parking_power_mode);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.comm_spinner_simple_item, modeStrs);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parkingPowerLayout = (LinearLayout) mView.findViewById(R.id.setting_parking_power_layout);
        parkingPowerSpinner = (Spinner) mView.findViewById(R.id.parking_power_spinner_model);
        parkingPowerSpinner.setAdapter(modeAdapter);
        parkingPowerSpinner.setSelection(info.parkingPower);
        
        String[] modeStrs1 = getRes().getStringArray(R.array.parking_video_mode);
        ArrayAdapter<String> modeAdapter1 = new ArrayAdapter<String>(getActivity(),
                R.layout.comm_spinner_simple_item, modeStrs1);
        modeAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parkingVideoLayout = mView.findViewById(R.id.setting_parking_video_layout);
        parkingVideoSpinner = (Spinner) mView.findViewById(R.id.parking_video_spinner_model);
        parkingVideoSpinner.setAdapter(modeAdapter1);
        parkingVideoSpinner.setSelection(getParkingVideoMode());

        String[] modeStrs2 = getRes().getStringArray(R.array.record_split_time_mode);
        ArrayAdapter<String> modeAdapter2 = new ArrayAdapter<String>(getActivity(),
                R.layout.comm_spinner_simple_item, modeStrs2);
        modeAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        splitTimeModeLayout = mView.findViewById(R.id.setting_split_time_layout);
        splitTimeModeSpinner = (Spinner) mView.findViewById(R.id.split_time_spinner_model);
        splitTimeModeSpinner.setAdapter(modeAdapter2);
        splitTimeModeSpinner.setSelection(info.recordIntervalTime);
        
        String[] modeStrs3 = getRes().getStringArray(R.array.power_time_mode);
        ArrayAdapter<String> modeAdapter3 = new ArrayAdapter<String>(getActivity(),
                R.layout.comm_spinner_simple_item, modeStrs3);
        modeAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerTimeModeLayout = mView.findViewById(R.id.setting_power_time_layout);
        powerTimeModeSpinner = (Spinner) mView.findViewById(R.id.power_time_spinner_model);
        powerTimeModeSpinner.setAdapter(modeAdapter3);
        powerTimeModeSpinner.setSelection(info.powerTime);
        
        String[] modeStrs5 = getRes().getStringArray(R.array.power_guard_mode);
        ArrayAdapter<String> modeAdapter5 = new ArrayAdapter<String>(getActivity(),
                R.layout.comm_spinner_simple_item, modeStrs5);
        modeAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerGuardLayout = mView.findViewById(R.id.setting_power_guard);
        powerGuardSpinner = (Spinner) mView.findViewById(R.id.power_guard_spinner_model);
        powerGuardSpinner.setAdapter(modeAdapter5);
        
        parkingModeLayout = mView.findViewById(R.id.setting_parking_layout);
        parkingModeSwitch = (Switch) mView.findViewById(R.id.parking_switch);
        
        verticalMirrorLayout = mView.findViewById(R.id.setting_vertical_mirror_layout);
        verticalMrrorSwitch = (Switch) mView.findViewById(R.id.vertical_mirror_switch);
        
        horizontalMirrorLayout = mView.findViewById(R.id.setting_horizontal_mirror_layout);
        horizontalMirrorSwitch = (Switch) mView.findViewById(R.id.horizontal_mirror_switch);
        
        realVerticalMirrorLayout = mView.findViewById(R.id.setting_real_vertical_mirror_layout);
        realVerticalMrrorSwitch = (Switch) mView.findViewById(R.id.real_vertical_mirror_switch);
        
        realHorizontalMirrorLayout = mView.findViewById(R.id.setting_real_horizontal_mirror_layout);
        realHorizontalMirrorSwitch = (Switch) mView.findViewById(R.id.real_horizontal_mirror_switch);
        
		realAbnormalLayout = mView.findViewById(R.id.setting_real_abnormal_warning_layout);
        realAbnormalSwitch = (Switch) mView.findViewById(R.id.real_abnormal_warning_switch);
        
        trafficReportLayout = mView.findViewById(R.id.setting_onekey_traffic_report_layout);
        trafficReportSwitch = (Switch) mView.findViewById(R.id.onekey_traffic_report_switch);

        timeRecModeLayout = mView.findViewById(R.id.setting_timerec_layout);
        timeRecModeSwitch = (Switch) mView.findViewById(R.id.timerec_switch);

        // The video-region row is found here, but its visibility is changed only by msgArrival.
        videoRegionLayout = mView.findViewById(R.id.setting_lable_device_video_region_layout);
        
        initDisplay();
        initListener();
        initRemoteData();
    }

    /**
     * Sends one parameter change and reconciles the UI with the outcome. The network call runs in
     * doInBackground and returns the device fault number; onPostExecute reads it on the UI thread.
     * position is one of the SAVE_ tags and decides the single field or widget touched, and
     * setParma is sent as built by the caller.
     */
    private void forthwithSave(final int position, final GeneralParam setParma) {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                // Only the reply's faultNo is kept; 0 means success and any other value is treated
                // as failure.
                RspMsg rspMsg = devService.generalSaveParams(device, setParma);
                return rspMsg.faultNo;
            }

            protected void onPostExecute(Integer result) {
                // If the fragment is no longer visible or info is gone when the reply arrives, the
                // result is discarded and neither info nor the widgets change.
                if (!isVisible()||info==null) {
                    return;
                }
                if (result == 0) {
                    // On success the new state is read back from the widget rather than from
                    // setParma, and switches are stored as 1 for on and 2 for off, the same codes
                    // initRemoteData produces.
                    if (position == SAVE_DEFORMITY_STATE) {
                        info.ldcState = deformitySwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_VIDEO_OSD_STATE) {
                        info.videoOsd = videoOsdSwitch.isChecked() ? 1 : 2;
                        // Re-evaluates the speed OSD row with the new video OSD value, using the
                        // rule from initDisplay.
                        if(info.speedOsd != 0 && info.videoOsd == 1){
			            	speedOsdLayout.setVisibility(View.VISIBLE);
			            }else
			            	speedOsdLayout.setVisibility(View.GONE);
                    } else if (position == SAVE_SPEED_OSD_STATE) {
                        info.speedOsd = speedOsdSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_BOOT_SOUND_STATE) {
                        info.bootSound = bootSoundSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_RIDFOG_STATE) {
                        info.ridFog = ridFogBar.getProgress();
                    } else if (position == SAVE_GSENSOR_STATE) {
                        info.gSensor = gsensorModeSpinner.getSelectedItemPosition();
                    } else if (position == SAVE_PARKING_GSENSOR_STATE) {
                        // A value saved on the 5-level scale goes to gSensorParking5Level,
                        // otherwise to gSensorParking; the spinner index is stored directly.
                        if(gSensorParking5Level){
                            info.gSensorParking5Level = gsensorrParkingModeSpinner.getSelectedItemPosition();
                        }else{
                            info.gSensorParking = gsensorrParkingModeSpinner.getSelectedItemPosition();
                        }
                    } else if (position == SAVE_PARKING_POWER_STATE) {
                        info.parkingPower = parkingPowerSpinner.getSelectedItemPosition();
                    } else if (position == SAVE_PARKING_VIDEO_STATE) {
                        info.parkingMode = getParkingModeByVideoMode(parkingVideoSpinner.getSelectedItemPosition());
                    } else if (position == SAVE_SPLIT_TIME) {
                        info.recordIntervalTime = splitTimeModeSpinner.getSelectedItemPosition();
                    } else if (position == SAVE_POWER_TIME) {
                        info.powerTime = powerTimeModeSpinner.getSelectedItemPosition();
                    } else if (position == SAVE_TRAFFIC_REPORT) {
                        info.onekeyTrafficReport = trafficReportSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_PARKING_STATE) {
                        info.parkingMode = parkingModeSwitch.isChecked() ? 1 : 2;
                        // When parking is switched on, the parking sensitivity in info is reset to
                        // a default level (2 on the 5-level scale, 1 otherwise), the sensitivity
                        // row is rebuilt to show it, and every parameter is queried again so the
                        // screen reflects what the device now holds. Switching off only hides the
                        // row.
                        if(info.parkingMode == 1){
                            if(gSensorParking5Level){
                                info.gSensorParking5Level = 2;
                            }else{
                                info.gSensorParking = 1;
                            }
                            setGsensorParkingModeLayoutVisibility();
                            initRemoteData();
                        }else{
                            setGsensorParkingModeLayoutVisibility();
                        }
                        // The time-lapse row depends on parking being on, so it is re-evaluated
                        // with the new parkingMode.
                        if(info.timelapseRecMode > 0 && info.parkingMode ==1){
                        	timeRecModeLayout.setVisibility(View.VISIBLE);
                        }else
                        	timeRecModeLayout.setVisibility(View.GONE);
                    } else if (position == SAVE_VERTICAL_MIRROR) {
                        info.verticalMirrorMode = verticalMrrorSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_HORIZONTAL_MIRROR) {
                        info.horizontalMirrorMode = horizontalMirrorSwitch.isChecked() ? 1 : 2;
                    }  else if (position == SAVE_REAL_VERTICAL_MIRROR) {
                        info.realVerticalMirrorMode = realVerticalMrrorSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_REAL_HORIZONTAL_MIRROR) {
                        info.realHorizontalMirrorMode = realHorizontalMirrorSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_REAL_WARNING) {
                        info.realWarningMode = realAbnormalSwitch.isChecked() ? 1 : 2;
                    }  else if (position == SAVE_TIME_APSE_STATE) {
                        info.timelapseRecMode = timeRecModeSwitch.isChecked() ? 1 : 2;
                    } else if (position == SAVE_POWER_GUARD_VALUE) {
                        info.powerGuardValue = powerGuardSpinner.getSelectedItemPosition();
                    }
                } else {
                    // On failure each switch is flipped back, undoing the toggle made by the
                    // click, and the seek bar and most spinners are reset from the value still
                    // held in info. The parking g-sensor spinner is restored by rebuilding its
                    // row, which also suppresses the resulting selection callback.
                    VToast.makeShort(R.string.comm_msg_save_failed);
                    if (position == SAVE_DEFORMITY_STATE) {
                        deformitySwitch.setChecked(!deformitySwitch.isChecked());
                    } else if (position == SAVE_VIDEO_OSD_STATE) {
                        videoOsdSwitch.setChecked(!videoOsdSwitch.isChecked());
                    } else if (position == SAVE_SPEED_OSD_STATE) {
                        speedOsdSwitch.setChecked(!speedOsdSwitch.isChecked());
                    } else if (position == SAVE_BOOT_SOUND_STATE) {
                        bootSoundSwitch.setChecked(!bootSoundSwitch.isChecked());
                    } else if (position == SAVE_PARKING_STATE) {
                        parkingModeSwitch.setChecked(!parkingModeSwitch.isChecked());
                    } else if (position == SAVE_TRAFFIC_REPORT) {
                        trafficReportSwitch.setChecked(!trafficReportSwitch.isChecked());
                    } else if (position == SAVE_VERTICAL_MIRROR) {
                        verticalMrrorSwitch.setChecked(!verticalMrrorSwitch.isChecked());
                    } else if (position == SAVE_HORIZONTAL_MIRROR) {
                        horizontalMirrorSwitch.setChecked(!horizontalMirrorSwitch.isChecked());
                    } else if (position == SAVE_REAL_VERTICAL_MIRROR) {
                        realVerticalMrrorSwitch.setChecked(!realVerticalMrrorSwitch.isChecked());
                    } else if (position == SAVE_REAL_HORIZONTAL_MIRROR) {
                        realHorizontalMirrorSwitch.setChecked(!realHorizontalMirrorSwitch.isChecked());
                    } else if (position == SAVE_REAL_WARNING) {
                        realAbnormalSwitch.setChecked(!realAbnormalSwitch.isChecked());
                    }  else if (position == SAVE_TIME_APSE_STATE) {
                        timeRecModeSwitch.setChecked(!timeRecModeSwitch.isChecked());
                    } else if (position == SAVE_RIDFOG_STATE) {
                        ridFogBar.setProgress(info.ridFog);
                    } else if (position == SAVE_GSENSOR_STATE) {
                        gsensorModeSpinner.setSelection(info.gSensor);
                    } else if (position == SAVE_PARKING_GSENSOR_STATE) {
                        setGsensorParkingModeLayoutVisibility();
                    } else if (position == SAVE_PARKING_POWER_STATE) {
                        parkingPowerSpinner.setSelection(info.parkingPower);
                    } else if (position == SAVE_PARKING_VIDEO_STATE) {
                        parkingVideoSpinner.setSelection(getParkingVideoMode());
                    } else if (position == SAVE_SPLIT_TIME) {
                        splitTimeModeSpinner.setSelection(info.recordIntervalTime);
                    } else if (position == SAVE_POWER_TIME) {
                        powerTimeModeSpinner.setSelection(info.powerTime);
                    }
                }
            }
        });
    }

    /**
     * Asks the device to enter button pairing mode and shows a countdown of the wait time it
     * returns. The button is disabled in onPreExecute so it cannot be pressed again while the
     * request runs.
     */
    private void enablePairMode() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                RspMsg rspMsg = devService.enableButtonPairMode(device);
                // Only a JSON reply carries the wait time; optInt yields 0 when "waittime" is
                // missing, and device.matchTime is left unchanged for other reply types.
                if (rspMsg instanceof JsonRspMsg) {
                    JSONObject data = ((JsonRspMsg) rspMsg).jsonRstData;
                    device.matchTime = data.optInt("waittime");
                }
                return rspMsg.faultNo;
            }

            protected void onPostExecute(Integer result) {
                // A reply that arrives after the fragment stopped being visible is dropped here.
                if (!isVisible()) {
                    return;
                }
                if (result == 0) {
                    // The dialog text is formatted with the full wait time first, then rewritten
                    // on each tick with the seconds left.
                    countDownDlg = new CountdownDlg(getActivity(), String.format(pairTimeStr, device.matchTime)) {

                        @Override
                        public void onCountdown(int millisUntilFinished_sec) {
                            if (countDownDlg != null)
                                countDownDlg.updateText(String.format(pairTimeStr, millisUntilFinished_sec));
                        }
                    };
                    countDownDlg.show(device.matchTime);
                } else {
                    VToast.makeShort(R.string.setting_msg_camera_match_pair_fail);
                }
                // The button is re-enabled after both a successful and a failed request.
                pairModeBtn.setEnabled(true);
            }

            protected void onPreExecute() {
                pairModeBtn.setEnabled(false);
            }
        });
    }

    /**
     * Queries every advanced parameter from the device and rebuilds the screen from the reply.
     * doInBackground writes straight into info; onPostExecute redraws through initDisplay when the
     * result is 0 and otherwise closes the page with finish().
     */
    private void initRemoteData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                // A disconnected device, a failed query, or a reply missing all of anti_fog,
                // ldc_switch and osd_switch each return -1, which ends in finish().
                if (!device.isConnected) {
                    return -1;
                }
                // Every key the screen can show or set; the reply may omit keys the device lacks,
                // and the defaults below turn those into -1 for the numeric keys.
                String[] itemKeys = { "ldc_switch", "anti_fog", "gsensor_mode", "gsensor_mode_parking",  
                                      "gsensor_mode_5level", "gsensor_mode_parking_5level", "parking_power_mgr",
                                      "button_match", "record_split_time", "osd_switch", "osd_speedswitch", "start_sound_switch",
                                      "delay_poweroff_time", "parking_mode_switch", "timelapse_rec_switch", "vertical_mirror",
                                      "horizontal_mirror", "quick_report", "power_guard_value", "scam_vertical_mirror", 
                                      "scam_horizontal_mirror", "rear_warning_switch"
                                    };
                JsonRspMsg rspMsg = devService.generalQueryParams(device, itemKeys);
                if (rspMsg.faultNo != 0) {
                    return -1;
                }
                JSONObject result = JsonUtils.unpackGeneralRes2Comm(rspMsg.jsonRstData);
                if (StringUtils.isEmpty(result.toString())
						|| (!result.has("anti_fog") && !result.has("ldc_switch") && !result.has("osd_switch"))) {
                    return -1;
                }
                info.ridFog = result.optInt("anti_fog");
                // On/off keys are mapped to 0 for "na", 1 for "on" and 2 for "off"; the rest of
                // the class relies on these codes, hiding a row on 0 and checking a switch only on
                // 1.
                info.ldcState = JsonUtils.turnString2Int(result,"ldc_switch",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.videoOsd = JsonUtils.turnString2Int(result,"osd_switch",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.speedOsd = JsonUtils.turnString2Int(result,"osd_speedswitch",new String[]{"na","on","off"} ,new int[]{0,1,2} ); 
                info.bootSound = JsonUtils.turnString2Int(result,"start_sound_switch",new String[]{"na","on","off"} ,new int[]{0,1,2} ); 
                info.btnMatch = JsonUtils.turnString2Int(result,"button_match",new String[]{"na","on","off"} ,new int[]{0,1,2} ); 
                info.parkingMode = JsonUtils.turnString2Int(result,"parking_mode_switch",new String[]{"na","on","off"} ,new int[]{0,1,2} ); 
                info.timelapseRecMode = JsonUtils.turnString2Int(result,"timelapse_rec_switch",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.onekeyTrafficReport = JsonUtils.turnString2Int(result,"quick_report",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.verticalMirrorMode = JsonUtils.turnString2Int(result,"vertical_mirror",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.horizontalMirrorMode = JsonUtils.turnString2Int(result,"horizontal_mirror",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.realVerticalMirrorMode = JsonUtils.turnString2Int(result,"scam_vertical_mirror",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.realHorizontalMirrorMode = JsonUtils.turnString2Int(result,"scam_horizontal_mirror",new String[]{"na","on","off"} ,new int[]{0,1,2} );
                info.realWarningMode = JsonUtils.turnString2Int(result,"rear_warning_switch",new String[]{"na","on","off"} ,new int[]{0,1,2} ); 
                // Numeric keys default to -1 when absent, which initDisplay and
                // setGsensorParkingModeLayoutVisibility treat as not supported and hide the
                // matching row.
                info.gSensor = result.optInt("gsensor_mode", -1);
                info.gSensorParking = result.optInt("gsensor_mode_parking", -1);
                info.gsensor5Level = result.optInt("gsensor_mode_5level", -1);
                info.gSensorParking5Level = result.optInt("gsensor_mode_parking_5level", -1);
                info.parkingPower = result.optInt("parking_power_mgr", -1);
                info.recordIntervalTime = result.optInt("record_split_time", -1);
                // The labelled block maps the reported delay_poweroff_time to the first spinner
                // index whose value is at least as large: up to 10 gives 0, up to 30 gives 1, up
                // to 60 gives 2, up to 180 gives 3, up to 300 gives 4, and a missing key gives -1.
                // For example 45 gives index 2, which would be sent back as 60. A value above 300
                // leaves info.powerTime as it was.
                init:{
                    int value = result.optInt("delay_poweroff_time",-1);
                    if(value < 0){
                        info.powerTime = -1;
                        break init;
                    }
                    if(value <= 10){
                        info.powerTime = 0;
                        break init;
                    }
                    if(value <= 30){
                        info.powerTime = 1;
                        break init;
                    }
                    if(value <= 60){
                        info.powerTime = 2;
                        break init;
                    }
                    if(value <= 180){
                        info.powerTime = 3;
                        break init;
                    }
                    if(value <= 300){
                        info.powerTime = 4;
                        break init;
                    }
                }
                // power_guard_value is mapped only when present and non-empty: "high" to 0, "mid"
                // to 1, "low" to 2 and "na" to -1; otherwise info.powerGuardValue keeps its
                // previous value.
                if(!StringUtils.isEmpty(result.optString("power_guard_value")) ){
                    info.powerGuardValue = JsonUtils.turnString2Int(result,"power_guard_value",new String[]{"high","mid","low","na"} ,new int[]{0,1,2,-1} );
                }
                return rspMsg.faultNo;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The wait dialog is closed before the visibility check, so it does not stay open
                // when the result is otherwise ignored.
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
                if (!isVisible()||info==null) {
                    return;
                }
                if (result == 0) {
                    // The pairing explanation depends on device.btnVersion: 1 and 2-or-more pick
                    // different texts, and other values leave the text as laid out.
                    if (device.btnVersion == 1) {
                        pairModeText.setText(getStrings(R.string.setting_exp_camera_remote_ctrl_pair_1));
                    } else if (device.btnVersion >= 2) {
                        pairModeText.setText(getStrings(R.string.setting_exp_camera_remote_ctrl_pair_2));
                    }
                    initDisplay();
                } else {
                    finish();
                }
            }

            @Override
            protected void onPreExecute() {
                waitDialog = WaitingDialog.createGeneralDialog(getContext(), activity.getString(R.string.comm_loading));
                waitDialog.show(10);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent; mView is the root that every findViewById in
        // this class searches.
        mView = VViewInflate.inflate(R.layout.setting_fragment_device_advanced_layout, null);
        onInflateView(inflater, mView);
        initView();
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the subscriptions made in initListener from both the device service and the live
        // manager.
        devService.unRegister(this);
        AppLib.getInstance().liveMgr.unRegister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Sends the clip-region request through RemoteOptor and returns true only when the reply's
     * fault number is 0.
     */
    private boolean sendGetVideoClipRegion() {
        RspMsg rspMsg = RemoteOptor.synSendCtrlCmd(device, AbsApi.VIDEO_RECORD_GETCLIPREGION, null);
        return (rspMsg.faultNo == 0) ? true : false;
    }
    
    /**
     * Accepts a region only when each of px, py, width and height lies in 0 to 10000 inclusive;
     * for example a width of 10001 or a py of -1 rejects the whole region.
     */
    private boolean isVideoRegionDataOk(int px, int py, int width, int height) {
    	if(px < 0 || px > 10000 || py < 0 || py > 10000 || width < 0 || width > 10000 || height < 0 || height > 10000) {
    		return false;
    	}
    	return true;
    }

    /**
     * Handles the two message IDs registered in initListener and returns false for every message.
     * The region update is posted to the application's UI handler, so all view changes for it run
     * on that handler's thread.
     */
    @Override
    public boolean msgArrival(int msgID, Object msgData) {
        // This message closes and clears any open pairing countdown dialog.
        if (msgID == 262146) {
            if (countDownDlg != null) {
                countDownDlg.dismiss();
                countDownDlg = null;
            }
            
        } else if (msgID == 262151){
            VLog.v(TAG, "GlobalMsgID.DEVICE_VIDEO_REGION_GET_STATUS msgData = " + msgData.toString());
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    // The row is hidden first and shown again only when the payload is a
                    // JsonRspMsg whose region passes isVideoRegionDataOk; keys missing from the
                    // payload read as 0 and pass the check, while a rejected region hides the row
                    // and keeps the previous defaults.
                    videoRegionLayout.setVisibility(View.GONE);
                    if (msgData instanceof JsonRspMsg) {
                        JsonRspMsg rspMsg = (JsonRspMsg) msgData;
                        JSONObject result = rspMsg.jsonRstData;
                        int px = result.optInt("px");
                        int py = result.optInt("py");
                        int width = result.optInt("w");
                        int height = result.optInt("h");
                        if(isVideoRegionDataOk(px, py, width, height)) {
                            videoRegionDefaultPx = px;
                            videoRegionDefaultPy = py;
                            videoRegionDefaultWidth = width;
                            videoRegionDefaultHeight = height;
                            videoRegionLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
        return false;
    }

    /**
     * Sends the rear horizontal mirror state, either after the confirmation in onClick or directly
     * when the switch was turned off.
     */
    private void optRealHorizontalSwitch() {
        GeneralParam setParam = new GeneralParam();
        setParam.strParam.put("scam_horizontal_mirror", realHorizontalMirrorSwitch.isChecked() ? "on"
                : "off");
        forthwithSave(SAVE_REAL_HORIZONTAL_MIRROR, setParam);
    }

    /**
     * Sends the parking switch state as parking_mode_switch; on success forthwithSave updates
     * info.parkingMode and the rows that depend on it.
     */
    private void optParkingModeSwitch() {
        GeneralParam setParam = new GeneralParam();
        setParam.strParam.put("parking_mode_switch", parkingModeSwitch.isChecked() ? "on"
                : "off");
        forthwithSave(SAVE_PARKING_STATE, setParam);
    }

    /**
     * Returns true only for a device whose devType is 1.
     */
    @Override
    protected boolean shouldReconnectAp() {
        return device.devType == 1;
    }
}
