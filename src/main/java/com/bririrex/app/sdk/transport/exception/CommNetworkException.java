/*
 * Checked exception for failed server access that carries an int errCode. Only the (int, String)
 * constructor sets errCode; every other constructor leaves it at 0.
 */
package com.bririrex.app.sdk.transport.exception;

/**
 * 网络通讯异常：访问服务器失败（连接失败、应答码错误、应答无法解析）时由数据访问层抛出。
 */
public class CommNetworkException extends Exception {
    private static final long serialVersionUID = 1L;

    /** 错误码，没有时为0 */
    public int errCode;

    public CommNetworkException(String msg) {
        super(msg);
    }

    public CommNetworkException(int errCode, String msg) {
        super(msg);
        this.errCode = errCode;
    }

    public CommNetworkException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CommNetworkException(Throwable cause) {
        super(cause);
    }
}
