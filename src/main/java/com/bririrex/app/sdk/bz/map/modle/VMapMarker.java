/*
 * Wraps a map marker held as an Object and stores key/value extras in the marker's snippet text.
 * Each method acts only when the wrapped object is a Google Maps Marker; for null or any other
 * type, setters do nothing and getters return null or false. Extras are written as key##value
 * pairs joined by &&, and getExtraInfoString splits the snippet the same way to read one back.
 */
package com.bririrex.app.sdk.bz.map.modle;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.bririrex.app.sdk.bz.map.util.MapUtils;

/**
 * 地图marker
 */
public class VMapMarker implements Cloneable{
	
	private Object marker;
	
	public VMapMarker(Marker marker) {
		this.marker = marker;
	}

	public VMapMarker(Object map) {
		this.marker = map;
	}

	/**
	 * Builds a single key##value pair in the snippet format; a null or empty key gives an empty
	 * string.
	 */
	public static String extraInfoGoogle(String key, String extra){
		if (key == null || key.equals("")) {
			return "";
		}
		return key+"##"+extra;
	}

	public String getExtraInfoString(String flag) {
		if (marker == null) {
			return null;
		}
		if (!(marker instanceof Marker)) {
			return null;
		}
		if (((Marker)marker).getSnippet() == null || ((Marker)marker).getSnippet().equals("")) {
			return null;
		}
		String extraInfo = null;
		// Keys and values must not contain && or ##, since those split the pairs and their two
		// halves.
		String[] msgs = ((Marker)marker).getSnippet().split("&&");
		for (String msg : msgs) {
			String[] kv = msg.split("##");
			// No break: when a key was written more than once the last pair wins, so appending
			// again acts as an update. An absent key leaves null.
			if (kv[0] != null && kv[0].equals(flag)) {
				// split drops a trailing empty value
				extraInfo = kv.length > 1 ? kv[1] : "";
			}
		}
		return extraInfo;
	}

	public VLatLng getPosition() {
		if (marker == null) {
			return null;
		}
		if (!(marker instanceof Marker)) {
			return null;
		}
		return new VLatLng(((Marker)marker).getPosition());
	}

	public boolean isHaveExtraInfoString() {
		if (marker == null) {
			return false;
		}
		// A non-null object that is not a Marker counts as having extras.
		if (marker instanceof Marker) {
			if (((Marker)marker).getSnippet() == null || ((Marker)marker).getSnippet().equals("")) {
				return false;
			}
		}
		return true;
	}

	public boolean isVisible() {
		if (marker == null) {
			return false;
		}
		if (!(marker instanceof Marker)) {
			return false;
		}
		return ((Marker)marker).isVisible();
	}

	public void putExtraInfoString(String key,String value) {
		if (marker == null || key == null || key.equals("")) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		// Always appends and never replaces an earlier pair with the same key; setMarkerExtraInfo
		// does the same.
		if (((Marker)marker).getSnippet() == null || ((Marker)marker).getSnippet().equals("")) {
			((Marker)marker).setSnippet(key+"##"+value);
		}else {
			((Marker)marker).setSnippet(((Marker)marker).getSnippet()+"&&"+key+"##"+value);
		}
	}

	public void remove() {
		if (marker == null) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		((Marker)marker).remove();
	}

	public void setIcon(View view) {
		if (marker == null) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		// The bitmap is recycled right after the descriptor is made from it, so it cannot be
		// reused afterwards.
		Bitmap icon = MapUtils.makeBitmapFromView(view);
		((Marker)marker).setIcon(BitmapDescriptorFactory.fromBitmap(icon));
		icon.recycle();
	}

	public void setIcon(int resId){
		if (marker == null) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		((Marker)marker).setIcon(BitmapDescriptorFactory.fromResource(resId));
	}

	public void setMarkerExtraInfo(String key,String value) {
		if (marker == null || key == null || key.equals("")) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		if (((Marker)marker).getSnippet() == null || ((Marker)marker).getSnippet().equals("")) {
			((Marker)marker).setSnippet(key+"##"+value);
		}else {
			((Marker)marker).setSnippet(((Marker)marker).getSnippet()+"&&"+key+"##"+value);
		}
	}

	public void setPosition(VLatLng position) {
		if (marker == null || position == null) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		((Marker)marker).setPosition(position.getGoogle());
	}

	public void setVisible(boolean visibility) {
		if (marker == null) {
			return;
		}
		if (!(marker instanceof Marker)) {
			return;
		}
		((Marker)marker).setVisible(visibility);
	}
}
