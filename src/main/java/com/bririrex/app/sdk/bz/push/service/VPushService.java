/*
 * Takes push messages from the server or the camera, stores each one in the push table and
 * broadcasts it. Each arrival upserts by msgId and resets the read flags. It sends a type-specific
 * message for some types, then always sends the count message. preInit must run before the other
 * methods, because it creates the DAO they use.
 */
package com.bririrex.app.sdk.bz.push.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.push.db.VPushMsgDao;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

/**
 * 推送消息服务：保存到达的推送消息并通知界面
 * <p>
 * Messages: 917505 the new-message count changed (obj VPushMsg), 917507 a new camera alarm
 * (parking) message arrived, 917509 the device authority was changed by another user.
 */
public class VPushService extends AbsService {
    private static final String TAG = "VPushService";

    /** 反馈回复 */
    public static final int MSG_TYPE_FEEDBACK_REPLY  = 1;
    /** 停车图片事件 */
    public static final int MSG_TYPE_PARKING_PIC     = 4;
    /** 4G流量告警 */
    public static final int MSG_TYPE_4G_FLOW_ALARM   = 5;
    /** 设备授权被他人变更 */
    public static final int MSG_TYPE_DEV_AUTHORITY   = 6;
    /** 停车事件 */
    public static final int MSG_TYPE_PARKING         = 7;

    /**
     * Set by the constructor, so getInstance returns null until a service is created, and the most
     * recently created one after that.
     */
    private static VPushService instance;
    private VPushMsgDao pushMsgDao;

    public VPushService(Context context) {
        super(context);
        instance = this;
    }

    public static VPushService getInstance() {
        return instance;
    }

    @Override
    public void preInit() {
        pushMsgDao = new VPushMsgDao(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    /**
     * 推送消息到达：保存并通知。isFromServer为false时消息来自摄像头，没有服务器id，
     * 以创建时间作id
     */
    public void onPushMsgArrive(VPushMsg msg, boolean isFromServer) {
        if (msg == null) {
            return;
        }
        if (!isFromServer && msg.msgId == 0) {
            // A camera message created at 123456789 ms with no id gets 123456789 as its id. A
            // repeat with the same time then updates that row instead of adding a new one.
            msg.msgId = msg.msgCreatTime;
        }
        // Even a message that is already stored is marked new and unread again when it arrives a
        // second time.
        msg.msgIsNew = true;
        msg.isViewed = false;
        if (pushMsgDao.queryMsgById(msg.msgId) == null) {
            pushMsgDao.insert(msg);
        } else {
            pushMsgDao.update(msg);
        }
        VLog.v(TAG, "onPushMsgArrive type = " + msg.msgType + ", id = " + msg.msgId);
        switch (msg.msgType) {
            case MSG_TYPE_PARKING_PIC:
            case MSG_TYPE_PARKING:
                notifyMessage(917507, msg);
                break;
            case MSG_TYPE_4G_FLOW_ALARM:
                // Flow alarms go to the device manager instead of a UI message.
                AppLib.getInstance().devMgr.hand4GAlarmMsg(msg);
                break;
            case MSG_TYPE_DEV_AUTHORITY:
                notifyMessage(917509, msg);
                break;
            default:
                break;
        }
        // Sent for every type, including types with no case above.
        notifyMessage(917505, msg);
    }

    /**
     * 保存消息的修改（已读、附加信息等）
     */
    public void updateMsg(VPushMsg msg) {
        if (msg == null) {
            return;
        }
        // The same upsert by msgId as on arrival, but the message's own read flags are kept.
        if (pushMsgDao.queryMsgById(msg.msgId) == null) {
            pushMsgDao.insert(msg);
        } else {
            pushMsgDao.update(msg);
        }
        notifyMessage(917505, msg);
    }

    /**
     * 未读的推送消息数
     */
    public int getNewPushMsgNum() {
        // Loads every row just to count the new ones; an empty table gives 0.
        List<VPushMsg> msgs = pushMsgDao.queryAll();
        int num = 0;
        if (msgs != null) {
            for (VPushMsg msg : msgs) {
                if (msg.msgIsNew) {
                    num++;
                }
            }
        }
        return num;
    }
}
