/*
 * Holds one entry of the driving-time ranking, parcelled as the FriendRank fields followed by the
 * time as a long.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;

/**
 * 好友驾驶时长排名中的一项
 */
public class TimeRank extends FriendRank {
    /** 驾驶时长，秒 */
    public long   time;

    public TimeRank() {
    }

    protected TimeRank(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends the long after the base fields;
        // changing either order alone breaks the parcel.
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(time);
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
        // coverPath is left out of this text.
        return "TimeRank{rank=" + rank + ", userId=" + userId + ", nickName='" + nickName + "', time=" + time + '}';
    }
}
