/*
 * A coordinate value tagged with a gpsType that says which coordinate system it is in. getGoogle,
 * getRreal and getMapLatLng convert it through PositionUtil into the system a map or caller needs.
 * Equality and hashing use only the flag string "latitude/longitude" built by updateFlag, so
 * gpsType and obj play no part.
 */
package com.bririrex.app.sdk.bz.map.modle;

import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.map.util.PositionUtil;
import com.bririrex.app.sdk.utils.VLog;

public class VLatLng implements Cloneable {
    private static final String TAG = "VLatLng";
    /**
     * Public and mutable. After changing latitude or longitude, call updateFlag, or equals and
     * hashCode keep using the old values.
     */
    public double latitude;
    public double longitude;
    public final int    gpsType;
    public String       flag;
    /**
     * An arbitrary object attached through binded; it is neither compared nor deep-copied by
     * clone.
     */
    public Object       obj;       //map obj

    public VLatLng() {
        this(0.0, 0.0, 0);
    }

    public VLatLng(double latitude, double longitude, int gpsType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsType = gpsType;
        updateFlag();
    }

    public VLatLng(String latitude, String longitude, int gpsType) {
        // Both strings are formatted together, and in the result index 0 is the latitude and index
        // 1 the longitude.
        double[] tempAry = PositionUtil.format(new String[] { latitude, longitude }, null);
        this.latitude = tempAry[0];
        this.longitude = tempAry[1];
        this.gpsType = gpsType;
        updateFlag();
    }

    public VLatLng(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        // The system tag is not given here but inferred from the LatLng by
        // PositionUtil.getGpsType.
        this.gpsType = PositionUtil.getGpsType(latLng);
        updateFlag();
    }

    public VLatLng binded(Object obj) {
        this.obj = obj;
        return this;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {return true;}
        if (obj == null) {return false;}
        if (getClass() != obj.getClass()) {return false;}
        VLatLng other = (VLatLng) obj;
        // Points with the same numbers but different gpsType compare equal: (22.5, 113.9) with
        // type 0 and with type 2 both have the flag "22.5/113.9".
        if (flag == null) {
            if (other.flag != null) {return false;}
        } else if (!flag.equals(other.flag)) {return false;}
        return true;
    }

    /**
     * Google端
     */
    public LatLng getGoogle() {
    	double[] latLngArr = null;
        // PositionUtil.outOfChina, given this gpsType, chooses the target: type 0 outside and type
        // 2 inside.
        if (outOfChina()) {
        	latLngArr = PositionUtil.transfrom(latitude, longitude, this.gpsType, 0);
        	VLog.i(TAG, "getGoogle outOfChian() = true, latlng = " + latLngArr[0] + ", " + latLngArr[1]);
        }else {
        	latLngArr = PositionUtil.transfrom(latitude, longitude, this.gpsType, 2);
        	VLog.i(TAG, "getGoogle outOfChian() = false, latlng = " + latLngArr[0] + ", " + latLngArr[1]);
        }
        LatLng tempLatLng = new LatLng(latLngArr[0], latLngArr[1]);
        return tempLatLng;
    }

    /**
     * map端
     */
    public VLatLng getMapLatLng() {
    	double mapLatitude = 0, mapLongitude = 0;
    	int mapType = 0;
    	// Without the Google map the result is (0, 0) with type 0, which isValid reports as
    	// invalid.
    	if (GlobalConfig.IS_GOOGLE_MAP) {
    		LatLng googleLatLng = this.getGoogle();
    		mapLatitude = googleLatLng.latitude;
    		mapLongitude = googleLatLng.longitude;
    		mapType = 2;
		}
        return new VLatLng(mapLatitude, mapLongitude, mapType);
    }

    public VLatLng getRreal() {
    	// Always converts to type 0, whatever side of the outOfChina test the point falls on.
    	double[] latLngArr = PositionUtil.transfrom(latitude, longitude, this.gpsType, 0);
    	VLatLng tempLatLng = new VLatLng(latLngArr[0], latLngArr[1], 0);
        return tempLatLng;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int       result = 1;
        // Matches equals: only the flag is hashed, so the result is 31 plus the flag's hash, or 31
        // when the flag is null.
        result = prime * result + ((flag == null) ? 0 : flag.hashCode());
        return result;
    }

    public boolean isValid() {
        // Only the exact origin counts as invalid, so (0, 12.3) is valid.
        return latitude != 0 || longitude != 0;
    }

    public boolean outOfChina() {
    	return PositionUtil.outOfChina(this.latitude, this.longitude, this.gpsType);
    }

    @Override
    public String toString() {
        return "VLatLng [latitude=" + latitude + ", longitude=" + longitude + ", gpsType=" + gpsType + "]";
    }

    public VLatLng updateFlag() {
        // Built from the doubles' default string form, so 22.5 and 22.50 give the same flag
        // "22.5/…".
        flag = this.latitude + "/" + this.longitude;
        return this;
    }
    
    @Override
	public VLatLng clone(){
		VLatLng result = null;
		try {
			// Object.clone makes a shallow copy, so obj and the flag string are shared with the
			// original.
			result = (VLatLng) super.clone();
		} catch (Exception e) {
			VLog.e("vLatLng.clone()", e);
        }
		// If cloning fails the same instance is returned, so callers may get an alias rather than
		// a copy.
		if(null==result){
			result = this;
		}
    	return result;
    }
}
