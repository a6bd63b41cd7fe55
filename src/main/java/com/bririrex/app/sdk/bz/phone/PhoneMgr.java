/*
 * Gathers facts about the phone (maker, model, system version, CPU data read from sysfs and
 * procfs), owns the storage, status, network and capacity sub-managers, and keeps the known camera
 * device list plus one temporary device Wi-Fi. The constructor creates only the storage manager,
 * and preInit creates everything else, so preInit must run before init, initData, destroy or any
 * device-list lookup. initData asks a server once for the hard-decode ability and caches the
 * answer in VParams, keyed by model and system version. In dev mode a global HTTP listener times
 * every request through a shared index-keyed SparseArray.
 */
package com.bririrex.app.sdk.bz.phone;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.confmgr.model.VConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.CapacityMgr;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.bz.phone.bs.StatusMgr;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.phone.model.VPhoneBrand;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.player.VPlayerConfig;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.impl.http.HttpRequest;
import com.bririrex.app.sdk.transport.listener.OnHttpRequestCreateListener;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Statistical;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机管理工具
 */
public class PhoneMgr extends AbsService{
    private static final String TAG = "PhoneMgr";
    private String modelName;
    private String systemVerInfo;
    private String imei;
    private int collectIndex;
    /**
     * Pending request statistics keyed by the request index; onRequestCreate adds entries and
     * onResponseCode removes them, and every access synchronizes on the array itself.
     */
    private final SparseArray<Statistical.CollectInfo> collectInfoArray = new SparseArray<Statistical.CollectInfo>();
    private int cacheTotal = 10;
    /**
     * Set in preInit when the stored system version differs from the current one, and cleared by
     * the first non-null setDevcieList call once that call has reset the per-device flags.
     */
    private boolean systemVersionChanged;
    /**
     * Current millis followed by a random 0 to 99999 with no padding, e.g. 1234567890123 and 42
     * give "123456789012342"; each instance gets its own value.
     */
    private String uniqueIdentification = System.currentTimeMillis() + String.valueOf(new Random().nextInt(100000));
	/**
	 * Only cpu0 is read; the three frequency files hold kHz values, as the labels in getPhoneInfo
	 * show.
	 */
	public static final String CPU_INFO_MAX_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	public static final String CPU_INFO_MIN_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
	public static final String CPU_INFO_CUR_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	public static final String CPU_INFO_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/";
	public static final String CPU_NAME_PATH = "/proc/cpuinfo";
    /** 配制管理工具 */
    public VConfig config;
    /** 网络管理工具 */
    public NetworkMgr netMgr;
    /** wifi处理(同 netMgr.wifiHandler) */
    public WifiHandler wifiHandler;
    /** 存储管理工具 */
    public StorageMgr storeMgr;
    /** 状态管理工具 */
    public StatusMgr statusMgr;
    /** 手机容量性能管理 */
    public CapacityMgr capacityMgr;
    
    /** 当前连接的设备 */
    public Device curConnectDev;
    /** 系统中存储的设备列表 */
    public List<Device> deviceList;
    /**
     * 当前连接的临时设备Wifi
     */
    public WifiHandler.VWifi tempDevWifi;
    /** 是否是全屏显示状态 */
    public static boolean IS_FULL_SCREEN;
    /** 是否支持原生视频播放  -1:未知 0：不支持 1 :支持 */
    public static int isSupportNativePlay = -1;
    public static final int NATIVE_PLAY_UNKNOW = -1;
    public static final int NATIVE_PLAY_UNSUPPORT = 0;
    public static final int NATIVE_PLAY_SUPPORT = 1;
    public static int HD_DECODE = 1;
    public static int SF_DECODE;
    /**
     * 手机硬解码能力
     * */
    public static int supportHardDecode = -1;
    /**
     * Lower numbers mean a higher level: 1 is high, 2 is mid and 3 is low.
     */
    public static int screenLevel = PhoneMgr.SCREEN_MID;
    public static final int SCREEN_HIGH = 1;
    public static final int SCREEN_MID = 2;
    public static final int SCREEN_LOW = 3;

