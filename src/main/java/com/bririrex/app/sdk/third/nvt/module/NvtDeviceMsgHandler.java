/*
 * Translates the app's API calls into the camera's numbered commands and turns the camera's XML
 * answers into device state. getRealCmd maps an AbsApi to a command code through getCmdCode and
 * builds the query text. getSendCmdDetail adds the par or str argument that a few commands need.
 * handleOkMsg writes each answer into the Device or its DeviceParamInfo. The switch and setting
 * APIs and the current-status query both go through setParam, so a local setting is updated the
 * same way whether the app just set it or read it from the camera.
 */
package com.bririrex.app.sdk.third.nvt.module;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.framework.ManufacturerEnum;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.transport.model.XmlRspMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * "/?" 命令族的设备模块处理器。请求为 GET "/?custom=1&cmd=命令号[&par=值][&str=字符串]"，
 * 应答为 XML：&lt;Function&gt;&lt;Cmd&gt;命令号&lt;/Cmd&gt;&lt;Status&gt;0&lt;/Status&gt;…&lt;/Function&gt;，
 * Status 为0表示成功，取值放在 &lt;Value&gt; 或 &lt;String&gt; 中。
 * 这一族没有会话和登录：会话、登录、心跳都用心跳命令 3016 确认设备在线。
 */
public class NvtDeviceMsgHandler extends NvtMsgHandler {
    private static final String TAG = "NvtDeviceMsgHandler";

    /**
     * These codes follow "cmd=" in the request. The setting codes also serve as keys when setParam
     * decodes the Items of a status answer.
     */
    public static final int CMD_MOVIE_CYCLIC_REC = 2003;
    public static final int CMD_MOVIE_WDR = 2004;
    public static final int CMD_MOVIE_MOTION_DET = 2006;
    public static final int CMD_MOVIE_AUDIO = 2007;
    public static final int CMD_MOVIE_DATE_IMPRINT = 2008;
    public static final int CMD_MOVIE_GSENSOR_SENS = 2011;
    public static final int CMD_SET_AUTO_RECORDING = 2012;
    public static final int CMD_MOVIE_RECORDING_TIME = 2016;
    public static final int CMD_SET_SSID = 3003;
    public static final int CMD_SET_PASSPHRASE = 3004;
    public static final int CMD_SET_DATE = 3005;
    public static final int CMD_SET_TIME = 3006;
    public static final int CMD_TV_FORMAT = 3009;
    public static final int CMD_FORMAT = 3010;
    public static final int CMD_SYSRESET = 3011;
    public static final int CMD_VERSION = 3012;
    public static final int CMD_FWUPDATE = 3013;
    public static final int CMD_QUERY_CUR_STATUS = 3014;
    public static final int CMD_HEARTBEAT = 3016;
    public static final int CMD_DISK_FREE_SPACE = 3017;
    public static final int CMD_RECONNECT_WIFI = 3018;
    public static final int CMD_GET_BATTERY = 3019;
    public static final int CMD_CARD_STATUS = 3024;
    public static final int CMD_GET_UPDATEFW_PATH = 3026;

    @Override
    public String getRealCmd(AbsApi api) {
        // An api with no mapping gives -1 from getCmdCode, and cmd turns any negative code into
        // null.
        return cmd(getCmdCode(api));
    }

    /**
     * Several APIs share one command: the four login and heartbeat steps all send the heartbeat,
     * and the version, type and type-set APIs all send the version query. handleOkMsg therefore
     * has to tell their answers apart by api, not by command code.
     */
    private int getCmdCode(AbsApi api) {
        switch (api) {
            case DEV_LOGIN:
            case DEV_LOGIN_SESSION_REQ:
            case DEV_LOGIN_AUTH:
            case DEV_HEARTBEAT:
                return CMD_HEARTBEAT;
            case DEV_GET_VERSION:
            case G_DEV_TYPE:
            case DEV_TYPE_SET:
                return CMD_VERSION;
            case DEV_SET_DATE:
                return CMD_SET_DATE;
            case DEV_SET_TIME:
                return CMD_SET_TIME;
            case DEV_QUERY_INFO:
            case DEV_GET_BASE_INFO:
                return CMD_QUERY_CUR_STATUS;
            case DEV_GET_REMOTE_STORAGE_STATIS:
            case API_GetStorageInfo:
                return CMD_DISK_FREE_SPACE;
            case DEV_RECORD_STATUS_QUERY:
                return CMD_MOVIE_RECORDING_TIME;
            case DEV_SDCARD_FORMAT:
                return CMD_FORMAT;
            case DEV_RESET_FACTORY:
                return CMD_SYSRESET;
            case DEV_REBOOT_WIFI:
                return CMD_RECONNECT_WIFI;
            case DEV_LOGIN_MODIFY_AUTH_USER:
                return CMD_SET_SSID;
            case DEV_LOGIN_MODIFY_AUTH_PWD:
                return CMD_SET_PASSPHRASE;
            case DEV_SET_TVMODE:
                return CMD_TV_FORMAT;
            case DEV_GET_BATTERY_STATUS:
                return CMD_GET_BATTERY;
            case DEV_MIC_SWITCH:
                return CMD_MOVIE_AUDIO;
            case DEV_DATA_IMPRINT_SWITCH:
                return CMD_MOVIE_DATE_IMPRINT;
            case DEV_MOTION_DET_SWITCH:
                return CMD_MOVIE_MOTION_DET;
            case DEV_WDR_SWITCH:
                return CMD_MOVIE_WDR;
            case DEV_AUTO_RECODE_SWITCH:
                return CMD_SET_AUTO_RECORDING;
            case DEV_SET_RECORD_INTERVAL_TIME:
                return CMD_MOVIE_CYCLIC_REC;
            case DEV_SET_GSENSOR_SENSITIVITY:
                return CMD_MOVIE_GSENSOR_SENS;
            case DEV_SDCARD_STATUS_QUERY:
                return CMD_CARD_STATUS;
            case DEV_QUERY_UPDATE_UPLOAD_URL:
                return CMD_GET_UPDATEFW_PATH;
            case DEV_SEND_UPDATE_CMD:
                return CMD_FWUPDATE;
            default:
                return -1;
        }
    }

