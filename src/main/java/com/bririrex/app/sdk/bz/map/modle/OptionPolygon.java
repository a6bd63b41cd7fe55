/*
 * Polygon option for both map backends; both accessors return null.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.PolygonOptions;

public class OptionPolygon implements VOption<PolygonOptions, Object> {

	@Override
	public Object getBaidu() {
		return null;
	}

	@Override
	public PolygonOptions getGoogle() {
		return null;
	}

}
