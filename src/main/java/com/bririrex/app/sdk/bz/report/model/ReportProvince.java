/*
 * Groups a province's name and short code with its supported cities, and parcels the whole tree.
 * The cities go out through writeTypedList and are rebuilt with ReportCity.CREATOR.
 * TrafficService.querySupportCitysInProvince refills childCitys in place instead of replacing the
 * list.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份及其支持违章查询的城市
 */
public class ReportProvince implements Parcelable {
    public String province;
    /** 省份简称，如"粤" */
    public String provinceCode;
    /**
     * Created at declaration so the list already exists when the Parcel constructor calls
     * readTypedList on it.
     */
    public List<ReportCity> childCitys = new ArrayList<ReportCity>();

    public ReportProvince() {
    }

    protected ReportProvince(Parcel in) {
        province = in.readString();
        provinceCode = in.readString();
        in.readTypedList(childCitys, ReportCity.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(province);
        dest.writeString(provinceCode);
        dest.writeTypedList(childCitys);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportProvince> CREATOR = new Creator<ReportProvince>() {
        @Override
        public ReportProvince createFromParcel(Parcel in) {
            return new ReportProvince(in);
        }

        @Override
        public ReportProvince[] newArray(int size) {
            return new ReportProvince[size];
        }
    };

    @Override
    public String toString() {
        return "ReportProvince{province='" + province + "', childCitys=" + childCitys + '}';
    }
}
