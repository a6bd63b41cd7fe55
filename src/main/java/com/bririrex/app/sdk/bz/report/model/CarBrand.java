/*
 * Builds a car brand and its series from JSON, and orders brands by initial letter and then by
 * name. Missing keys become 0 or "" through the opt getters. Series are added in array order.
 */
package com.bririrex.app.sdk.bz.report.model;

import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 车品牌：按首字母preName排序，带车系列表；logo下载到车品牌缓存目录
 */
public class CarBrand implements Comparable<CarBrand> {
    public long   id;
    public String name;
    /** 首字母，如"A" */
    public String preName;
    /** logo下载地址 */
    public String logoUrl;
    public List<CarSeries> series = new ArrayList<CarSeries>();

    public static CarBrand fromJson(JSONObject json) {
        CarBrand brand = new CarBrand();
        brand.id = json.optLong("id");
        brand.name = json.optString("name");
        brand.preName = json.optString("preName");
        brand.logoUrl = json.optString("logoUrl");
        JSONArray arr = json.optJSONArray("series");
        // A missing series array and any entries that are not objects are skipped, which can leave
        // the list empty.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s != null) {
                brand.series.add(CarSeries.fromJson(s, brand));
            }
        }
        return brand;
    }

    /**
     * logo的本地路径
     */
    public String getShowLogoPath() {
        // The path depends only on id, so each brand maps to exactly one cached file name.
        return StorageMgr.CACHE_TEMP_CAR_BRAND + "brand_" + id + ".png";
    }

    @Override
    public int compareTo(CarBrand another) {
        String a = preName == null ? "" : preName;
        String b = another.preName == null ? "" : another.preName;
        // Null initials count as "", and case is ignored here. So "a" and "A" tie and the order
        // falls through to the name, which is compared case-sensitively.
        int c = a.compareToIgnoreCase(b);
        if (c != 0) {
            return c;
        }
        return (name == null ? "" : name).compareTo(another.name == null ? "" : another.name);
    }

    @Override
    public String toString() {
        return "CarBrand{id=" + id + ", name='" + name + "', preName='" + preName + "', series=" + series.size() + '}';
    }
}
