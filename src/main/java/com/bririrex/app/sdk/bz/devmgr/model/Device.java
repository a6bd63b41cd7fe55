/*
 * Models one camera device as a Terminal subclass that holds its identity, its connection and
 * status fields, its capability checks and its links to associated devices. Association forms a
 * parent/child graph. addAssociatedDev, setParentDev, setParentDevMac and removeAssociatedDev
 * maintain a parent's associationdevList and each child's parentDev and parentDevMac.
 * getCurOprDev, getCurConnectDev and several capability checks defer to the parent when one is
 * linked. Transport layers are cached per type in a SparseArray and created lazily by
 * getTransportLayer, which re-initialises the command transport when ipAddrStr changes. equals and
 * hashCode use only bssid and devUuid, so association-list lookups match on those two fields.
 */
package com.bririrex.app.sdk.bz.devmgr.model;

import android.util.SparseArray;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.handler.FeatureSupportChecker;
import com.bririrex.app.sdk.bz.livemgr.mode.RecordInfo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.DevApiTypeMgr;
import com.bririrex.app.sdk.transport.ITransport;
import com.bririrex.app.sdk.transport.LongConnTransport;
import com.bririrex.app.sdk.transport.TransportFactory;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.transport.model.Terminal;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.function.FunctionUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public mutable fields are read and written directly by other code, so the methods below only see
 * whatever state callers have last stored.
 */
public class Device extends Terminal {
    private static final String TAG = "Device";
    public final static int INVALID_ID = -1;
    /**
     * The pattern has eight capture groups laid out as 8-4-4-4-12 characters, and isInsureDev
     * reads group 6, the second two-character block of the fourth segment. Each bracketed class
     * also admits a comma or a space, because those characters are listed inside the brackets.
     */
    public final static String UUID_PATTERN = "([0-9]{8})-([0-9, a-z, A-Z]{2})([0-9, a-z, A-Z]{2})-([0-9, a-z, A-Z]{4})-([0-9, a-z, A-Z]{2})([0-9, a-z, A-Z]{2})-([0-9, a-z, A-Z]{4})([0-9, a-z, A-Z]{8})";
    public static final String DEV_EXTAR_UUID = "extra_uuid";
    public static final String DEV_EXTAR_BSSID = "extra_bssid";
    public static final String COVER_HEAD = "device_";
    /**
     * Stays INVALID_ID until a stored record is copied in through copyProperFromDb.
     */
    public int id    = INVALID_ID;
    public String devUuid = "";
    public String p2pUuid = "";
    public String deviceCID = "";
    public String deviceName = "";
    public int channelId = 0;
    /**
     * Null until set through setIpAddr or a constructor. getTransportLayer compares it with the
     * cached connection info to decide whether to re-initialise.
     */
    public String ipAddrStr = null;
    public DeviceParamInfo params     = new DeviceParamInfo();
    public DeviceModuleState moduleState = new DeviceModuleState();
    public RemoteResStatis resStatis   = new RemoteResStatis();
    public LogonInfo logonInfo         = new LogonInfo();
    public ETCInfo mETCInfo	           = new ETCInfo();
    public boolean isOnLine            = false;
    public int updateStatus            = -1;
    public boolean isNeedDown          = false;
    public boolean isSupportShare      = false;
    public boolean isRemoteConnected   = false;
    public String coverImgPath		   = "";
    public String userName             = "admin";
    public int devType                 = 1;//1=卡片机，2=ip camera
    public String userPwd              = "admin";
    public long equipTime			   = System.currentTimeMillis();//生产时间
    public String version              = "";
    public String eDogVersion		   = "";
    public long lastAccessDate;//gsensor事件列表最后的访问时间
    public int eDogStatus		       = 0;
    public String sensorVer			   = "";//g-sensor版本
    public int btnVersion		       = 1;//按钮类型
    public DeviceCap capacity		   = new DeviceCap();
    public RecordInfo recordInfo  	   = new RecordInfo();
    /**
     * Compared with the phone's IMEI by isBinded. isOtherBinded treats any non-empty value other
     * than CAMERA_FAKE_BOUND_TAG that does not match the IMEI as a binding to another phone.
     */
    public String bindedPhoneFlag      = " ";
    public boolean isLastLogin         = false;
    public boolean isSupportGps        = false;
    public boolean isNeedAutoReConn    = true;//默认都需要自动重联
    public boolean isAutoDown		   = false;//是否开启自动下载
    public int remoteFileNum           = 0;
    public int currentRate             = 0;
    public long avgSpeed               = 0;
    public long totalTime              = 0;
    public long totalMileage           = 0;
    public long lastRemoteLinkTime     = 0;
    public int sdcardState             = 0;
    public int loginLevel              = LOGIN_LEVEL_BYUSER;//登录级别
    public String macAddr			   = "";
    public int runTime                 = 0;
    public boolean isConnected		   = false;
    public int batteryStatus		   = 0;
    public boolean isRouterAuthVaild   = true;
    public String filtedWifiHead 	   = "";//过滤 ssid 字段的头部
    public boolean isLegal	 		   = true;//认证信息是否合法
    public String mfgr;             //制造商
    public String model;            //设备型号
    public String sn;
    public String updateSourceUrl = "";//厂商升级渠道
    public boolean isFirstAdded = false;
    public boolean isHasShowCollectDataDlg = false;
    public String wifiPwd;
    public List<LogonInfo> logonInfos; //登陆信息
    public String lastGpsRmc;  //最后一条gps信息
    public long testDate;
    public String ssid;
    public String bssid;
    public String thirdDeviceSsid;
    public String thirdDeviceBssid;
    public String thirdDeviceIp;
    public String thirdDevicePwd;
    
