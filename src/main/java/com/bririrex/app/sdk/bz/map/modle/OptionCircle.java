/*
 * Circle option for both map backends; getGoogle and getBaidu each return null.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.CircleOptions;

public class OptionCircle implements VOption<CircleOptions, Object> {

    @Override
    public CircleOptions getGoogle() {
        return null;
    }

	@Override
	public Object getBaidu() {
		return null;
	}

}