    /**
     * Only the storage manager is built here, so its directory URLs exist before preInit runs.
     */
    public PhoneMgr(Context context) {
        super(context);
        storeMgr = new StorageMgr(this, context);
        storeMgr.initDirectoryUrl();
    }

	/**
	 * The pattern must match the whole name, so entries such as "cpufreq" or "cpuidle" are skipped
	 * and only cpu0 to cpu9 are counted, which caps the result at 10.
	 */
	public static int getCpuNum() {
		/**
		 * Gets the number of cores available in this device, across all
		 * processors. Requires: Ability to peruse the filesystem at
		 * "/sys/devices/system/cpu"
		 * 
		 * @return The number of cores, or 1 if failed to get result
		 */
		// Private Class to display only CPU devices in the directory listing
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				// Check if filename is "cpu", followed by a single digit
				// number
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		try {
			// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());
			// listFiles returns null when the directory can't be listed; the resulting
			// NullPointerException lands in the catch and yields 1.
			return files.length;
			// Return the number of cores (virtual CPU devices)
		} catch (Exception e) {
			VLog.d(TAG, "CPU Count: Failed.");
			return 1;
			// Default to return 1 core
		}
	}

	/**
	 * Parses the trimmed first line as an int; a missing file, an empty line or non-numeric text
	 * is logged and gives 0.
	 */
	public static int getMaxCpuFreq() {
		String result = "";
		int value = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_INFO_MAX_FREQ_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			if (text == null) {
				text = "";
			}
			result = text.trim();
			value = Integer.parseInt(result.trim());
		} catch (Exception e) {
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return value;
	}

	/**
	 * Same read-and-parse steps as getMaxCpuFreq but on the minimum-frequency file; 0 on any
	 * failure.
	 */
	public static int getMinCpuFreq() {
		String result = "";
		int value = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_INFO_MIN_FREQ_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			if (text == null) {
				text = "";
			}
			result = text.trim();
			value = Integer.parseInt(result.trim());
		} catch (Exception e) {
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return value;
	}

	/**
	 * Same as getMaxCpuFreq on the current scaling frequency, so the value changes between calls.
	 */
	public static int getCurCpuFreq() {
		String result = "";
		int value = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_INFO_CUR_FREQ_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			if (text == null) {
				text = "";
			}
			result = text.trim();
			value = Integer.parseInt(result.trim());
		} catch (Exception e) {
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return value;
	}

