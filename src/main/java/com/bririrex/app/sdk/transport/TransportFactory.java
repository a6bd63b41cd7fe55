/*
 * Returns a new transport on each call: a LongConnTransport for Device.DATA_TP, and an
 * HttpTransport for any other type.
 */
package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.impl.http.HttpTransport;

/**
 * 传输层工厂：数据传输层（Device.DATA_TP）是带事件连接的长连接传输层，
 * 命令和文件传输层（Device.CMD_TP / FILE_TP）是http传输层。
 */
public class TransportFactory {

    public static ITransport getTransportLayer(int transportType) {
        if (transportType == Device.DATA_TP) {
            return new LongConnTransport();
        }
        return new HttpTransport();
    }
}
