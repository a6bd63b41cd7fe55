package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VToast;

/**
 * Offline maps in Google builds. The Google Maps SDK keeps no offline areas of its own, so this
 * screen explains that and opens the Google Maps app, where they are managed.
 */
public class GoogleMapOfflineActivity extends AbsActionbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map_offline_layout);
        getSupportActionBar().setTitle(R.string.mine_setting_offmaps);
        findViewById(R.id.open_google_maps_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    VToast.makeShort(R.string.google_map_offline_tip);
                }
            }
        });
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
