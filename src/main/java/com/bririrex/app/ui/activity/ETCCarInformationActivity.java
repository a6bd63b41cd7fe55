/*
 * Shows the ETC card type of a device and, for cards of type 2, its stored-value balance, which is
 * refreshed by a repeating timer and by the action bar refresh icon. initView must run before
 * initData, because initData writes into the views that initView looks up. The device comes from
 * the uuid and bssid intent extras. Each refresh asks the device service for card info on an
 * AsyncTask and updates the balance only when faultNo is 0. The timer is created only for type 2
 * cards and is cancelled in onDestroy.
 */
package com.bririrex.app.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.util.ETCUtils;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * ETC车辆信息
 */
public class ETCCarInformationActivity extends DeviceAssociationActivity {

    private ActionBar actionBar;
    private TextView tvCurrentCard;
    private DeviceService devService;
    private Device device;
    private ImageView refreshView;
    private TextView tvStoredValueCarBalance;
    /**
     * Captured from device.mETCInfo in initData; the tap refresh reads the balance through this
     * reference, while the timer reads device.mETCInfo afresh each time.
     */
    private ETCInfo mETCInfo;
    /**
     * Stays null unless the card type is 2, which is why onDestroy checks it.
     */
    private VTimer carInformationTimer;
    private RelativeLayout rlStoredValueCarBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_etc_card_infomation);
        initView();
        initData();
    }

    private void initData() {
        actionBar = getSupportActionBar();
        setActionBarTitle(getString(R.string.card_information));
        // The custom view of the action bar must exist here, otherwise findViewById is called on
        // null and throws.
        refreshView = (ImageView) actionBar.getCustomView().findViewById(R.id.common);
        refreshView.setVisibility(View.VISIBLE);
        refreshView.setImageResource(R.drawable.web_browser_refresh_btn);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object[] params) {
                        // The request runs off the main thread and counts as success when faultNo
                        // is 0; the returned object is not read further, and onPostExecute shows
                        // the balance held in mETCInfo.
                        return devService.getEtcCardInfo(device).faultNo == 0;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            tvStoredValueCarBalance.setText(mETCInfo.getBalance());
                        }
                    }
                });
            }
        });
        // Both extras are needed to find the device; the result is dereferenced right away, so a
        // null device stops initData with an exception.
        String uuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        devService = AppLib.getInstance().devMgr;
        device = devService.getDevByUuidAndBssid(uuid, bssid);
        mETCInfo = device.mETCInfo;
        tvCurrentCard.setText(String.format(getString(R.string.current_card), ETCUtils.getCardType(device.mETCInfo.getCard())));
        // Only type 2 keeps the balance row; for example, type 1 hides the row and starts no
        // timer.
        if (device.mETCInfo.getType() != 2) {
            rlStoredValueCarBalance.setVisibility(View.GONE);
        } else {
            tvStoredValueCarBalance.setText(mETCInfo.getBalance());
            carInformationTimer = new VTimer("rate_timer");
            // Passes 0 and 10 * 1000 = 10000 as start delay and repeat period, and onDestroy
            // cancels the timer.
            carInformationTimer.schedule(new CarInformationTimer(this), 0, 10 * 1000);
        }
    }

    /**
     * Static nested task that reaches the activity only through a WeakReference, so the timer
     * holds no strong reference to it; each run posts one AsyncTask that fetches card info and
     * shows the device's current balance.
     */
    static class CarInformationTimer extends TimerTask {
        private WeakReference<ETCCarInformationActivity> activityWeakReference;

        public CarInformationTimer(ETCCarInformationActivity otcCarInformationActivity) {
            activityWeakReference = new WeakReference<>(otcCarInformationActivity);
        }

        @Override
        public void run() {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(Object[] params) {
                    // Each access calls get() on the weak reference again; the request uses the
                    // activity's devService and device fields.
                    return activityWeakReference.get().devService.getEtcCardInfo(activityWeakReference.get().device).faultNo == 0;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // Reads the balance from device.mETCInfo instead of the cached mETCInfo
                        // field.
                        activityWeakReference.get().tvStoredValueCarBalance.setText(activityWeakReference.get().device.mETCInfo.getBalance());
                    }
                }
            });
        }
    }

    @Override
    public void backActionInner(boolean checkFlag) {
        super.backActionInner(checkFlag);
        finish();
    }

    private void initView() {
        tvCurrentCard = (TextView) findViewById(R.id.tv_current_card);
        tvStoredValueCarBalance = (TextView) findViewById(R.id.tv_stored_value_car_balance);
        rlStoredValueCarBalance = (RelativeLayout) findViewById(R.id.rl_stored_value_car_balance);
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
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after cancel drops the timer reference once the activity is
        // destroyed.
        if(carInformationTimer!=null){
            carInformationTimer.cancel();
            carInformationTimer = null;
        }
    }
}
