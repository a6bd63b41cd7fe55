/*
 * Shows the ETC state of one device, chosen by the uuid and bssid extras, as a list of rows, and
 * opens detail fragments over that list. On creation it starts three background reads (tag, card,
 * sound) behind a cancelable waiting dialog. Each successful read raises a shared counter and
 * redraws its row from the device's ETCInfo, and the third success closes the dialog. Row clicks
 * swap a fragment into the fragment area and hide the list, while the back paths undo that or
 * finish. Toggling the voice switch writes the sound setting to the device and rolls the switch
 * back when the write fails.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.CardInformationFragment;
import com.bririrex.app.ui.fragment.OBUSystemInformationFragment;
import com.bririrex.app.ui.fragment.TransactionRecordFragment;
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.LayoutItemView;
import com.bririrex.app.ui.widget.dialog.WaittingCancelDlg;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * ETC settings: OBU system information, tamper state, card information,
 * transaction records and voice announcements.
 *
 */
public class SlideETCActivity extends DeviceAssociationActivity implements View.OnClickListener, NetworkSwitchListener {
    private static final String TAG = "SlideETCActivity";

    /**
     * actionbar
     */
    private ActionBar actionBar;

    private LinearLayout tableList;
    private FrameLayout fragmentArea;
    private LayoutItemView livOBUSystemInformation;
    private LayoutItemView livTamper;
    private LayoutItemView livCardInformation;
    private LayoutItemView livTransactionRecord;
    private Switch switchVoiceAnnouncements;

    /**
     * Resolved in initData from the intent extras; it is also passed to the OBU and transaction
     * fragments and returned as the association device.
     */
    public Device device;
    private DeviceService devService;
    /**
     * Taken from device in initData. Every row refresh reads it, and setVoiceAnnouncements writes
     * the new sound value back into it, so all rows reflect this one object.
     */
    private ETCInfo mETCInfo;

    private WaittingCancelDlg fetchDataDlg;
    /**
     * Counts successful background reads only; failed reads leave it unchanged. At 3 the waiting
     * dialog is dismissed, and because the count is no longer below 3 its dismiss override raises
     * no error.
     */
    private int fetchCount = 0;
    /**
     * Set when a detail fragment is shown and cleared when the list is restored, so a second row
     * click cannot stack another fragment while one is open.
     */
    private boolean actionSwitch;

    @Override
    public Device getAssociationDevice() {
        return device;
    }

    @Override
    protected boolean isConnectedApCamera() {
        // Only devType 1 counts here; a null device gives false.
        return device != null && device.devType == 1;
    }

    @Override
    public void onCameraWifiConnected(Device device) {

    }

    @Override
    public void onCameraWifiDisconnected(boolean is_ap_mode) {
        // Losing the camera Wi-Fi closes the screen, since every read and write here goes to the
        // device.
        finish();
    }

    @Override
    public void onInternetConnected(WifiHandler connectedAp) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading layout
        setContentView(R.layout.activity_etc);

        // Initialization View
        initView();

