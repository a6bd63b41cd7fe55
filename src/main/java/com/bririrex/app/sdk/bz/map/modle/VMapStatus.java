/*
 * Wraps a camera state held as an Object, normally a Google Maps CameraPosition, and copies or
 * reads it. A null status yields defaults (an origin camera at zoom 0, a zero VLatLng, zero
 * angles). A status of another type yields null from the builders and from the getters that return
 * objects, but 0 from the float getters. The static builders create fresh positions only when
 * GlobalConfig.IS_GOOGLE_MAP is set and return null otherwise.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;

/**
 * 地图状态
 */
public class VMapStatus implements Cloneable{
	
	private Object status;
	
	public VMapStatus(CameraPosition status){
		this.status = status;
	}

	public VMapStatus(Object status){
		this.status = status;
	}

	public VMapStatus build() {
		if (status == null) {
			return new VMapStatus((Object) null);
		}
		if (!(status instanceof CameraPosition)) {
			return null;
		}
		// Copies through a Builder, so the returned wrapper holds its own CameraPosition.
		return new VMapStatus(new CameraPosition.Builder((CameraPosition)status).build());
	}

	public VMapStatus build(VLatLng target) {
		if (status == null) {
			return new VMapStatus((Object) null);
		}
		// A null target falls back to a default VLatLng, while the copy keeps the other camera
		// fields.
		if (target == null) {
			target = new VLatLng();
		}
		if (!(status instanceof CameraPosition)) {
			return null;
		}
		return new VMapStatus(new CameraPosition.Builder((CameraPosition)status).target(target.getGoogle()).build());
	}

	public static VMapStatus build(float zoom,float tilt,float bearing,VLatLng target) {
		if (target == null) {
			target = new VLatLng();
		}
		if (GlobalConfig.IS_GOOGLE_MAP) {
			return new VMapStatus(new CameraPosition.Builder().tilt(tilt).bearing(bearing).zoom(zoom).target(target.getGoogle()).build());
		}else {
			return null;
		}
	}

	public static VMapStatus build(float tilt, float bearing) {
		if (GlobalConfig.IS_GOOGLE_MAP) {
			return new VMapStatus(new CameraPosition.Builder().tilt(tilt).bearing(bearing).build());
		}else {
			return null;
		}
	}

	public CameraPosition getGGStatus() {
		if (status == null) {
			return CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
		}
		if (!(status instanceof CameraPosition)) {
			return null;
		}
		return new CameraPosition.Builder((CameraPosition)status).build();
	}

	public VLatLng getLatlng() {
		if (status == null) {
			return new VLatLng(0, 0, 0);
		}
		if (!(status instanceof CameraPosition)) {
			return null;
		}
		return new VLatLng(((CameraPosition)status).target);
	}

	/**
	 * Tilt is exposed as overlook, and getRotate below exposes bearing.
	 */
	public float getOverlook() {
		if (status == null) {
			return 0;
		}
		if (!(status instanceof CameraPosition)) {
			return 0;
		}
		return ((CameraPosition)status).tilt;
	}
	public float getRotate() {
		if (status == null) {
			return 0;
		}
		if (!(status instanceof CameraPosition)) {
			return 0;
		}
		return ((CameraPosition)status).bearing;
	}

	public float getZoom() {
		if (status == null) {
			return 0;
		}
		if (!(status instanceof CameraPosition)) {
			return 0;
		}
		return ((CameraPosition)status).zoom;
	}
}
