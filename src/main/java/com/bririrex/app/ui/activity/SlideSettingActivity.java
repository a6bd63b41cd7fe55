/*
 * Runs the app's settings screen. The main list binds its switches to the shared configuration
 * object and shows badges for the connected device, the alarm state and the copy progress. Tapping
 * an entry either opens a sub-settings fragment in fragmentContainer, which hides originalLayout,
 * or starts another activity. Alarm, device-manager and network callbacks refresh the screen, and
 * each one that touches views reaches the main thread first. onCreate must find the views and
 * register the listeners before initListener, updateAutoDisplay and initDisplay run. onResume
 * reloads the data, and onDestroy removes the registrations. The actionSwitch guard lets only one
 * fragment open until backActionInner clears it.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fennera.peksunny.R;
import com.hjq.permissions.XXPermissions;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.sync.ProcessConstant;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.callback.VoidAction;
import com.bririrex.app.sdk.utils.iovudp.IOVWifiUtils;
import com.bririrex.app.ui.activity.car.SettingActionActivity;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.SettingAppAdvancedFragment;
import com.bririrex.app.ui.fragment.SettingAppGeneralFragment;
import com.bririrex.app.ui.fragment.SettingAppLanguageFragment;
import com.bririrex.app.ui.fragment.SettingAppStorageFragment;
import com.bririrex.app.ui.fragment.SettingAppTrafficFragment;
import com.bririrex.app.ui.fragment.SettingStorageFileListFragment;
import com.bririrex.app.ui.third.nvt.NvtDevSettingActivity;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.PermissionUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.RequestPermissionBeforeDlg;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * Receives clicks, device connect and disconnect callbacks, and network switch callbacks. Coded
 * messages arrive through msgArrival, which handles only the codes registered in onCreate and
 * initListener.
 */
public class SlideSettingActivity extends SettingActionActivity implements OnClickListener, IDeviceStateListener, NetworkSwitchListener {
    private static final String TAG = "SlideSettingActivity";
    private ImageView storageAlarmImage;
    private ImageView devSettingAlarmImage;
    private ImageView trafficAlarmImage;
    private ImageView generalAlarmImage;
    private ImageView languageAlarmImage;
    private Switch autoBgDownSwitch, autoDownSwitch;
    private Switch playerDialSwitch;
    private View autoBgDownLayout;

    /**
     * cacheContainer may be null when the layout has no cache row, so initData and onCreate check
     * it before use.
     */
    private ViewGroup fragmentContainer, cacheContainer;

    private ActionBar actionBar = null;
    private AlarmService alarmMgr;
    private ConfigMgr configMgr;
    private TextView devConnText;
    private ImageView doubleDecIcon;
    /**
     * Assigned only in initDisplay, which runs once from onCreate, so later reconnections do not
     * replace it. initData, intoFileCopy, msgArrival and uptateRoundProgressBar all read this
     * captured device.
     */
    private Device device;
    private View originalLayout;
    private ImageView cloudDevIcon;
    private GestureDetector mGestureDetector;
    /**
     * Set to the fragment placed by switch2OtherFragment or intoFileCopy. backActionInner lets it
     * handle back first and sets it to null when the screen returns to the main list.
     */
    private AbsFragment curFragment;
    private RelativeLayout rlCopyToTfCard;
    private SeekBar trackSplitSeekBar;
    private TextView trackSplitText;
    private Switch saveFileSwitch;
    /**
     * Despite its name this is a TextView. It shows the copy counter as "success/total".
     */
    private TextView roundProgressBar;
    private boolean actionSwitch = false;// 防止多次响应动作跳转
    /**
     * Lets the copy-success toast show once per copy run. A progress message with a non-null
     * argument re-arms it, as msgArrival shows.
     */
    private boolean showFirstCopySuccessToast = true;
    private TextView cacheSizeTv;