        // Initialization data
        initData();
    }

    /**
     * Requires the extras to resolve to a device, because its mETCInfo is read straight away. The
     * dialog is shown before the three reads start, so their results always have a dialog to
     * close.
     */
    private void initData() {
        AppLib.getInstance().phoneMgr.netMgr.registerNetworkSwitchListener(this);
        devService = AppLib.getInstance().devMgr;
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        mETCInfo = device.mETCInfo;
        fetchDataDlg = new WaittingCancelDlg(this, getString(R.string.comm_con_waiting)) {
            // Runs on every dismissal. If fewer than three reads have succeeded, the user sees a
            // network error and the screen closes. For example, if only the tag and card reads
            // returned faultNo 0, the count is 2.
            @Override
            public void dismiss() {
                super.dismiss();
                if (fetchCount < 3) {
                    VToast.makeShort(getString(R.string.network_error));
                    finish();
                }
            }

            @Override
            public void onCancel() {
                finish();
            }
        };
        // Lets the back key cancel the dialog, which goes through onCancel and closes the screen.
        fetchDataDlg.isBackCancel = true;
        fetchDataDlg.show(10);

        // The three reads run independently and may finish in any order; only the number of
        // successes matters.
        fetchTamperData();
        fetchCardInformation();
        fetchVoiceAnnouncements();
    }

    private void fetchTamperData() {
        AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object[] params) {
                // Success means the device call reported faultNo 0. The row is then redrawn from
                // mETCInfo, not from the returned value.
                return devService.getEtcTagInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A failed read neither counts nor redraws. The dialog stays up until it is
                // dismissed some other way, and its dismiss override then shows the network error.
                if (result) {
                    isDismiss();
                    refreshTamperView();
                }
            }

        };
        SystemUtils.asyncTaskExec(task);
    }

    private void fetchCardInformation() {
        AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object[] params) {
                return devService.getEtcCardInfo(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    isDismiss();
                    refreshCardInformationView();
                }
            }

        };
        SystemUtils.asyncTaskExec(task);
    }

    private void fetchVoiceAnnouncements() {
        AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object[] params) {
                return devService.getEtcSound(device).faultNo == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    isDismiss();
                    refreshVoiceAnnouncementsView();
                }
            }

        };
        SystemUtils.asyncTaskExec(task);
    }

    /**
     * Called only after a successful read. Example: successes in the order tag, sound, card take
     * the count to 1, 2, 3, and only the third call dismisses.
     */
    private void isDismiss() {
        fetchCount++;
        if (fetchCount >= 3) {
            fetchDataDlg.dismiss();
        }
    }

    private void initView() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.etc));

        fragmentArea = findViewById(R.id.fl_fragment_area);
        tableList = findViewById(R.id.ll_table_list);
        livOBUSystemInformation = findViewById(R.id.liv_obu_system_information);
        livTamper = findViewById(R.id.liv_tamper);
        livCardInformation = findViewById(R.id.liv_card_information);
        livTransactionRecord = findViewById(R.id.liv_transaction_record);
        switchVoiceAnnouncements = findViewById(R.id.switch_etc_voice_announcements);

        livOBUSystemInformation.setOnClickListener(this);
        livTamper.setOnClickListener(this);
        livCardInformation.setOnClickListener(this);
        livTransactionRecord.setOnClickListener(this);
        switchVoiceAnnouncements.setOnClickListener(this);
    }

    private void refreshTamperView() {
        livTamper.setRightText(ETCUtils.getTamper(mETCInfo.getTag()));
        // The arrow is hidden first, so a tag value other than 0 or 1 ends with the text set, no
        // arrow, and whatever colour the row had before.
        livTamper.setRightImageViewVisibility(false);
        // Tag 0 is the only state drawn in the normal colour with an arrow; tag 1 is drawn in the
        // hint colour without one.
        if (mETCInfo.getTag() == 0) {
            livTamper.setRightTextColor(R.color.comm_text_color_black);
            livTamper.setRightImageViewVisibility(true);
        } else if (mETCInfo.getTag() == 1) {
            livTamper.setRightTextColor(R.color.comm_text_hint_color);
            livTamper.setRightImageViewVisibility(false);
        }
    }

    private void refreshCardInformationView() {
        livCardInformation.setRightText(ETCUtils.getCardType(mETCInfo.getType()));
        // Only card state 2 shows the detail arrow
        if (mETCInfo.getCard() == 2) {
            livCardInformation.setRightTextColor(R.color.comm_text_color_black);
            livCardInformation.setRightImageViewVisibility(true);
        } else if (mETCInfo.getCard() == 0 || mETCInfo.getCard() == 1) {
            // Card states 0 and 1 are greyed out. Any value other than 0, 1 or 2 leaves the row's
            // colour and arrow as they were.
            livCardInformation.setRightTextColor(R.color.comm_text_hint_color);
            livCardInformation.setRightImageViewVisibility(false);
        }
    }

    private void refreshVoiceAnnouncementsView() {
        // The switch follows the stored sound value as mapped by ETCUtils, not the last user tap.
        switchVoiceAnnouncements.setChecked(ETCUtils.getBroastcastToggle(mETCInfo.getSound()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.liv_obu_system_information:
                OBUSystemInformationFragment obuSystemInformationFragment = new OBUSystemInformationFragment();
                obuSystemInformationFragment.setDevice(device);
                switch2OtherFragment(obuSystemInformationFragment, getString(R.string.obu_system_information));
                break;
            case R.id.switch_etc_voice_announcements:
                setVoiceAnnouncements();
                break;
            case R.id.liv_card_information:
                // Matches refreshCardInformationView: the detail fragment opens only in card state
                // 2, the one state drawn with an arrow.
                if (mETCInfo.getCard() == 2) {
                    CardInformationFragment cardInformationFragment = new CardInformationFragment();
                    cardInformationFragment.setETCInfo(mETCInfo);
                    switch2OtherFragment(cardInformationFragment, getString(R.string.card_information));
                }
                break;
            case R.id.liv_transaction_record:
                TransactionRecordFragment transactionRecordFragment = new TransactionRecordFragment();
                transactionRecordFragment.setDevice(device);
                switch2OtherFragment(transactionRecordFragment, getString(R.string.transaction_record));
                break;
        }
    }

    /**
     * Null fragments and calls made while a fragment is already shown are ignored. The transaction
     * uses commitAllowingStateLoss, so it commits even after the activity state was saved, and
     * that change may then not be restored.
     */
    public void switch2OtherFragment(AbsFragment baseFragment, String actionbarTitle) {
        if (baseFragment == null) {
            return;
        }
        if (actionSwitch) {
            return;
        }
        actionSwitch = true;
        setActionBarTitle(actionbarTitle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_fragment_area, baseFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        // Animates and swaps visibility only when the area is not yet visible; while it is visible
        // the list stays hidden.
        if (fragmentArea.getVisibility() != View.VISIBLE) {
            fragmentArea.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            fragmentArea.setVisibility(View.VISIBLE);
            tableList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_exit_toleft));
            tableList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The platform back handling runs first; backAction then restores the list or finishes.
        super.onBackPressed();
        backAction();
    }

    @Override
    public void backAction() {
        super.backAction();
        backActionInner();
    }

    /**
     * Runs the inherited back handling, then the same restore-or-finish step as the other back
     * paths.
     */
    @Override
    public void backActionInner(boolean isFinish) {
        super.backActionInner(isFinish);
        backActionInner();
    }
    // 内置返回
    private void backActionInner() {
        // If a fragment is open, this clears actionSwitch, slides the list back in, empties and
        // hides the fragment area, and restores the ETC title; otherwise the screen closes. Any
        // exception here is logged, and the activity finishes directly through super.finish with
        // its own exit animation.
        try {
            if (fragmentArea.getVisibility() == View.VISIBLE) {
                actionSwitch = false;
                tableList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                tableList.setVisibility(View.VISIBLE);
                fragmentArea.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_exit_toright));
                fragmentArea.removeAllViews();
                fragmentArea.setVisibility(View.GONE);
                setActionBarTitle(getString(R.string.etc));
            } else {
                this.finish();
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            super.finish();
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        }
    }

    private void setVoiceAnnouncements() {
        // A device bound neither to this user nor to another, and not a V200 device, cannot be
        // changed. The click has already flipped the switch, so it is flipped back.
        if (!device.isBinded() && !device.isOtherBinded() && !VerConstant.isV200Device(device)) {
            VToast.makeShort(R.string.device_setting_no_main_user_tip_text);
            switchVoiceAnnouncements.setChecked(!switchVoiceAnnouncements.isChecked());
            return;
        }
        // The switch state after the tap decides the value: checked sends 0 and unchecked sends 1.
        // For example, turning the switch on sends 0.
        final int sound = (!switchVoiceAnnouncements.isChecked()) ? 1 : 0;
        new VTask<Object, Boolean>() {
            @Override
            protected Boolean doBackground(Object eventVal) {
                return devService.setEtcSound(device, sound).faultNo == 0;
            }

            @Override
            protected void doPost(Boolean isOK) {
                // On success the new value is stored in mETCInfo and the switch is redrawn from
                // it. On failure the switch is reset from the old stored value, so it does not
                // keep showing a value the device rejected.
                if(isOK){
                    mETCInfo.setSound(sound);
                    refreshVoiceAnnouncementsView();
                }else{
                    switchVoiceAnnouncements.setChecked(ETCUtils.getBroastcastToggle(mETCInfo.getSound()));
                }
            }
        };
    }

}
