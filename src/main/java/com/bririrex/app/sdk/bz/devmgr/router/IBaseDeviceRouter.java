/*
 * Declares the per-device operations a router implementation supplies. These are setting and
 * rebooting the device Wi-Fi, connecting and cancelling a connection, building playback and upload
 * URLs, resolving remote file paths against a device's file set, and downloading videos and images
 * with progress reported to a listener.
 */
package com.bririrex.app.sdk.bz.devmgr.router;

import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;

import java.util.Collection;
import java.util.List;

public interface IBaseDeviceRouter {

    /**
     * 设置热点，密码
     */
    int setDeviceWifiAccount(Device device, String ssid, String pwd);

    /**
     * 重启wifi
     */
    int reBootWIFI(Device device);

    /**
     * 连接设备
     */
    int connectDev(Device dev, int onceConnect, boolean isUdp, boolean isForce, boolean fromConfig);

    /**
     * 设备添加后数据准备采集
     */
    void connectToDevWhenAdd(Device device);

    /**
     * 获取视频文件url
     */
    String getPlayBackFileUrl(HttpConnInfo connInfo, VBaseFile file, Device dev);

    /**
     * Overload that builds the playback URL from a DevFileInfo alone, without the HttpConnInfo and
     * VBaseFile pair the method above takes.
     */
    String getPlayBackFileUrl(Device dev, DevFileInfo file);

    /**
     * 取消连接
     */
    void isCancel(Device dev);

    /**
     * 判断摄像头本地是否有该文件夹
     */

    String getRemoteName(String devFilePath, Collection<VBaseFile> devFileSet);

    /**
     * chirldPath is spelled as it stands, and callers must use the same argument order.
     */
    boolean isReturnPath(String remotePath, String chirldPath, List<VBaseFile> devFiles);

    /**
     * 下载视频
     */
    void downloadVideo(Device dev, VBaseFile fileName, DownloadProgressListener onDownloadListener);

    /**
     * 下载图片
     */
    void downloadImage(Device dev, VBaseFile fileName, DownloadProgressListener onDownLoadListener);

    /**
     * Only the device is supplied here, so every other part of the URL has to come from the
     * implementation.
     */
    String getUploadUrl(Device d);
}