    /**
     * Child devices of this device. A non-empty list makes isAssociated true and marks this device
     * as a parent in isAssociaParentSelf.
     */
    public List<Device> associationdevList = new ArrayList<Device>();//关联的设备列表
    /**
     * Set by addAssociatedDev on the child and by setParentDev. A non-null value whose equals does
     * not match this device makes isAssociated true.
     */
    private Device parentDev;//父设备
    
    public VodDevice vodRelativeDev = new VodDevice();//云视频绑定设备
    public SimCardParamInfo simCardParamInfo = new SimCardParamInfo();//sim卡参数
    
    public static final int DEV_TYPE_UNKNOW                 = 0;

    public static final int DEV_TYPE_CARDDV                 = 1;//行车记录仪
    public static final int DEV_TYPE_IPCAM                  = 2;//ipCamera设备
    
    /**自动上传死/小视频*/
	public static int REPORT_STATUS_CLOSE;
	/**
	 * isOnekeyReportOpen compares autoReportStatus with the literal 1, which equals this value.
	 * REPORT_STATUS_CLOSE is an unassigned static int and therefore 0.
	 */
	public static int REPORT_STATUS_OPEND                  = 1;
	public int autoReportStatus;
	/**SD卡状态*/
	public static final int SDCARD_INIT_OK                 = 0;
	public static final int SDCARD_FULL                    = 1;
    public static final int SDCARD_UNPLUGIN                = 2;

    public static final int SDCARD_DAMAGE_NEEDFORMATE      = 3;

    public static final int SDCARD_PLUGIN_MOUNTED_OK       = 4;
	public static final int SDCARD_FORMATED_MOUNT_OK       = 5;
	public static final int SDCARD_FORMATED_MOUNT_FAILED   = 6;
	public static final int SDCARD_FORMATE_FAILED          = 7;
	public static final int SDCARD_PLUGIN_MOUNT_FAILED     = 8;
	/**智能管理：生命周期时长不足*/
	public static final int SDCARD_SMART_LIFETIME_NOT_ENOUGH       = 9;
	public static final int SDCARD_SMART_BACKUP_BLOCK_NOT_ENOUGH  = 10;
	
    /**登录级别*/
	public static final int LOGIN_LEVEL_BYUSER       	 	= 0;
	public static final int LOGIN_LEVEL_INVISIBLE_AUTO   	= 1;
	public static final int LOGIN_LEVEL_VISIBLE_AUTO 		= 2;
	
	public static final int DEVICE_PARKING_CRASH_ALARM               = 13;
	public static final int DEVICE_PARKING_LOW_PRESSURE_SHUT_DOWN_ALARM     = 14;
	
    public static final int DEVICE_PARKING_CARSH_LOCAL_ALARM_TYPE = 1;
	
	/**电池状态*/
	public static final int BATTERY_FULL 		           = 0;//满电
	public static final int BATTERY_MED 		           = 1;//备用电池并有适配器供电
	public static final int BATTERY_LOW 		           = 2;//备用电池欠压
	public static final int BATTERY_EMPTY 	               = 3;//备用电池即将关机
	
	public static final int BATTERY_EXHAUSTED 		       = 4;//无适配器和备用电池用尽
	public static final int BATTERY_CHARGE                 = 5;//充电中

	public static final String CAMERA_FAKE_BOUND_TAG = "null";//假绑定标识
	
	/**
	 * CMD_TP and FILE_TP are both 1, so they map to the same slot in transports and
	 * getTransportLayer handles FILE_TP through the CMD_TP branch.
	 */
	public static int CMD_TP = 1;//命令传输层
    public static int FILE_TP = 1;//文件传输层
    public static int DATA_TP = 3;//数据传输层

    public static int ASSOCIATION_TYPE_NULL = 0;
    public static int ASSOCIATION_TYPE_WIFI = 1;//wifi关联
    public static int ASSOCIATION_TYPE_HARD = 2;//硬件关联，硬件连接器连接双sensor
    /**
     * Only ASSOCIATION_TYPE_HARD is tested here, in isPostCamDev and isAssociateByHard. The other
     * values leave those checks false.
     */
    public int associationType;//关联方式
	public int tabId;//车机 扩展字段
	public boolean withETC;//是否有ETC信息
	public String orderNum;//车机 扩展字段
	public boolean isUploadToServer;
	public boolean showDiscontinuousRecordingTip;//是否显示连续录像开关false提示

