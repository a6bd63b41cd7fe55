/*
 * Signals that a transport was used before init or without a device address, and carries the
 * ERR_TRANSPORT_UNINIT error code for callers.
 */
package com.bririrex.app.sdk.transport.exception;

import com.bririrex.app.sdk.transport.constant.NetworkContast;

/**
 * 传输层未初始化（未设置连接信息或未启动）时抛出。
 */
public class TransportUnInitiallizedException extends TransportException {
    private static final long serialVersionUID = 1L;

    public TransportUnInitiallizedException(String msg) {
        super(msg, NetworkContast.ERR_TRANSPORT_UNINIT);
    }
}
