package com.bririrex.app.sdk.bz.phone.bs;

/**
 * 手机管理子模块的基类: PhoneMgr creates each one and calls init() in its preInit and destroy() in
 * its destroy.
 */
public abstract class AbsMgr {

    /** 初始化 */
    public abstract void init();

    /** 释放 */
    public abstract void destroy();
}
