/*
 * Converts and formats coordinates of three kinds, each named by an int gpsType; the paths in
 * transfrom show that 0 is WGS84, 1 is Baidu and 2 is GCJ02. transfrom sends each supported pair
 * to the private trans_* helpers, which share the ellipsoid constants and the
 * transformLat/transformLon offset series. outOfChina uses transfrom to bring a point to type 0
 * and then tests it against region polygons with isInsidePolygon, and getGpsType builds on
 * outOfChina. The format overloads give degree-minute-second text or convert between decimal
 * degrees and ddmm.mmmm strings. getDistance measures through Android's Location only when
 * GlobalConfig selects the Google map.
 */
package com.bririrex.app.sdk.bz.map.util;

import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.map.modle.RegionPolygonChina;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.utils.VLog;

public class PositionUtil {

	private static final String	TAG					= "PositionUtil";
	/**
	 * The semi-major axis in metres and the eccentricity squared feed the radius-of-curvature
	 * terms in trans_GCJ02_From_WGS84; x_pi equals pi*3000/180 and is used only by
	 * trans_GCJ02_From_Baidu.
	 */
	private static double		earthRadius			= 6378245.0;
	private static double		eccentricitySquared	= 0.006693421622965943;
	private static double		pi					= 3.14159265358979324;
	private static double		x_pi				= 52.35987755982988;

	/**
	 * Seconds are truncated, not rounded. For example, latitude 39.9087397478 gives degree 39 and
	 * fraction 0.90874, so minute is 54 and (0.90874-0.9)*3600 ≈ 31.46 gives second 31, producing
	 * "39°54′31″ N". Null or invalid input returns "".
	 */
	public static String format(VLatLng latlng) {
		if (latlng == null || !latlng.isValid()) {
			return "";
		}
		// Any non-zero type is first replaced by latlng.getRreal() before it is printed.
		if (latlng.gpsType != 0) {
			latlng = latlng.getRreal();
		}
		try {
			double app = Math.abs(latlng.latitude);
			int degree = (int) app;
			app -= degree;
			int minute = (int) (app * 60.0);
			int second = (int) ((app - minute / 60.0) * 3600.0);
			String result = "" + degree + "°" + minute + "′" + second + "″";
			if (latlng.latitude < 0) {
				result += " S";
			} else {
				result += " N";
			}

			app = Math.abs(latlng.longitude);
			degree = (int) app;
			app -= degree;
			minute = (int) (app * 60.0);
			second = (int) ((app - minute / 60.0) * 3600.0);
			result += "  " + degree + "°" + minute + "′" + second + "″";
			if (latlng.longitude < 0) {
				result += " W";
			} else {
				result += " E";
			}
			return result;
		} catch (Exception e) {
			VLog.e(TAG, e);
		}
		return "";
	}

	/**
	 * 获取中国的中心点
	 */
	public static VLatLng getChinaCenter() {
		return new VLatLng(28.328200000000002, 104.91935000000001, 0);
	}

	/**
	 * 获取默认经纬度
	 */
	public static VLatLng getDefaultLatLng() {
		// The default point is given as type 2 for the Google map and as type 1 otherwise.
		if (GlobalConfig.IS_GOOGLE_MAP) {
			return new VLatLng(39.9087397478, 116.3975580499, 2);
		}
		return new VLatLng(39.915091, 116.403943, 1);
	}

	/**
	 * 两点之间的距离
	 *
	 * @param start
	 *            起始点
	 * @param end
	 *            终点
	 * @return 距离(单位:米)
	 */
	public static double getDistance(VLatLng start, VLatLng end) {
		if (start == null || end == null) {
			return 0;
		}
		// distanceBetween writes the distance in metres into results[0]. Outside the Google map
		// branch the result is always 0.
		if (GlobalConfig.IS_GOOGLE_MAP) {
			float[] results = new float[1];
			LatLng startPt = start.getGoogle();
			LatLng endPt = end.getGoogle();
			android.location.Location.distanceBetween(startPt.latitude, startPt.longitude, endPt.latitude, endPt.longitude, results);
			return results[0];
		} else {
			return 0;
		}
	}

	/**
	 * A null point throws. Points outside the China region are typed 0 and points inside are typed
	 * 2.
	 */
	public static int getGpsType(LatLng p) {
		if (outOfChina(p.latitude, p.longitude, 0)) {
			return 0;
		} else {
			return 2;
		}
	}

