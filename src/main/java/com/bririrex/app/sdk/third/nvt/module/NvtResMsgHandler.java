/*
 * Handles album queries and single-file deletes for the "/?" family. Front and rear event queries
 * both send the file list command, and a delete sends 4003 with the file's device path. On
 * success, parseFileList turns each XML File element into an NvtFile; NvtLiveMsgHandler shares
 * this parser. Each NvtFile becomes a VImage or a VVideo and is passed to downMgr.updateFiles.
 */
package com.bririrex.app.sdk.third.nvt.module;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.transport.model.XmlRspMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * "/?" 命令族的相册模块处理器：文件列表（3015）和删除文件（4003）。
 * 文件列表应答：&lt;LIST&gt;&lt;ALLFile&gt;&lt;File&gt;&lt;NAME/&gt;&lt;FPATH/&gt;&lt;SIZE/&gt;&lt;TIME/&gt;&lt;ATTR/&gt;&lt;/File&gt;&lt;/ALLFile&gt;…&lt;/LIST&gt;，
 * FPATH 如 "A:\CARDV\MOVIE\a.MP4"，文件下载地址为设备根地址 + "/CARDV/MOVIE/a.MP4"，
 * TIME 如 "2024/01/01 12:00:00"（设备本地时间），SIZE 为字节数。
 */
public class NvtResMsgHandler extends NvtMsgHandler {
    private static final String TAG = "NvtResMsgHandler";

    public static final int CMD_FILELIST = 3015;
    public static final int CMD_DELETE_ONE = 4003;

    /**
     * 文件列表中的一项
     */
    static class NvtFile {
        /**
         * The name is never null or empty in a list returned by parseFileList, because those
         * entries are dropped there.
         */
        String name;
        String fpath;
        long size;
        /** 文件时间，秒 */
        long time;
    }

    @Override
    public String getRealCmd(AbsApi api) {
        switch (api) {
            case RES_EVENT_QUERY:
            case RES_EVENT_QUERY_REAR:
                return NvtDeviceMsgHandler.cmd(CMD_FILELIST);
            case RES_EVENT_DEL:
                return NvtDeviceMsgHandler.cmd(CMD_DELETE_ONE);
            default:
                return null;
        }
    }

    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        // paramObj must be a single VBaseFile, and its device path is sent as a string parameter.
        if (api == AbsApi.RES_EVENT_DEL) {
            // paramObj is the one file to delete.
            return NvtDeviceMsgHandler.str(getDevPath((VBaseFile) msg.paramObj));
        }
        return "";
    }

    @Override
    protected void handleOkMsg(AbsApi api, RspMsg msg) {
        switch (api) {
            case RES_EVENT_QUERY:
            case RES_EVENT_QUERY_REAR: {
                Device dev = (Device) msg.device;
                List<VBaseFile> adds = new ArrayList<VBaseFile>();
                for (NvtFile f : parseFileList(msg)) {
                    // Only names ending in ".JPG" (any case) become images; every other extension
                    // becomes a VVideo.
                    VBaseFile file = f.name.toUpperCase().endsWith(".JPG") ? new VImage(f.name, dev) : new VVideo(f.name, dev);
                    file.fileSize = f.size;
                    file.remoteUrl = NvtDeviceMsgHandler.toUrlPath(f.fpath);
                    adds.add(file);
                }
                VLog.v(TAG, "file list: " + adds.size());
                AppLib.getInstance().localResMgr.downMgr.updateFiles(dev, adds, true, false);
                break;
            }
            default:
                VLog.v(TAG, api + " ok");
                break;
        }
    }

    /**
     * 设备上的路径：列表给过的路径，否则按文件类型放在 CARDV 的 PHOTO 或 MOVIE 下
     */
    static String getDevPath(VBaseFile file) {
        // A non-empty remoteUrl that does not start with "http" is treated as a device-relative
        // path. Its slashes become backslashes behind "A:\", so "CARDV/MOVIE/a.MP4" becomes
        // "A:\CARDV\MOVIE\a.MP4".
        if (file.remoteUrl != null && file.remoteUrl.length() > 0 && !file.remoteUrl.startsWith("http")) {
            return "A:\\" + file.remoteUrl.replace('/', '\\');
        }
        // Without a usable remoteUrl the path is built from the name. For example, a video "b.MP4"
        // becomes "A:\CARDV\MOVIE\b.MP4", and any non-video goes under PHOTO.
        return "A:\\CARDV\\" + (file.isVideoFile() ? "MOVIE" : "PHOTO") + "\\" + file.name;
    }

    /**
     * 解析文件列表应答，不是XML时为空表
     */
    static List<NvtFile> parseFileList(RspMsg msg) {
        List<NvtFile> files = new ArrayList<NvtFile>();
        // A non-XML response or a null DOM gives an empty list. In that case the album handler
        // passes an empty list to updateFiles, and the live handler sets playbackFileNum to 0.
        if (!(msg instanceof XmlRspMsg) || ((XmlRspMsg) msg).rstDom == null) {
            return files;
        }
        // The parser is made per call and uses the JVM's default time zone, so TIME is read as
        // local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // getElementsByTagName searches all descendants, so File elements under every ALLFile are
        // collected in document order.
        NodeList nodes = ((XmlRspMsg) msg).rstDom.getElementsByTagName("File");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            NvtFile f = new NvtFile();
            f.name = NvtDeviceMsgHandler.childText(e, "NAME");
            f.fpath = NvtDeviceMsgHandler.childText(e, "FPATH");
            String size = NvtDeviceMsgHandler.childText(e, "SIZE");
            // A missing or empty SIZE gives 0. A non-numeric SIZE throws NumberFormatException,
            // which this method does not catch.
            f.size = size == null || size.length() == 0 ? 0 : Long.parseLong(size);
            String time = NvtDeviceMsgHandler.childText(e, "TIME");
            try {
                // Milliseconds are divided by 1000 to give seconds. A null TIME gives 0, and an
                // unparsable TIME is logged and leaves the field at its default 0.
                f.time = time == null ? 0 : format.parse(time).getTime() / 1000;
            } catch (ParseException pe) {
                VLog.w(TAG, "bad file time " + time);
            }
            // Entries without a name are dropped, so callers can call toUpperCase on name without
            // a null check.
            if (f.name != null && f.name.length() > 0) {
                files.add(f);
            }
        }
        return files;
    }
}