    public int uCode = 0;//设备发生错误的的code
	public String eDogModel;
	public boolean isAssociationTypeCamPreview = false;
	
	public int gpsRefreshTime = 1;//GPS刷新频率1:1秒 2:3秒
	public int gsensorRefreshTime = 1;//加速度实时刷新频率,1:1秒 2:3秒
	public int matchTime;//匹配时间

	/**
	 * Set to the parent's macAddr by addAssociatedDev and to "" by removeAssociatedDev. An empty
	 * or null value passed to setParentDevMac detaches the device.
	 */
	private String parentDevMac;
	/**
	 * Resolved lazily by getCurOprDev, which falls back to this device when the field is unset.
	 */
	private Device curOprDev;//当前正在操作的设备
	/**
	 * Only consulted on a root device, meaning one with children and no parent. getCurConnectDev
	 * defaults it to this device.
	 */
	private Device curConnectDev;
	
	public int workingStatus = DEVICE_WORKING_STATUS_OFFLINE_MODE;
    public static final int DEVICE_WORKING_STATUS_OFFLINE_MODE   = 0;
    public static final int DEVICE_WORKING_STATUS_NORMAL_MODE    = 1;
    public static final int DEVICE_WORKING_STATUS_STANDBY_MODE   = 2;
    public static final int DEVICE_WORKING_STATUS_PARKING_MODE   = 3;
    public static final int DEVICE_WORKING_STATUS_SHUT_DOWN      = 4;
    
    /** 登录是否用户主动登录的 */
    public boolean isAuthorityByUser;

    public boolean isUserClick4GAuthorityTip = false;//是否已经弹过4G授权提示的

    public String livePlayUrl;

	public boolean isH265AdviceOpen = false;
	public boolean isFistConnect = false;

	/**
	 * Keyed by transport type constant and filled lazily by getTransportLayer. disConnected stops
	 * entries but does not remove them.
	 */
	public SparseArray<ITransport> transports = new SparseArray<ITransport>();
    
    public Device() {
    }

    /**
     * Routes through setIpAddr so that inetAddress is resolved alongside the string form.
     */
    public Device(String ipAddr) {
    	setIpAddr(ipAddr);
    }

	/**
	 * The argument must be non-null, since getHostAddress is called on it straight away.
	 */
	public Device(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
		ipAddrStr = inetAddress.getHostAddress();
	}

	/**
	 * Null and self are ignored. parentDevMac is written before the duplicate check, so a device
	 * already in the list, or an equal copy of one, still receives this device's MAC. Duplicates
	 * are judged by equals on bssid and devUuid. A different object with the same pair is
	 * therefore not added and its parentDev is left unchanged.
	 */
	public void addAssociatedDev(Device dev) {
		if (dev == null || dev == this) {
			return;
		}
		dev.parentDevMac = macAddr;

		//关联对象入表
		boolean isHasExist=false;
		for (Device deviceCache1 : associationdevList) {
			if (dev.equals(deviceCache1)) {
				isHasExist = true;
				break;
			}
		}
		if (!isHasExist) {
			dev.parentDev = this;
			associationdevList.add(dev);
		}
	}

	/**
	 * Chooses the device that operations should target and returns true only when that target is a
	 * connected parent or a connected child. A connected parent wins first. If this device is
	 * itself disconnected it targets itself and returns false. Otherwise the first connected child
	 * in list order is chosen. The chosen device also records itself as its own target, and the
	 * device manager is notified with the chosen device.
	 */
	public boolean associatDevSwitchDev() {
		if (!isAssociated()) {
			return false;
		}

		if (parentDev != null && parentDev.isConnected) {
			setCurOprDev(parentDev);
            parentDev.setCurOprDev(parentDev);
			AppLib.getInstance().devMgr.notifyMessage(265221, curOprDev);
			return true;
		} else {
			if (!isConnected) {//没连接上的设备全部切换到自己
				setCurOprDev(this);
				return false;
			} else {
				if (!associationdevList.isEmpty()) {
					for (Device dev : associationdevList) {
						if (dev.isConnected) {
							setCurOprDev(dev);
                            dev.setCurOprDev(dev);
							AppLib.getInstance().devMgr.notifyMessage(265221, curOprDev);
							return true;
						}
					}
				}
			}
		}

		// Reached when this device is connected but neither the parent nor any child is, so this
		// device targets itself.
		curOprDev = this;
        setCurOprDev(this);
		return false;

	}
    
    /**
     * Copies only id, devType, userName and userPwd. Every other field keeps its live value.
     */
    public void copyProperFromDb(Device device){
         id = device.id;
         devType = device.devType;
         userName = device.userName;
         userPwd = device.userPwd;
    }

    /**
     * Stops only the LongConnTransport instances. Any other transport type is left untouched. An
     * uninitialised transport is logged and the loop goes on to the next entry. The cache is not
     * cleared, so getTransportLayer later returns the same stopped objects.
     */
    public void disConnected(){
        for (int i = 0; i < transports.size(); i++) {
            try {
                ITransport transport = transports.valueAt(i);
                if (transport instanceof LongConnTransport){
                    ((LongConnTransport) transport).stop();
                }
            } catch (TransportUnInitiallizedException e) {
                e.printStackTrace();
            }
        }
    }
    
