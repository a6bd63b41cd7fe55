package com.bririrex.app.sdk.transport.model;

import org.w3c.dom.Document;

/**
 * XML格式的设备应答（"/?" 命令族），faultNo 取自 Status 元素。
 */
public class XmlRspMsg extends RspMsg {

    /** 应答的DOM */
    public Document rstDom;
}
