package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 好友驾驶时长排名中的一项
 */
public class TimeRank implements Parcelable {
    /** 名次 */
    public int    rank;
    public long   userId;
    public String nickName;
    /** 头像地址 */
    public String coverPath;
    /** 驾驶时长，秒 */
    public long   time;

    public TimeRank() {
    }

    protected TimeRank(Parcel in) {
        rank = in.readInt();
        userId = in.readLong();
        nickName = in.readString();
        coverPath = in.readString();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rank);
        dest.writeLong(userId);
        dest.writeString(nickName);
        dest.writeString(coverPath);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimeRank> CREATOR = new Creator<TimeRank>() {
        @Override
        public TimeRank createFromParcel(Parcel in) {
            return new TimeRank(in);
        }

        @Override
        public TimeRank[] newArray(int size) {
            return new TimeRank[size];
        }
    };

    @Override
    public String toString() {
        return "TimeRank{rank=" + rank + ", userId=" + userId + ", nickName='" + nickName + "', time=" + time + '}';
    }
}
