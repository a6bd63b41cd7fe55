/*
 * Groups points that share one coordinate under an anchor, which is the point given to the
 * constructor, and collects the objects bound to them. Equality and hash use only the anchor, so
 * two groups with equal anchors match whatever points they hold.
 */
package com.bririrex.app.sdk.bz.map.modle;

import java.util.ArrayList;

/**
 * 同坐标(详细地点信息)marker信息
 */
public class VMarkerInfo {
	
	public ArrayList<VLatLng> points = new ArrayList<VLatLng>();
	/**
	 * Matches points.size() only while points are added through add.
	 */
	public int size;
	public VLatLng anchor; //基准对象
	
	public VMarkerInfo(VLatLng latlng){
		this.anchor = latlng;
		add(latlng);
	}
	
	public void add(VLatLng ele){
		points.add(ele);
		size ++;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VMarkerInfo other = (VMarkerInfo) obj;
		if (anchor == null) {
			if (other.anchor != null)
				return false;
		} else if (!anchor.equals(other.anchor))
			return false;
		return true;
	}
	
	/**
	 * 获取绑定对象
	 */
	public ArrayList<Object> getBindObjs(){
		ArrayList<Object> objs = new ArrayList<Object>();
		for (VLatLng vLatLng : points) {
			// Kept in insertion order, null entries included.
			objs.add(vLatLng.obj);
		}
		return objs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((anchor == null) ? 0 : anchor.hashCode());
		return result;
	}
}
