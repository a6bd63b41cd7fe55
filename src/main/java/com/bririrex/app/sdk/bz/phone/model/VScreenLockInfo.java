/*
 * Holds two flags set by its sender. isPhoneBg() returns the public field of the same name.
 */
package com.bririrex.app.sdk.bz.phone.model;

/**
 * 屏幕锁定及前后台状态, sent by StatusMgr with message 131074.
 */
public class VScreenLockInfo {
    /** 屏幕是否锁定 */
    public boolean isScreenLock;
    /** 应用是否处于后台(无可见界面或屏幕关闭/锁定) */
    public boolean isPhoneBg;

    public boolean isPhoneBg() {
        return isPhoneBg;
    }

    @Override
    public String toString() {
        return "VScreenLockInfo{isScreenLock=" + isScreenLock + ", isPhoneBg=" + isPhoneBg + "}";
    }
}