	/**
	 * 判断有无在多边形内,由经纬度坐标定义的多边形的内外判断方法
	 */
	public static boolean isInsidePolygon(double x, double y, double[] xpoints, double[] ypoints) {
		// 只是前两个参数为x,y而已, 不要搞错了.
		boolean oddTransitions = false;
		// Ray casting: each edge that crosses the horizontal line through y with its crossing left
		// of x flips the result. Empty arrays return false, and ypoints must be at least as long
		// as xpoints.
		int npoints = xpoints.length;
		// j trails i and starts at the last vertex, so the closing edge is also tested.
		for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
			// One end lies strictly below y and the other at or above it, so a vertex lying
			// exactly on y is counted for only one of its two edges. This also makes
			// ypoints[j]-ypoints[i] non-zero in the division below.
			if ((ypoints[i] < y && ypoints[j] >= y) || (ypoints[j] < y && ypoints[i] >= y)) {
				// The interpolated x is where the edge meets y. The first clause skips edges lying
				// wholly to the right of x.
				if ((xpoints[i] <= x || xpoints[j] <= x)
						&& xpoints[i] + (y - ypoints[i]) / (ypoints[j] - ypoints[i]) * (xpoints[j] - xpoints[i]) < x) {
					oddTransitions = !oddTransitions;
				}
			}
		}
		return oddTransitions;
	}

	/**
	 * A point outside the China polygon returns true. Inside it, the result is false when
	 * GlobalConfig.isUseChinaMadeMap() holds; otherwise it is true only for points inside the Hong
	 * Kong, Macau or Taiwan polygons.
	 */
	public static boolean outOfChina(double lat, double lng, int gpsType) {
		if (gpsType != 0) {
			double[] real = transfrom(lat, lng, gpsType, 0);
			lat = real[0];
			lng = real[1];
		}
		// Latitude is passed as x against the latitudes array and longitude as y against the
		// longitudes array, so both sides use the same axis order.
		if (isInsidePolygon(lat, lng, RegionPolygonChina.latitudes, RegionPolygonChina.longitudes)) {
			if (!GlobalConfig.isUseChinaMadeMap()) {
				return isInsidePolygon(lat, lng, RegionPolygonChina.HongKong.latitudes, RegionPolygonChina.HongKong.longitudes)
						|| isInsidePolygon(lat, lng, RegionPolygonChina.Macau.latitudes, RegionPolygonChina.Macau.longitudes)
						|| isInsidePolygon(lat, lng, RegionPolygonChina.TaiWan.latitudes, RegionPolygonChina.TaiWan.longitudes);
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Called with x = longitude-105 and y = latitude-35; the caller scales the returned offset
	 * into degrees of latitude.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * Uses the same x and y as transformLat; the caller scales the result into degrees of
	 * longitude.
	 */
	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * The strings are parsed as ddmm.mmmm values by format(String[], double[]) before the
	 * conversion is done.
	 */
	public static double[] transfrom(String lat, String lng, int fromGpsType, int toGpsType) {
		double[] v = format(new String[] { lat, lng }, null);
		return transfrom(v[0], v[1], fromGpsType, toGpsType);
	}

	/**
	 * Only the pairs 0→2, 1→0, 1→2 and 2→0 convert. Any other pair, including one with equal
	 * types, leaves pp at zero, and the input is returned. A real result of exactly (0,0) is also
	 * replaced by the input.
	 */
	public static double[] transfrom(double lat, double lng, int fromGpsType, int toGpsType) {
		double[] pp = new double[2];
		switch (fromGpsType) {
			case 0:
				if (toGpsType == 2) {
					trans_GCJ02_From_WGS84(new double[] { lat, lng }, pp);
				}
				break;
			case 1:
				if (toGpsType == 0) {
					trans_WGS84_From_Baidu(new double[] { lat, lng }, pp);
				} else if (toGpsType == 2) {
					trans_GCJ02_From_Baidu(new double[] { lat, lng }, pp);
				}
				break;
			case 2:
				if (toGpsType == 0) {
					trans_WGS84_From_GCJ02(new double[] { lat, lng }, pp);
				}
				break;
			default:
				break;
		}
		// no conversion produced a value: keep the input coordinates
		if (pp[0] == 0 && pp[0] == pp[1]) {
			pp[0] = lat;
			pp[1] = lng;
		}
		return pp;
	}

	/**
	 * Latitude uses two degree digits (three with a leading minus) and longitude uses three
	 * (four); the rest is minutes. For example, "3954.5244" gives 39 + 54.5244/60 ≈ 39.90874. On a
	 * parse error the exception is logged and the unparsed slots keep their old values, which are
	 * 0 in a fresh array.
	 */
	public static double[] format(String[] latLng, double[] result) {
		if (result == null) {
			result = new double[2];
		}
		try {
			if (latLng[0].startsWith("-")) {
				String low = latLng[0].substring(0, 3);
				String hig = latLng[0].substring(3);
				result[0] = Double.parseDouble(low) - Double.parseDouble(hig) / 60.0;
			} else {
				String low = latLng[0].substring(0, 2);
				String hig = latLng[0].substring(2);
				result[0] = Double.parseDouble(low) + Double.parseDouble(hig) / 60.0;
			}

			if (latLng[1].startsWith("-")) {
				String low = latLng[1].substring(0, 4);
				String hig = latLng[1].substring(4);
				result[1] = Double.parseDouble(low) - Double.parseDouble(hig) / 60.0;
			} else {
				String low = latLng[1].substring(0, 3);
				String hig = latLng[1].substring(3);
				result[1] = Double.parseDouble(low) + Double.parseDouble(hig) / 60.0;
			}
		} catch (Exception e) {
			VLog.e("PostionUtil", e);
		}

		return result;
	}

	/**
	 * Does the reverse of the parser above. Degrees are zero-padded and only the last 2 (latitude)
	 * or 3 (longitude) digits are kept. The fraction times 60 gives minutes, padded to two integer
	 * digits and cut to 8 characters. For example, 39.125 gives "39" and 7.5 → "07.50000", so the
	 * result is "3907.50000". A negative input gets a leading "-".
	 */
	public static String[] format(double[] app, String[] result) {
		if (result == null) {
			result = new String[2];
		}
		double[] appAbs = new double[] { Math.abs(app[0]), Math.abs(app[1]) };
		String[] real = String.valueOf(appAbs[0]).split("[.]");
		real[0] = "000" + real[0];
		real[0] = real[0].substring(real[0].length() - 2);
		double rreal_0_1 = Double.parseDouble("0." + real[1]) * 60.0;
		if (rreal_0_1 < 10.0) {
			real[1] = String.valueOf("0" + rreal_0_1 + "00000000").substring(0, 8);
		} else {
			real[1] = String.valueOf(rreal_0_1 + "00000000").substring(0, 8);
		}
		result[0] = real[0] + real[1];
		if (appAbs[0] != app[0]) {
			result[0] = "-" + real[0] + real[1];
		}

		real = String.valueOf(appAbs[1]).split("[.]");
		real[0] = "000" + real[0];
		real[0] = real[0].substring(real[0].length() - 3);
		rreal_0_1 = Double.parseDouble("0." + real[1]) * 60.0;
		if (rreal_0_1 < 10.0) {
			real[1] = String.valueOf("0" + rreal_0_1 + "00000000").substring(0, 8);
		} else {
			real[1] = String.valueOf(rreal_0_1 + "00000000").substring(0, 8);
		}
		result[1] = real[0] + real[1];

		if (appAbs[1] != app[1]) {
			result[1] = "-" + real[0] + real[1];
		}

		return result;
	}

	private static double[] trans_WGS84_From_GCJ02(double[] gps, double[] pp) {
		// One-step inverse: the offset at the GCJ02 point is taken off it.
		double[] shifted = trans_GCJ02_From_WGS84(gps, null);
		// 2*g - f(g) equals g minus the offset f(g)-g, with the offset measured at the GCJ02 point
		// rather than at the unknown WGS84 one.
		pp[0] = gps[0] * 2 - shifted[0];
		pp[1] = gps[1] * 2 - shifted[1];
		return pp;
	}

	private static double[] trans_GCJ02_From_WGS84(double[] gps, double[] pp) {
		pp = pp == null ? new double[2] : pp;
		// Both offsets use longitude-105 and latitude-35; gps[0] is latitude and gps[1] is
		// longitude.
		double dLat = transformLat(gps[1] - 105.0, gps[0] - 35.0);
		double dLon = transformLon(gps[1] - 105.0, gps[0] - 35.0);
		double radLat = gps[0] / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - eccentricitySquared * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The latitude offset is divided by the meridian radius a(1-e²)/(1-e²sin²φ)^1.5, and the
		// longitude offset by the parallel radius a·cosφ/sqrt(1-e²sin²φ). Both are then turned
		// from radians into degrees.
		dLat = (dLat * 180.0) / ((earthRadius * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (earthRadius / sqrtMagic * Math.cos(radLat) * pi);
		pp[0] = gps[0] + dLat;
		pp[1] = gps[1] + dLon;
		return pp;
	}

	private static double[] trans_WGS84_From_Baidu(double[] baidu, double[] pp) {
		pp = pp == null ? new double[2] : pp;
		// Converts in two steps: Baidu to GCJ02 into a temporary array, then GCJ02 to WGS84 into
		// pp.
		return trans_WGS84_From_GCJ02(trans_GCJ02_From_Baidu(baidu, null), pp);
	}

	private static double[] trans_GCJ02_From_Baidu(double[] baiduGps, double[] pp) {
		pp = pp == null ? new double[2] : pp;
		// Removes the fixed Baidu shift of 0.0065 in longitude and 0.006 in latitude. It then
		// corrects the radius and the angle of the point in polar form by small sine and cosine
		// terms before converting back to latitude and longitude.
		double x = baiduGps[1] - 0.0065;
		double y = baiduGps[0] - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		pp[0] = z * Math.sin(theta);
		pp[1] = z * Math.cos(theta);
		return pp;
	}
}
