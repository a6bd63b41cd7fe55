/*
 * Reverse geocoding: turns a coordinate into a VLocationInfo address. The public transLocation
 * passes a null locale down. The private transLocation rejects null or invalid points and falls
 * back to GlobalConfig.curLocale. transLocationByGoogle then sends an HTTP GET to the Google
 * Geocoding API and hands the first result to phraseGoogleResultAddrs. transLocationByBaidu and
 * phraseBaiduResultAddrs do the same for the Baidu geocoder's response layout. Exceptions inside
 * the two request methods are caught and logged, and they give null.
 */
package com.bririrex.app.sdk.utils;

import com.google.android.gms.maps.model.LatLng;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.gpsmgr.model.VLocationInfo;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.sharedata.VSDK;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpsUtils {

    public static final String TAG = "GpsUtils";

    /**
     * Maps the Baidu "result" object onto VLocationInfo: formatted_address, business split on
     * commas, cityCode, the addressComponent fields with adcode stored as postal_code, and lat/lng
     * from location. A null resultJson leaves every field at its default. The object is returned
     * only when isAddressValid accepts it; otherwise the result is null.
     */
    private static VLocationInfo phraseBaiduResultAddrs(JSONObject resultJson) {
        VLocationInfo vLocationInfo = new VLocationInfo();
        if (resultJson != null) {
            vLocationInfo.address = StringUtils.removeNull(resultJson.optString("formatted_address"));
            String businessStr = StringUtils.removeNull(resultJson.optString("business"));
            if (!StringUtils.isEmpty(businessStr)) {
                vLocationInfo.business = new ArrayList<>();
                // For example, "A,B" gives the list [A, B]. When business is empty, no list is
                // created.
                for (String s : businessStr.split(",")) {
                    vLocationInfo.business.add(s);
                }
            }
            // optInt gives 0 when cityCode is missing or not numeric.
            vLocationInfo.cityCode = resultJson.optInt("cityCode");

            JSONObject addrCompontJson = resultJson.optJSONObject("addressComponent");
            if (addrCompontJson != null) {
                vLocationInfo.country = StringUtils.removeNull(addrCompontJson.optString("country"));
                vLocationInfo.province = StringUtils.removeNull(addrCompontJson.optString("province"));
                vLocationInfo.city = StringUtils.removeNull(addrCompontJson.optString("city"));
                vLocationInfo.district = StringUtils.removeNull(addrCompontJson.optString("district"));
                vLocationInfo.street = StringUtils.removeNull(addrCompontJson.optString("street"));
                vLocationInfo.street_number = StringUtils.removeNull(addrCompontJson.optString("street_number"));
                vLocationInfo.postal_code = StringUtils.removeNull(addrCompontJson.optString("adcode"));
            }

            JSONObject locationJson = resultJson.optJSONObject("location");
            if (locationJson != null) {
                // optDouble gives NaN for a missing key.
                vLocationInfo.latitude = locationJson.optDouble("lat");
                vLocationInfo.longitude = locationJson.optDouble("lng");
            }
        }

        return vLocationInfo.isAddressValid() ? vLocationInfo : null;
    }

    /**
     * Reads one Google geocoding result: formatted_address plus the address_components array. Each
     * component is classed only by the first entry of its types array.
     */
    private static VLocationInfo phraseGoogleResultAddrs(JSONObject geoJson) {
        VLocationInfo vLocationInfo = new VLocationInfo();
        if (geoJson != null) {
            vLocationInfo.address = StringUtils.removeNull(geoJson.optString("formatted_address"));

            JSONArray resultsJson = null;
            resultsJson = geoJson.optJSONArray("address_components");
            for (int j = 0; j < resultsJson.length(); j++) {
                String placeTypeName1 = null;
                JSONObject addrsJson = resultsJson.optJSONObject(j);
                JSONArray placeTypesJson = addrsJson.optJSONArray("types");
                placeTypeName1 = placeTypesJson.optString(0);
                // Three separate checks run for each component: street_number; then a chain for
                // route, sublocality_level_1, locality and administrative_area_level_1; then a
                // chain for postal_code and country. One first type matches at most one of them,
                // so each component sets at most one field.
                if ("street_number".equals(placeTypeName1)) {
                    vLocationInfo.street_number = StringUtils.removeNull(addrsJson.optString("short_name"));
                }
                if ("route".equals(placeTypeName1)) {
                    vLocationInfo.street = StringUtils.removeNull(addrsJson.optString("short_name"));
                }
                else if ("sublocality_level_1".equals(placeTypeName1)) {
                    vLocationInfo.district = StringUtils.removeNull(addrsJson.optString("short_name"));
                }
                else if ("locality".equals(placeTypeName1)) {
                    vLocationInfo.city = StringUtils.removeNull(addrsJson.optString("short_name"));
                }
                else if ("administrative_area_level_1".equals(placeTypeName1)) {
                    vLocationInfo.province = StringUtils.removeNull(addrsJson.optString("short_name"));
                }
                if ("postal_code".equals(placeTypeName1)) {
                    vLocationInfo.postal_code = StringUtils.removeNull(addrsJson.optString("short_name"));
                }
                else if ("country".equals(placeTypeName1)) {
                    // A long country name is replaced by the short one. For example, the
                    // 13-character "United States" exceeds 10, so its short_name "US" is stored
                    // instead.
                    vLocationInfo.country = StringUtils.removeNull(addrsJson.optString("long_name"));
                    if (vLocationInfo.country.length() > 10) {
                        vLocationInfo.country = StringUtils.removeNull(addrsJson.optString("short_name"));
                    }
                }
            }
            // When StringUtils.isEmpty reports no province, the postal code is appended to the
            // province after a space.
            if (StringUtils.isEmpty(vLocationInfo.province)) {
                vLocationInfo.province = vLocationInfo.province + " " + vLocationInfo.postal_code;
            }
        }
        return vLocationInfo.isAddressValid() ? vLocationInfo : null;
    }

    /**
     * Public entry point: the locale is left null, so GlobalConfig.curLocale is used.
     */
    public static VLocationInfo transLocation(VLatLng location) {
        return transLocation(null, false, true, location);
    }

    private static VLocationInfo transLocationByBaidu(Locale locale, double latitude, double longitude) {
        try {
            if (locale == null) {
                locale = GlobalConfig.curLocale;
            }
            Map<String, String> params = new HashMap<>();
            params.put("output", "json");
            // Built with Java double formatting; for example, 39.9 and 116.4 give "39.9,116.4".
            params.put("location", latitude + "," + longitude);
            params.put("ak", VSDK.BAIDU_GEOCODING_AK);
            String url = HttpRequest.append("http://api.map.baidu.com/geocoder/v2/", params);
            HttpRequest request = HttpRequest.get(url);
            int statusCode = request.code();
            // Only 2xx responses are parsed; any other status code falls through to null.
            if (statusCode >= 200 && statusCode < 300) {
                String str = request.body();
                VLog.v(TAG, " query baidu result:" + str);
                if (!StringUtils.isEmpty(str)) {
                    JSONObject geoJson = new JSONObject(str);
                    // Success is either a string status "OK" or a numeric status 0, so both
                    // response styles are accepted.
                    if (geoJson.optString("status").equalsIgnoreCase("OK") || geoJson.optInt("status") == 0) {
                        JSONObject resultJson = geoJson.optJSONObject("result");
                        VLocationInfo vLocationInfo = phraseBaiduResultAddrs(resultJson);
                        if (vLocationInfo == null) {
                            return vLocationInfo;
                        }
                        // A valid result gets gpsType 1 and the locale. Its coordinates are the
                        // ones parsed from the response, not the arguments.
                        vLocationInfo.gpsType = 1;
                        vLocationInfo.locale = locale;
                        return vLocationInfo;
                    }
                }
            }

        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    private static VLocationInfo transLocationByGoogle(Locale locale, VLatLng location) {
        try {
            // The query uses the coordinates returned by getGoogle, and these same values are
            // written onto the result later.
            LatLng googleLatLng= location.getGoogle();
            double latitude = googleLatLng.latitude;
            double longitude = googleLatLng.longitude;
            if (locale == null) {
                locale = GlobalConfig.curLocale;
            }
            Map<String, String> params = new HashMap<>();
            params.put("latlng", latitude + "," + longitude);
            params.put("sensor", "false");
            // Locale.toString gives a value such as "en_US" for an English, United States locale.
            params.put("language", locale.toString());
            String url = HttpRequest.append("https://maps.googleapis.com/maps/api/geocode/json", params);
            HttpRequest request = HttpRequest.get(url);
            int statusCode = request.code();
            if (statusCode >= 200 && statusCode < 300) {
                String str = request.body();
                VLog.v(TAG, " query google result:" + str);
                if (!StringUtils.isEmpty(str)) {
                    JSONObject geoJson = new JSONObject(str);
                    // Only status "OK" counts as success; any other status, such as zero results,
                    // gives null.
                    if (geoJson.optString("status").equalsIgnoreCase("OK")) {
                        JSONArray addressResultArray = null;
                        VLocationInfo vLocationInfo = null;
                        addressResultArray = geoJson.optJSONArray("results");
                        // Only the first entry of results is parsed; when results is empty,
                        // vLocationInfo stays null.
                        if (addressResultArray.length() > 0) {
                            JSONObject geoJson1 = addressResultArray.getJSONObject(0);
                            vLocationInfo = phraseGoogleResultAddrs(geoJson1);
                        }
                        // The result takes the queried coordinates and the input's gpsType, copied
                        // from the request rather than parsed from the response.
                        if (vLocationInfo != null) {
                            vLocationInfo.latitude = latitude;
                            vLocationInfo.longitude = longitude;
                            vLocationInfo.gpsType = location.gpsType;
                            vLocationInfo.locale = locale;
                        }
                        return vLocationInfo;
                    }
                }
            }

        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    // 目前只使用google解析,hasBaidu与noBaidu未使用
    private static VLocationInfo transLocation(Locale locale, boolean hasBaidu, boolean noBaidu, VLatLng location) {
        // Null or invalid points return null before any network request is made.
        if (location == null || location.isValid() == false) {
            return null;
        }
        if (locale == null) {
            locale = GlobalConfig.curLocale;
        }
        VLocationInfo vLocationInfo = transLocationByGoogle(locale, location);

        return vLocationInfo;
    }

}
