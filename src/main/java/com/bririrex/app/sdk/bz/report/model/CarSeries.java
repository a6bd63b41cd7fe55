/*
 * Holds one car series together with its parent brand's id and name, which are copied in when the
 * series is built from JSON. The class also travels between Android components as a Parcelable.
 * The Parcel constructor reads the fields in the same order that writeToParcel writes them: id,
 * name, brandId, brandName.
 */
package com.bririrex.app.sdk.bz.report.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 车系
 */
public class CarSeries implements Parcelable {
    public long   id;
    public String name;
    /** 所属品牌 */
    public long   brandId;
    public String brandName;

    public CarSeries() {
    }

    /**
     * The read order must match writeToParcel exactly; changing only one side swaps or corrupts
     * fields, because a Parcel stores values by position, not by name.
     */
    protected CarSeries(Parcel in) {
        id = in.readLong();
        name = in.readString();
        brandId = in.readLong();
        brandName = in.readString();
    }

    /**
     * A missing "id" becomes 0 and a missing "name" becomes an empty string, through optLong and
     * optString. brand must be non-null because its fields are read directly.
     */
    public static CarSeries fromJson(JSONObject json, CarBrand brand) {
        CarSeries series = new CarSeries();
        series.id = json.optLong("id");
        series.name = json.optString("name");
        series.brandId = brand.id;
        series.brandName = brand.name;
        return series;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(brandId);
        dest.writeString(brandName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CarSeries> CREATOR = new Creator<CarSeries>() {
        @Override
        public CarSeries createFromParcel(Parcel in) {
            return new CarSeries(in);
        }

        @Override
        public CarSeries[] newArray(int size) {
            return new CarSeries[size];
        }
    };

    @Override
    public String toString() {
        return "CarSeries{id=" + id + ", name='" + name + "', brandId=" + brandId + ", brandName='" + brandName + "'}";
    }
}
