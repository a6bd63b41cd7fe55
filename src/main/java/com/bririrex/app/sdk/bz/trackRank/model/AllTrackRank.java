/*
 * Carries one ranking reply (the mileage list, the time list and the no-friend flag) so it can
 * travel between components as a Parcelable. The parcel constructor reads the fields in the same
 * order writeToParcel writes them, and each list element is rebuilt by its own class's CREATOR.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友行程排名：里程榜与时长榜，各自第一项为当前用户自己
 */
public class AllTrackRank implements Parcelable {
    public List<MileageRank> mileageRank = new ArrayList<MileageRank>();
    public List<TimeRank>    timeRank    = new ArrayList<TimeRank>();
    /** 没有好友 */
    public boolean           isNoFriend;

    public AllTrackRank() {
    }

    protected AllTrackRank(Parcel in) {
        // readTypedList fills the lists the field initialisers already created; reading out of the
        // written order would misread every later field.
        in.readTypedList(mileageRank, MileageRank.CREATOR);
        in.readTypedList(timeRank, TimeRank.CREATOR);
        isNoFriend = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mileageRank);
        dest.writeTypedList(timeRank);
        dest.writeByte((byte) (isNoFriend ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AllTrackRank> CREATOR = new Creator<AllTrackRank>() {
        @Override
        public AllTrackRank createFromParcel(Parcel in) {
            return new AllTrackRank(in);
        }

        @Override
        public AllTrackRank[] newArray(int size) {
            return new AllTrackRank[size];
        }
    };
}
