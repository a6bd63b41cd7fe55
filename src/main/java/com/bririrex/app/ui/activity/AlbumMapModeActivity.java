/*
 * Shows an album map view as the whole screen and passes each activity lifecycle callback on to
 * that view (destroy, low memory, pause, resume, save state). The view is built in onCreate from
 * the saved state, so every forwarding method assumes onCreate has already run. Network state
 * changes are ignored.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.handlerview.AlbumMapModeView;

public class AlbumMapModeActivity extends InternetNeedActivity {
    private AlbumMapModeView mapHanlerView;
    private ActionBar actionBar;


    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.album_btn_custom_map));
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    protected void onNetworkStateChange(boolean active) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved-state bundle goes to the view when it is built, and onSaveInstanceState writes
        // into a bundle of the same kind, so the view's state survives when the activity is
        // recreated.
        mapHanlerView = new AlbumMapModeView(this, savedInstanceState);
        setContentView(mapHanlerView);
        //设置activity的背景为透明的
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initActionBar();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		mapHanlerView.onDestroy();
	}
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		mapHanlerView.onLowMemory();
	}



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
        }
        // For the home item the screen finishes, but the result still comes from the superclass,
        // so the home press is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapHanlerView.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mapHanlerView.onResume();
        // After the view resumes, its UI is redrawn as well, so changes made while the screen was
        // away show up.
        mapHanlerView.refreshUI();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapHanlerView.onSaveInstanceState(outState);
    }
}
