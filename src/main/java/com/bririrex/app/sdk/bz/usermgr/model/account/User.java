/*
 * Holds one account's profile, login flags, points and grade; AccountService fills it from server
 * replies, and UserDao stores it as a row. equals and hashCode use only id, so two copies with the
 * same id but different names are equal. For parcelling, the whole object is written as a
 * Serializable, so Grade and Points must stay Serializable.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;

/**
 * 用户账号：登录用户或分享内容的作者。两个User的id相同即相等
 */
public class User implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public long    id;
    public String  loginName;
    public String  nickName;
    /** 头像地址（服务器） */
    public String  coverPath;
    /** 头像本地缓存路径 */
    public String  localCoverPath;
    /** 个性签名 */
    public String  des;
    /** 业务服务器上的用户标识，远程视频授权用 */
    public String  serverUserId;
    /** 云服务账号 */
    public String  cloudName;
    public String  cloudPassword;
    /** 绑定的临时联系方式（手机号），为空时需要验证手机 */
    public String  temporaryContact;
    /** 称号类型，5为内测用户 */
    public int     designationType;
    public boolean isLogon;
    /** 用户主动注销 */
    public boolean isManualLogout;
    public int     points;
    public Points  point;
    public int     loginDays;
    public int     couponNum;
    /**
     * grade starts as a Grade with level 1, so UserDao can set its fields without a null check.
     */
    public Grade   grade = new Grade();

    /**
     * 等级与金币
     */
    public static class Grade implements Serializable {
        private static final long serialVersionUID = 1L;
        public int level = 1;
        public int gold;

        @Override
        public String toString() {
            return "Grade [level=" + level + ", gold=" + gold + "]";
        }
    }

    /**
     * 显示的昵称，没有昵称时为登录名
     */
    public String getShowNickName() {
        // Example: with an empty nickName and loginName "alice", the shown name is "alice".
        return StringUtils.isEmpty(nickName) ? loginName : nickName;
    }

    public int getShowDesignationType() {
        return designationType;
    }

    public String getTemporaryContact() {
        return temporaryContact;
    }

    /**
     * 用户在云存储中的目录名：serverUserId，没有时为id
     */
    public String getFlag() {
        // Example: with an empty serverUserId and id 42, the flag is "42".
        return StringUtils.isEmpty(serverUserId) ? String.valueOf(id) : serverUserId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof User)) {
            return false;
        }
        return id == ((User) obj).id;
    }

    @Override
    public int hashCode() {
        // Folds the high word into the low word, as Long.hashCode does: for id 0x100000005 the
        // high word 1 is XORed into the low word 5, giving 4.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "User [id=" + id + ", loginName=" + loginName + ", nickName=" + nickName + ", serverUserId="
                + serverUserId + ", isLogon=" + isLogon + ", isManualLogout=" + isManualLogout + ", points=" + points
                + ", loginDays=" + loginDays + ", couponNum=" + couponNum + ", grade=" + grade + "]";
    }

    /** Screens pass a User in Intents as Parcelable; it travels in its serialized form. */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object graph, grade and point included, goes through Java serialization, so
        // createFromParcel returns a new copy that equals the original by id.
        dest.writeSerializable(this);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return (User) in.readSerializable();
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
