/*
 * Marker option for both map backends; each accessor returns null.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.MarkerOptions;

public class OptionMarker implements VOption<MarkerOptions, Object> {
	@Override
	public Object getBaidu() {
		return null;
	}

	@Override
	public MarkerOptions getGoogle() {
		return null;
	}

}
