/*
 * Collects points into a north-east/south-west rectangle and derives its center, spans, edge
 * lengths and a map zoom level that fits it. putLagLng sets both corners from the first point and,
 * only on Google maps, widens them with later points. The getters return null or 0 until that
 * first point arrives. zoomLevel walks the shared VMapZoomBound table to pick the deepest zoom
 * that still covers the rectangle, then applies fixed offsets.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.map.util.PositionUtil;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;

/**
 * 地图显示范围设置工具类
 */
public class VLatLngBounds {

	/**
	 * Zoom table read in list order by zoomLevel; its first entry is the fallback zoom and its
	 * last is treated as the maximum level.
	 */
	private static final ArrayList<VMapZoomBound> zoomBounds = VMapZoomBound.getBounds();
	private VLatLng northeast,southwest;
	private static final float DFT_BDMAP_ZOOM = 15f;
	/**
	 * Counts every non-null point passed to putLagLng, including those ignored on non-Google maps.
	 */
	private int boundsNum;

	public VLatLng getCenter() {
		if (!isValid()) {
			return null;
		}
		VLatLng center = new VLatLng((northeast.latitude + southwest.latitude) / 2,
				(northeast.longitude + southwest.longitude) / 2, northeast.gpsType);
		return center;
	}

	public double getLatitudeSpan() {
		if (!isValid()) {
			return 0;
		}
		return Math.abs(northeast.latitude - southwest.latitude);
	}

	public double getLongitudeSpan() {
		if (!isValid()) {
			return 0;
		}
		return Math.abs(northeast.longitude - southwest.longitude);
	}

	public VLatLng getNorthEast() {
		return northeast;
	}

	public VLatLng getSouthWest() {
		return southwest;
	}

	public double getXDistance() {
		if (!isValid()) {
			return 0;
		}
		// Top-left corner: the distance runs along the north edge, so this is the rectangle's
		// width.
		VLatLng baseLeftMid = new VLatLng(northeast.latitude, southwest.longitude, northeast.gpsType);
		double distance = PositionUtil.getDistance(baseLeftMid, northeast);
		return distance;
	}

	public double getYDistance() {
		if (!isValid()) {
			return 0;
		}
		// Bottom-right corner: the distance runs along the east edge, so this is the rectangle's
		// height.
		VLatLng baseTopMid = new VLatLng(southwest.latitude, northeast.longitude, northeast.gpsType);
		double distance = PositionUtil.getDistance(baseTopMid, northeast);
		return distance;
	}

	/**
	 * Both corners are set together by putLagLng, so checking one is enough.
	 */
	public boolean isValid() {
		return northeast != null;
	}

	public void putLagLng(VLatLng latglng) {
		if (latglng == null) {
			return;
		}
		boundsNum++;
		// The first point sets both corners, making a zero-size box.
		if (northeast == null) {
			northeast = latglng.getMapLatLng();
			southwest = latglng.getMapLatLng();
		}else {
			if (!GlobalConfig.IS_GOOGLE_MAP) {
				return;
			}
			northeast.latitude = Math.max(northeast.latitude,
					latglng.getGoogle().latitude);
			northeast.longitude = Math.max(northeast.longitude,
					latglng.getGoogle().longitude);
			southwest.latitude = Math.min(southwest.latitude,
					latglng.getGoogle().latitude);
			southwest.longitude = Math.min(southwest.longitude,
					latglng.getGoogle().longitude);
		}
	}

	/**
	 * Reads only the passed bound's corners and count, not this instance's.
	 */
	public float zoomLevel(int w, int h, VLatLngBounds bound) {
		if (w <= 0 || h <= 0 || bound == null || !bound.isValid()) {
			return DFT_BDMAP_ZOOM;
		}
		VLatLng baseLeftMid = new VLatLng(bound.northeast.latitude, bound.southwest.longitude, bound.northeast.gpsType);
		VLatLng boundNorthest = bound.northeast;
		VLatLng boundSouthwest = bound.southwest;
		double xDistance = PositionUtil.getDistance(baseLeftMid, boundNorthest);
		double yDistance = PositionUtil.getDistance(baseLeftMid, boundSouthwest);
		float rectifyZoom = zoomBounds.get(0).zoom;
		for (VMapZoomBound zoomBound : zoomBounds) {
			// Scales the entry's covered distances from its reference size mapW×mapH to the w×h
			// view; the loop keeps the last zoom whose width and height both exceed the box and
			// stops at the first entry that does not.
			boolean rectifyWDistance = zoomBound.wDistance * w / zoomBound.mapW > xDistance;
			boolean rectifyHDistance = zoomBound.hDistance * h / zoomBound.mapH > yDistance;
			if (!rectifyWDistance || !rectifyHDistance) {
				break;
			}
			rectifyZoom = zoomBound.zoom;
		}
		//边界数目为1且已到最大级别时,纠正到默认zoom
		if (bound.boundsNum == 1 && rectifyZoom == zoomBounds.get(zoomBounds.size()-1).zoom) {
			rectifyZoom = DFT_BDMAP_ZOOM;
		}else {
			rectifyZoom = rectifyZoom - 0.5f;
		}
		if (GlobalConfig.IS_GOOGLE_MAP) {
			rectifyZoom = rectifyZoom-1.8f;
		}else {
			VLog.v("VLatLngBounds", "zoom = "+rectifyZoom);
		}
		return rectifyZoom;
	}

	public static void ZoomBound() {

	}


}
