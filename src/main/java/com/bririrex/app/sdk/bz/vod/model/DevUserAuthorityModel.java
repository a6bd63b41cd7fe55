/*
 * Plain holder for one device authorization row, read and written by DevUserAuthorityModelDao.
 */
package com.bririrex.app.sdk.bz.vod.model;

/**
 * 设备的授权关系：哪个用户（serverUserId）可以远程使用该设备
 */
public class DevUserAuthorityModel {
    /**
     * Stays -1 until DevUserAuthorityModelDao inserts the row or reads it back; update matches
     * rows on this value.
     */
    public int    id = -1;
    public String devUuid;
    public String serverUserId;
    /** 授权用户的昵称 */
    public String nickName;

    public DevUserAuthorityModel() {
    }

    /**
     * Leaves id at -1, so the object must be inserted before update can match it.
     */
    public DevUserAuthorityModel(String devUuid, String serverUserId, String nickName) {
        this.devUuid = devUuid;
        this.serverUserId = serverUserId;
        this.nickName = nickName;
    }

    @Override
    public String toString() {
        return "DevUserAuthorityModel [id=" + id + ", devUuid=" + devUuid + ", serverUserId=" + serverUserId
                + ", nickName=" + nickName + "]";
    }
}
