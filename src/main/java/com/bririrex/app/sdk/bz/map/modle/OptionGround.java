/*
 * Ground-overlay option for both map backends; each of its two accessors returns null.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.GroundOverlayOptions;

public class OptionGround implements VOption<GroundOverlayOptions, Object> {

    @Override
    public GroundOverlayOptions getGoogle() {
        return null;
    }

	@Override
	public Object getBaidu() {
		return null;
	}

}
