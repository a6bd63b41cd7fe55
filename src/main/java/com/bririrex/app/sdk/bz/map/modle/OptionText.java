/*
 * Option backed by Google TileOverlayOptions on one side; both accessors return null.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.TileOverlayOptions;

public class OptionText implements VOption<TileOverlayOptions, Object> {

    @Override
    public TileOverlayOptions getGoogle() {
        return null;
    }

	@Override
	public Object getBaidu() {
		return null;
	}

}
