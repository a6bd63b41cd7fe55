/*
 * Describes a city that supports violation queries and how many engine-number and frame-number
 * characters a query for it needs. It is parsed from a JSON object, with the province name
 * supplied by the caller rather than read from the JSON. It is passed around as a Parcelable, with
 * the same field order on write and read: cityname, citycode, province, engineno, classno.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 支持违章查询的城市，及查询该城市需要的车辆信息位数
 */
public class ReportCity implements Parcelable {
    public String cityname;
    public String citycode;
    /** 所属省份 */
    public String province;
    /** 需要的发动机号位数，0为不需要，-1为全部 */
    public int    engineno;
    /** 需要的车架号位数，0为不需要，-1为全部 */
    public int    classno;

    public ReportCity() {
    }

    protected ReportCity(Parcel in) {
        cityname = in.readString();
        citycode = in.readString();
        province = in.readString();
        engineno = in.readInt();
        classno = in.readInt();
    }

    public static ReportCity fromJson(JSONObject json, String province) {
        ReportCity city = new ReportCity();
        city.cityname = json.optString("cityname");
        city.citycode = json.optString("citycode");
        city.province = province;
        // optInt gives 0 when the key is absent, which by the field's own rule means the number is
        // not needed.
        city.engineno = json.optInt("engineno");
        city.classno = json.optInt("classno");
        return city;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cityname);
        dest.writeString(citycode);
        dest.writeString(province);
        dest.writeInt(engineno);
        dest.writeInt(classno);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportCity> CREATOR = new Creator<ReportCity>() {
        @Override
        public ReportCity createFromParcel(Parcel in) {
            return new ReportCity(in);
        }

        @Override
        public ReportCity[] newArray(int size) {
            return new ReportCity[size];
        }
    };

    @Override
    public String toString() {
        // engineno and classno are left out of this text.
        return "ReportCity{cityname='" + cityname + "', citycode='" + citycode + "', province='" + province + "'}";
    }
}