    @Override
    public String getSendCmdDetail(AbsApi api, SendMsg msg) {
        switch (api) {
            case DEV_SET_DATE:
                // Date and time are taken from the phone's clock at the moment of sending, in the
                // default time zone, and go out as two separate commands.
                return str(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            case DEV_SET_TIME:
                return str(new SimpleDateFormat("HH:mm:ss").format(new Date()));
            case DEV_SDCARD_FORMAT:
                // A format request always sends par=1, whatever the message carries.
                return par(1);
            case DEV_LOGIN_MODIFY_AUTH_USER:
            case DEV_LOGIN_MODIFY_AUTH_PWD:
                // paramObj is cast to String here, so these two APIs need a String. A null value
                // gives an empty detail, and the command is sent without str.
                return str((String) msg.paramObj);
            case DEV_SET_TVMODE:
            case DEV_MIC_SWITCH:
            case DEV_DATA_IMPRINT_SWITCH:
            case DEV_MOTION_DET_SWITCH:
            case DEV_WDR_SWITCH:
            case DEV_AUTO_RECODE_SWITCH:
            case DEV_SET_RECORD_INTERVAL_TIME:
            case DEV_SET_GSENSOR_SENSITIVITY:
                // par turns the value into text with String.valueOf, so an Integer 2 is sent as
                // "&par=2".
                return par(msg.paramObj);
            default:
                // Any other api sends the bare command with no argument.
                return "";
        }
    }

    @Override
    protected void handleOkMsg(AbsApi api, RspMsg msg) {
        Device dev = (Device) msg.device;
        DeviceParamInfo params = dev.params;
        switch (api) {
            case DEV_GET_VERSION:
                dev.version = text(msg, "String");
                break;
            case DEV_TYPE_SET:
                // A camera that answers this protocol runs Novatek firmware.
                dev.mfgr = ManufacturerEnum.NVT_WIFI.mfgr;
                // The model is filled in only when it is blank, so a model that was already set is
                // kept.
                dev.devType = Device.DEV_TYPE_CARDDV;
                if (dev.model == null || dev.model.length() == 0) {
                    dev.model = ManufacturerEnum.NVT_WIFI.model;
                }
                dev.version = text(msg, "String");
                break;
            case DEV_QUERY_INFO:
                updateParams(dev, msg);
                break;
            case DEV_GET_REMOTE_STORAGE_STATIS: {
                long free = longValue(msg, "Value", 0);
                dev.resStatis.freeSize = free;
                // sdSpare is the free size divided by 1024 and cut to an int: a Value of 5000000
                // gives 4882.
                params.sdSpare = (int) (free / 1024);
                break;
            }
            case DEV_RECORD_STATUS_QUERY:
                // The recording time is above zero only while the camera records.
                if (longValue(msg, "Value", 0) > 0) {
                    dev.recordInfo.started();
                } else {
                    dev.recordInfo.stoped();
                }
                AppLib.getInstance().devMgr.notifyMessage(264449, Boolean.valueOf(dev.recordInfo.isStarted));
                break;
            case DEV_GET_BATTERY_STATUS:
                // The current battery value is the default, so an answer without a Value leaves it
                // unchanged.
                dev.batteryStatus = (int) longValue(msg, "Value", dev.batteryStatus);
                break;
            case DEV_SDCARD_STATUS_QUERY:
                // Only a value of exactly 1 means the card is ready. Any other value, or a missing
                // one (read as 0), is treated as unplugged.
                dev.sdcardState = longValue(msg, "Value", 0) == 1 ? Device.SDCARD_INIT_OK : Device.SDCARD_UNPLUGIN;
                break;
            case DEV_QUERY_UPDATE_UPLOAD_URL:
                msg.dataStr = "http://" + dev.ipAddrStr + "/" + toUrlPath(text(msg, "String"));
                break;
            case DEV_MIC_SWITCH:
            case DEV_DATA_IMPRINT_SWITCH:
            case DEV_MOTION_DET_SWITCH:
            case DEV_WDR_SWITCH:
            case DEV_AUTO_RECODE_SWITCH:
            case DEV_SET_RECORD_INTERVAL_TIME:
            case DEV_SET_GSENSOR_SENSITIVITY:
            case DEV_SET_TVMODE:
                // The camera took the value, so the local copy follows it.
                setParam(params, getCmdCode(api), String.valueOf(msg.sendMsg.paramObj));
                break;
            default:
                // No state is kept for other APIs; their success is only logged.
                VLog.v(TAG, api + " ok");
                break;
        }
    }

    /**
     * 当前状态应答：每个 &lt;Item&gt; 有一个设置的 &lt;Cmd&gt; 和 &lt;Value&gt;。
     */
    private void updateParams(Device dev, RspMsg msg) {
        // An answer that is not XML leaves every parameter unchanged.
        if (!(msg instanceof XmlRspMsg)) {
            return;
        }
        NodeList items = ((XmlRspMsg) msg).rstDom.getElementsByTagName("Item");
        // For example, an Item with Cmd 2007 and Value 1 sets isOpenMIC to true. An Item whose Cmd
        // has no case in setParam is ignored.
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // childText reads only direct children of the Item, so a Cmd or Value nested deeper is
            // not found.
            String cmd = childText(item, "Cmd");
            String value = childText(item, "Value");
            if (cmd != null && value != null) {
                setParam(dev.params, Integer.parseInt(cmd), value);
            }
        }
    }

