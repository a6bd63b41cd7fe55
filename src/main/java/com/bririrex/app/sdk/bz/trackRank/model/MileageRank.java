package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 好友里程排名中的一项
 */
public class MileageRank implements Parcelable {
    /** 名次 */
    public int    rank;
    public long   userId;
    public String nickName;
    /** 头像地址 */
    public String coverPath;
    /** 里程，米 */
    public double mileage;

    public MileageRank() {
    }

    protected MileageRank(Parcel in) {
        rank = in.readInt();
        userId = in.readLong();
        nickName = in.readString();
        coverPath = in.readString();
        mileage = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rank);
        dest.writeLong(userId);
        dest.writeString(nickName);
        dest.writeString(coverPath);
        dest.writeDouble(mileage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MileageRank> CREATOR = new Creator<MileageRank>() {
        @Override
        public MileageRank createFromParcel(Parcel in) {
            return new MileageRank(in);
        }

        @Override
        public MileageRank[] newArray(int size) {
            return new MileageRank[size];
        }
    };

    @Override
    public String toString() {
        return "MileageRank{rank=" + rank + ", userId=" + userId + ", nickName='" + nickName + "', mileage=" + mileage + '}';
    }
}
