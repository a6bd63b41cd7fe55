/*
 * Holds the fields that both ranking entries share and parcels them as the leading part of each
 * entry. MileageRank and TimeRank call super first and then append their own value, so on both
 * sides the base fields always come first.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 好友排名中一项的共同部分：名次、用户与头像
 */
abstract class FriendRank implements Parcelable {
    /** 名次 */
    public int    rank;
    public long   userId;
    public String nickName;
    /** 头像地址 */
    public String coverPath;

    FriendRank() {
    }

    FriendRank(Parcel in) {
        rank = in.readInt();
        userId = in.readLong();
        nickName = in.readString();
        coverPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rank);
        dest.writeLong(userId);
        dest.writeString(nickName);
        dest.writeString(coverPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