    /**
     * Loads the switch states from configMgr.config and refreshes the device row. It then asks for
     * the remote storage statistics and the cache size off the main thread. onResume calls it, and
     * so does a successful login in msgArrival.
     */
    private void initData() {
        autoDownSwitch.setChecked(configMgr.config.isAutoDownFileOnWifi);
        autoBgDownSwitch.setChecked(configMgr.config.isAutoDownFileOnBgRun);
        playerDialSwitch.setChecked(configMgr.config.isShwoPlayerDial);
        saveFileSwitch.setChecked(configMgr.config.isSaveFileToAlbum);

        this.updateDevConnTextAndIcon();
        if (device != null && device.isConnected) {
            // The statistics query runs in doBackground. doPost checks the connection and external
            // storage again, because the device may have dropped while the query ran, and only
            // then shows the copy entry and its counter.
            new VTask<Void, Void>() {
                @Override
                protected Void doBackground(Void param) {
                    AppLib.getInstance().devMgr.getRemoteStorageStatis(device);
                    return null;
                }

                @Override
                protected void doPost(Void result) {
                    if (device != null && device.isConnected && device.isHasExtStorage()) {
                        rlCopyToTfCard.setVisibility(View.VISIBLE);
                        uptateRoundProgressBar();
                    } else {
                        rlCopyToTfCard.setVisibility(View.GONE);
                    }
                }
            };
        }
        if(cacheContainer != null) {
            // The cache size is computed in the background. onPostExecute returns early once the
            // activity is destroyed, so no views are updated on a finished screen.
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Long>() {
                @Override
                protected Long doInBackground(Object... params) {
                    Long size = AppLib.getInstance().phoneMgr.storeMgr.getCacheSize();
                    return size;
                }

                @Override
                protected void onPostExecute(Long size) {
                    if (isDestroy()) {
                        return;
                    }
                    cacheSizeTv.setText(FileUtils.showFileSize(size));
                }
            });
        }
    }

    /**
     * Hides the track-split row unconditionally. The offline-maps row shows only when the
     * GlobalConfig build check is false and the precision-map language check passes.
     */
    private void initDisplay() {
        findViewById(R.id.track_split_settting_layout).setVisibility(View.GONE);
        if (GlobalConfig.isVolvoVersion() || !LanguageSupportChecker.isSupportPrecisionMap(null)) {
            findViewById(R.id.offmaps_settting_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.offmaps_settting_layout).setVisibility(View.VISIBLE);
        }
        // This is the only assignment of the device field.
        device = AppLib.getInstance().devMgr.getCurConnectDev();
        if (device != null && device.isConnected&&device.isHasExtStorage()) {
            rlCopyToTfCard.setVisibility(View.VISIBLE);
            uptateRoundProgressBar();
        }else {
            rlCopyToTfCard.setVisibility(View.GONE);
        }

    }

    /**
     * Each switch writes its checked state into the shared config object and persists it at once
     * through configDao.update. Click listeners are used, so the setChecked calls in initData
     * never write back to storage.
     */
    private void initListener() {
        saveFileSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configMgr.config.isSaveFileToAlbum = saveFileSwitch.isChecked();
                configMgr.configDao.update(configMgr.config);
            }
        });
        autoDownSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configMgr.config.isAutoDownFileOnWifi = autoDownSwitch.isChecked();
                configMgr.configDao.update(configMgr.config);
                // Runs again after each toggle, so the background-download row appears or
                // disappears with the Wi-Fi download switch.
                updateAutoDisplay();
                // Broadcasts the new value under a fixed message code. The Wi-Fi, background and
                // dial switches each use their own code, and the album switch sends none.
                configMgr.notifyMessage(393473, configMgr.config.isAutoDownFileOnWifi);
            }
        });
        autoBgDownSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configMgr.config.isAutoDownFileOnBgRun = autoBgDownSwitch.isChecked();
                configMgr.configDao.update(configMgr.config);
                configMgr.notifyMessage(393474, configMgr.config.isAutoDownFileOnBgRun);
            }
        });
        playerDialSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configMgr.config.isShwoPlayerDial = playerDialSwitch.isChecked();
                configMgr.configDao.update(configMgr.config);
                configMgr.notifyMessage(393475, configMgr.config.isShwoPlayerDial);
            }
        });

        trackSplitSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are saved. Progress that code sets does not reach
                // trackMgr.
                if (fromUser) {
                    // The split time grows in 30-second steps starting at 30, so it is never zero.
                    // For example, progress 0 gives 30s and progress 3 gives (3+1)*30 = 120s.
                    int time = (progress + 1) * 30;
                    trackSplitText.setText(time + "s");
                    AppLib.getInstance().trackMgr.setTrackSplitTime(time);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Registers for the code that msgArrival uses to start a reconnection. The other device
        // and alarm codes are registered in onCreate.
        AppLib.getInstance().devMgr.register(143426, this);
    }

    /**
     * Sets the text and skips a null view. If setText throws ArrayIndexOutOfBoundsException, the
     * exception is logged and the view is switched to end ellipsizing instead of crashing the
     * screen.
     */
    private void initTextViewEllipsise(final TextView textView, final String text) {
        try {
            if (textView != null) {
                textView.setText(text);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            VLog.e(TAG, e.toString());
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * Runs its checks in order: connected, logged in as legal, and, when
     * DeviceConnectUtils.unsupportedHandlerWIFIApi() is true, a known and valid current Wi-Fi that
     * belongs to this camera. The first failure shows a toast or the Wi-Fi settings dialog and
     * returns. Otherwise it activates the network and lets the callback decide where to go.
     */
    private void intoDevSettingView() {
        final Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (dev == null || !dev.isConnected) {
            VToast.makeShort(R.string.comm_msg_device_connect);
            return;
        }
        if (!dev.isLegal) {
            VToast.makeLong(R.string.device_msg_login_illegal);
            return;
        }
        // The three Wi-Fi checks apply only on this branch. On the other branch the password
        // callback is reached without them.
        if (DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
            WifiHandler.VWifi wifiInfo = netMgr.wifiHandler.getCurrentConnectWifiInfo();
            if (wifiInfo == null) {
                VLog.v(TAG, "没有找到当前连接的wifi info");
                DialogUitls.showSettingWiFiDialog(this);
                return;
            }
            if (!WifiHandler.checkWifiInfoValidate(wifiInfo)) {
                VLog.v(TAG, "不支持连接这个设备 wifiInfo:" + wifiInfo);
                DialogUitls.showSettingWiFiDialog(this);
                return;
            }
            if (!netMgr.isCameraWifiConnected(dev)) {
                VLog.v(TAG, "当前连接的设备不是" + dev.deviceName);
                DialogUitls.showSettingWiFiDialog(this);
                return;
            }
        }

        DlgCallBack passwdValidateCallback = new DlgCallBack() {

            @Override
            public void isCancel() {

            }

            @Override
            public boolean numCallBack(Object from, boolean isConfirm) {
                int errCode = (int) from;
                VLog.i(TAG, "errCode = " + errCode);
                if (errCode == 0) {
                    Intent intent = new Intent(getContext(), DeviceSettingActivity.class);
                    if (dev.devApiType == 1) {
                        intent = new Intent(getContext(), NvtDevSettingActivity.class);
                    }
                    intent.putExtra("extra_uuid", dev.devUuid);
                    intent.putExtra("extra_bssid", dev.bssid);
                    VLog.v(TAG, "intoDevSettingView ,device uuid : " + dev.devUuid + "  bssid:" + dev.bssid);
                    startActivity(intent);
                } else {
                    // 密码校验失败时进入密码输入界面
                    if (errCode == 65794) {
                        // Only code 65794 opens the password screen, with key_into_view 3 and
                        // SINGLE_TOP. The connection-failed toast below still shows for this code,
                        // as it does for every other non-zero code.
                        Intent intent = new Intent(getContext(), PwdInputActivity.class);
                        intent.putExtra("extra_uuid", dev.devUuid);
                        intent.putExtra("extra_bssid", dev.bssid);
                        intent.putExtra("key_into_view", 3);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                    VToast.makeShort(R.string.device_network_conncet_failed);
                }
                return true;
            }
        };

        NetworkUtils.doNetworkActivate(this, dev, passwdValidateCallback, true);
    }

    /**
     * Status 1 is the value that shows the progress counter and blocks the file list. When the
     * cached status is not 1, the list opens at once. When it is 1, the status is refreshed from
     * the device on a worker thread first, then checked again.
     */
    private void intoFileCopy() {
        if (device == null || !device.isConnected) {
            VToast.makeShort(R.string.comm_msg_device_connect);
            return;
        }
        if (device.resStatis.status != 1) {
            curFragment = new SettingStorageFileListFragment();
            ((SettingStorageFileListFragment) curFragment).setParameters(device);
            switch2OtherFragment(curFragment);
        } 
        else {
            new VTask<Void, Integer>() {
                @Override
                protected Integer doBackground(Void param) {
                    // Sends GET_COPYFILE_STATUS and waits for it. doPost then reads
                    // device.resStatis again, expecting the command to have updated it.
                    RemoteOptor.synSendCtrlCmd(device, AbsApi.GET_COPYFILE_STATUS, null);
                    return null;
                }

                @Override
                protected void doPost(Integer result) {
                    uptateRoundProgressBar();
                    // If the refreshed status is still 1, a copy-in-progress toast shows instead
                    // of the list.
                    if(device.resStatis.status != 1){
                        curFragment = new SettingStorageFileListFragment();
                        ((SettingStorageFileListFragment) curFragment).setParameters(device);
                        switch2OtherFragment(curFragment);
                    }else {
                        VToast.makeLong(R.string.storage_file_space_tf_copying);
                    }
                }
            };
        }
    }

    /**
     * The dial row shows when GPS is supported and the GlobalConfig build check is false.
     * Otherwise VerConstant.isSuporSR decides. For example, with IS_SUPPORT_GPS false, visibility
     * depends on isSuporSR alone.
     */
    private void isShowDial() {
        boolean playerShowControl = GlobalConfig.IS_SUPPORT_GPS && !GlobalConfig.isVolvoVersion();
        if (!playerShowControl) {
            playerShowControl = VerConstant.isSuporSR(null);
        }
        findViewById(R.id.player_dial_settting_layout).setVisibility(playerShowControl ? View.VISIBLE : View.GONE);
    }

    private void updateAutoDisplay() {
        // The background row shows only when both the process flag and the Wi-Fi switch are on.
        // Turning the Wi-Fi switch off hides the row but leaves the stored background flag
        // unchanged.
        boolean autodown2BgDisplay = ProcessConstant.IS_ENABLE_BG_DOWN && autoDownSwitch.isChecked();
        autoBgDownLayout.setVisibility(autodown2BgDisplay ? View.VISIBLE : View.GONE);

    }

    // 当前已连接设备的名字、图标及拷贝进度显示
    private void updateDevConnTextAndIcon() {
        // Reads the current device from devMgr each time, not from the captured field, so the row
        // follows reconnections that field misses.
        Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        if (dev != null && dev.isConnected) {
            // Devices whose SSID matches the IOV prefix show their third-party SSID. All others
            // show their own SSID, in both cases through VerConstant.getShowWifiName.
            if (IOVWifiUtils.isSsidStartsWithIOV(dev)) {
                initTextViewEllipsise(devConnText, VerConstant.getShowWifiName(dev.thirdDeviceSsid, dev));
            } else {
                initTextViewEllipsise(devConnText, VerConstant.getShowWifiName(dev.ssid, dev));
            }
            if (dev.isAssociated()) {
                doubleDecIcon.setVisibility(View.VISIBLE);
            } else {
                doubleDecIcon.setVisibility(View.GONE);
            }
            // Type 0 hides the cloud icon. Types 2, 3 and 4 set the 2G, 3G or 4G image. Any other
            // non-zero type shows the icon with the image it already had.
            if (dev.capacity.networkType != 0) {
                cloudDevIcon.setVisibility(View.VISIBLE);
                if (dev.capacity.networkType == 2) {
                    cloudDevIcon.setImageResource(R.drawable.device_list_network_type_2g_img);
                } else if (dev.capacity.networkType == 3) {
                    cloudDevIcon.setImageResource(R.drawable.device_list_network_3g_img);
                } else if (dev.capacity.networkType == 4) {
                    cloudDevIcon.setImageResource(R.drawable.device_list_network_4g_img);
                }
            } else {
                cloudDevIcon.setVisibility(View.GONE);
            }

        } else {
            initTextViewEllipsise(devConnText, getString(R.string.comm_other_not_connected));
            doubleDecIcon.setVisibility(View.GONE);
            cloudDevIcon.setVisibility(View.GONE);
        }



        // The copy row follows the same rule as initDisplay. With status 1, the counter shows
        // success/total: for example, 3 of 10 files copied reads "3/10". For any other status, the
        // counter is hidden.
        if (dev != null && dev.isConnected && dev.isHasExtStorage()) {
            rlCopyToTfCard.setVisibility(View.VISIBLE);
            roundProgressBar.setVisibility(dev.resStatis.status == 1 ? View.VISIBLE : View.GONE);
            if (dev.resStatis.status == 1) {
                String number = dev.resStatis.success_num + "/" + dev.resStatis.total_num;
                roundProgressBar.setText(number);
            }
        } else {
            rlCopyToTfCard.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles only visibility, and its callers set the text. It reads the captured device field
     * without a null check, and each caller here checks device for null first.
     */
    private void uptateRoundProgressBar() {
        if (device.resStatis.status == 1) {
            roundProgressBar.setVisibility(View.VISIBLE);
        }else {
            roundProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void backAction() {
        backActionInner(false);
    }

    @Override
    public void backActionInner(boolean skipFragmentBack) {
        try {
            if (fragmentContainer.getVisibility() == View.VISIBLE) {
            	FragmentManager manager = getSupportFragmentManager();
                int stackcount = manager.getBackStackEntryCount();
                if (!skipFragmentBack && curFragment != null && curFragment.onBack()) {
                    return;
                }
                if (stackcount > 1) {
                    manager.popBackStack();
                } else {
                	curFragment = null;
                	// Sets curFragment to null first, so a later back press on the main list does
                	// not call onBack on the closed fragment.
                	originalLayout.setAnimation(AnimationUtils.loadAnimation(this, getCloseEnter()));
                    originalLayout.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(this, getCloseExit());
                    anim.setAnimationListener(new AbsFragment.FragmentCloseExitAnimListener(manager, fragmentContainer));
                    fragmentContainer.setAnimation(anim);
                    
                    // The title TextView is found inside the action bar's custom view by
                    // androidx.media.R.id.title. A missing view throws, and the catch below only
                    // logs it.
                    TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(androidx.media.R.id.title);
                    titleTextView.setText(getString(R.string.activity_title_setting));
                    updateAlarmStatus();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        // Clears the guard so switch2OtherFragment works again. It is skipped when the fragment
        // consumes back at the early return, so the guard stays set in that case.
        actionSwitch = false;
    }

    @Override
    public void connected(final Device device) {
        // Posts the refresh through runOnUiThread, so the view updates run on the main thread
        // whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SlideSettingActivity.this.updateDevConnTextAndIcon();
            }
        });
    }

    @Override
    public void disconnected(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SlideSettingActivity.this.updateDevConnTextAndIcon();
            }
        });
    }

    @Override
    public boolean msgArrival(int what, Object arg0) {
    	switch (what) {
    	case 327936:
    	case 328192: // 告警状态变化
    		VApplication.getApplication().globalUiHanlder.post(new Runnable() {
    			@Override
    			public void run() {
    				updateAlarmStatus();
    			}
    		});
    		break;
    	case 262657:
    	    // Runs network activation again for the captured device. Callback state 0 reloads the
    	    // whole screen through initData, and the callback's return value is always false.
    	    NetworkUtils.doNetworkActivate(this, device, new DlgCallBack() {

                @Override
                public void isCancel() {
                }

                @Override
                public boolean numCallBack(Object from, boolean isConfirm) {
                    int state = (int) from;
                    VLog.v(TAG, "ConfirmCallBack.numCallBack " + Integer.toHexString(state) + " " + isConfirm);
                    if(state == 0) {//登录设备成功
                        initData();
                    }
                    return false;
                }
            }, false, true);
    		break;
    	case 143426:
    	    VLog.v(TAG, "DEVICE_WIFI_CONNECTED " + AppLib.getInstance().devMgr.getCurConnectDev());
    	    // Reconnection starts only when no device is current now. It uses the stored device
    	    // and its loginLevel on a worker thread, so it starts only when the device field is non-null.
    	    if(AppLib.getInstance().devMgr.getCurConnectDev() == null && device != null) {
                // The reconnection runs on a named VRunnable thread so that connectToDev does not
                // block the thread delivering the message.
                new VRunnable("devMgr_connectToDev") {
                    @Override
                    public void vrun() {
                        AppLib.getInstance().devMgr.connectToDev(device, device.loginLevel, false);
                    }
                }.start();
    	    }
    	    break;
    	case 327953: // 隐藏拷贝到TF卡入口
    		// Hides the copy entry on the UI thread whatever the current copy status is.
    		runOnUi(new Runnable() {
				
				@Override
				public void run() {
					rlCopyToTfCard.setVisibility(View.GONE);
				}
			});
    		break;
    	case 2097154: // 拷贝到TF卡进度更新
    		runOnUi(new Runnable() {

				@Override
				public void run(){
						// Returns early when no device was captured, since the counter reads
						// device.resStatis.
						if (device == null) {
							return;
						}
						uptateRoundProgressBar();
						String number = device.resStatis.success_num + "/" + device.resStatis.total_num;
						roundProgressBar.setText(number);
						// A non-null argument re-arms the toast. A null argument with status 0
						// shows the success toast once, then stays silent until the next non-null
						// message. For example, the sequence non-null, null with status 0, null
						// with status 0 gives exactly one toast.
						if(arg0 != null){
							showFirstCopySuccessToast = true;
						}else {
							if(device.resStatis.status == 0&& showFirstCopySuccessToast){
								showFirstCopySuccessToast = false;
								VToast.makeLong(R.string.storage_file_space_tf_success);
							}
						}
				}
			});

    		break;
		}
    	return false;
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    public void onCameraWifiConnected(Device device) {
    }

    /**
     * Marks the current device as disconnected before the refresh, so updateDevConnTextAndIcon
     * shows "not connected" instead of the stale state.
     */
    @Override
    public void onCameraWifiDisconnected(boolean closePowerOrWifi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Device curConnectDev = AppLib.getInstance().devMgr.getCurConnectDev();
                if (curConnectDev != null) curConnectDev.isConnected = false;
                updateDevConnTextAndIcon();
            }
        });
    }

    @Override
    public void onInternetConnected(WifiHandler wifiHandler) {
    }

    /**
     * The storage and camera entries pass through a permission gate. If the permissions are
     * already granted or the publish flag is set, the action runs at once; otherwise an
     * explanatory dialog of type 1 or 2 runs it afterwards. The action itself requests the
     * permissions, then opens the storage fragment or the device settings.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.storage_settting_layout://存储
                // Creating the storage directory comes before the fragment opens, because the
                // fragment is switched to only from the callback of requestPermissionAndCreateDir.
                VoidAction voidAction = () -> AppLib.getInstance().phoneMgr.storeMgr.requestPermissionAndCreateDir(this, () -> switch2OtherFragment(new SettingAppStorageFragment()));
                if (XXPermissions.isGranted(this, StorageMgr.permissions) || GlobalConfig.isGooglePublish) {
                    voidAction.invoke();
                }else {
                    RequestPermissionBeforeDlg.showPermissionDialog(this, 1, voidAction);
                }
                break;
            case R.id.traffic_settting_layout://流量
                this.switch2OtherFragment(new SettingAppTrafficFragment());
                break;
            case R.id.camera_settting_layout:
                VoidAction voidAction1 = () -> PermissionUtils.requestLocationPermission(this, () -> intoDevSettingView());
                if (XXPermissions.isGranted(this, PermissionUtils.locationPermissions) || GlobalConfig.isGooglePublish) {
                    voidAction1.invoke();
                }else {
                    RequestPermissionBeforeDlg.showPermissionDialog(this, 2, voidAction1);
                }
                break;
            case R.id.language_settting_layout://语言设置
                this.switch2OtherFragment(new SettingAppLanguageFragment());
                break;
            case R.id.general_settting_layout://常规设置
                this.switch2OtherFragment(new SettingAppGeneralFragment());
                break;
            case R.id.app_advanced_settting_layout://应用高级功能
                this.switch2OtherFragment(new SettingAppAdvancedFragment());
                break;
            case R.id.offmaps_settting_layout://离线地图
                // Starts the internet connect task before opening the offline map screen. The map
                // flag chooses which activity opens, and CLEAR_TOP reuses an existing instance in
                // the task.
                netMgr.startInternetConnectTask(null);
                Intent intent;
                if(GlobalConfig.IS_GOOGLE_MAP) {
                    intent = new Intent(this, GoogleMapOfflineActivity.class);
                }else {
                    intent = new Intent(this, MapOfflineActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.clear_cache_ly :
                InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(this, getString(R.string.clear_cache_confirm));
                // On confirm, the dialog closes, a waiting dialog shows in onPreExecute, and the
                // cache is cleared on a worker thread. The result is always 0, so the label shows
                // the formatted size of zero bytes.
                dlg.setConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();

                        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Long>() {
                            @Override
                            protected Long doInBackground(Object... params) {
                                AppLib.getInstance().phoneMgr.storeMgr.clearCache();
                                Long size = 0L;
                                return size;
                            }

                            @Override
                            protected void onPreExecute() {
                                WaitingDialog.createGeneralDialog(SlideSettingActivity.this.getContext(), getString(R.string.comm_waiting)).show();
                            }

                            @Override
                            protected void onPostExecute(Long size) {
                                if (isDestroy()) {
                                    return;
                                }
                                // Returns before closing the waiting dialog when the activity is
                                // already destroyed.
                                WaitingDialog.dismissGeneralDialog();
                                cacheSizeTv.setText(FileUtils.showFileSize(size));
                            }
                        });
                    }
                });
                // Lets the back key close the confirm dialog.
                dlg.isBackCancel = true;
                dlg.show();
                break;
            case R.id.setting_storage_layout_two:
                intoFileCopy();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any manager is stored or any listener registered. onDestroy detects this
        // case from alarmMgr being null.
        if (super.checkInitStatus()) {
            return;
        }

        alarmMgr = AppLib.getInstance().alarmMgr;
        configMgr = AppLib.getInstance().configMgr;
        setContentView(R.layout.mine_setting_fragment_layout);
        setGestureEnable(true);
        // 获取ActionBar对象
        actionBar = getSupportActionBar();
        goneActionBarIcon(false, true);

        setActionBarTitle(getString(R.string.activity_title_setting));

        fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
        originalLayout = findViewById(R.id.original_container_layout);

        devSettingAlarmImage = (ImageView) findViewById(R.id.dev_setting_warn_img);
        storageAlarmImage = (ImageView) findViewById(R.id.storage_alarm_img);
        trafficAlarmImage = (ImageView) findViewById(R.id.trafice_alarm_img);
        generalAlarmImage = (ImageView) findViewById(R.id.general_alarm_img);
        languageAlarmImage = (ImageView) findViewById(R.id.language_alarm_img);

        autoDownSwitch = (Switch) findViewById(R.id.autodown_onwifi_switch);
        autoBgDownSwitch = (Switch) findViewById(R.id.autodown_onbg_switch);
        autoBgDownLayout = findViewById(R.id.autodown_onbg_settting_layout);

        playerDialSwitch = (Switch) findViewById(R.id.player_dial_switch);

        doubleDecIcon = (ImageView) findViewById(R.id.double_device_icon);
        cloudDevIcon = (ImageView) findViewById(R.id.cloud_device_icon);

        saveFileSwitch = (Switch) findViewById(R.id.switch_save_file);
        findViewById(R.id.offmaps_settting_layout).setOnClickListener(this);
        findViewById(R.id.camera_settting_layout).setOnClickListener(this);
        findViewById(R.id.traffic_settting_layout).setOnClickListener(this);
        findViewById(R.id.storage_settting_layout).setOnClickListener(this);
        findViewById(R.id.language_settting_layout).setOnClickListener(this);
        findViewById(R.id.general_settting_layout).setOnClickListener(this);
        findViewById(R.id.app_advanced_settting_layout).setOnClickListener(this);
        
        cacheContainer = (ViewGroup) findViewById(R.id.clear_cache_ly);
        if(cacheContainer != null) {
            cacheContainer.setOnClickListener(this);
        }
        cacheSizeTv = ((TextView) findViewById(R.id.cache_size_text));

        rlCopyToTfCard = (RelativeLayout) findViewById(R.id.setting_storage_layout_two);
        rlCopyToTfCard.setOnClickListener(this);
        devConnText = (TextView) findViewById(R.id.camera_conn_text);
        // Alarm codes are registered with alarmMgr, and copy-progress and login codes with devMgr.
        // All of them route to msgArrival and are removed in onDestroy.
        alarmMgr.register(327936, this);
        alarmMgr.register(328192, this);
        alarmMgr.register(327953, this);
        AppLib.getInstance().devMgr.register(2097154, this);
        AppLib.getInstance().devMgr.register(262657, this);
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);
        netMgr.registerNetworkSwitchListener(this);
        // Needs the alarm badge images found above and alarmMgr set, so it has to stay after both.
        updateAlarmStatus();

        trackSplitText = (TextView) findViewById(R.id.track_split_text);
        trackSplitSeekBar = (SeekBar) findViewById(R.id.track_split_seekbar);

        roundProgressBar = (TextView) findViewById(R.id.round_progress);
        this.isShowDial();

        // Must run after the switches, seek bar and copy views are found. updateAutoDisplay and
        // initDisplay then read the switch state and the copy-row views.
        this.initListener();
        this.updateAutoDisplay();
        this.initDisplay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returns before alarmMgr is set and before any registration when init was
        // unfinished; netMgr and the engine's managers may then be null too.
        if (alarmMgr == null) {
            return;
        }
        // Each manager unregisters this activity, which removes every code registered in onCreate
        // and initListener as well as the state and network listeners.
        alarmMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegister(this);
        AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
        netMgr.unRegisterNetworkSwitchListener(this);
    }
    
    @Override
    public boolean onHorizentalSlide(boolean leftOrRight, int variationAbs) {
    	// A slide with leftOrRight true acts as back and consumes the gesture. The other direction
    	// is left to the caller.
    	if(leftOrRight) {
            backAction();
            return true;
    	}
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button skips the fragment's onBack hook and goes straight to
                // popping or closing.
                backActionInner(true);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the switches, device row and cache size each time the screen returns, for
        // example after coming back from device settings.
        this.initData();
        updateAlarmStatus();
    }

    public void switch2OtherFragment(AbsFragment fragment) {
        // The guard stays set from the first switch until backActionInner clears it, so a second
        // tap, or a fragment opening another fragment through here, is ignored meanwhile.
        if (actionSwitch) {
            return;
        }
        actionSwitch = true;

    	FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        curFragment = fragment;
        // Adding to the back stack lets backActionInner count entries and pop one at a time.
        // commitAllowingStateLoss permits the commit even after state has been saved.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        // Only the first fragment animates the container in and the main list out. Later
        // replacements swap inside the visible container without animating.
        if (fragmentContainer.getVisibility() != View.VISIBLE) {
        	fragmentContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.window_horizontal_open_enter));
            fragmentContainer.setVisibility(View.VISIBLE);
        	originalLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.window_horizontal_open_exit));
            originalLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only the app-storage and device-storage badges are toggled here, each by whether alarmMgr
     * holds a warning for its mode key.
     */
    public void updateAlarmStatus() {
        if (alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_APP_STORAGE)) {
            storageAlarmImage.setVisibility(View.VISIBLE);
        } else {
            storageAlarmImage.setVisibility(View.GONE);
        }

        if (alarmMgr.isContainWarnWithModeKey(AlarmService.MODE_KEY_DEV_STORAGE)) {
            devSettingAlarmImage.setVisibility(View.VISIBLE);
        } else {
            devSettingAlarmImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
