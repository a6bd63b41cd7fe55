/*
 * Base screen tied to one device that the subclass supplies through getAssociationDevice. In
 * onCreate it registers itself with the device manager for state changes, and in onDestroy it
 * unregisters. When that device disconnects, it shows a toast with the device's name and closes.
 * It replaces the action bar title with an inflated custom view whose back button calls
 * backActionInner(true), an empty hook for subclasses. setActionBarTitle writes into that same
 * view.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;

import java.text.MessageFormat;

public abstract class DeviceAssociationActivity extends AbsActionbarActivity implements IDeviceStateListener {

	private ActionBar						actionBar;
	private ActionBar.LayoutParams			layoutParams;
	private View							customView;

	public abstract Device getAssociationDevice();

	/** Device screens that override the older isDeviceTypeOne answer through it. */
	@Override
	protected boolean isConnectedApCamera() {
		return isDeviceTypeOne();
	}

    @Override
	public void connected(Device dev) {

	}

	@Override
	public void disconnected(final Device dev) {
		// Ignores a null device and a missing association device. UUIDs are compared without
		// regard to case.
		if (dev != null && getAssociationDevice() != null && dev.devUuid.equalsIgnoreCase(getAssociationDevice().devUuid)) {
			// Posted to the UI thread so that the toast and finish run there, whatever thread
			// delivers the callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VToast.makeLong(MessageFormat.format(getString(R.string.device_msg_disconncet), dev.getName()));
					finish();
				}
			});
		}
	}

	/**
	 * Inflates a new view on every call and stores it in customView. onCreate and
	 * setActionBarTitle both depend on that field.
	 */
	public View getCustomView() {
		customView = VViewInflate.inflate(R.layout.common_actionbar, null);
		return customView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister call in onDestroy, so the listener lives exactly as long as
		// the activity.
		AppLib.getInstance().devMgr.registerDeviceStateListener(this);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);
		layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		actionBar.setCustomView(getCustomView(), layoutParams);
		customView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isFromUserAction = true;
				DeviceAssociationActivity.this.backActionInner(isFromUserAction);
			}
		});
	}

	/**
	 * Empty hook that the back button calls with true. Subclasses override it to decide how back
	 * behaves.
	 */
	public void backActionInner(boolean isFromUserAction){

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
	}	
	
    public void setActionBarTitle(String title){
    	// Needs onCreate to have inflated customView first, because the title TextView is looked
    	// up inside it.
    	TextView titleTv = (TextView) customView.findViewById(androidx.media.R.id.title);
    	titleTv.setText(title);
    }
}
