package com.bririrex.app.sdk.transport.exception;

/**
 * 传输层异常：通讯失败时携带错误码（见 NetworkContast 的 ERR_ 常量，下载器另用 4097/4098/4100）。
 * Unchecked: callers such as DeviceAssistMgr reach the transport from run methods that declare none.
 */
public class TransportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** 错误码 */
    public int errCode;

    /** 没有错误码的异常，errCode 为 -1 */
    public TransportException(String msg) {
        super(msg);
        this.errCode = -1;
    }

    public TransportException(int errCode) {
        super("transport error:" + errCode);
        this.errCode = errCode;
    }

    public TransportException(String msg, int errCode) {
        super(msg);
        this.errCode = errCode;
    }

    public TransportException(String msg, int errCode, Throwable cause) {
        super(msg, cause);
        this.errCode = errCode;
    }
}
