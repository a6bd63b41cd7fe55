package com.bririrex.app.ui.activity;

/**
 * 消息中心(首页"我的"页签的消息按钮)：与PushMulitMsgNewShowActivity相同，列出推送消息并标为已读。
 */
public class PushMsgShowActivity extends PushMulitMsgNewShowActivity {
}
