package com.bririrex.app.ui;

/**
 * ui层消息接收接口：界面通过onMsg接收发给当前界面的消息
 */
public interface UiMsgId {

    /**
     * 界面消息到达
     * @param what 消息id
     * @param obj 消息内容
     */
    void onMsg(int what, Object obj);
}
