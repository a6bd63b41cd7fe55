package com.bririrex.app.sdk.transport.model;

import org.json.JSONObject;

/**
 * JSON格式的设备应答。设备回 {"errcode":n,"data":{...}}，jsonRstData 是其中的 data。
 */
public class JsonRspMsg extends RspMsg {

    /** 应答数据，应答没有 data 时为空对象 */
    public JSONObject jsonRstData;
}
