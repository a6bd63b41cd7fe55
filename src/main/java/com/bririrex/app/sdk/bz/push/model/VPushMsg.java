/*
 * Represents one push message as a bag of public fields. It can travel between components as a
 * Parcelable or through Java serialization. writeToParcel and the Parcel constructor must write
 * and read the fields in the same order and with the same types, so a new field means changing
 * both.
 */
package com.bririrex.app.sdk.bz.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.io.Serializable;

/**
 * 推送消息：服务器推送、摄像头事件（停车图片、报警）或反馈回复生成的一条消息。
 * 可放进Intent（Parcelable与Serializable都支持）
 */
public class VPushMsg implements Parcelable, Serializable {
    /**
     * Keeps the serialization version id fixed instead of letting it be computed from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;

    public long    msgId;
    /** 消息类型，如1反馈回复，4停车图片，7报警 */
    public int     msgType;
    public String  msgTheme;
    public String  msgContent;
    /** 消息时间，毫秒 */
    public long    msgCreatTime;
    /** 点开消息时打开的网页 */
    public String  msgLink;
    /** 附加数据（JSON） */
    public String  extend;
    /**
     * A message starts out as new; VPushService also sets this true again on each arrival.
     */
    public boolean msgIsNew = true;
    public boolean isViewed;
    /** 消息的接收用户 */
    public User    targetUser;

    public VPushMsg() {
    }

    protected VPushMsg(Parcel in) {
        msgId = in.readLong();
        msgType = in.readInt();
        msgTheme = in.readString();
        msgContent = in.readString();
        msgCreatTime = in.readLong();
        msgLink = in.readString();
        extend = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        msgIsNew = in.readInt() == 1;
        isViewed = in.readInt() == 1;
        // The user goes through Java serialization inside the parcel, so User must be
        // Serializable. A null user comes back as null.
        targetUser = (User) in.readSerializable();
    }

    public static final Creator<VPushMsg> CREATOR = new Creator<VPushMsg>() {
        @Override
        public VPushMsg createFromParcel(Parcel in) {
            return new VPushMsg(in);
        }

        @Override
        public VPushMsg[] newArray(int size) {
            return new VPushMsg[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgId);
        dest.writeInt(msgType);
        dest.writeString(msgTheme);
        dest.writeString(msgContent);
        dest.writeLong(msgCreatTime);
        dest.writeString(msgLink);
        dest.writeString(extend);
        dest.writeInt(msgIsNew ? 1 : 0);
        dest.writeInt(isViewed ? 1 : 0);
        dest.writeSerializable(targetUser);
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMsgTheme(String msgTheme) {
        this.msgTheme = msgTheme;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setMsgCreatTime(long msgCreatTime) {
        this.msgCreatTime = msgCreatTime;
    }

    public void setTargetUser(User targetUser) {
        this.targetUser = targetUser;
    }

    @Override
    public String toString() {
        return "VPushMsg [msgId=" + msgId + ", msgType=" + msgType + ", msgTheme=" + msgTheme + ", msgContent="
                + msgContent + ", msgCreatTime=" + msgCreatTime + ", msgLink=" + msgLink + ", extend=" + extend
                + ", msgIsNew=" + msgIsNew + ", isViewed=" + isViewed + ", targetUser=" + targetUser + "]";
    }
}
