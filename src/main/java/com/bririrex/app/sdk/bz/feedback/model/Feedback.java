/*
 * Holds one feedback theme together with the messages under it. addMsg2MsgList merges messages by
 * id, replacing an entry that has the same id in place and appending new ones, and add2MsgList
 * applies it to a whole list. update copies the newer server fields while keeping msgList.
 * compareTo orders themes by feedbackDate, newest first.
 */
package com.bririrex.app.sdk.bz.feedback.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.device.TerminalDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 意见反馈主题：用户提交的一条反馈及其下的消息（回复）。排序为新的在前
 */
public class Feedback implements Comparable<Feedback> {
    /** 服务器上的主题id */
    public long              id;
    public User              user;
    /** 反馈内容 */
    public String            feedbackDes;
    /**
     * May be null; compareTo treats a null date as time 0.
     */
    public Date              feedbackDate;
    /** 提交反馈的手机客户端 */
    public TerminalDevice    terminalClient;
    /** 相关的摄像头 */
    public TerminalDevice    terminalDev;
    /** 主题下的消息 */
    public List<FeedbackMsg> msgList = new ArrayList<FeedbackMsg>();

    /**
     * 加入消息，已有的（同id）不重复加入
     */
    public void add2MsgList(List<FeedbackMsg> msgs) {
        if (msgs == null) {
            return;
        }
        for (FeedbackMsg msg : msgs) {
            addMsg2MsgList(msg);
        }
    }

    /**
     * 加入一条消息；同id的消息被新的替换
     */
    public void addMsg2MsgList(FeedbackMsg msg) {
        if (msg == null) {
            return;
        }
        // A linear scan per message, so adding n messages to a list of m takes about n times m
        // comparisons.
        for (int i = 0; i < msgList.size(); i++) {
            if (msgList.get(i).id == msg.id) {
                msgList.set(i, msg);
                return;
            }
        }
        msgList.add(msg);
    }

    /**
     * 用服务器的新数据更新主题信息，消息列表保留
     */
    public void update(Feedback other) {
        if (other == null) {
            return;
        }
        // id, description and date are always taken over, even when they are null in other; user
        // and terminals are replaced only when other has them.
        id = other.id;
        feedbackDes = other.feedbackDes;
        feedbackDate = other.feedbackDate;
        if (other.user != null) {
            user = other.user;
        }
        if (other.terminalClient != null) {
            terminalClient = other.terminalClient;
        }
        if (other.terminalDev != null) {
            terminalDev = other.terminalDev;
        }
    }

    @Override
    public int compareTo(Feedback another) {
        long t1 = feedbackDate == null ? 0 : feedbackDate.getTime();
        long t2 = another.feedbackDate == null ? 0 : another.feedbackDate.getTime();
        // With this at 1000 ms and another at 2000 ms the result is 1, so the newer theme sorts
        // first; a null date counts as 0 and sorts last.
        return t1 == t2 ? 0 : (t2 > t1 ? 1 : -1);
    }

    @Override
    public String toString() {
        return "Feedback [id=" + id + ", user=" + user + ", feedbackDes=" + feedbackDes + ", feedbackDate="
                + feedbackDate + ", terminalClient=" + terminalClient + ", terminalDev=" + terminalDev
                + ", msgList=" + msgList.size() + "]";
    }
}
