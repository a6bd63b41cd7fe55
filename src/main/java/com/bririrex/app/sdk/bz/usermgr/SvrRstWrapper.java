/*
 * Pairs a server call's result object with its fault code, so one return value carries both;
 * callers read obj only when faultNo is 0.
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * 服务器请求结果包装：结果对象与错误码，faultNo为0表示成功
 */
public class SvrRstWrapper<T> {
    public T   obj;
    public int faultNo;

    public SvrRstWrapper(T obj, int faultNo) {
        this.obj = obj;
        this.faultNo = faultNo;
    }

    @Override
    public String toString() {
        return "SvrRstWrapper{obj=" + obj + ", faultNo=" + faultNo + '}';
    }
}
