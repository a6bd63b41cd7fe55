/*
 * Holds one locally saved grant or revoke operation, read and written by LocalSaveUserOptBeanDao.
 */
package com.bririrex.app.sdk.bz.vod.model;

/**
 * 本地保存的一次授权操作（授权1/取消授权0），等待提交到服务器
 */
public class LocalSaveUserOptBean {
    /**
     * Stays -1 until the DAO inserts the bean or reads it back; update and delete match rows on
     * this value.
     */
    public int     id = -1;
    public String  serverUserId;
    public String  devUuid;
    /** 操作：1授权，0取消授权 */
    public int     optType;
    /** 已提交到服务器 */
    public boolean isSynced;
    /** 操作时间，毫秒 */
    public long    optTime;

    /**
     * Leaves optTime at 0; the DAO uses this constructor and then fills every field from the row.
     */
    public LocalSaveUserOptBean() {
    }

    public LocalSaveUserOptBean(String serverUserId, String devUuid, int optType, boolean isSynced) {
        this.serverUserId = serverUserId;
        this.devUuid = devUuid;
        this.optType = optType;
        this.isSynced = isSynced;
        // The operation time is stamped when the object is built, not when it is saved.
        this.optTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "LocalSaveUserOptBean [id=" + id + ", serverUserId=" + serverUserId + ", devUuid=" + devUuid
                + ", optType=" + optType + ", isSynced=" + isSynced + ", optTime=" + optTime + "]";
    }
}
