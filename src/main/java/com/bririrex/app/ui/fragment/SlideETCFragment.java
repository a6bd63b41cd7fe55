/*
 * Shows the ETC data of the currently connected device: the tamper state, the card information and
 * the voice-announcement switch. It also links to the OBU, card and transaction-record screens.
 * `initData` starts three background fetches. Each success adds to `fetchCount` through
 * `isDismiss` and redraws its row from `mETCInfo`. The waiting dialog is dismissed at three
 * successes, and any dismissal with fewer shows a network error toast. Toggling the voice switch
 * checks the binding state first, then writes the new value in the background. With no connected
 * device `initData` stops early, and every click shows a not-connected toast.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.ETCCarInformationActivity;
import com.bririrex.app.ui.activity.ETCOBUActivity;
import com.bririrex.app.ui.activity.ETCTransactionRecordActivity;
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.LayoutItemView;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;
import com.bririrex.app.ui.widget.switcher.Switch;

public class SlideETCFragment extends AbsTabFragment implements View.OnClickListener {
    private static final String TAG                   = "SlideETCActivity";
    private View                rootView;
    private ActionBar           actionBar;
    private FrameLayout         fragmentArea;
    private LinearLayout        tableList;
    private LayoutItemView      livOBUSystemInformation;
    private LayoutItemView      livCardInformation;
    private LayoutItemView      livTamper;
    private LayoutItemView      livTransactionRecord;
    private Switch              switchVoiceAnnouncements;

    public Device               device;
    private DeviceService       devService;
    /**
     * Counts successful fetches out of the three started in `initData`; 3 means all data arrived.
     */
    private int                 fetchCount            = 0;
    private boolean             actionSwitch;
    private WaittingCancelDlg   fetchDataDlg;
    /**
     * The same `ETCInfo` object as `device.mETCInfo`; the refresh methods read it after a fetch
     * succeeds.
     */
    private ETCInfo             mETCInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = VViewInflate.inflate(R.layout.activity_etc, null);

        // Views are bound before `initData` because the fetch callbacks write into them.
        this.initView(rootView);
        this.initData();
        return rootView;
    }

    private void initView(View view) {
        fragmentArea = (FrameLayout) view.findViewById(R.id.fl_fragment_area);
        tableList = (LinearLayout) view.findViewById(R.id.ll_table_list);
        livOBUSystemInformation = (LayoutItemView) view.findViewById(R.id.liv_obu_system_information);
        livTamper = (LayoutItemView) view.findViewById(R.id.liv_tamper);
        livCardInformation = (LayoutItemView) view.findViewById(R.id.liv_card_information);
        livTransactionRecord = (LayoutItemView) view.findViewById(R.id.liv_transaction_record);
        switchVoiceAnnouncements = (Switch) view.findViewById(R.id.switch_etc_voice_announcements);

        livOBUSystemInformation.setOnClickListener(this);
        livTamper.setOnClickListener(this);
        livCardInformation.setOnClickListener(this);
        livTransactionRecord.setOnClickListener(this);
        switchVoiceAnnouncements.setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    public void initData() {
        devService = AppLib.getInstance().devMgr;
        device = AppLib.getInstance().devMgr.getCurConnectDev();
        // With no connected device nothing is fetched, and `fetchDataDlg` and `mETCInfo` stay
        // null.
        if (null == device) {
            return;
        }
        mETCInfo = device.mETCInfo;
        fetchDataDlg = new WaittingCancelDlg(getActivity(),getString(R.string.comm_con_waiting)) {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void dismiss() {
                super.dismiss();
                // 三项数据未全部获取成功
                if(fetchCount < 3){
                    VToast.makeShort(getString(R.string.network_error));
                }
            }
        };
        fetchDataDlg.isBackCancel = false;
        // The three fetches are started one after another without waiting, so their callbacks can
        // arrive in any order; each counts only its own success.
        fetchTamperData();
        fetchCardInformation();
        fetchVoiceAnnouncements();
    }

    private void fetchCardInformation() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                // Success means the service result has `faultNo` 0.
                return devService.getEtcCardInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure nothing is counted or redrawn, so the count cannot reach 3.
                if (result) {
                    isDismiss();
                    refreshCardInformationView();
                }
            }

        });
    }

    private void fetchTamperData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                return devService.getEtcTagInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    isDismiss();
                    refreshTamperView();
                }
                // When `ETCInfo.isApplyTestData()` is true, the tamper row is drawn even if the
                // fetch failed, but that does not add to `fetchCount`.
                if(ETCInfo.isApplyTestData()){
                    refreshTamperView(); 
                }
            }

        });

    }

    private void fetchVoiceAnnouncements() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                return devService.getEtcSound(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    isDismiss();
                    refreshVoiceAnnouncementsView();
                }
            }

        });
    }

    /**
     * Despite its name this counts a success; the dialog is dismissed only once the count reaches
     * 3.
     */
    private void isDismiss() {
        fetchCount++;
        if (fetchCount >= 3) {
            fetchDataDlg.dismiss();
        }
    }

    private void refreshTamperView() {
        // The text comes from the tag. Tag 0 gives black text with the right image shown, and tag
        // 1 gives hint-coloured text with the image hidden. Any other tag keeps the image hidden
        // and leaves the colour unchanged.
        livTamper.setRightText(ETCUtils.getTamper(mETCInfo.getTag()));
        livTamper.setRightImageViewVisibility(false);
        if (mETCInfo.getTag() == 0) {
            livTamper.setRightTextColor(R.color.comm_text_color_black);
            livTamper.setRightImageViewVisibility(true);
        } else if (mETCInfo.getTag() == 1) {
            livTamper.setRightTextColor(R.color.comm_text_hint_color);
            livTamper.setRightImageViewVisibility(false);
        }
    }

    private void refreshCardInformationView() {
        // The text comes from `getType()`, but the colour and image depend on `getCard()`. Card 2
        // gets black text with the image, and cards 0 and 1 get hint-coloured text without it.
        livCardInformation.setRightText(ETCUtils.getCardType(mETCInfo.getType()));
        if (mETCInfo.getCard() == 2) {
            livCardInformation.setRightTextColor(R.color.comm_text_color_black);
            livCardInformation.setRightImageViewVisibility(true);
        } else if (mETCInfo.getCard() == 0 || mETCInfo.getCard() == 1) {
            livCardInformation.setRightTextColor(R.color.comm_text_hint_color);
            livCardInformation.setRightImageViewVisibility(false);
        }
    }

    private void refreshVoiceAnnouncementsView() {
        // The switch state is derived from the stored sound value through
        // `ETCUtils.getBroastcastToggle`.
        switchVoiceAnnouncements.setChecked(ETCUtils.getBroastcastToggle(mETCInfo.getSound()));
    }

    @Override
    public void onClick(View v) {
        // Every row and the switch do nothing but show a toast while no device is connected.
        if (device == null) {
            VToast.makeLong(getString(R.string.camera_remote_control_unlink_text));
            return;
        }
        Intent intent;
        switch (v.getId()) {
        case R.id.liv_obu_system_information:// OBU系统信息
            intent = new Intent(getActivity(), ETCOBUActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);
            intent.putExtra("extra_bssid", device.bssid);
            activity.startActivity(intent);
            break;
        case R.id.liv_card_information://卡信息
            // Card details open only when the card state is 2, the same state in which the row
            // shows its right image.
            if(mETCInfo.getCard() == 2){
                intent = new Intent(getActivity(), ETCCarInformationActivity.class);
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
                activity.startActivity(intent);
            }
            break;
        case R.id.liv_transaction_record://交易记录
            intent = new Intent(getActivity(), ETCTransactionRecordActivity.class);
            intent.putExtra("extra_uuid", device.devUuid);
            intent.putExtra("extra_bssid", device.bssid);
            activity.startActivity(intent);
            break;
        case R.id.switch_etc_voice_announcements:// 语音播报开关
            setVoiceAnnouncements();
            break;
        }

    }

    @Override
    public String getTitle() {
        return getStrings(R.string.activity_title_etc);
    }

    @Override
    protected boolean shouldReconnectAp() {
        // Requests an AP reconnect only for a connected device of `devType` 1.
        return device != null && device.devType == 1;
    }

    private void setVoiceAnnouncements() {
        // A device that is neither bound, nor bound by another user, nor V200 cannot change the
        // setting. `setChecked(!isChecked())` undoes the toggle the click made.
        if (!device.isBinded() && !device.isOtherBinded() && !VerConstant.isV200Device(device)) {
            VToast.makeShort(R.string.device_setting_no_main_user_tip_text);
            switchVoiceAnnouncements.setChecked(!switchVoiceAnnouncements.isChecked());
            return;
        }
        if (device.isOtherBinded()) { // 非主用户
            VToast.makeShort(R.string.device_setting_not_main_user_tip_text);
            switchVoiceAnnouncements.setChecked(!switchVoiceAnnouncements.isChecked());
            return;
        }
        // Reads the switch after the click has toggled it: unchecked sends 1, checked sends 0.
        final int sound = (!switchVoiceAnnouncements.isChecked() ? 1 : 0);
        new VTask<Object, Boolean>() {

            @Override
            protected Boolean doBackground(Object parameter) {
                // Writes the sound value to the device off the main thread; success means
                // `faultNo` 0.
                return devService.setEtcSound(device, sound).faultNo == 0;
            }

            @Override
            protected void doPost(Boolean result) {
                // On success the new value is stored in `mETCInfo` and the switch is redrawn from
                // it. On failure the switch is reset to match the stored value.
                if (result) {
                    mETCInfo.setSound(sound);
                    refreshVoiceAnnouncementsView();
                } else {
                    switchVoiceAnnouncements.setChecked(ETCUtils.getBroastcastToggle(mETCInfo.getSound()));
                }
            }
        };
    }
    
    /**
     * Left empty, so switching to this tab does not refetch; data is loaded only from
     * `onCreateView`.
     */
    @Override
    public void tabFragmentAppear(boolean appear) {
        
    }
    
}
