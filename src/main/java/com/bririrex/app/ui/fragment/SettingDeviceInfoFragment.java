/*
 * Settings page for device information: gives its title string and returns false from
 * shouldReconnectAp.
 */
package com.bririrex.app.ui.fragment;

import com.fennera.peksunny.R;

public class SettingDeviceInfoFragment extends AbsFragment {

	@Override
	public String getTitle() {
		return this.getStrings(R.string.setting_title_device_info);
	}

	@Override
	protected boolean shouldReconnectAp() {
		return false;
	}
}
