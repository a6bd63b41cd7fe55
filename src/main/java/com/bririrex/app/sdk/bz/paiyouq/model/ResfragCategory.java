/*
 * One category of shared content with its pinned fragments; compareTo orders categories by
 * sortIndex, smallest first.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import java.util.ArrayList;

/**
 * 路况分享的一个分类及其置顶片段。按sortIndex升序排列
 */
public class ResfragCategory implements Comparable<ResfragCategory> {
    public int           type;
    public String        title;
    public String        des;
    /** 排序序号，小的在前 */
    public int           sortIndex;
    /** 分类的置顶片段 */
    public ArrayList<Resfrag> topResFrag = new ArrayList<Resfrag>();

    @Override
    public int compareTo(ResfragCategory another) {
        // Example: sortIndex 1 against 3 gives -1, so 1 comes first; equal indexes tie at 0.
        return sortIndex < another.sortIndex ? -1 : (sortIndex == another.sortIndex ? 0 : 1);
    }

    @Override
    public String toString() {
        // topResFrag must stay non-null here, because its size is printed.
        return "ResfragCategory [type=" + type + ", title=" + title + ", sortIndex=" + sortIndex + ", topResFrag="
                + topResFrag.size() + "]";
    }
}
