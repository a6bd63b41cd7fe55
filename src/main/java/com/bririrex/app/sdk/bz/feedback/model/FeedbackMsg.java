/*
 * Holds one message of a feedback topic as public fields, and orders messages by commitDate so
 * that sorting a list puts them oldest first.
 */
package com.bririrex.app.sdk.bz.feedback.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

/**
 * 反馈主题下的一条消息（用户或客服的回复）。排序为时间先后
 */
public class FeedbackMsg implements Comparable<FeedbackMsg> {
    /** 服务器上的消息id */
    public long    id;
    /** 所属主题id */
    public long    feedbackId;
    public String  msg;
    /** 提交时间，毫秒 */
    public long    commitDate;
    /** 发消息的用户 */
    public User    user;
    /** 被回复的用户 */
    public User    replyToUser;
    /** 未读 */
    public boolean isNew;

    @Override
    public int compareTo(FeedbackMsg another) {
        // Compares the two times directly instead of subtracting them, so millisecond times far
        // apart cannot overflow an int; equal times compare as 0 even when the ids differ.
        return commitDate == another.commitDate ? 0 : (commitDate > another.commitDate ? 1 : -1);
    }

    @Override
    public String toString() {
        return "FeedbackMsg [id=" + id + ", feedbackId=" + feedbackId + ", msg=" + msg + ", commitDate="
                + commitDate + ", user=" + user + ", replyToUser=" + replyToUser + ", isNew=" + isNew + "]";
    }
}