	/**
	 * Splits the first line at the first colon followed by whitespace, so "Processor\t: ARMv7 rev
	 * 1" yields "ARMv7 rev 1"; a line without that separator leaves a one-element array, and
	 * array[1] then throws and the method returns null.
	 */
	public static String getCpuName() {
		String result = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_NAME_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			if (text == null) {
				text = "";
			}
			String[] array = text.split(":\\s+", 2);
			result = array[1];
		} catch (Exception e) {
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return result;
	}

    
    /**
     * The listener is registered statically on HttpRequest, so it sees requests from the whole
     * app; netMgr must already exist because the callbacks read it.
     */
    private void initHttpRequestListener(){
        List<String> hosts = new ArrayList<String>();
        hosts.add(ServerApiPre.SERVER_URL_PRE);
        hosts.add(ServerApiPre.SERVER_URL_SSL_PRE);
        hosts.add("http://"+NetworkContast.VYOU_DFT_IPADDR);
        hosts.add("https://"+NetworkContast.VYOU_DFT_IPADDR);
        OnHttpRequestCreateListener requestListener = new OnHttpRequestCreateListener(hosts) {
            @Override
            public void onResponseCode(int index, String url, String method, int code,HttpURLConnection conn) {
                if (url == null) {
                    return;
                }
                VLog.v(TAG,"index="+index+" onResponseCode = "+url+" method="+method+" code="+code);
                Statistical.CollectInfo collectInfo = null;
                synchronized (collectInfoArray) {
                    collectInfo = collectInfoArray.get(index);
                }
                if (collectInfo != null) {
                    synchronized (collectInfoArray) {
                        collectInfoArray.remove(index);
                    }
                    collectInfo.requestTime = System.currentTimeMillis() - collectInfo.requestStart;
                    collectInfo.requestCode = code;
                    if (code == 200) {
                        collectInfo.isSuccess = 1;
                    } else {
                        collectInfo.isSuccess = 0;
                    }
                    Statistical.collect(collectInfo);
                }
            }
            @Override
            public void onResponseBody(int index, String url, String method, String resp) {
                
            }
            
            // A plain substring test on the default camera IP address; every other URL is treated
            // as a server URL.
            private boolean isCameraUrl(String url){
                if(url.contains(NetworkContast.VYOU_DFT_IPADDR)){
                    return true;
                }
                return false;
            }
            
            private boolean isServerUrl(String url){
               return !isCameraUrl(url);
            }
            
            @Override
            public void onRequestCreate(int index, String url, String method) {
                if (url == null) {
                    return;
                }
                VLog.v(TAG,"index="+index+" onRequestCreate = "+url+" method="+method);
                Statistical.CollectInfo collectInfo = new Statistical.CollectInfo();
                if (isServerUrl(url)) {
                    if (netMgr.isInternetConnected()) {
                        collectInfo.isNetMatch = 1;
                    } else {
                        collectInfo.isNetMatch = 0;
                    }
                }  else {
                    if (netMgr.isCameraWifiConnected()) {
                        collectInfo.isNetMatch = 1;
                    } else {
                        collectInfo.isNetMatch = 0;
                    }
                }
                // 0: 服务器请求, 1: 摄像机请求
                if (isServerUrl(url)) {
                    collectInfo.collectType = 0;
                } else {
                    collectInfo.collectType = 1;
                }
                collectInfo.requestUrl = url;
                collectInfo.requestStart = System.currentTimeMillis();
                synchronized (collectInfoArray) {
                    // A new request with an index already present replaces the older unfinished
                    // entry.
                    collectInfoArray.put(index, collectInfo);
                }
            }
        };
        HttpRequest.addOnHttpRequestCreateListener(requestListener);
    }

    /**
     * 判断本地是否已保存当前手机的能力信息，匹配时读取硬解码能力
     * */
    private boolean isSavePhoneAbility(){
        String isSave = (String) VParams.getParam("app_hard_decode_support_tagstring","");
        if (StringUtils.isEmpty(isSave)) {
            return false;
        }else{
            try {
                JSONObject json = new JSONObject(isSave);
                String phoneModel = json.optString("phoneModel");
                String phoneSystem = json.optString("phoneSystem");
                int decode = json.optInt("decode");

                if (phoneModel.equals(modelName) && phoneSystem.equals(systemVerInfo)){
                    supportHardDecode = decode;
                    return true;
                }else{
                    return false;
                }
            }catch (Exception e){
                VLog.v(TAG,"get harDecode fail");
                return false;
            }
        }
    }

    /**
     * 保存手机能力信息到本地
     * */
    private void savePhoneAbility(){
        try {
            JSONObject json = new JSONObject();
            json.put("phoneModel",modelName);
            json.put("phoneSystem",systemVerInfo);
            json.put("decode",supportHardDecode);
            VParams.putParam("app_hard_decode_support_tagstring", json.toString());
            VLog.v(TAG,"savePhoneAbility:" +modelName +"|" + systemVerInfo + "|" + supportHardDecode);
        }catch (Exception e){

        }
    }

    @Override
    public void destroy() {
        netMgr.destroy();
        capacityMgr.destroy();
        storeMgr.destroy();
        statusMgr.destroy();
        super.destroy();
    }

    /**
     * 获取手机唯一标识
     */
    public String getAndroidDeviceId() {
        VLog.v(TAG, "StringUtils.isEmpty(imei) || imei.length() < 3 imei = " + uniqueIdentification);
        String phoneIdTag = "phone_id_tagstring";
        String deviceId = (String) VParams.getParam(phoneIdTag, null);
        if(StringUtils.isEmpty(deviceId)){
            deviceId = "randomImei"+uniqueIdentification;
            VParams.putParam(phoneIdTag, deviceId);
        }
        return deviceId;
    }

    /**
     * Linear scan returning the first device whose bssid equals the argument, or null; each listed
     * device needs a non-null bssid.
     */
    public Device getDevByBSSID(String BSSID) {
        for (Device dev : deviceList) {
            if (dev.bssid.equals(BSSID)) {
                return dev;
            }
        }
        return null;
    }
    
