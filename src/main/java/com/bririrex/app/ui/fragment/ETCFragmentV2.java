/*
 * Shows the ETC screen for the currently connected device: four entries open detail activities,
 * and one switch controls voice announcements. On creation it inflates the layout, wires the
 * clicks, takes the device and its ETC info from AppLib's device manager, builds a waiting dialog
 * and fetches the announcement setting in the background. Each successful fetch passes through
 * isDismiss, which counts toward closing the dialog. Toggling the switch sends the new sound value
 * to the device, then either stores it in mETCInfo or restores the switch from the stored value.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.ETCOBUInformationActivity;
import com.bririrex.app.ui.activity.ETCOBUStatusActivity;
import com.bririrex.app.ui.activity.ETCTradeRecordListActivity;
import com.bririrex.app.ui.activity.ETCTransactionFailureActivity;
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * ETC Fragment
 */
public class ETCFragmentV2 extends AbsTabFragment implements View.OnClickListener {

    private static final String TAG = "SlideETCFragment";
    private View rootView;
    private Switch switchVoiceAnnouncements;
    private WaittingCancelDlg fetchDataDlg;
    /**
     * Successful fetches so far; the dialog closes once this reaches 3, and its dismiss shows a
     * network-error toast if fewer than 3 were counted.
     */
    private int fetchCount = 0;
    public Device device;
    private DeviceService devService;
    private ETCInfo mETCInfo;
    @Override
    protected boolean shouldReconnectAp() {
        // AP reconnection is wanted only when a device is connected and its devType is 1.
        return device!=null&&device.devType == 1;
    }

    @Override
    public void tabFragmentAppear(boolean isVisibleToUser) {
    }

