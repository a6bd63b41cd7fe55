/*
 * Sends one command synchronously to a device and returns a reply object in every case.
 * synSendCtrlCmd picks the handler from DevApiTypeMgr, fills the SendMsg's command word, content
 * and HTTP method, re-creates the command transport when its URL prefix has changed, sends, wraps
 * the text with wrapRsp, and hands the result to the handler under getRspApi(). Transport errors,
 * unreadable replies and parser exceptions become fault codes rather than exceptions. A successful
 * DEV_LOGIN_AUTH on a device whose devApiType is MAIL_MODULE then starts the data-channel long
 * connection.
 */
package com.bririrex.app.sdk.api;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.framework.DevApiTypeMgr;
import com.bririrex.app.sdk.transport.ITransport;
import com.bririrex.app.sdk.transport.LongConnTransport;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.model.JsonRspMsg;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.transport.model.SendMsg;
import com.bririrex.app.sdk.transport.model.XmlRspMsg;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 设备远程操作：同步发送命令并取得应答。
 * <p>
 * 按命令的模块和设备的协议族（devApiType）选出处理器，由它给出命令字和命令内容，经设备的命令传输层
 * 发出。应答包装为 JsonRspMsg（{"errcode":n,"data":{...}}，faultNo=errcode）或 XmlRspMsg
 * （faultNo 取 Status 元素，没有时为0），交给处理器解析后返回。网络失败时返回的 RspMsg 带
 * NetworkContast 的 ERR_ 错误码。JSON命令族登录成功后，打开设备的事件长连接。
 */
public class RemoteOptor {
    private static final String TAG = "RemoteOptor";

    static {
        // Runs once, when the class is first used, before any command is sent.
        NetworkContast.initCameraAddr();
    }

    /**
     * 同步发送命令，总是返回应答（不会为null）
     *
     * @param dev   目标设备
     * @param api   命令
     * @param param 命令参数，由处理器解释
     */
    public static RspMsg synSendCtrlCmd(Device dev, AbsApi api, Object param) {
        // With no device, the reply carries only ERR_TRANSPORT_UNINIT: device and sendMsg stay
        // unset and no handler is called.
        if (dev == null) {
            VLog.w(TAG, api + ": no device");
            RspMsg rspMsg = new RspMsg();
            rspMsg.faultNo = NetworkContast.ERR_TRANSPORT_UNINIT;
            return rspMsg;
        }
        SendMsg sendMsg = new SendMsg(dev, api, param);
        // The handler may be null when nothing is mapped for this module and protocol family.
        IMsgHandler handler = DevApiTypeMgr.getInstance().getMsgHandler(api.module, dev.devApiType);
        if (handler != null) {
            sendMsg.cmd = handler.getRealCmd(api);
        }
        // A null cmd covers both a missing handler and a handler returning null; returning here
        // means handler is non-null for the rest of the method.
        if (sendMsg.cmd == null) {
            VLog.w(TAG, api + " is not supported by devApiType " + dev.devApiType);
            RspMsg rspMsg = new RspMsg();
            rspMsg.faultNo = NetworkContast.ERR_CMD_UNSUPPORTED;
            rspMsg.device = dev;
            return rspMsg;
        }
        // The content is built after cmd is set because the handler receives the same SendMsg.
        sendMsg.detail = handler.getSendCmdDetail(api, sendMsg);
        sendMsg.httpMethod = DevApiTypeMgr.getInstance().getCmdHttpMethod(dev.devApiType);

        RspMsg rspMsg;
        try {
            ITransport transport = dev.getTransportLayer(Device.CMD_TP);
            // The device's protocol family may have changed since the transport was set up (the
            // type query decides it), and with it the request prefix.
            String urlPre = DevApiTypeMgr.getInstance().getHttpUrlPre(dev.devApiType);
            // When the transport has no connection info yet, no prefix comparison is made.
            if (transport.getConInfo() != null && !urlPre.equals(transport.getConInfo().httpUrlPre)) {
                dev.reInitTransportLayout(Device.CMD_TP);
            }
            String rsp = transport.sendMsg(sendMsg);
            // wrapRsp does not throw; a bad reply comes back as ERR_RSP_FORMAT.
            rspMsg = wrapRsp(rsp);
        } catch (TransportException e) {
            VLog.w(TAG, api + " failed: " + e.getMessage() + " (" + e.errCode + ")");
            rspMsg = new RspMsg();
            // The transport error code becomes faultNo; dataStr stays unset because no reply text
            // exists.
            rspMsg.faultNo = e.errCode;
        }
        // Device and sendMsg are attached on both the success and failure paths, so the handler
        // can read them either way.
        rspMsg.device = dev;
        rspMsg.sendMsg = sendMsg;
        try {
            // The handler gets the reply constant, not api; for example, a DEV_GET_BASE_INFO reply
            // is parsed as DEV_QUERY_INFO. It is called even when faultNo is already nonzero.
            handler.handleSynMsg(api.getRspApi(), rspMsg);
        } catch (Exception e) {
            // A reply the parser cannot read counts as a failed command.
            VLog.e(TAG, api + " reply not understood: " + rspMsg.dataStr, e);
            // Replaces any earlier faultNo, including 0 from the device.
            rspMsg.faultNo = NetworkContast.ERR_RSP_FORMAT;
        }
        // Checked after parsing, so a reply the parser rejects does not start the connection.
        if (api == AbsApi.DEV_LOGIN_AUTH && rspMsg.faultNo == 0 && dev.devApiType == DevApiTypeMgr.MAIL_MODULE) {
            startMailConnection(dev);
        }
        return rspMsg;
    }

