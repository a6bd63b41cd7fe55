/*
 * Parcelable description of one shared resource with its local and remote paths, placeholder
 * colour, place, time and video details. The Parcel constructor and writeToParcel must read and
 * write the same fields in the same order and with the same types. A new field has to go at the
 * same position in both, or every later field is read wrongly.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分享片段中的一个资源：图片(1)、视频(2)或轨迹图(4)
 */
public class ResObj implements Parcelable {
    /**
     * Values stored in the type field.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TRACK = 4;

    public long    id;
    public int     type;
    public String  name;
    public String  localPath;
    public String  remotePath;
    /** 视频原文件地址 */
    public String  resourcePath;
    /** 视频缩略图地址 */
    public String  thumbPath;
    /** 主色调，加载前的底色 */
    public String  averageColor;
    public String  location;
    public long    createTime;
    /** 视频清晰度 */
    public int     quality;
    public boolean isCompressed;
    /** 视频时长，毫秒 */
    public long    duration;

    /**
     * Builds an empty resource by hand; every field starts at its Java default.
     */
    public ResObj() {
    }

    protected ResObj(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        name = in.readString();
        localPath = in.readString();
        remotePath = in.readString();
        resourcePath = in.readString();
        thumbPath = in.readString();
        averageColor = in.readString();
        location = in.readString();
        createTime = in.readLong();
        quality = in.readInt();
        // The boolean travels as an int, 1 for true, matching writeToParcel.
        isCompressed = in.readInt() == 1;
        duration = in.readLong();
    }

    public static final Creator<ResObj> CREATOR = new Creator<ResObj>() {
        @Override
        public ResObj createFromParcel(Parcel in) {
            return new ResObj(in);
        }

        @Override
        public ResObj[] newArray(int size) {
            return new ResObj[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(localPath);
        dest.writeString(remotePath);
        dest.writeString(resourcePath);
        dest.writeString(thumbPath);
        dest.writeString(averageColor);
        dest.writeString(location);
        dest.writeLong(createTime);
        dest.writeInt(quality);
        dest.writeInt(isCompressed ? 1 : 0);
        dest.writeLong(duration);
    }

    @Override
    public String toString() {
        // Prints only the identifying fields and paths, not the video details.
        return "ResObj [id=" + id + ", type=" + type + ", name=" + name + ", localPath=" + localPath
                + ", remotePath=" + remotePath + ", createTime=" + createTime + "]";
    }
}
