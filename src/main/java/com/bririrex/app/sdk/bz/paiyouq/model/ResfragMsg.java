/*
 * Parcelable interaction message about a fragment, holding the related fragment id, a kind code,
 * text, time, the acting user and an unread flag. As in the other parcelables, the Parcel
 * constructor and writeToParcel keep one field order. occurUser is sent with Java serialization
 * and isNew as an int.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * 分享片段的互动消息：某用户对我的片段点赞、收藏或评论
 */
public class ResfragMsg implements Parcelable {
    public long    id;
    /** 相关片段id */
    public long    fragId;
    /** 消息类型 */
    public int     type;
    /** 评论内容 */
    public String  content;
    /** 发生时间，毫秒 */
    public long    occurTime;
    /** 产生消息的用户 */
    public User    occurUser;
    /**
     * Unread flag; it crosses a parcel as 1 or 0.
     */
    public boolean isNew;

    /**
     * Builds an empty message by hand; every field starts at its Java default.
     */
    public ResfragMsg() {
    }

    protected ResfragMsg(Parcel in) {
        id = in.readLong();
        fragId = in.readLong();
        type = in.readInt();
        content = in.readString();
        occurTime = in.readLong();
        // Cast back from readSerializable at the same position writeToParcel used, so a user
        // written as null is read back as null.
        occurUser = (User) in.readSerializable();
        isNew = in.readInt() == 1;
    }

    public static final Creator<ResfragMsg> CREATOR = new Creator<ResfragMsg>() {
        @Override
        public ResfragMsg createFromParcel(Parcel in) {
            return new ResfragMsg(in);
        }

        @Override
        public ResfragMsg[] newArray(int size) {
            return new ResfragMsg[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(fragId);
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeLong(occurTime);
        dest.writeSerializable(occurUser);
        dest.writeInt(isNew ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ResfragMsg [id=" + id + ", fragId=" + fragId + ", type=" + type + ", content=" + content
                + ", occurTime=" + occurTime + ", occurUser=" + occurUser + ", isNew=" + isNew + "]";
    }
}