    /**
     * A switch setting is on only for the exact text "1". Numeric settings go through
     * Integer.parseInt, and codes with no case here change nothing.
     */
    private void setParam(DeviceParamInfo params, int cmd, String value) {
        switch (cmd) {
            case CMD_MOVIE_AUDIO:
                params.isOpenMIC = "1".equals(value);
                break;
            case CMD_MOVIE_DATE_IMPRINT:
                params.isDateImprint = "1".equals(value);
                break;
            case CMD_MOVIE_MOTION_DET:
                params.isMotionDet = "1".equals(value);
                break;
            case CMD_MOVIE_WDR:
                params.isWdrOn = "1".equals(value);
                break;
            case CMD_SET_AUTO_RECORDING:
                params.isAutoRecordOn = "1".equals(value);
                break;
            case CMD_MOVIE_CYCLIC_REC:
                params.recordIntervalTime = Integer.parseInt(value);
                break;
            case CMD_MOVIE_GSENSOR_SENS:
                params.gSensor = Integer.parseInt(value);
                break;
            case CMD_TV_FORMAT:
                params.tvmode = Integer.parseInt(value);
                break;
            case NvtLiveMsgHandler.CMD_PHOTO_SIZE:
                // The photo size code is defined in the live handler, but the status answer also
                // reports it, so it is stored here.
                params.captureSize = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    // ==================== 本命令族的公共方法

    /** 命令字，code 小于0时为null（不支持） */
    static String cmd(int code) {
        return code < 0 ? null : "custom=1&cmd=" + code;
    }

    static String par(Object value) {
        // A null value adds nothing, so the command goes out bare. Otherwise the text is
        // URL-encoded, so "a b" is sent as "a+b".
        return value == null ? "" : "&par=" + encode(String.valueOf(value));
    }

    static String str(String value) {
        // Same rule as par: null adds nothing, and any other text is URL-encoded.
        return value == null ? "" : "&str=" + encode(value);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }

    /** 应答中第一个 tag 元素的文本，没有时为null */
    static String text(RspMsg msg, String tag) {
        if (!(msg instanceof XmlRspMsg) || ((XmlRspMsg) msg).rstDom == null) {
            // Returns null both for an answer that is not XML and for one without a parsed
            // document.
            return null;
        }
        NodeList nodes = ((XmlRspMsg) msg).rstDom.getElementsByTagName(tag);
        // getElementsByTagName searches the whole document in order, so the first matching element
        // anywhere wins, even one nested inside an Item.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    static long longValue(RspMsg msg, String tag, long dft) {
        String value = text(msg, tag);
        // A missing or empty text yields dft. Text that is not a number makes Long.parseLong throw
        // NumberFormatException out of this method.
        return value == null || value.length() == 0 ? dft : Long.parseLong(value);
    }

    static String childText(Element parent, String tag) {
        // Unlike text, this looks only at the element's direct children and returns the first
        // match.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (tag.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }

    /** 设备路径转url路径："A:\CARDV\MOVIE\a.MP4" 得 "CARDV/MOVIE/a.MP4" */
    static String toUrlPath(String fpath) {
        if (fpath == null) {
            // A null path gives "", so the built URL ends at the address with a trailing slash.
            return "";
        }
        String path = fpath.replace('\\', '/');
        // For example, "A:\X\f.bin" becomes "A:/X/f.bin". ":/" is found at index 1, and
        // substring(3) leaves "X/f.bin".
        int drive = path.indexOf(":/");
        if (drive >= 0) {
            path = path.substring(drive + 2);
        }
        // A path with no drive letter still loses its leading slashes: "\X\f" becomes "/X/f" and
        // then "X/f".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }
}
