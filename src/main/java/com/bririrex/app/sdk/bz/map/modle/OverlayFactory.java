package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.util.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OverlayFactory{
	public final static int TYPE_FOR_TRACK_DETAIL = 0;
	public final static int TYPE_FOR_OTHER= 1;
	
    private static final int TRACK_COLOR_DFT = 0xFFF36858; // 轨迹线颜色
    private static final int TRACK_COLOR_ROADEYES = 0xFF2DA7E0;
    public final static int TRACK_WIDTH = 6; // 线宽
    
    /**
     * Shared world corners used as the bounds of full-map background overlays.
     */
    public static final VLatLng northeast = new VLatLng(90.0, Math.nextAfter(180.0, 0), 0); //包括180经度
	public static final VLatLng southwest = new VLatLng(-90.0, -180.0, 0);
	
    /**
     * Mutable: getFuzzyBoundsPolygonOverlay overwrites it, so readers see the color for the last
     * type requested.
     */
    public static int TRACK_BG_COLOR = 0xAAF9FEF8; // 轨迹背景颜色
    public OverlayFactory (){
    	
    }
    
    /**
     * Google maps get a ground image over the whole-world bounds; other maps get null.
     * Transparency runs from 0 (opaque) to 1 (invisible).
     */
    public static Object getFuzzyBoundsGroundOverlay(float transparency, int resID) {
    	if (GlobalConfig.IS_GOOGLE_MAP) {
    		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(resID);
    		LatLngBounds bounds = new LatLngBounds(southwest.getGoogle(), northeast.getGoogle());
    		
			GroundOverlayOptions ggOption = new GroundOverlayOptions()
    		.positionFromBounds(bounds)
    		.image(bitmapDescriptor)
    		.transparency(transparency);
			return ggOption;
        }else {
        	return null;
		}
    }
	
	/**
	 * On non-Google maps this sets TRACK_BG_COLOR from type as a side effect; the value returned
	 * is null on every path.
	 */
	public static Object getFuzzyBoundsPolygonOverlay(int type){
		boolean isGoogleMap = GlobalConfig.IS_GOOGLE_MAP;
		Object object = null;
		if (isGoogleMap) {
			return object;
		}else{
			if(type == TYPE_FOR_TRACK_DETAIL){
				TRACK_BG_COLOR = 0x4428292E;
			}else{
				TRACK_BG_COLOR = 0xAAF9FEF8;
			}
			
			if (isGoogleMap) {
				List<LatLng> points = new ArrayList<LatLng>();
				points.add(new LatLng(northeast.latitude, southwest.longitude));
				points.add(new LatLng(northeast.latitude, northeast.longitude));
				points.add(new LatLng(southwest.latitude, northeast.longitude));
				points.add(new LatLng(southwest.latitude, southwest.longitude));
				PolygonOptions pOptions = new PolygonOptions().addAll(points).fillColor(TRACK_BG_COLOR).visible(true).zIndex(-1);
	    		return pOptions;
	        }else {
				return null;
			}
		}
	}
	
	public static OptionLine getOptionLine(GpsTrack track) {
		// A null track, or one with alreadyTime of zero or less, yields no line.
		if (track != null && track.alreadyTime > 0) {
			List<VLatLng> trackLatLngList = MapUtils.getLatlngs(new File(track.getTrackFilePath()));
			if (trackLatLngList.isEmpty()) {
				return null;
			}
			// A polyline needs at least two points, so a single fix is duplicated.
			if (trackLatLngList.size() == 1) {
				trackLatLngList.add(0, trackLatLngList.get(0));
			}
			
    		// Keeps at most the first 9999 points; subList is a view of the loaded list.
    		if (trackLatLngList.size()  > 9999) {
    			trackLatLngList = trackLatLngList.subList(0, 9999);
    		}
    		OptionLine optionLine = new OptionLine().points(trackLatLngList).color(getTrackColor()).width(TRACK_WIDTH);
    		return optionLine;
		}else{
			return null;
		}
	}
	
	/**
	 * Mutates the caller's list: a single entry is duplicated in place.
	 */
	public static OptionLine getOptionLine(List<GpsRmcInfo> gpsRmcInfos) {
		if (gpsRmcInfos != null && !gpsRmcInfos.isEmpty()) {
			if(gpsRmcInfos.size()  == 1){
				 gpsRmcInfos.add(0, gpsRmcInfos.get(0));
			}
			// Keeps at most the first 9999 entries as a view; the caller's list is not shortened.
			if (gpsRmcInfos.size()  > 9999) {
				gpsRmcInfos = gpsRmcInfos.subList(0, 9999);
    		}
			OptionLine optionLine = new OptionLine().points(MapUtils.getLatlngs(gpsRmcInfos)).color(getTrackColor()).width(TRACK_WIDTH);
    		return optionLine;
		}else{
			return null;
		}
	}
	
	/**
	 * Roadeyes custom mode gets its own color; every other mode uses the default.
	 */
	public static int getTrackColor() {
        switch (GlobalConfig.appMode) {
            case Custom_roadeyes:
                return TRACK_COLOR_ROADEYES;
            default:
                break;
        }
        return TRACK_COLOR_DFT;
	}
}
