package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.listener.TransportTaskListener;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.transport.model.SendMsg;

import java.io.File;

/**
 * 设备传输层：发送命令、下载设备文件。
 */
public interface ITransport {

    /**
     * 设置连接信息，可重复调用（设备换了地址时）
     */
    void init(HttpConnInfo conInfo) throws TransportUnInitiallizedException;

    /**
     * 当前连接信息，未初始化时为null
     */
    HttpConnInfo getConInfo();

    /**
     * 同步发送一条命令，返回设备应答原文。网络失败、应答码不是200时抛出带错误码的异常。
     */
    String sendMsg(SendMsg msg) throws TransportException;

    /**
     * 同步下载设备上的文件，name 为相对设备根目录的路径（如 "record.log"）或完整url。
     * 结果通过 listener 通知，listener 可为null。
     */
    void download(String name, File file, DownloadProgressListener listener, boolean isUnLimitBandwidth);

    /**
     * 把文件加入下载队列，按加入顺序逐个下载，结果通过 listener 通知。
     */
    void addDownloadTask(VBaseFile file, File localFile, TransportTaskListener listener);
}
