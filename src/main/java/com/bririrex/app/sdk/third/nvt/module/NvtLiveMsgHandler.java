/*
 * Maps the live-view and recording APIs to "/?" command numbers and builds their parameter part,
 * both through the NvtDeviceMsgHandler helpers. Once the base class has passed on a response with
 * faultNo 0, handleOkMsg stores the result. A capture leaves the photo's NAME in cusObj, and a
 * capture size goes into dev.params. A file list query reuses NvtResMsgHandler.parseFileList,
 * drops the JPG entries and hands the video list to liveMgr in two forms. Any API not listed gets
 * a null command and an empty parameter part.
 */
package com.bririrex.app.sdk.third.nvt.module;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceCap;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

/**
 * "/?" 命令族的实时视频模块处理器：模式切换、拍照、录像开关、分辨率、实时流开关、录像文件列表、
 * 码流能力的查询与设置（连接时的能力协商）。
 * 拍照应答带 &lt;File&gt;&lt;NAME/&gt;&lt;FPATH/&gt;&lt;/File&gt;。
 */
public class NvtLiveMsgHandler extends NvtMsgHandler {
    private static final String TAG = "NvtLiveMsgHandler";

    public static final int CMD_PHOTO_CAPTURE = 1001;
    public static final int CMD_PHOTO_SIZE = 1002;
    public static final int CMD_MOVIE_RECORD = 2001;
    public static final int CMD_MOVIE_REC_SIZE = 2002;
    public static final int CMD_MOVIE_LIVEVIEW_SIZE = 2010;
    public static final int CMD_MOVIE_LIVEVIEW_START = 2015;
    public static final int CMD_MODE_CHANGE = 3001;

    /**
     * Returns null for any API this module does not map, so only the listed cases produce a
     * command string.
     */
    @Override
    public String getRealCmd(AbsApi api) {
        switch (api) {
            case PLAY_MODE_SWITCH:
                return NvtDeviceMsgHandler.cmd(CMD_MODE_CHANGE);
            case LIVE_CAMERACAPTURE:
                return NvtDeviceMsgHandler.cmd(CMD_PHOTO_CAPTURE);
            case VIDEO_RECORD_OPT:
                return NvtDeviceMsgHandler.cmd(CMD_MOVIE_RECORD);
            case SET_CAPTURE_SIZE:
                return NvtDeviceMsgHandler.cmd(CMD_PHOTO_SIZE);
            case SET_RECORD_SIZE:
                return NvtDeviceMsgHandler.cmd(CMD_MOVIE_REC_SIZE);
            case SET_LIVE_SIZE:
                return NvtDeviceMsgHandler.cmd(CMD_MOVIE_LIVEVIEW_SIZE);
            case LIVE_LIVE_CTRL:
                return NvtDeviceMsgHandler.cmd(CMD_MOVIE_LIVEVIEW_START);
            case PLAYBACK_FILE_LIST_QUERY:
                return NvtDeviceMsgHandler.cmd(NvtResMsgHandler.CMD_FILELIST);
            // LIVE_VIDEO_CAP_REQ sends the status query, not a stream command of its own.
            case LIVE_VIDEO_CAP_REQ:
                // This family reports no stream figures: the capability query is the status
                // query, which shows the camera answers.
                return NvtDeviceMsgHandler.cmd(NvtDeviceMsgHandler.CMD_QUERY_CUR_STATUS);
            // Setting the capability reuses the live view size command (2010), so it and
            // SET_LIVE_SIZE send the same command with different parameter sources.
            case LIVE_VIDEO_CAP_SET:
                return NvtDeviceMsgHandler.cmd(CMD_MOVIE_LIVEVIEW_SIZE);
            default:
                return null;
        }
    }

    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        switch (api) {
            case VIDEO_RECORD_OPT:
                // As in the other protocol, only "0" stops recording.
                return NvtDeviceMsgHandler.par("0".equals(msg.paramObj) ? 0 : 1);
            case PLAY_MODE_SWITCH:
            case SET_CAPTURE_SIZE:
            case SET_RECORD_SIZE:
            case SET_LIVE_SIZE:
            case LIVE_LIVE_CTRL:
                return NvtDeviceMsgHandler.par(msg.paramObj);
            case LIVE_VIDEO_CAP_SET:
                // The stream the app asks for (0 the main one) is the live view size.
                return NvtDeviceMsgHandler.par(((DeviceCap) msg.paramObj).curStreamType);
            default:
                return "";
        }
    }

    @Override
    protected void handleOkMsg(AbsApi api, RspMsg msg) {
        Device dev = (Device) msg.device;
        switch (api) {
            case LIVE_CAMERACAPTURE:
                // The photo's name; the caller builds its address from FPATH.
                msg.cusObj = NvtDeviceMsgHandler.text(msg, "NAME");
                break;
            case SET_CAPTURE_SIZE:
                // The stored size comes from the value that was sent, not from the response. For
                // example, paramObj 2 becomes "2" and then 2; a non-numeric value throws
                // NumberFormatException.
                dev.params.captureSize = Integer.parseInt(String.valueOf(msg.sendMsg.paramObj));
                break;
            case PLAYBACK_FILE_LIST_QUERY: {
                // The list carries no durations, so every file is a point on the time line.
                List<DevFileInfo> files = new ArrayList<DevFileInfo>();
                List<PlaybackFileInfo> playbackList = new ArrayList<PlaybackFileInfo>();
                for (NvtResMsgHandler.NvtFile f : NvtResMsgHandler.parseFileList(msg)) {
                    // The check ignores case, so both "a.JPG" and "a.jpg" are skipped, and only
                    // non-JPG entries reach the playback lists.
                    if (f.name.toUpperCase().endsWith(".JPG")) {
                        continue;
                    }
                    DevFileInfo info = new DevFileInfo();
                    info.name = f.name;
                    info.startTime = f.time;
                    info.endTime = f.time;
                    // Bytes become whole kilobytes by integer division. For example, 1,500,000 /
                    // 1024 = 1464, with the remainder dropped.
                    info.fileSize = f.size / 1024;
                    files.add(info);
                    PlaybackFileInfo pfi = new PlaybackFileInfo(f.time, f.time, 0, 1f, null, f.size / 1024);
                    pfi.name = f.name;
                    playbackList.add(pfi);
                }
                // The count covers only the kept non-JPG files, so it can be lower than the number
                // of File elements in the response.
                dev.resStatis.playbackFileNum = files.size();
                // Both lists are built from the same loop, so they hold the same files in the same
                // order.
                AppLib.getInstance().liveMgr.setDevVideoFiles(dev, files);
                AppLib.getInstance().liveMgr.setDevPlaybackList(dev, playbackList);
                break;
            }
            default:
                VLog.v(TAG, api + " ok");
                break;
        }
    }
}
