/*
 * Holds one entry of the mileage ranking, parcelled as the FriendRank fields followed by the
 * mileage as a double.
 */
package com.bririrex.app.sdk.bz.trackRank.model;

import android.os.Parcel;

/**
 * 好友里程排名中的一项
 */
public class MileageRank extends FriendRank {
    /** 里程，米 */
    public double mileage;

    public MileageRank() {
    }

    protected MileageRank(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends the double after the base fields;
        // swapping the two would misread the parcel.
        mileage = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(mileage);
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
        // coverPath is left out of this text.
        return "MileageRank{rank=" + rank + ", userId=" + userId + ", nickName='" + nickName + "', mileage=" + mileage + '}';
    }
}