	/**
	 * Two devices are equal when their bssid and devUuid are both equal, with null matching null.
	 * The exact getClass comparison means an instance of a subclass never equals a plain Device.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		if (bssid == null) {
			if (other.bssid != null)
				return false;
		} else if (!bssid.equals(other.bssid))
			return false;
        if (devUuid == null) {
            if (other.devUuid != null)
                return false;
        } else if (!devUuid.equals(other.devUuid))
            return false;
		return true;
	}
	
	/**
	 * This device always comes first. A post camera adds its parent, and any other device adds all
	 * of its children.
	 */
	public List<Device> getConnectDeviceList(){
		List<Device> result = new ArrayList<Device>();
		result.add(this);
		if (isPostCamDev()) {
			result.add(parentDev);
		}else{
			result.addAll(associationdevList);
		}
		return result;
	}
	
	/**
	 * Walks up to the root of the association and returns that root's curConnectDev. For example,
	 * child C with parent P, where P has no parent, calls P.getCurConnectDev(), and P returns its
	 * own curConnectDev, or P itself if none was set. If the parent has a parent of its own, that
	 * link is cleared and this device is returned, which keeps the walk to one level.
	 */
	public Device getCurConnectDev() {
		if (!isAssociated()) {
			return this;
		}else if (parentDev != null) {
			if (parentDev.parentDev != null) {//为了修复数据异常的情况
				VLog.e(TAG, "data error : parentDev.parentDev != null " +
						"parent = " + parentDev.deviceName + ", parentDev.parentDev = " + parentDev.parentDev.deviceName);
				parentDev.parentDev = null;
				return this;
			}
			return parentDev.getCurConnectDev();
		}else {
			if (curConnectDev == null) {
				curConnectDev = this;
			}
			return curConnectDev;
		}
	}

	/**
	 * An unassociated device always returns itself and records itself as the target. An associated
	 * device with a connected parent delegates to the parent. Otherwise it returns its stored
	 * target, defaulting to itself.
	 */
	public Device getCurOprDev(){
		if(!isAssociated()){
			if (null == curOprDev) {
                setCurOprDev(this);
			}
			return this;
		}

        if (parentDev != null && parentDev.isConnected) {
            return parentDev.getCurOprDev();
        }

        if (curOprDev == null){
            setCurOprDev(this);
        }
        return curOprDev;
	}

    public boolean is4GDevcie() {
        return true;
    }

	@Override
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	
	/**
	 * When VerConstant allows live RTSP, the URL uses the default device address and ends in /av5
	 * for a post camera or /av4 otherwise. devApiType 0 returns the raw IP string, 2 returns a
	 * fixed RTSP address, and any other value also falls back to the IP string.
	 */
	public String getLiveUrl(){
		if (VerConstant.supportLiveRtsp(this)) {
			return "rtsp://" + NetworkContast.VYOU_DFT_IPADDR + "/liveRTSP"+ (isPostCamDev()?"/av5":"/av4");
		}else if (devApiType == 0){
			return ipAddrStr;
		}else if (devApiType == 2){
			return "rtsp://192.72.1.1/liveRTSP/v1";
		}

		return ipAddrStr;
	}


	/**
	 * A post camera with a parent shows the parent's name. Otherwise the order is deviceName, then
	 * the display form of ssid, then ipAddrStr, which may be null.
	 */
	public String getName() {
		if (isPostCamDev() && parentDev != null) {
			return parentDev.getName();
		}
		if (StringUtils.isEmpty(deviceName)) {
			if (StringUtils.isEmpty(ssid)) {
				return ipAddrStr;
			}
			return VerConstant.getShowWifiName(ssid, this);
		}else {
			return deviceName;
		}
	}

	public Device getParentDev() {
		return parentDev;
	}
	
	public String getParentDevMac() {
		return parentDevMac;
	}
	
	public String getPlayBackFileUrl(String fileName) {
		VLog.v(TAG, "params.isSmallStreamPlaying："+params.isSmallStreamPlaying+",issuportSmallStream="+isSuportSmallStream());
        if(params.isSmallStreamPlaying && isSuportSmallStream()){
            String names = fileName;
            String[] ss = names.split("\\.");
            if(ss!=null&&ss.length>1) {
                names = ss[0] + "_S." + ss[1];
                return "http://" + ipAddrStr + "/" + names;
            }else{
                names = fileName;
                return "http://" + ipAddrStr + "/" + names;
            }
        }else{
        	return "http://" + ipAddrStr + "/" + fileName;
        }
	}

    /**
     * rtsp://127.0.0.1:554/xxx.mov
     */
    public String getRtspUrl() {
		// The URL is built once and cached in livePlayUrl. Later changes to ipAddrStr or
		// devApiType do not alter it while it is non-empty. devApiType 0 uses port 8554, and every
		// other value uses 554.
		if(StringUtils.isEmpty(livePlayUrl)){
			if (devApiType == 0) {
				livePlayUrl = "rtsp://" + ipAddrStr + ":8554/camera";
			}else{
				livePlayUrl = "rtsp://" + ipAddrStr + ":554/xxx.mov";
			}
		}

        return livePlayUrl;
    }
	