    /**
     * 把设备应答原文包装为 JsonRspMsg 或 XmlRspMsg；都不是时 faultNo 为 ERR_RSP_FORMAT。
     */
    static RspMsg wrapRsp(String rsp) {
        // A null reply becomes "", starts with neither brace nor angle bracket, and ends as
        // ERR_RSP_FORMAT with dataStr null.
        String text = rsp == null ? "" : rsp.trim();
        RspMsg rspMsg;
        if (text.startsWith("{")) {
            JsonRspMsg jsonRspMsg = new JsonRspMsg();
            try {
                JSONObject root = new JSONObject(text);
                // A missing errcode counts as a format error: {"data":{}} gives ERR_RSP_FORMAT,
                // while {"errcode":0} gives 0.
                jsonRspMsg.faultNo = root.optInt("errcode", NetworkContast.ERR_RSP_FORMAT);
                JSONObject data = root.optJSONObject("data");
                // A missing or non-object data becomes an empty object, so parsers never get null
                // here.
                jsonRspMsg.jsonRstData = data == null ? new JSONObject() : data;
            } catch (JSONException e) {
                VLog.e(TAG, "bad json reply: " + text, e);
                jsonRspMsg.faultNo = NetworkContast.ERR_RSP_FORMAT;
                jsonRspMsg.jsonRstData = new JSONObject();
            }
            rspMsg = jsonRspMsg;
        } else if (text.startsWith("<")) {
            XmlRspMsg xmlRspMsg = new XmlRspMsg();
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // Every external entity resolves to empty input, so a DOCTYPE in the reply does
                // not make the parser load anything named by systemId.
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document dom = builder.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
                xmlRspMsg.rstDom = dom;
                // The default is 0, so an XML reply without a Status child counts as success.
                xmlRspMsg.faultNo = 0;
                // Only the Status directly under the root is the reply's result.
                NodeList children = dom.getDocumentElement().getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    if ("Status".equals(children.item(i).getNodeName())) {
                        // Example: <R><Status>-5</Status></R> gives faultNo -5. Non-numeric text
                        // throws NumberFormatException, caught below as ERR_RSP_FORMAT, while
                        // rstDom stays set.
                        xmlRspMsg.faultNo = Integer.parseInt(children.item(i).getTextContent().trim());
                        break;
                    }
                }
            } catch (Exception e) {
                VLog.e(TAG, "bad xml reply: " + text, e);
                xmlRspMsg.faultNo = NetworkContast.ERR_RSP_FORMAT;
            }
            rspMsg = xmlRspMsg;
        } else {
            VLog.w(TAG, "unknown reply: " + text);
            rspMsg = new RspMsg();
            rspMsg.faultNo = NetworkContast.ERR_RSP_FORMAT;
        }
        // Holds the original text, untrimmed, for every reply type.
        rspMsg.dataStr = rsp;
        return rspMsg;
    }

    /**
     * 打开设备的事件长连接（已打开时不做任何事）
     */
    private static void startMailConnection(Device dev) {
        try {
            ITransport transport = dev.getTransportLayer(Device.DATA_TP);
            // Only a LongConnTransport is started; any other data transport is left as it is.
            if (transport instanceof LongConnTransport) {
                // The data connection is initialized with the command transport's connection info,
                // so both reach the same device address.
                transport.init(dev.getTransportLayer(Device.CMD_TP).getConInfo());
                ((LongConnTransport) transport).start(dev);
            }
        } catch (TransportException e) {
            // A failure is only logged; the login reply already returned keeps its faultNo.
            VLog.e(TAG, "mail connection not started", e);
        }
    }
}