    private void fetchVoiceAnnouncements() {
        // The device request runs in doInBackground and the switch is updated in onPostExecute; a
        // faultNo of 0 counts as success.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                RspMsg getEtcSound = devService.getEtcSound(device);
                return getEtcSound.faultNo==0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure nothing happens here, so the fetch count does not advance and the
                // waiting dialog stays open.
                if (result) {
                    isDismiss();
                    // The switch state comes from mETCInfo, the ETC info object taken from the
                    // device in initData.
                    refreshVoiceAnnouncementsView();
                }

            };
        });
    }

    private void initView(View view) {
        view.findViewById(R.id.liv_obu_system_information).setOnClickListener(this);
        view.findViewById(R.id.liv_obu_issue_status).setOnClickListener(this);
        view.findViewById(R.id.liv_transaction_failure).setOnClickListener(this);
        view.findViewById(R.id.liv_transaction_record).setOnClickListener(this);

        switchVoiceAnnouncements = (Switch) view.findViewById(R.id.switch_etc_voice_announcements);
        switchVoiceAnnouncements.setOnClickListener(this);
    }

    private void isDismiss() {
        fetchCount++;
        // The threshold of 3 matches the check in the dialog's dismiss override, so reaching it
        // closes the dialog without the error toast.
        if (fetchCount >= 3)
        {
            fetchDataDlg.dismiss();
        }
    }

    private void refreshVoiceAnnouncementsView() {
        // ETCUtils maps the stored sound value to an on/off state for the switch.
        boolean broastcastToggle = ETCUtils.getBroastcastToggle(mETCInfo.getSound());
        switchVoiceAnnouncements.setChecked(broastcastToggle);
    }

    private void setVoiceAnnouncements(){
        // The click has already flipped the switch, so each rejected case flips it back. This case
        // covers a device bound by no account that is also not a V200 device.
        if (!device.isBinded()&&!device.isOtherBinded() && !VerConstant.isV200Device(device)) {// 未绑定
			// 不能设置，切换开关状态
			VToast.makeShort(R.string.device_setting_no_main_user_tip_text);
			switchVoiceAnnouncements.setChecked(!switchVoiceAnnouncements
					.isChecked());
			return;
		}
		// Bound by another account: the change is refused and the switch is restored the same way.
		if (device.isOtherBinded()) {// 绑定了但不是主账户，不放开设置
			VToast.makeShort(R.string.device_setting_not_main_user_tip_text);
			switchVoiceAnnouncements.setChecked(!switchVoiceAnnouncements
					.isChecked());
			return;
		}
		
        // Checked maps to 0 and unchecked to 1; for example, turning the switch on sends sound 0.
        // The value is final so the task's methods can capture it.
        final int sound=(switchVoiceAnnouncements.isChecked()?0:1);
        new VTask<Object,Boolean>(){

            @Override
            protected Boolean doBackground(Object aparam) {
                RspMsg setEtcSound = devService.setEtcSound(device,sound);
                return setEtcSound.faultNo==0;
            }

            @Override
            protected void doPost(Boolean result) {
                if(result){
                    // On success the stored value is updated, so later refreshes and failure
                    // restores agree with the device.
                    mETCInfo.setSound(sound);
                    refreshVoiceAnnouncementsView();
                }else{
                    // On failure the switch is reset from the last stored sound, undoing the
                    // user's toggle.
                    switchVoiceAnnouncements.setChecked(ETCUtils.getBroastcastToggle(mETCInfo.getSound()));
                }
            }
        };

    }

    @Override
    public String getTitle() {
        return getStrings(R.string.activity_title_etc);
    }

    public void initData() {
        devService = AppLib.getInstance().devMgr;
        device = AppLib.getInstance().devMgr.getCurConnectDev();
        // With no connected device, mETCInfo and fetchDataDlg stay unset and no fetch starts;
        // onClick checks device for this reason.
        if (device==null) {
            return;
        }
        mETCInfo =device.mETCInfo;
        // Cancelling the waiting dialog closes the screen, and dismissing it before three
        // successful fetches shows a network-error toast.
        fetchDataDlg = new WaittingCancelDlg(getActivity(),getString(R.string.comm_con_waiting)) {
            @Override
            public void dismiss() {
                super.dismiss();
                if (fetchCount<3) {
                    VToast.makeShort(ETCFragmentV2.this.getString(R.string.network_error));
                }
            }

            @Override
            public void onCancel() {
                ETCFragmentV2.this.finish();
            }
        };
        fetchDataDlg.isBackCancel = false;
        fetchVoiceAnnouncements();
    }

    @Override
    public void onClick(View view) {
        // Every entry needs the device, so clicks without one only show a toast.
        if(device==null){
            VToast.makeLong(getString(R.string.camera_remote_control_unlink_text));
            return ;
        }
        switch (view.getId()) {
            case R.id.liv_obu_system_information://obu系统信息
                Intent intent = new Intent(getActivity(), ETCOBUInformationActivity.class);
                // The detail activities all receive the device's uuid and bssid under the
                // extra_uuid and extra_bssid keys.
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                activity.startActivity(intent);
                break;
            case R.id.liv_obu_issue_status://obu发行状态
                Intent intent1 = new Intent(getActivity(), ETCOBUStatusActivity.class);
                intent1.putExtra("extra_uuid", device.devUuid);
                intent1.putExtra("extra_bssid", device.bssid);
                activity.startActivity(intent1);
                break;
            case R.id.liv_transaction_failure://交易失败
                // The failure screen opens only after the user confirms this tip dialog, which has
                // no cancel button.
                final InfoSimpleDlg dlg= DialogUitls.createConfirmDlg(activity, getStrings(R.string.etc_v2_transaction_failure_tips));
                dlg.setConfirmBtnText(getStrings(R.string.sim_first_acitvate_user_know));
                dlg.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        Intent intent2 = new Intent(getActivity(), ETCTransactionFailureActivity.class);
                        intent2.putExtra("extra_uuid", device.devUuid);
                        intent2.putExtra("extra_bssid", device.bssid);
                        activity.startActivity(intent2);
                    }
                });
                dlg.setCancelVisible(false);
                dlg.show();
                break;
            case R.id.liv_transaction_record://交易记录
                Intent intent3 = new Intent(getActivity(), ETCTradeRecordListActivity.class);
                intent3.putExtra("extra_uuid", device.devUuid);
                intent3.putExtra("extra_bssid", device.bssid);
                activity.startActivity(intent3);
                break;
            case R.id.switch_etc_voice_announcements://语音播报

                setVoiceAnnouncements();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = VViewInflate.inflate(R.layout.fragment_etc_v2, null);
        // initView must run before initData, because the fetch started there writes to the switch
        // when it completes.
        initView(rootView);
        initData();
        return rootView;
    }

}