	public int getSdcardStates() {
		return sdcardState;
	}
	/**
	 * Prefers the newest local image recorded for this device. Failing that, it copies the default
	 * cover into the device folder and returns that path.
	 */
	public String getShareImgPath() {
		VBaseFile file = AppLib.getInstance().localResMgr.getDeviceNewImage(this);
		if (file != null) {
			return file.localUrl;
		}else {
			return StorageMgr.copyDefaultCoverToDeviceFolder(this);
		}
	}

	public String getShareUrl(int timelinePoint) {
		return vodRelativeDev.creatShareUrl(capacity.networkType,timelinePoint);
	}

	/**
	 * Returns the first non-null child in list order, or null when the device is not associated or
	 * has no children.
	 */
	public Device getSlaveDev() {
		if (isAssociated() && associationdevList != null && !associationdevList.isEmpty()) {
			for (Device cameraDev : associationdevList) {
				if (cameraDev != null) {
					return cameraDev;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * On a cache miss, CMD_TP is created and initialised with the URL prefix for devApiType,
	 * ipAddrStr and the HTTP port. DATA_TP is created without init. The result is stored under its
	 * type. On a hit with a non-empty ipAddrStr that differs from the cached connection address,
	 * reInitTransportLayout re-initialises the same object in place, so the reference returned
	 * already carries the new address.
	 */
	public ITransport getTransportLayer(int transportType) throws TransportUnInitiallizedException {
		ITransport transport = transports.get(transportType);
		if (transport == null) {
			if (transportType == CMD_TP) {
				transport = TransportFactory.getTransportLayer(CMD_TP);
				HttpConnInfo conInfo=new HttpConnInfo();
				conInfo.httpUrlPre = DevApiTypeMgr.getInstance().getHttpUrlPre(devApiType);
				conInfo.ipAddr=this.ipAddrStr;
				conInfo.port=NetworkContast.HTTP_PORT;
				transport.init(conInfo);
			}else if(transportType == DATA_TP){
                transport = TransportFactory.getTransportLayer(DATA_TP);
            }
			transports.put(transportType, transport);
		}else{
			if (!StringUtils.isEmpty(ipAddrStr)) {
				if (transport.getConInfo()!=null && !ipAddrStr.equals(transport.getConInfo().ipAddr)) {
					reInitTransportLayout(transportType);
				}
			}
		}

		return transport;
	}
	
	/**
	 * Built from the same two fields as equals, so equal devices always hash alike. Nulls
	 * contribute 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bssid == null) ? 0 : bssid.hashCode());
        result = prime * result + ((devUuid == null) ? 0 : devUuid.hashCode());
		return result;
	}
	
	public boolean is2GDevice() {
		return capacity.networkType == 2;
	}

	/**
	 * A device that has a parent and no children counts as a child. One that has both is neither a
	 * child nor a parent.
	 */
	public boolean isAssociaChildSelf(){
    	if (parentDev != null && 0 == associationdevList.size()) {
			return true;
		}
		return false;
    }
    
    /**
     * The mirror case: no parent and at least one child.
     */
    public boolean isAssociaParentSelf(){
    	if (parentDev == null && 0 != associationdevList.size()) {
			return true;
		}
		return false;
    }

	public boolean isAssociateByHard(){
		if(isAssociated() && associationType == ASSOCIATION_TYPE_HARD){
			return true;
		}

		return false;
	}

	/**
	 * True only for a hard-associated child. isAssociateByHardParent below is the matching check
	 * for a hard-associated parent.
	 */
	public boolean isAssociateByHardChild(){
		if (isAssociateByHard()){
			return isAssociaChildSelf();
		}

		return false;
	}

	public boolean isAssociateByHardParent(){
		if (isAssociateByHard()){
			return isAssociaParentSelf();
		}

		return false;
	}
    
    /**
     * The && binds tighter than the ||, so this reads as "a parent that does not equal this
     * device, or a non-empty child list". A parent whose bssid and devUuid match this device does
     * not count.
     */
    public boolean isAssociated(){
    	if (parentDev != null && !parentDev.equals(this) || !associationdevList.isEmpty()) {
			return true;
		}
		return false;
    }
	/**
	 * Returns false whenever user binding is unsupported. Otherwise it compares the phone's IMEI
	 * with bindedPhoneFlag.
	 */
	public boolean isBinded() {
		if (!FeatureSupportChecker.isSuporUserBind()) {
			return false;
		}
		String imei = AppLib.getInstance().phoneMgr.getImei();
		if (imei.equals(bindedPhoneFlag)) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * A post camera always passes. Otherwise only btnBattery equal to 2 fails, and a null params
	 * counts as OK.
	 */
	public boolean isButtonBatteryOK() {
		if (isPostCamDev()) {
			return true;
		}
		return params == null || params.btnBattery != 2;
	}

	public boolean isDataDirectional() {
		return params.dataUnDirectVolume > 0;
	}

	/**
	 * Either source is enough, but both its capacity and its free space must be positive.
	 * setNoHasExtStorage zeroes all four values so that both sources read false.
	 */
	public boolean isHasExtStorage() {
		if (params.ext_sdCapacity > 0 && params.ext_sdSpare > 0) {
			return true;
		}

		if (resStatis.ext_storeAllSize > 0 && resStatis.ext_freeSize > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Requires the SIM-based cloud check first, then a deviceCId that stays non-empty once blanks
	 * are removed.
	 */
	public boolean isHasVodDev() {
		if (!isSupportCloudConnect()) {
			return false;
		}
		if (vodRelativeDev != null) {
			if (vodRelativeDev.deviceCId != null && !"".equals(StringUtils.replaceBlank(vodRelativeDev.deviceCId))) {
				return true;
			}
		}
		return false;
	}

	public boolean isInsureVersion() {
		if (GlobalConfig.IS_ABROAD_PHONE || !GlobalConfig.isSupportInsuranceLink()) {
			return false;
		}
		return isInsureDev(devUuid);
	}
	/**
	 * Compiles the pattern on every call. On a match, group 6 is parsed as hex and compared with
	 * 0x32. For example, "32" gives true and "31" gives false. A group holding letters beyond f, a
	 * comma or a space makes parseInt throw NumberFormatException, which is not caught here.
	 */
	public static boolean isInsureDev(String devUUID){
		if(devUUID == null){
			return false;
		}
		Pattern pattern = Pattern.compile(UUID_PATTERN);
		Matcher matcher = pattern.matcher(devUUID);
		if(matcher.matches()){
			int version = Integer.parseInt(matcher.group(6),16);//16进制
			if(version == 0x32){
				return true;
			}
		}
		return false;
	}

	/**
	 * A post camera with a parent defers to the parent. devApiType 1 is always false. 0 is true
	 * unless VerConstant reports an older camera, and every other type is true.
	 */
	public boolean isLiveTcp() {
		if (isPostCamDev() && parentDev != null) {
			return parentDev.isLiveTcp();
		}
		if (devApiType == 1) {
			return false;
		}
		return devApiType == 0 ? !VerConstant.isLowerDdpCamV3(this) : true;//V3以前的旧机器 要求使用UDP

	}

	/**
	 * True only for the two listed model names when the firmware version is below the threshold
	 * that UpdateMgr compares against.
	 */
	public boolean isNedDownEquipLog() {
		if ("BelteTix M6".equalsIgnoreCase(model) || "BelteTix M6C".equalsIgnoreCase(model)) {
			if (UpdateMgr.isLower(version, "v3.1.5.1")) {
				return true;
			}
		}
		return false;
	}

	/** 是否自动上传死/小视频 */
	public boolean isOnekeyReportOpen() {
		return autoReportStatus == 1;
	}

	public boolean isOtherBinded() {
		if (!FeatureSupportChecker.isSuporUserBind()) {
			return false;
		}
		if (!StringUtils.isEmpty(bindedPhoneFlag) && !CAMERA_FAKE_BOUND_TAG.equals(bindedPhoneFlag) && !isBinded()) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * A device counts as a post camera when it is hard-associated and has a parent, when it has
	 * one specific model name, or when its ssid ends with "_ddp_rear". The last two checks hold
	 * even without a parent.
	 */
	public boolean isPostCamDev(){
		if (associationType == ASSOCIATION_TYPE_HARD && parentDev != null) {
			return true;
		}
        if ((model != null && model.equals("BelteTix T1")) || (ssid != null && ssid.endsWith("_ddp_rear"))){
            return true;
        }

		return false;
	}

    /**
     * Same model and version test as isNedDownEquipLog, plus the requirement that equipTime, in
     * epoch milliseconds, is below the fixed cutoff.
     */
    public boolean isNeedForceUpdate() {
        VLog.d(TAG, "model:"+model+" version:"+version+" equipTime:"+equipTime);
        if ("BelteTix M6".equalsIgnoreCase(model) || "BelteTix M6C".equalsIgnoreCase(model)) {
            if (UpdateMgr.isLower(version, "v3.1.5.1") && equipTime < 1459440000000L) {
				return true;
            }
        }
        return false;
    }

    /**
     * True whenever deviceCID is non-empty.
     */
    public boolean isRegisterTopvdn() {
		return !StringUtils.isEmpty(deviceCID);
	}

	/**
	 * A post camera always passes. Otherwise the card must be ready, which includes a full card,
	 * unlike isSdcardStatsOK below.
	 */
	public boolean isSdCardCanInstall() {
		if (isPostCamDev()) {
			return true;
		}
		//只有在SD卡准备就绪的时候，才可以安装或者格式化
		return sdcardState == SDCARD_INIT_OK || sdcardState == SDCARD_FULL || sdcardState == SDCARD_PLUGIN_MOUNTED_OK
				|| sdcardState == SDCARD_FORMATED_MOUNT_OK;
	}
	public boolean isSdcardStatsOK() {
		if (isPostCamDev()) {
			return true;
		}
		return sdcardState == SDCARD_INIT_OK || sdcardState == SDCARD_PLUGIN_MOUNTED_OK || sdcardState == SDCARD_FORMATED_MOUNT_OK;
	}

	public boolean isSuport1296P() {
		return VerConstant.isSuport1296P(model);
	}

	public boolean isSuport2K() {
    	return VerConstant.isSuport2K(model);
	}

	public boolean isSuport2KPlus() {
		return VerConstant.isSuport2KPlus(model);
	}

	public boolean isSuportSmallStream(){
    	return capacity.isSuportSmallStream;
	}

	/**
	 * Any positive wifiMode in the capacity counts as support.
	 */
	public boolean isSupportAssociated(){
        return capacity.wifiMode > 0;

	}

	/**
	 * This check, isSupportRemoteVedio and isSupportSim all use the same condition: simSupport and
	 * plugstatus must both equal 1.
	 */
	public boolean isSupportCloudConnect(){
		VLog.v(TAG,"isSupportCloudConnect simCardParamInfo.simSupport = " + ssid + " " + simCardParamInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardParamInfo.plugstatus);
		return simCardParamInfo.simSupport == 1 && simCardParamInfo.plugstatus == 1;
	}

	public boolean isSupportMp4() {
		if (isPostCamDev()) {
			return VerConstant.isVyouAndSupportMP4(parentDev);
		}
		return VerConstant.isVyouAndSupportMP4(this);
	}

	public boolean isSupportSDCardRule(){
		return false;
	}

	/**
	 * A post camera defers to its parent. Otherwise the model must be one of the listed names, or
	 * the function table must not exclude the croping feature for the matched model.
	 */
	public boolean isSupportRecordVideoWhenCroping() {
		if (isPostCamDev()) {
			return parentDev.isSupportRecordVideoWhenCroping();
		}
		return "BelteTix M6Plus".equals(model) || "BelteTix Mini2".equals(model)|| VerConstant.modeMatchMethod(model).equals("BelteTix Mini3")
				|| "BelteTix X2Pro".equals(model) || "BelteTix X2Pro_Overseas".equals(model) || "VOLVO M6".equals(model) || "VOLVO M7".equals(model)
				|| "BelteTix D711".equals(model) || "VOLVO D317".equals(model) || "VOLVO D317G".equals(model) || "VOLVO D317T".equals(model)
				|| "VOLVO D317B2".equals(model) || "VOLVO D317G2".equals(model) ||
                !FunctionUtils.isNotSupprotFunction(VerConstant.modeMatchMethod(model),"function_support_record_croping");
	}

	public boolean isSupportRemoteVedio(){
		VLog.v(TAG,"isSupportRemoteVedio simCardParamInfo.simSupport = " + simCardParamInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardParamInfo.plugstatus);
		return simCardParamInfo.simSupport == 1 && simCardParamInfo.plugstatus == 1;
	}

	public boolean isSupportSim() {
		VLog.v(TAG,"device = " + ssid + ", isSupportSim simCardParamInfo.simSupport = " + simCardParamInfo.simSupport + ", simCardParamInfo.plugstatus = " + simCardParamInfo.plugstatus);
		return simCardParamInfo.simSupport == 1 && simCardParamInfo.plugstatus == 1;
	}

    /**
     * Applies the same decision as associatDevSwitchDev without any side effects. It returns true
     * exactly when that method would switch to a connected parent or child.
     */
    public boolean isSupportSwitch(){
        if(!isAssociated()){
            return false;
        }

        if (parentDev != null && parentDev.isConnected) {
            return true;
        }else {
            if (!isConnected) {//没连接上的设备全部切换到自己
                return false;
            } else {
                if (!associationdevList.isEmpty()) {
                    for (Device dev : associationdevList) {
                        if (dev.isConnected) {
                            return true;
                        }
                    }
                }
            }
        }


        return false;
    }

	/**
	 * A post camera with a parent is judged by the parent's model, and any other device by its
	 * own.
	 */
	public boolean isUnLimitBrandWidth(){
    	if (isPostCamDev() && parentDev != null) {
			return VerConstant.isSuportUnlimitBrandWidth(parentDev.model);
		}
    	return VerConstant.isSuportUnlimitBrandWidth(model);
	}
	
	/**
	 * Only CMD_TP is re-initialised, using the same address data as getTransportLayer. A missing
	 * transport or any other type is left alone, and the cached object is reused rather than
	 * replaced.
	 */
	public void reInitTransportLayout(int transportType) throws TransportUnInitiallizedException {
		ITransport transport = transports.get(transportType);
		if (transport != null) {
			if (transportType == CMD_TP) {
				HttpConnInfo conInfo=new HttpConnInfo();
				conInfo.httpUrlPre = DevApiTypeMgr.getInstance().getHttpUrlPre(devApiType);
				conInfo.ipAddr = this.ipAddrStr;
				conInfo.port = NetworkContast.HTTP_PORT;
				transport.init(conInfo);
			}
		}
	}

	/**
	 * Writes "" to the field directly rather than through setParentDevMac, so the child's IP and
	 * transport are not reset. The child's parentDev link is left as it is. Removal matches by
	 * equals, and parentDevMac is cleared even when the device is not in the list.
	 */
	public void removeAssociatedDev(Device dev) {
		if (dev == null || dev == this) {
			return;
		}
		dev.parentDevMac = "";
		boolean isHasExist=false;
		for (Device deviceCache1 : associationdevList) {
			if (dev.equals(deviceCache1)) {
				isHasExist = true;
				break;
			}
		}
		if (isHasExist) {
			associationdevList.remove(dev);
		}
	}

	public void setCurConnectDev(Device curConnectDev) {
		this.curConnectDev = curConnectDev;
	}

	public void setCurOprDev(Device curOprDev) {
		this.curOprDev = curOprDev;
	}

	/**
	 * A blank or null address sets inetAddress to null. If resolution fails, the error is logged
	 * and inetAddress keeps its previous value while ipAddrStr holds the new string.
	 */
	public void setIpAddr(String ipAddr) {
		ipAddrStr=ipAddr;
		if(ipAddr!=null&&ipAddr.trim().length()>0){
			try {
				inetAddress = InetAddress.getByName(ipAddrStr);
			} catch (UnknownHostException e) {
				VLog.e(TAG, e);
			}
		}else{
			inetAddress=null;
		}
	}
	
	/**
	 * Zeroes both sources that isHasExtStorage reads, so it returns false afterwards.
	 */
	public void setNoHasExtStorage() {
		params.ext_sdCapacity = 0;
		params.ext_sdSpare = 0;
		
		resStatis.ext_storeAllSize = 0;
		resStatis.ext_freeSize = 0;
	}
	/**
	 * Leaving an old parent removes this device from that parent's list. The new parent's list is
	 * not changed here. A null parent also clears parentDevMac, resets the address to the default
	 * device IP and re-initialises the command transport so that later calls use the new address.
	 */
	public void setParentDev(Device parentDev) {
		if (this.parentDev != null && this.parentDev != parentDev) {
			this.parentDev.associationdevList.remove(this);
		}
		this.parentDev = parentDev;
		if (parentDev == null) {//父设备置空的时候需要重置IP地址
			parentDevMac = null;
			setIpAddr(NetworkContast.VYOU_DFT_IPADDR);
			try {
				reInitTransportLayout(CMD_TP);
			} catch (TransportUnInitiallizedException e) {
				VLog.e(TAG,e.toString());
			}
		}
	}

	/**
	 * Only a null or empty MAC triggers a detach, which removes this device from its parent's
	 * list, clears parentDev, resets the IP and re-initialises the command transport. A non-empty
	 * MAC is just stored.
	 */
	public void setParentDevMac(String parentDevMac) {
		this.parentDevMac = parentDevMac;
		if (parentDevMac == null || parentDevMac.isEmpty()) {//父设备置空的时候需要重置IP地址
			if (this.parentDev!=null) {
				this.parentDev.associationdevList.remove(this);
			}
			this.parentDev = null;
			setIpAddr(NetworkContast.VYOU_DFT_IPADDR);
			try {
				reInitTransportLayout(CMD_TP);
			} catch (TransportUnInitiallizedException e) {
				VLog.e(TAG,e.toString());
			}
		}
	}
	
	/**
	 * parentDev is printed through its own toString, so the parent's fields appear nested inside
	 * this output.
	 */
	@Override
	public String toString() {
		return "Device [devUuid=" + devUuid + ", devApiType="+ devApiType + ", deviceName=" + deviceName + ", cmdPort=" + cmdPort
			   + ", isNeedDown=" + isNeedDown + ", isSupportShare=" + isSupportShare+ ", userName=" + userName
			   + ", devType=" + devType + ", model=" + model + ", version=" + version +", capacity="+capacity+", bindedPhoneFlag="+bindedPhoneFlag
			   + ", bssid="+bssid+ ", ssid="+ssid+", isLastLogin=" + isLastLogin + ", isNeedAutoReConn=" + isNeedAutoReConn
			   + ", isAutoDown=" + isAutoDown + ", remoteFileNum=" + remoteFileNum
			   + ", currentRate=" + currentRate+ ", avgSpeed=" + avgSpeed + ", totalTime=" + totalTime + ", totalMileage=" + totalMileage
			   + ", sdcardState=" + sdcardState + ", loginLevel=" + loginLevel + ", macAddr=" +macAddr+ ", runTime=" + runTime 
			   + ", isConnected=" + isConnected + ", isRouterAuthVaild=" + isRouterAuthVaild + ", filtedWifiHead="+filtedWifiHead 
			   + ", isLegal="+isLegal + " ,eDogModel="+eDogModel + " ,eDogVersion="+eDogVersion + " ,lastAccessDate="+lastAccessDate+ " ,eDogStatus="+eDogStatus
			   +", workingStatus=" + workingStatus + " ,parentDev="+parentDev+",simCardParamInfo="+simCardParamInfo + "]";
	}

}
