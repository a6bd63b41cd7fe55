package com.bririrex.app.sdk.bz.push.db;

import android.net.Uri;

import com.bririrex.app.sdk.provider.VYDdpContract;

/**
 * 交互消息表 interact：与push表同样的列（见 VPushMsgDao），存放交互类的推送消息，经 CONTENT_URI 访问
 */
public class InteractMsgDao {
    public static final String PATH = "interact";
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /**
     * replaceFirst treats its first argument as a regex. "CREATE TABLE push " has no special
     * characters, so only the table name changes.
     */
    public static final String CREATE_SQL = VPushMsgDao.CREATE_SQL.replaceFirst(
            "CREATE TABLE " + VPushMsgDao.PATH + " ", "CREATE TABLE " + PATH + " ");
}
