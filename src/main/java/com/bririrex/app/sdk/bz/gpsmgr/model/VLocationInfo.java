package com.bririrex.app.sdk.bz.gpsmgr.model;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 经纬度反查得到的地址信息
 */
public class VLocationInfo {

    /** 完整地址 */
    public String address;
    /** 附近商圈 */
    public ArrayList<String> business;
    public int cityCode;
    public String country;
    public String province;
    public String city;
    public String district;
    public String street;
    public String street_number;
    public String postal_code;
    public double latitude;
    public double longitude;
    /** 坐标类型，同VLatLng.gpsType */
    public int gpsType;
    /** 查询地址时使用的语言 */
    public Locale locale;

    /**
     * An address is usable when the full text or at least one of country, province, city or
     * street is known; blank parts count as unknown.
     */
    public boolean isAddressValid() {
        return notBlank(address) || notBlank(country) || notBlank(province) || notBlank(city) || notBlank(street);
    }

    /**
     * The full text when there is one; otherwise the known parts from country down to street
     * number, joined by spaces.
     */
    public String getAddress() {
        if (notBlank(address)) {
            return address;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { country, province, city, district, street, street_number }) {
            if (notBlank(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    private static boolean notBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    @Override
    public String toString() {
        return "VLocationInfo [address=" + address + ", country=" + country + ", province=" + province + ", city="
                + city + ", latitude=" + latitude + ", longitude=" + longitude + ", gpsType=" + gpsType + "]";
    }
}
