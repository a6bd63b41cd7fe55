/*
 * Parcelable shared fragment (story) that carries its author, text, counters, media list, child
 * stories, an optional track and an optional traffic report. The Parcel constructor and
 * writeToParcel mirror each other field by field. user, track and trafficEvt go through Java
 * serialization, while resobjs and childStorys use the typed-list form with the nested CREATORs.
 * Equality, hashing and ordering use id alone, so a sorted list puts the highest id first and
 * equals ignores content. copyToOther overwrites another instance in place, so anything already
 * holding that object sees the new data.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享片段（故事）：用户分享到路况的图片、视频与轨迹，或本地保存的行程故事。
 * 两个片段id相同即相等；排序为id大（新）的在前
 */
public class Resfrag implements Parcelable, Comparable<Resfrag> {
    public long          id;
    public User          user;
    public String        title;
    public String        des;
    /** 封面地址 */
    public String        coverPath;
    public String        averageColor;
    public String        location;
    /** 内容类型：1封面图 */
    public int           contentType;
    /** 展示类型：2游记 */
    public int           storyShowType;
    /** 所属游记id，没有时不大于0 */
    public long          parentStoryId;
    /** 发布时间，毫秒 */
    public long          commitDate;
    public long          favCount;
    public long          commentCount;
    public long          enshrineCount;
    public long          showViewedCount;
    /** 分类内排序权重，大的在前 */
    public int           weight;
    public boolean       favByMe;
    public boolean       enshrineByMe;
    public boolean       isDeleted;
    /** 广告片段点开的网页 */
    public String        adLink;
    /**
     * Starts as an empty list for hand-built fragments; a parcel read replaces it with the list
     * that createTypedArrayList returns.
     */
    public List<ResObj>  resobjs = new ArrayList<ResObj>();
    /** 游记下的子片段 */
    public List<Resfrag> childStorys;
    public MotionTrack   track;
    /** 交通违章举报，普通片段为null */
    public TrafficEvt    trafficEvt;

    public Resfrag() {
    }

    protected Resfrag(Parcel in) {
        id = in.readLong();
        // Read back in exactly the order writeToParcel writes, starting with id and then the
        // serialized user.
        user = (User) in.readSerializable();
        title = in.readString();
        des = in.readString();
        coverPath = in.readString();
        averageColor = in.readString();
        location = in.readString();
        contentType = in.readInt();
        storyShowType = in.readInt();
        parentStoryId = in.readLong();
        commitDate = in.readLong();
        favCount = in.readLong();
        commentCount = in.readLong();
        enshrineCount = in.readLong();
        showViewedCount = in.readLong();
        weight = in.readInt();
        favByMe = in.readInt() == 1;
        enshrineByMe = in.readInt() == 1;
        isDeleted = in.readInt() == 1;
        adLink = in.readString();
        resobjs = in.createTypedArrayList(ResObj.CREATOR);
        // Read with this class's own CREATOR, so nested child stories round-trip at any depth.
        childStorys = in.createTypedArrayList(Resfrag.CREATOR);
        track = (MotionTrack) in.readSerializable();
        trafficEvt = (TrafficEvt) in.readSerializable();
    }

    public static final Creator<Resfrag> CREATOR = new Creator<Resfrag>() {
        @Override
        public Resfrag createFromParcel(Parcel in) {
            return new Resfrag(in);
        }

        @Override
        public Resfrag[] newArray(int size) {
            return new Resfrag[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeSerializable(user);
        dest.writeString(title);
        dest.writeString(des);
        dest.writeString(coverPath);
        dest.writeString(averageColor);
        dest.writeString(location);
        dest.writeInt(contentType);
        dest.writeInt(storyShowType);
        dest.writeLong(parentStoryId);
        dest.writeLong(commitDate);
        dest.writeLong(favCount);
        dest.writeLong(commentCount);
        dest.writeLong(enshrineCount);
        dest.writeLong(showViewedCount);
        dest.writeInt(weight);
        dest.writeInt(favByMe ? 1 : 0);
        dest.writeInt(enshrineByMe ? 1 : 0);
        dest.writeInt(isDeleted ? 1 : 0);
        dest.writeString(adLink);
        dest.writeTypedList(resobjs);
        dest.writeTypedList(childStorys);
        dest.writeSerializable(track);
        dest.writeSerializable(trafficEvt);
    }

    /**
     * 显示的描述：去掉首尾空白，没有时为""
     */
    public String getShowDes() {
        // Example: "  hi " gives "hi", and null gives "".
        return des == null ? "" : des.trim();
    }

    /**
     * 把本片段的内容与计数复制到other上（other保留自身对象，用于刷新置顶项）
     */
    public void copyToOther(Resfrag other) {
        // Each field is assigned directly, so lists and objects are shared by reference. A later
        // change to resobjs through either fragment shows in both.
        other.id = id;
        other.user = user;
        other.title = title;
        other.des = des;
        other.coverPath = coverPath;
        other.averageColor = averageColor;
        other.location = location;
        other.contentType = contentType;
        other.storyShowType = storyShowType;
        other.parentStoryId = parentStoryId;
        other.commitDate = commitDate;
        other.favCount = favCount;
        other.commentCount = commentCount;
        other.enshrineCount = enshrineCount;
        other.showViewedCount = showViewedCount;
        other.weight = weight;
        other.favByMe = favByMe;
        other.enshrineByMe = enshrineByMe;
        other.isDeleted = isDeleted;
        other.adLink = adLink;
        other.resobjs = resobjs;
        other.childStorys = childStorys;
        other.track = track;
        other.trafficEvt = trafficEvt;
    }

    @Override
    public int compareTo(Resfrag another) {
        // Example: comparing id 5 with id 9 gives 1, so 9 sorts first. Explicit comparisons avoid
        // the overflow that subtracting two longs could cause.
        return id == another.id ? 0 : (id > another.id ? -1 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Resfrag)) {
            return false;
        }
        // Two fragments with equal ids are equal whatever their other fields hold, which agrees
        // with compareTo returning 0.
        return id == ((Resfrag) obj).id;
    }

    @Override
    public int hashCode() {
        // Folds the long into an int by XOR-ing its high and low 32 bits, as Long.hashCode does,
        // so equal ids hash alike.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Prints the number of resobjs rather than the items themselves, and 0 when the list is
        // null.
        return "Resfrag [id=" + id + ", title=" + title + ", storyShowType=" + storyShowType + ", commitDate="
                + commitDate + ", resobjs=" + (resobjs == null ? 0 : resobjs.size()) + ", track=" + track
                + ", trafficEvt=" + trafficEvt + "]";
    }
}