    /**
     * Same scan as getDevByBSSID but on ssid.
     */
    public Device getDevBySSID(String ssid){
        for (Device dev : deviceList) {
            if (dev.ssid.equals(ssid)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Cached after the first call, so it keeps the id from getAndroidDeviceId.
     */
    public String getImei() {
        if (imei == null) {
            imei = getAndroidDeviceId();
        }
        return imei;
    }

    public String getModelName() {
        return modelName;
    }
    
    /**
     * Builds one newline-separated report and rereads the CPU files on every call; an unreadable
     * frequency prints as 0 and an unreadable CPU name prints as "null".
     */
    public String getPhoneInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("MODE:").append(getModelName()).append("\n");
        sb.append("System Version:").append(getSystemVerInfo()).append("\n");
        sb.append("IMEI:").append(getImei()).append("\n");
        sb.append("CPU:").append(Build.CPU_ABI).append("-").append(Build.CPU_ABI2).append("\n");
        sb.append("CPU_NAME:").append(getCpuName()).append("\n");
        sb.append("CPU_MAX_FREQ:").append(getMaxCpuFreq()).append("KHZ\n");
        sb.append("CPU_MIN_FREQ:").append(getMinCpuFreq()).append("KHZ\n");
        sb.append("CPU_CUR_FREQ:").append(getCurCpuFreq()).append("KHZ\n");
        sb.append("RAM:").append(StorageMgr.getTotalMemory()).append("\n");
        sb.append("ROM:").append(StorageMgr.getTotalExternalMemory()).append("\n");
        sb.append("APP Version:").append(AppLib.getInstance().appVer).append("\n");
        sb.append("APP Config:").append(AppLib.getInstance().configMgr.config.toString()).append("\n");
        return sb.toString();
    }
    
    /** 返回系统版本信息 */
    public String getSystemVerInfo() {
        return systemVerInfo;
    }

    @Override
    public void init() {
        if(GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD
                || GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE){
            netMgr.recordOriginalNetwork();
        }else{
            netMgr.initOriginalNetwork();
        }
    }
    
    @Override
    public void initData() {
        storeMgr.updateSDCardSpaceAlarm();
        queryPhoneAbility();
    }

    /**
     * 判断给定的ssid和bssid是否是设备网络
     * 
     * @param bssid
     * @param ssid
     * @return boolean
     */
    public boolean isDeviceWifiInfo(String bssid, String ssid) {
        if (tempDevWifi.BSSID != null && tempDevWifi.SSID != null) {
            if (tempDevWifi.BSSID.equals(bssid) && tempDevWifi.SSID.equals(ssid)) {
                return true;
            }
        }

        for (Device dev : deviceList) {
            if (dev.bssid.equals(bssid) && dev.ssid.equals(ssid)) {
                return true;
            }
        }

        return false;
    }

    public boolean isTablet() {
        return SystemUtils.isTablet(context);
    }

    @Override
    public void preInit() {
        config = new VConfig();
        deviceList = new ArrayList<>();
        tempDevWifi = new WifiHandler.VWifi();
        // The model is the manufacturer and the model joined by a space, and the system version is
        // the brand and the release joined by a space; both take part in the ability cache key.
        modelName = Build.MANUFACTURER + " " + Build.MODEL;
        systemVerInfo = Build.BRAND + " " + android.os.Build.VERSION.RELEASE;
        //系统版本变化时，重置各设备的系统wifi连接标记
        String key = "system_version_tagstring";
        String value = (String) VParams.getParam(key, "");
        // An empty stored value means first run, which is not treated as a version change. On a
        // change, the flags are reset and the version stored once the device list has been set.
        if(!StringUtils.isEmpty(value) && !value.equals(systemVerInfo)){
            systemVersionChanged = true;
        } else {
            // Reached on first run or when the version is unchanged; after a change the write
            // waits for setDevcieList.
            VParams.putParam("system_version_tagstring", systemVerInfo);
        }

        // 1 when the brand and model pass the codec check or in the car build, otherwise -1.
        if(VPhoneBrand.isSupportMdCodec(Build.BRAND, Build.MODEL) || GlobalConfig.isCarVersion()){
            VPlayerConfig.isSupportMdCodec = 1;
        }else{
            VPlayerConfig.isSupportMdCodec = -1;
        }

        statusMgr = new StatusMgr(this, context);
        netMgr = new NetworkMgr(this, context);
        capacityMgr = new CapacityMgr(this, context);
        storeMgr.init();
        statusMgr.init();
        netMgr.init();
        wifiHandler = netMgr.wifiHandler;
        capacityMgr.init();
        // Runs last so that netMgr, which the listener callbacks use, already exists.
        if (GlobalConfig.IS_DEV_MODE) {
            initHttpRequestListener();
        }
    }

    /**
     * 请求手机能力
     * */
    public boolean queryPhoneAbility(){
        if (isSavePhoneAbility()){
            return false;
        }
        String url = ServerApiV1.QUERY_PHONE_ABILITY;
        HttpRequest req = HttpRequest.post(url);
        req.contentType("application/json");
        try {
            JSONObject json = new JSONObject();
            json.put("phoneModel", modelName);
            json.put("phoneSystem", systemVerInfo);
            json.put("phoneSysType", 1);
            JSONArray AbilityList = new JSONArray();
            AbilityList.put(1);
            json.put("abilityType", AbilityList);

            req.send(json.toString());
            int rspCode = req.code();
            String rbody = req.body();
            VLog.i(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url, json.toString(),
                rspCode, rbody));

            if (rspCode != 200 || StringUtils.isEmpty(rbody)){
                return false;
            }
            json = new JSONObject(rbody);
            String resulModel = json.optString("phoneModel");
            String resulSystem = json.optString("phoneSystem");
            if (!(resulModel.equals(modelName) && resulSystem.equals(systemVerInfo))){
                return false;
            }
            // "ability" is taken as a string and parsed as an array; if it is absent, the empty
            // string fails to parse and the method returns false.
            JSONArray res = new JSONArray(json.optString("ability"));
            for (int i =0;i< res.length();i++){
                json = res.getJSONObject(i);
                // Only type-1 entries with a level other than 2 update and save the value, e.g.
                // {"abilityType":1,"abilityLevel":1} sets supportHardDecode to 1. A level of 2
                // saves nothing, so the next initData queries again.
                if (json.optInt("abilityType") == 1 && json.optInt("abilityLevel") != 2){
                    supportHardDecode = json.optInt("abilityLevel");
                    savePhoneAbility();
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
            return false;
        } 

        return true;
    }

    /**
     * A null argument keeps the current config.
     */
    public void setConfig(VConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    /**
     * 设置当前连接的设备
     * 
     * @param dev
     */
    public void setConnectDevice(Device dev) {
        curConnectDev = dev;
    }

    /**
     * 设置设备列表
     * 
     * @param deviceList
     */
    public void setDevcieList(List<Device> deviceList) {
        setDevcieList(deviceList,false);
    }
    
    /**
     * 设置临时连接设备的wifi信息
     * @param bssid
     * @param ssid
     */
    public void setTempDeviceWifiInfo(String bssid,String ssid) {
        // Mutates the existing VWifi; a null in either field stops isDeviceWifiInfo from matching
        // the temporary Wi-Fi.
        tempDevWifi.BSSID = bssid;
        tempDevWifi.SSID = ssid;
    }
    /**
     * 设置设备列表
     * 
     * @param deviceList
     * @param isCopyData 是否克隆数据
     */
    public void setDevcieList(List<Device> deviceList, boolean isCopyData) {
        if (deviceList != null) {
            if (isCopyData) {
                List<Device> list = new ArrayList<>();
                list.addAll(deviceList);
                this.deviceList = list;
            } else {
                this.deviceList = deviceList;
            }
            if (systemVersionChanged) {
                systemVersionChanged = false;
                for (Device dev : this.deviceList) {
                    String key = String.format("try_system_wifi_connect_device%s_tagboolean", dev.bssid);
                    VParams.putParam(key, false);
                }
                VParams.putParam("system_version_tagstring", systemVerInfo);
            }
        }
    }
}
