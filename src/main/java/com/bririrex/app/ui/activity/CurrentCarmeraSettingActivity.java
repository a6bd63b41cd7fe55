/*
 * Hosts CurrentCameraSetFragment under an action bar titled with the current front camera setting.
 * The screen reports that it needs no camera network connection.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.fragment.CurrentCameraSetFragment;

/**
 * Screen form of CurrentCameraSetFragment: picks the front camera of the connected dual-camera
 * group.
 */
public class CurrentCarmeraSettingActivity extends AbsActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_camera_setting_activity_layout);
        getSupportActionBar().setTitle(R.string.setting_lable_device_current_front);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CurrentCameraSetFragment()).commit();
        }
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
