/*
 * Maps a numeric module and command pair to a message handler, and supplies the HTTP method and
 * URL prefix used for device requests. One shared instance holds a two-level cache from module to
 * command to handler. getMsgHandler fills that cache on its first lookup, so later calls for the
 * same pair return the same object. The HTTP helpers keep no state and depend only on their
 * argument.
 */
package com.bririrex.app.sdk.framework;

import android.util.SparseArray;

import com.bririrex.app.sdk.api.IMsgHandler;
import com.bririrex.app.sdk.api.mail.MailMsgHandler;
import com.bririrex.app.sdk.bz.albummgr.handler.ResMsgHandler;
import com.bririrex.app.sdk.bz.devmgr.handler.DeviceMsgHandler;
import com.bririrex.app.sdk.bz.gpsmgr.handler.TrackMsgHandler;
import com.bririrex.app.sdk.bz.livemgr.handler.LiveMsgHandler;
import com.bririrex.app.sdk.third.nvt.module.NvtDeviceMsgHandler;
import com.bririrex.app.sdk.third.nvt.module.NvtLiveMsgHandler;
import com.bririrex.app.sdk.third.nvt.module.NvtResMsgHandler;
import com.bririrex.app.sdk.transport.constant.NetworkContast;

/**
 * 设备API请求类型管理器
 */
public class DevApiTypeMgr {

    /**
     * 设备模块列表
     */
    public static final int MAIL_MODULE = 0;//邮件
    public static final int DEV_MODULE = 1;//设备
    public static final int ALBUM_MODULE = 2;//相册
    public static final int VIDEO_MODULE = 3;//实时视频传输
    public static final int USER_MODULE = 4;//用户
    public static final int GPS_MODULE = 5;//GPS
    
    public static final int UNKNOWN_MODULE = -1;//未知 
    
    //管理API CMD与MsgHandler映射关系。每一个module下再管理cmd<CMD命令码,MsgHandler>
    public SparseArray<SparseArray<IMsgHandler>> handlerMap = new SparseArray<>();
    
    /**
     * Built eagerly when the class is initialized, so getInstance needs no locking.
     */
    private static DevApiTypeMgr instance = new DevApiTypeMgr();
    public static DevApiTypeMgr getInstance() {
        return instance;
    }
  
    /**
     * 根据命令得的http请求类型
     * @param cmd 命令
     * @return http请求类型
     */
    public int getCmdHttpMethod(int cmd){
        // POST is the fallback: only command 1 switches to GET, and command 0 and every other
        // value keep POST.
        int httpType = NetworkContast.HTTP_METHOD_POST;
        
        switch(cmd){
        case 0:
            break;
        case 1:
            httpType = NetworkContast.HTTP_METHOD_GET;
            break;
        }
        return httpType;
    }

    /**
     * 根据cmd获得命令对应的handler
     * @param cmd 命令
     * @param module 模块
     * @return MsgHandler
     */
    public IMsgHandler getMsgHandler(int cmd,int module){
    	IMsgHandler h = null;
    	// The cache is checked first. For example, a second call with cmd 2 and MAIL_MODULE
    	// returns the ResMsgHandler stored by the first call rather than a new one.
    	SparseArray<IMsgHandler> msgHandlerArray = handlerMap.get(module);
    	if (msgHandlerArray != null) {
    		h = msgHandlerArray.get(cmd);
    		if (h != null) {
    			return h;
    		}
		}
    	// On a cache miss the handler is chosen by module, then by command. Under MAIL_MODULE any
    	// unlisted command gets a MailMsgHandler. Under DEV_MODULE only commands 1 to 3 get a
    	// handler, and other modules get none.
    	switch (module) {
		case DevApiTypeMgr.MAIL_MODULE:
			switch (cmd) {
			case 0:
				h = new MailMsgHandler();
				break;
			case 1:
				h = new DeviceMsgHandler();
				break;
			case 2:
				h = new ResMsgHandler();
				break;
			case 3:
				h = new LiveMsgHandler();
				break;
			case 5:
				h = new TrackMsgHandler();
				break;
			default:
				h = new MailMsgHandler();
				break;
			}
			break;
		case DevApiTypeMgr.DEV_MODULE:
			switch (cmd) {
			case 1:
				h = new NvtDeviceMsgHandler();
				break;
			case 2:
				h = new NvtResMsgHandler();
				break;
			case 3:
				h = new NvtLiveMsgHandler();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
    	// Only non-null results are cached. A pair with no handler, such as DEV_MODULE with cmd 0,
    	// runs the switch again on every call and keeps returning null.
    	if (h != null) {
    		if (handlerMap.get(module) == null) {
    			msgHandlerArray = new SparseArray<IMsgHandler>();
    			msgHandlerArray.put(cmd, h);
    			handlerMap.put(module, msgHandlerArray);
			}else{
				handlerMap.get(module).put(cmd, h);
			}
		}
    	return h;
    }
    
    /**
     * dev、 mail 模块的pre http 接口请求的不一样
     * @param moduleId Module Id
     * @return pre http url
     */
    public String getHttpUrlPre(int moduleId) {
        // Modules other than DEV_MODULE and MAIL_MODULE fall through and return this initial value
        // unchanged.
        String preStr = "";
        switch (moduleId) {
        case DEV_MODULE:
            preStr = "/?";
            break;
        case MAIL_MODULE:
            preStr = "/vcam/cmd.cgi?cmd=";
            break;
        }
        return preStr;
    }
}
