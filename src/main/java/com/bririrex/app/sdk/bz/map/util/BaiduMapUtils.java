/*
 * Keeps static province and city lists and hands callers copies of them, so a caller that changes
 * a returned list never alters the shared one. Nothing here adds entries, and init leaves both
 * lists as they are.
 */
package com.bririrex.app.sdk.bz.map.util;

import android.content.Context;

import com.bririrex.app.sdk.bz.map.modle.BaiduCity;
import com.bririrex.app.sdk.bz.map.modle.BaiduProvince;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapUtils {

	public static final String BAIDU_CITY_FILE = "vyou_baidu_cities";
	public static final String BAIDU_PROVINCE_FILE = "vyou_baidu_provinces";
	public static final String TAG = "BaiduMapUtils";

	private static final ArrayList<BaiduProvince>	provinceList	= new ArrayList<BaiduProvince>();
	private static final ArrayList<BaiduCity>		cityList		= new ArrayList<BaiduCity>();

	/**
	 * Builds a new list from the shared one on each call. The entries themselves are the same
	 * objects, not copies.
	 */
	public static List<BaiduCity> getCityList() {
		ArrayList<BaiduCity> result = new ArrayList<BaiduCity>();
		result.addAll(cityList);
		return result;
	}

	public static List<BaiduProvince> getProvinceList() {
		ArrayList<BaiduProvince> result = new ArrayList<BaiduProvince>();
		result.addAll(provinceList);
		return result;
	}

	public static void init(Context context) {
	}
}
