/*
 * Inflates two switches and sets them from the stored config. On each click the switch's new state
 * is written back. Auto Wi-Fi is saved by setting the config field and updating it through
 * configDao. Drive-data collection is saved through setAllowCollectDriveData.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.switcher.Switch;

/**
 * Advanced app settings, kept in the app config: whether the app switches the phone's Wi-Fi to
 * the camera and back by itself, and whether driving data may be collected.
 */
public class SettingAppAdvancedFragment extends AbsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = VViewInflate.inflate(R.layout.setting_app_advanced_layout, null);
        final ConfigMgr configMgr = AppLib.getInstance().configMgr;
        final Switch autoWifiSwitch = (Switch) view.findViewById(R.id.auto_wifi_ctrl_switch);
        final Switch collectSwitch = (Switch) view.findViewById(R.id.collect_drive_data_switch);
        // Initial states come from the stored values, so the screen opens showing what is saved.
        autoWifiSwitch.setChecked(configMgr.config.autoWifiCtrl);
        collectSwitch.setChecked(configMgr.isAllowCollectDriveData());
        autoWifiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory config is changed first and then persisted, so other readers of
                // configMgr.config see it at once.
                configMgr.config.autoWifiCtrl = autoWifiSwitch.isChecked();
                configMgr.configDao.update(configMgr.config);
            }
        });
        collectSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike auto Wi-Fi, this value goes through ConfigMgr's setter rather than a
                // direct field write plus DAO update.
                configMgr.setAllowCollectDriveData(collectSwitch.isChecked());
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.setting_title_app_advanced);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
