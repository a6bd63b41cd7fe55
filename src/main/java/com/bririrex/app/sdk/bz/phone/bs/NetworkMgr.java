/*
 * Tracks and switches the phone's network between device hotspots and the internet, and passes
 * each change on to registered listeners. init must run first: it fetches the system managers,
 * builds the WifiHandler and ApnHandler around the shared originalNet record, registers a
 * broadcast receiver and finally sets isInitOk, which gates notifications and restores. The
 * receiver keeps curWifiState current and reacts to scans, connects, disconnects and password
 * errors. Device connection attempts run as NetworkConnectTask threads started by
 * startNetworkConnectTask, and internet checks run on a background thread with the result
 * delivered on the main looper. originalNet holds the network recorded before switching, which
 * restoreOriginalNetwork returns to.
 */
package com.bririrex.app.sdk.bz.phone.bs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.handler.ApnHandler;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.phone.model.BgConnApCameraTask;
import com.bririrex.app.sdk.bz.phone.model.VNetworkConfig;
import com.bririrex.app.sdk.bz.phone.model.VNetworkInfo;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimerTask;

/**
 * 联网管理类(连接设备热点、连接外网>wifi/移动网络)
 */
public class NetworkMgr extends AbsMgr{
    private final static String TAG = "NetworkMgr";
    /** 表示摄像头的wifi连接状态断开 **/
    public final static int ACTION_CAMERA_WIFI_DISCONNECTED = 1;
    /** 表示摄像头的wifi连接状态为连接 **/
    public final static int ACTION_CAMERA_WIFI_CONNECTED = 2;
    /** 表示外网可连 **/
    public final static int ACTION_INTERNET_CONNECTED = 3;
    /** 连接摄像头热点的超时时间 **/
    public final static int  CONNECT_TIME_OUT = 20 * 1000;
    /**
     * Timeout used by reconnectApCameraNetwork for the background reconnect, twice
     * CONNECT_TIME_OUT.
     */
    public final static int  BG_DEV_CONNECT_TIME_OUT = 40 * 1000;
    /**
     * Null until init runs; most methods here and NetworkConnectTask dereference it, so they must
     * not be called before init.
     */
    WifiManager wifiMgr;
    public Context context;
    private ConnectivityManager netConnMgr;
    private ArrayList<NetworkSwitchListener> networkListener;
    /**
     * 网络配置实例对象
     */
    public  VNetworkConfig networkConfig;
    public  ApnHandler apnHandler;
    public  WifiHandler wifiHandler;
    private int isNotifyInternetFlag = 0;
    /**
     * Network recorded by recordOriginalNetwork; the same object is handed to WifiHandler in init,
     * so fields written here are seen there.
     */
    private VNetworkInfo originalNet;
    public PhoneMgr phoneMgr;
    private StatusMgr statusMgr;
    /** 后台连接APP wifi任务 **/
    private BgConnApCameraTask apDevConnTask = new BgConnApCameraTask(null);
    //上一次的网络切换 状态
    private int lastNetworkAction = ACTION_CAMERA_WIFI_DISCONNECTED;
    /**
     * Time of the last nearby-device notification in ms; starts at 0 so the first scan or state
     * event always notifies.
     */
    private long lastTimeNearbyNotify;
    /**
     * At most one pending internet recheck exists, because checkInternetNotify cancels the
     * previous timer before scheduling.
     */
    private VTimer checkInternetTimer;
    /**
     * Set at the end of init; notifyNetworkSwitchChange and restoreOriginalNetwork do nothing
     * until then.
     */
    private boolean isInitOk = false;
    /** 当前wifi的连接状态 **/
    NetworkInfo.DetailedState curWifiState;
    //wifi状态变化监听器
    private BroadcastReceiver wifiStateRecv = new BroadcastReceiver() {
        // Dispatches on the intent action; scan results and wifi state changes both refresh the
        // nearby device list, throttled to one refresh per 2 s by notifyDeviceNeary.
        @Override
        public void onReceive(Context context, Intent intent) {
            VLog.d(TAG, "BroadcastReceiver intent.getAction():" + intent.getAction());
            //扫描到wifi列表
            if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())){
                VLog.v(TAG, "BroadcastReceiver wifiStateRecv action:SCAN_RESULTS_AVAILABLE_ACTION");
                notifyDeviceNeary();
            }
            //Wifi的连接状态发生改变
            else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A state-change intent without network info is ignored, leaving curWifiState
                // unchanged.
                if(networkInfo==null) return;
                notifyDeviceNeary();
                // Stored before the switch so NetworkConnectTask, on its own thread, can classify
                // a timeout by the last state seen here.
                curWifiState = networkInfo.getDetailedState();
                VLog.v(TAG, "BroadcastReceiver wifiStateRecv action:NETWORK_STATE_CHANGED_ACTION: "
						+ curWifiState + " isConnected():" + networkInfo.isConnected() + " name:" + networkInfo.getExtraInfo());
                switch (curWifiState) {
                case CONNECTED: {
                    //wifi 已连接
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    // Without connection info this event is not handled further, and no recheck is
                    // scheduled.
                    if (wifiInfo == null) {
                        break;
                    }
                    // Surrounding quotes are stripped so the values compare with stored device
                    // BSSIDs and SSIDs.
                    String macAddress = WifiHandler.removeDoubleQue(wifiInfo.getBSSID());
                    String ssid = WifiHandler.removeDoubleQue(wifiInfo.getSSID());
                    //是否连接的是录像仪的wifi
                    boolean isDevWifiInfo = phoneMgr.isDeviceWifiInfo(macAddress, ssid);
                    //测试网络是否可连
                    boolean isInternetConnected = isInternetWifiConnected();
                    VLog.d(TAG, "phoneMgr.isDeviceWifiInfo(bssid, ssid)" + isDevWifiInfo);
                    VLog.d(TAG, "isInternetConnected()" + isInternetConnected);
                    // Only a non-device network with reachable internet becomes the new original
                    // network and triggers ACTION_INTERNET_CONNECTED.
                    if(!isDevWifiInfo && isInternetConnected){
                        //记录原始网络并通知外网可连
                        recordOriginalNetwork();
                        notifyNetworkSwitchChange(ACTION_INTERNET_CONNECTED,originalNet);
                    }
                    // Repeats the same check 5 s later, since internet access may not be reachable
                    // yet right after the connect event.
                    checkInternetNotify(macAddress, ssid);
                    //把网络信息通知至界面
                    if(!StringUtils.isEmpty(ssid) && !ssid.contains("unknown"))
                        phoneMgr.notifyMessage(132097, ssid);
                    break;
                }
                // Passes false as the Boolean that ACTION_CAMERA_WIFI_DISCONNECTED listeners
                // receive; removeDeviceWifis passes true for the same action.
                case DISCONNECTED: {
                    //wifi 断开
                    wifiHandler.checkInteretNetwork();
                    notifyNetworkSwitchChange(ACTION_CAMERA_WIFI_DISCONNECTED, false);
                    phoneMgr.notifyMessage(131842, false);
                    break;
                }
                default:
                    break;

                }
            }
            //网络连接状态发生变化
            else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Both infos are read to build the log line and for the single check below; either
                // may be null.
                NetworkInfo gprsInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                StringBuilder networkBuilder = new StringBuilder();
                networkBuilder.append("\n");
                networkBuilder.append( "REASON:"+intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                networkBuilder.append(" INFO:"+intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
                networkBuilder.append("\n");
                if(gprsInfo != null){
                    networkBuilder.append("gprs-Network: isConnected:"+gprsInfo.isConnected()+" isAvailable:"+gprsInfo.isAvailable()+
                            " getExtraInfo:"+gprsInfo.getExtraInfo()+" getDetailedState:"+gprsInfo.getDetailedState());
                    networkBuilder.append("\n");
                }
                if(wifiInfo != null){
                    networkBuilder.append("wifi-Network: isConnected:"+wifiInfo.isConnected()+" isAvailable:"+wifiInfo.isAvailable()+
                            " getExtraInfo:"+wifiInfo.getExtraInfo()+" getDetailedState:"+wifiInfo.getDetailedState());
                    networkBuilder.append("\n");
                }
                VLog.v(TAG, "BroadcastReceiver wifiStateRev action:CONNECTIVITY_ACTION "+networkBuilder);
                // Message 132098 goes out only when both infos exist, mobile data is connected and
                // wifi is not.
                if(wifiInfo != null && gprsInfo != null && gprsInfo.isConnected() && !wifiInfo.isConnected()){
                    //移动网络已连接而wifi断开
                    phoneMgr.notifyMessage(132098, false);
                }
            }
            //系统发生网络连接行为的通知
            else if(intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                int suppl_error=intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                VLog.v(TAG, "Connection Broadcast state: "+state+" suppl_error: "+ suppl_error);
                //wifi密码错误
                if(suppl_error == WifiManager.ERROR_AUTHENTICATING){
                    VLog.v(TAG, "password error");
                    wifiHandler.wifiPasswordErrorCount++;
                    if(state == SupplicantState.INTERFACE_DISABLED)
                        AppLib.getInstance().devMgr.notifyMessage(132355, null);
                    else
                        AppLib.getInstance().devMgr.notifyMessage(132354, null);
                }
            }
        }
    };

    /**
     * Only stores references and creates the listener list; system services, handlers and the
     * receiver are set up by init.
     */
    public NetworkMgr(PhoneMgr phoneMgr, Context context) {
        this.phoneMgr = phoneMgr;
        this.context = context;
        this.statusMgr = phoneMgr.statusMgr;
        networkListener = new ArrayList<NetworkSwitchListener>();
    }

    @Override
    public void init() {
        // The managers are fetched first because WifiHandler and ApnHandler take them in their
        // constructors.
        wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        netConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        originalNet = new VNetworkInfo();
        wifiHandler = new WifiHandler(this, wifiMgr, netConnMgr, originalNet);
        apnHandler = new ApnHandler(context, netConnMgr);
        //注册wifi广播事件
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Failures in network config setup are logged, so the receiver is still registered and
        // isInitOk still set.
        try {
            networkConfig = new  VNetworkConfig(netConnMgr);
            networkConfig.initNetwork();
            networkConfig.requestNetWork();
        } catch (Throwable e) {
            VLog.e(TAG,"netConnMgr.initNetwork", e);
        }
        context.registerReceiver(wifiStateRecv, filter);
        isInitOk = true;
    }

    @Override
    public void destroy() {
        // Unregisters the receiver, drops all switch listeners and cancels any pending internet
        // recheck.
        context.unregisterReceiver(wifiStateRecv);
        networkListener.clear();
        StopCheckInternetTimer();
    }

    /**
     * 连接外网并记录原始网络信息
     */
    public void initOriginalNetwork() {
        //联通外网
        startInternetConnectTask(null);
        //记录原始网络信息
        recordOriginalNetwork();
    }

    /**
     * 手动强制记录原始网络信息(绑定当前网络)
     */
    public void forceMarkOriginalNetwork() {
        //记录原始网络信息
        recordOriginalNetwork();
    }

    public NetworkInfo.DetailedState getCurrentWifiState() {
        return curWifiState;
    }
    
    /**
     * 判断是否使用了vpn(tun0或ppp0网卡处于开启状态)
     */
    public static boolean isVpnUsed() {
        // Returns true on the first interface that is up, has at least one address and is named
        // tun0 or ppp0; an error while enumerating gives false.
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for(NetworkInterface intf : Collections.list(niList)) {
                    if (intf.isUp() && intf.getInterfaceAddresses().size() != 0) {
                        VLog.d(TAG, "isVpnUsed() NetworkInterface Name: "+intf.getName());
                        //TUN: IP packet tunnel device
                        //PPP: Point to point protocol
                        if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())){
                            return true; // The VPN is up
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public boolean getMobileDataStatus() {
        // Reads the hidden getMobileDataEnabled by reflection; if it is missing or the call fails,
        // false is returned.
        Boolean status = false;
        try {
            Method method = netConnMgr.getClass().getMethod("getMobileDataEnabled");
            status = (Boolean) method.invoke(netConnMgr);
        } catch (Exception e) {
        }
        return status;
    }

    public void setMobileDataStatus(boolean enabled) {
        // Reaches ConnectivityManager's private mService field and calls its setMobileDataEnabled
        // by reflection; any failure is only printed, so the caller gets no signal.
        try {
            Field iConnectivityManagerField = Class.forName(netConnMgr.getClass().getName()).getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(netConnMgr);
            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", boolean.class);

            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否连接上设备的wifi
     * @return
     */
    public boolean isCameraWifiConnected(){
        // First matches the connected BSSID against known devices; otherwise, if that BSSID equals
        // the recorded original BSSID or MAC while the SSID differs from the original, the device
        // is looked up by SSID instead.
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if(wifiInfo == null){
            return false;
        }
        String bssid = wifiInfo.getBSSID();
        String ssid = wifiInfo.getSSID();
        if(StringUtils.isEmpty(bssid)||StringUtils.isEmpty(ssid)){
            return  false;
        }
        if (phoneMgr.getDevByBSSID(WifiHandler.removeDoubleQue(bssid)) != null){
            return true;
        }else if((bssid.equals(originalNet.bssid) || WifiHandler.removeDoubleQue(bssid).equals(WifiHandler.removeDoubleQue(originalNet.macAddress))) && !ssid.equals(originalNet.ssid)){
            //用ssid查找设备
            if(phoneMgr.getDevBySSID(WifiHandler.removeDoubleQue(ssid)) != null){
                return true;
            }
        }
        return false;
    }

    /**
     * 测试网络是否可连
     */
    public boolean isInternetConnected() {
        if(wifiHandler == null){
            return false;
        }
        // True if any of mobile data, wifi with internet, or networkConfig's isInternetWifi flag
        // says so.
        return wifiHandler.isConnectedMobile()|| wifiHandler.isConnectedWifi2Intenet()||networkConfig.isInternetWifi;
    }

    /**
     * 测试网络是否可连
     */
    public boolean isInternetWifiConnected() {
        if(wifiHandler == null){
            return false;
        }
        return wifiHandler.isInternetWifiOK();
    }

    /**
     * 判断移动网络是否已连接
     */
    public boolean isMobileNetworkConnected() {
        NetworkInfo netInfo = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        VLog.v(TAG, "isMobileNetworkConnected netInfo = "+netInfo);
        if(netInfo != null)
            return netInfo.isConnected();
        else
            return false;
    }

    public boolean isWifiEnabled(){
        return wifiMgr.isWifiEnabled();
    }

    public boolean isWifiEnabledOrAndroidQBefore(){
        // True when wifi is on, or when either the OS or the app's target SDK is below Android Q.
        return wifiMgr.isWifiEnabled() || Build.VERSION.SDK_INT<Build.VERSION_CODES.Q || AppLib.getInstance().appContext.getApplicationInfo().targetSdkVersion<Build.VERSION_CODES.Q;
    }

    /**
     * 打印本机所有非回环地址,始终返回空字符串
     */
    public String getIPAddress() {
        try {
            // Walks every interface and logs each non-loopback address; exceptions are swallowed.
            List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                List<InetAddress> inetAdds = Collections.list(nif.getInetAddresses());
                for (InetAddress inetAdd : inetAdds) {
                    if (!inetAdd.isLoopbackAddress()) {
                        VLog.i(TAG,"ip地址:" + inetAdd.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 获取本机ip地址
     * @param isIpv6 true取ipv6地址,false取ipv4地址
     */
    public String getLocalIp(boolean isIpv6) {
        // Returns the first non-loopback address of the requested family in interface enumeration
        // order, or null when none is found or enumeration throws; every address seen is logged.
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en != null && en.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = en.nextElement().getInetAddresses();
                while (inetAddresses != null && inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    VLog.i(TAG, "inetAddress:" + inetAddress.getHostAddress());
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }
                    if (isIpv6 && inetAddress instanceof Inet6Address) {
                        return inetAddress.getHostAddress();
                    }
                    if (!isIpv6 && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    //打印当前网络信息
    public void showNetInfo() {
        // getActiveNetwork needs API 23, so older systems print nothing.
        if(Build.VERSION.SDK_INT>=23) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            String needinfo;
            if (info != null) {
                needinfo = info.getExtraInfo();
                VLog.i(TAG, "extraInfo: " + needinfo);
            }
            LinkProperties linkProperties = connectivity.getLinkProperties(connectivity.getActiveNetwork());
            if (linkProperties != null) {
                // 获取 IP
                List<LinkAddress> linkAddressList = linkProperties.getLinkAddresses();
                if (linkAddressList != null && !linkAddressList.isEmpty()) {
                    for (int i = 0; i < linkAddressList.size(); i++) {
                        VLog.i(TAG,"ip地址"+ linkAddressList.get(i).getAddress().getHostAddress());
                    }
                }
                if(info!=null && info.isConnected()){
                    VLog.i(TAG, "NetworkInfo info  : " + linkProperties.toString());
                }

                // 获取 网关
                List<RouteInfo> routeInfoList = linkProperties.getRoutes();
                if (routeInfoList != null && !routeInfoList.isEmpty()) {
                    for (int i = 0; i < routeInfoList.size(); i++) {
                        VLog.i(TAG,"网关信息"+ routeInfoList.get(i).getGateway().getHostAddress());
                    }
                    // 获取 dns
                    List<InetAddress> routeDnsList = linkProperties.getDnsServers();
                    // DNS servers are printed only when routes exist and at least two servers are
                    // listed.
                    if (routeDnsList != null && !routeDnsList.isEmpty() && routeDnsList.size() >= 2) {
                        VLog.i(TAG,"dns1 " + routeDnsList.get(0).toString());
                        VLog.i(TAG,"dns2 " + routeDnsList.get(1).toString());
                    }
                }
                String ipAddressMaskForInterfaces = getIpAddressMaskForInterfaces(linkProperties.getInterfaceName());
                VLog.i(TAG,"ipAddressMaskForInterfaces:"+ipAddressMaskForInterfaces);
            }
            getIPAddress();
        }
    }
    /**
     * 获取掩码
     * @param ifconfigname 网卡名称
     */
    private String getIpAddressMaskForInterfaces(String ifconfigname) {
        // Returned when no up interface has this display name or the matching one has no IPv4
        // address.
        String ipAddress = "0.0.0.0";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                // Only the first IPv4 address of the matching interface decides the mask.
                if(intf.isUp() && intf.getDisplayName().equals(ifconfigname)){
                    for (InterfaceAddress ipAddr : intf.getInterfaceAddresses()) {
                        if(ipAddr.getAddress() instanceof Inet4Address) {
                            ipAddress = calcMaskByPrefixLength(ipAddr.getNetworkPrefixLength());
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ipAddress;
    }
    private String calcMaskByPrefixLength(short length) {
        // Builds the mask by shifting ones left; e.g. prefix 24 gives 0xffffff00, whose bytes from
        // high to low are 255, 255, 255, 0, printed as 255.255.255.0.
        int mask = 0xffffffff << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int maskParts[] = new int[partsNum];
        int selector = 0x000000ff;

        for (int i = 0; i < maskParts.length; i++) {
            // Byte i counted from the low end is stored at index 3 - i, so the array reads high
            // byte first and the string prints in dotted order.
            int pos = maskParts.length - 1 - i;
            maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
        }

        String result = "";
        result = result + maskParts[0];
        for (int i = 1; i < maskParts.length; i++) {
            result = result + "." + maskParts[i];
        }
        return result;
    }

    private void StopCheckInternetTimer() {
        if (checkInternetTimer != null) {
            checkInternetTimer.cancel();
            checkInternetTimer = null;
        }
    }
    
    private void checkInternetNotify(final String bssid, final String ssid) {
        // Cancels any earlier recheck so only the latest connection is checked again.
        StopCheckInternetTimer();
        checkInternetTimer =new VTimer("check_internet");
        
        checkInternetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //是否连接的是录像仪的wifi
                boolean isDevWifiInfo = phoneMgr.isDeviceWifiInfo(bssid, ssid);
                //测试网络是否可连
                boolean isInternetConnected = isInternetWifiConnected();
                VLog.d(TAG, "phoneMgr.isDeviceWifiInfo(bssid, ssid)" + isDevWifiInfo);
                VLog.d(TAG, "isInternetConnected()" + isInternetConnected);
                if(!isDevWifiInfo && isInternetConnected){
                    //记录原始网络并通知外网可连
                    recordOriginalNetwork();
                    notifyNetworkSwitchChange(ACTION_INTERNET_CONNECTED,originalNet);
                }
            }}, 5000);
    }

    /**
     * 开始联网
     */
    public void startInternetConnectTask(final NetworkConnectListener listener) {
        // Logs the caller's stack in log mode, then delegates.
        if(GlobalConfig.IS_PRINTF_VLOG_MODE)
            LogcatUtils.printStack(TAG,null);
        doInternetConnectTask(listener);
    }

    public void doInternetConnectTask(final NetworkConnectListener listener) {
        // When networkConfig does not report internet wifi, the current device is marked
        // disconnected and the process unbound from its network before anything is checked.
        if(!AppLib.getInstance().phoneMgr.netMgr.networkConfig.isInternetWifi){
            AppLib.getInstance().devMgr.deviceDisconnected(AppLib.getInstance().devMgr.getCurConnectDev());
            AppLib.getInstance().phoneMgr.netMgr.wifiHandler.unbindProcessToNetwork();
        }
        // Without a listener there is nobody to report to, so an already working connection ends
        // the call.
        if(listener==null && isInternetConnected())
            return;

        if (listener != null) {
            VLog.i(TAG, "[startInternetConnectTask] onPreConn  ipv4:" + getLocalIp(false));
            // The listener can skip the check by returning true from onPreConn.
            if (listener.onPreConn(isInternetConnected(), isInternetWifiConnected())) {
                VLog.v(TAG, "pre conn, internet ok, return.");
                return;
            }
        }
        // The Comparable serves as a callback run on the main thread, and its return value is
        // ignored. On success camNetid is reset to -1; on failure the listener gets false for both
        // arguments and message 143425 is sent.
        isNetWorkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean available) {
                VLog.i(TAG, "[startInternetConnectTask] isNetWorkAvailable  ipv4:" + getLocalIp(false) + " available: " + available);
                //连接成功
                if (available) {
                    wifiHandler.camNetid = -1;
                    if (listener != null)
                        listener.onConnectResult(available, available && isInternetWifiConnected());
                } else {
                    if (listener != null)
                        listener.onConnectResult(false, available && isInternetWifiConnected());
                }
                //连接失败
                if (!available) {
                    //通知界面提示
                    AppLib.getInstance().phoneMgr.notifyMessage(143425, null);
                }
                return 0;
            }
        });
    }

    /**
     * 检测外网是否可用,结果在主线程回调(true表示可用)
     */
    public void isNetWorkAvailable(final Comparable<Boolean> callback) {
        // Created on the main looper so the callback runs there; arg1 0 means available.
        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callback != null) {
                    callback.compareTo(msg.arg1 == 0);
                }
            }
        };
        new VRunnable("ping thread") {
            @Override
            public void vrun() {
                // Without WifiNetworkSpecifier the device networks are removed and 2 s allowed for
                // the phone to settle on another network before the request.
                if (!WifiHandler.isUseWifiNetworkSpecifier()) {
                    wifiHandler.removeDeviceWifis();
                    SystemClock.sleep(2000);
                }
                Message msg = new Message();
                try {
                    // GlobalConfig.IS_ABROAD_PHONE picks which public site is requested.
                    String url = GlobalConfig.IS_ABROAD_PHONE ? "https://www.google.com" : "https://www.baidu.com";
                    Connection connection = new Connection(url);
                    Thread thread = new Thread(connection);
                    thread.start();
                    //最多等待2秒
                    thread.join(2000);
                    // If the request is still running after 2 s, get() returns the unset 0, so
                    // only a finished 200 counts; e.g. a reply taking 3 s is reported as
                    // unavailable.
                    msg.arg1 = connection.get() == 200 ? 0 : -1;
                } catch (Exception e) {
                    msg.arg1 = -1;
                    VLog.e(TAG, e.toString());
                } finally {
                    // Sent in finally so the callback always runs, even after an exception.
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    public void restoreOriginalNetwork(){
        restoreOriginalNetwork(false);
    }

    /**
     * 还原原始网络
     */
    public void restoreOriginalNetwork(final boolean force) {
        // Returns without acting before init, when autoWifiCtrl is off, or, unless force is set,
        // when the app is not running in the background.
        if (!isInitOk) {
            return;
        }
        //未开启自动wifi控制时不还原
        if(AppLib.getInstance().configMgr != null && !AppLib.getInstance().configMgr.config.autoWifiCtrl)
            return;
        if(!force && !statusMgr.isBgRunning())
            return;
        // Cancels any background device connect task before switching networks.
        interruptConnTask();
        new Thread(() -> {
            // Waits 2 s and rechecks the background state, since the app may have come to the
            // foreground meanwhile.
            TimeUtils.sleep(2000);
            if(!force && !statusMgr.isBgRunning())
                return;
            // Captured before removeDeviceWifis, which may disconnect and remove the current
            // network.
            WifiInfo wifiInfo =wifiMgr.getConnectionInfo();
            removeDeviceWifis();
            // Turns wifi off if it was off when recorded; otherwise, if a network id was recorded
            // and the current one differs, disables the current one (falling back to disconnect)
            // and enables the recorded one with attemptConnect true.
            if (!originalNet.isWifiEnable) {
                wifiHandler.closeWifi();
            } else if (originalNet.wifiInfo != null && originalNet.wifiInfo.getNetworkId() != -1) {
                if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                    if (originalNet.wifiInfo.getNetworkId() != wifiInfo.getNetworkId()) {
                        boolean result = wifiMgr.disableNetwork(wifiInfo.getNetworkId());
                        VLog.i(TAG, "[restoreOriginalNetwork] disconnect 1,  getNetworkId" + wifiInfo.getNetworkId() + " result = " + result);
                        if (!result) {
                            boolean result1 = wifiMgr.disconnect();
                            VLog.i(TAG, "[restoreOriginalNetwork] disconnect 2 result = " + result1);
                        }
                    }
                }
                wifiMgr.enableNetwork(originalNet.wifiInfo.getNetworkId(), true);
            }
        }).start();
    }

    /**
     * 移除设备的无线信号
     */
    public void removeDeviceWifis() {
        // Listeners are told first, with true, before any configuration is removed.
        notifyNetworkSwitchChange(ACTION_CAMERA_WIFI_DISCONNECTED, true);

        //移除当前已连接的设备wifi
        WifiInfo wifiInfo =wifiMgr.getConnectionInfo();
        // The current connection is dropped and forgotten when VAlbum.isContain accepts its
        // quote-stripped BSSID.
        if(wifiInfo != null && VAlbum.isContain(WifiHandler.removeDoubleQue(wifiInfo.getBSSID()))){
            VLog.d(TAG, "removeDeviceWifi1" + wifiInfo.getSSID());
            wifiMgr.disconnect();
            wifiMgr.removeNetwork(wifiInfo.getNetworkId());
        }

        String pkgName = context.getPackageName();
        //移除已保存的设备wifi配置
        List<WifiConfiguration> cfgs = wifiHandler.getCameraWifiConfigs();
        for (WifiConfiguration config : cfgs) {
            // Saved configs are removed in three cases: default priority with a camera SSID,
            // created or last updated by this package, or an SSID equal to a known device's SSID.
            if(config.priority==WifiHandler.DEFAULT_CONFIG_PRIORITY && VerConstant.isCameraWifi(WifiHandler.removeDoubleQue(config.SSID))){
                VLog.d(TAG, "removeDeviceWifi2" + config.SSID);
                wifiMgr.disconnect();
                wifiMgr.removeNetwork(config.networkId);
            }
            //只移除由本应用创建或修改的配置,或已绑定设备的wifi,避免误移除系统记录信息
            else {
                Class c =config.getClass();
                Field creatorNameField = null;
                Object creatorName = null;
                Field lastmodifyNameField =null;
                Object lastModifyName = null;
                try {
                    // creatorName and lastUpdateName are hidden fields read by reflection; if
                    // reading fails they stay null, no package match is made, and only the device
                    // SSID check applies.
                    creatorNameField = c.getDeclaredField("creatorName");
                    creatorNameField.setAccessible(true);
                    creatorName = creatorNameField.get(config);

                    lastmodifyNameField = c.getDeclaredField("lastUpdateName");
                    lastmodifyNameField.setAccessible(true);
                    lastModifyName = lastmodifyNameField.get(config);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                if(pkgName.equals(creatorName) || pkgName.equals(lastModifyName)){
                    VLog.d(TAG, "removeDeviceWifi3" + config.SSID);
                    wifiMgr.disconnect();
                    wifiMgr.removeNetwork(config.networkId);
                 }
                else if(phoneMgr.deviceList!=null){
                    for (Device device : phoneMgr.deviceList) {
                        if(!StringUtils.isEmpty(device.ssid) && device.ssid.equals(WifiHandler.removeDoubleQue(config.SSID))){
                            VLog.d(TAG, "removeDeviceWifi4" + config.SSID);
                            wifiMgr.disconnect();
                            wifiMgr.removeNetwork(config.networkId);
                            break;
                        }
                    }
                }
            }
        }

        // Persists the removals made above.
        wifiMgr.saveConfiguration();
    }

    /**
     * 移除已连接过的wifi配置信息
     * @param netWorkId
     */
    public void removeWifiConfigByNetworkId(int netWorkId){
        // Removal happens only with autoWifiCtrl on, a non-negative id and an OS below Android Q;
        // otherwise the call does nothing.
        if(AppLib.getInstance().configMgr.config.autoWifiCtrl && netWorkId >= 0){
            if(Build.VERSION.SDK_INT< Build.VERSION_CODES.Q) {
                wifiMgr.removeNetwork(netWorkId);
            }
        }
    }

    /**
     * 停止中断连接设备任务
     */
    private void interruptConnTask() {
        apDevConnTask.cancelTask();
    }

    /**
     * 判断当前的后台连接设备任务是否正在执行
     */
    public boolean isDevConnTaskRunning() {
        // Counts as running until the task has been cancelled.
        return !apDevConnTask.isTaskCancel();
    }

    /**
     * 记录初始的网络
     * 仅当没有正在执行的设备连接任务且未连接设备wifi时才记录
     */
    void recordOriginalNetworkIfIdle() {
        // Skips recording while a device connect may be underway or a device network is joined, so
        // originalNet keeps pointing at a non-device network.
        if  (!isDevConnTaskRunning() && !isCameraWifiConnected()) {
            recordOriginalNetwork();
        }
    }

    /**
     * 记录当前网络为原始网络
     */
     public void recordOriginalNetwork() {
         // When wifi is off or there is no connection info, only wifiInfo and isWifiConnected are
         // cleared; bssid, ssid and macAddress keep their earlier values.
         originalNet.isWifiEnable = wifiMgr.isWifiEnabled();
         if(!originalNet.isWifiEnable){
             originalNet.wifiInfo = null;
             originalNet.isWifiConnected = false;
         }else{
             WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
             if(wifiInfo == null){
                 originalNet.wifiInfo = null;
                 originalNet.isWifiConnected = false;
             }else{
                 originalNet.wifiInfo = wifiInfo;
                 originalNet.bssid = wifiInfo.getBSSID();
                 originalNet.ssid = wifiInfo.getSSID();
                 originalNet.macAddress = wifiInfo.getMacAddress();
                 NetworkInfo network = netConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                 originalNet.isWifiConnected = network!=null && network.isConnected();
             }
         }
         VLog.i(TAG, "recordOriginalNetwork "+originalNet.toString());
     }

    /**
     * 当前设备的热点未连接时,在后台重新连接
     */
    public void reconnectApCameraNetwork() {
        Device curDev = phoneMgr.curConnectDev;
        // Acts only for a current device that is not devType 2 and whose network is not joined.
        // The current network is recorded before leaving it, the old task is cancelled, and the
        // new BgConnApCameraTask doubles as the listener with the 40 s timeout.
        if (curDev != null && curDev.devType != 2 && !isCameraWifiConnected(curDev)) {
            recordOriginalNetwork();
            interruptConnTask();
            Device connectDev = curDev.getCurConnectDev();
            apDevConnTask = new BgConnApCameraTask(connectDev);
            startNetworkConnectTask(connectDev, BG_DEV_CONNECT_TIME_OUT, apDevConnTask);
        }
    }

    /**
     * 判断是否连接上设备的热点
     * @return
     */
    public boolean isCameraWifiConnected(Device device) {
        if(null == wifiMgr) {
            return false;
        }

        // Binds the process to the wifi network as a side effect of every call with a non-null
        // wifiMgr.
        AppLib.getInstance().phoneMgr.netMgr.wifiHandler.bindProcessToWifiNetwork();
        
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if(device == null || wifiInfo == null){
            return false;
        }
        String bssid = wifiInfo.getBSSID();
        String ssid = wifiInfo.getSSID();
        if(StringUtils.isEmpty(bssid)||StringUtils.isEmpty(ssid)){
            return  false;
        }
        //一般通过bssid判断
        if (WifiHandler.removeDoubleQue(bssid).equals(device.bssid))
            return true;
            //主机连接的wifi为从机的关联wifi
        else if(device.associationdevList!=null){
            // Association devices are checked too, so joining one of their networks counts as
            // connected to this device.
            for(Device slaveDevice :device.associationdevList){
                if(WifiHandler.removeDoubleQue(bssid).equals(slaveDevice.bssid))
                    return true;
            }
        }
        // The SSID fallback applies only when the BSSID matches the recorded original BSSID or MAC
        // but the SSID differs from the original.
        if((bssid.equals(originalNet.bssid) || WifiHandler.removeDoubleQue(bssid).equals(WifiHandler.removeDoubleQue(originalNet.macAddress))) && !ssid.equals(originalNet.ssid)){
            //用ssid判断
            if(WifiHandler.removeDoubleQue(ssid).equals(device.ssid))
                return true;
            //主机连接的wifi为从机的关联wifi
            else if(device.associationdevList!=null){
                for(Device slaveDevice :device.associationdevList){
                    if(WifiHandler.removeDoubleQue(ssid).equals(slaveDevice.ssid))
                        return true;
                }
            }
        }
        return false;
    }

    public void notifyCameraNetworkOk(boolean force, Device device) {
        // Without force, a repeated CONNECTED is suppressed while lastNetworkAction is still
        // CONNECTED.
        if (!force && lastNetworkAction == ACTION_CAMERA_WIFI_CONNECTED) {
            return;
        }
        notifyNetworkSwitchChange(ACTION_CAMERA_WIFI_CONNECTED, device);
    }

    /**
     * @param device     需要连接的目标设备
     * @param listener   回调
     */
    public void startNetworkConnectTask(Device device, NetworkConnectListener listener){
        // Uses the 20 s default timeout.
        startNetworkConnectTask(device, NetworkMgr.CONNECT_TIME_OUT, listener);
    }

    /**
     * 连接到给定设备
     *
     * @param device     需要连接的目标设备
     * @param timeOut    超时时间
     * @param listener   回调
     */
    public void startNetworkConnectTask(final Device device, long timeOut, final NetworkConnectListener listener) {

        LogcatUtils.printStack(TAG,device);

        // A null listener ends the call silently; a null device is reported as 196865 through
        // onException.
        if(listener == null)
            return;

        if(device == null){
            listener.onException(196865);
            return;
        }
        // 是否已连接到设备wifi
        boolean isConned;
        // For devType 2 being connected means internet wifi or mobile data; otherwise the device's
        // BSSID, SSID and IP must match.
        if(device.devType==2){
            isConned = (wifiHandler.isInternetWifiOK() || isMobileNetworkConnected());
        }else{
            isConned = wifiHandler.isCameraWifiOK(device.bssid, device.ssid, device.ipAddrStr);
        }
        // onPreConn returning true ends the call; if already connected, listeners are notified
        // without force.
        if (listener.onPreConn(isConned, wifiHandler.isWifiConnected())) {
            if(isConned)
                notifyCameraNetworkOk(false, device);
            return;
        }
        // Each call starts a new thread; earlier NetworkConnectTask threads are not cancelled
        // here.
        NetworkConnectTask task = new NetworkConnectTask(this,"NetworkConnectTask", listener, device,timeOut);
        task.start();
    }

    /**
     * 用ping命令测试主机是否可连
     */
    public static boolean pingHost(String pingHost, int timeout) {
        boolean isSuccess = false;
        Process pingProcess = null;
        try {
            // The timeout argument becomes the packet count and -w 1 sets the deadline; e.g.
            // pingHost(h, 3) runs ping -q -c 3 -w 1 h. Success means exit status 0.
            pingProcess = Runtime.getRuntime().exec("/system/bin/ping -q -c "+timeout+" -w 1 " + pingHost);
            if (pingProcess.waitFor() == 0) {
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed and the process destroyed whether or not the ping succeeded.
            if (pingProcess != null) {
                try {
                    pingProcess.getOutputStream().close();
                    pingProcess.getInputStream().close();
                    pingProcess.getErrorStream().close();
                } catch (Exception e) {
                }
                pingProcess.destroy();
            }
        }

        return isSuccess;
    }

    /**
     * 这个方法会发起网络请求，不可以在主线程调用
     *
     * @param host
     * @return
     */
    public boolean pingHostByQueryInfo(String host) {
        boolean isOK = false;
        HttpURLConnection conn = null;
        try {
            //只通过返回码判断是否可连
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // Only the status code matters; any exception, including the 3 s connect or 1.5 s read
            // timeout, gives false.
            String path = String.format("http://%s/?query_devinfo", host);
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(1500);
            int code = conn.getResponseCode();
            if (code == 200) {
                isOK = true;
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return isOK;
    }

    //通知周边设备
    private void notifyDeviceNeary(){
        //限制通知频率(2秒)
        long accessTime = System.currentTimeMillis();
        // Events within 2 s of the last notification are dropped; e.g. after notifying at time T,
        // an event at T+1500 is ignored and one at T+2500 notifies again.
        if(accessTime - lastTimeNearbyNotify > 2000){
            lastTimeNearbyNotify = accessTime;
            //重新获取设备wifi列表
            wifiHandler.getCameraWifiList();
            phoneMgr.notifyMessage(131587, null);
        }
    }

    public void registerNetworkSwitchListener(NetworkSwitchListener listener){
        // Null and already registered listeners are ignored.
        if(listener == null)
            return;
        synchronized (networkListener) {
            if(!networkListener.contains(listener))
                networkListener.add(listener);
        }
    }

    public void unRegisterNetworkSwitchListener(NetworkSwitchListener listener){
        if(listener == null)
            return;
        synchronized (networkListener) {
            networkListener.remove(listener);
        }
    }

    //通知网络切换监听器
    public void  notifyNetworkSwitchChange(int action,Object obj){
        // Does nothing before init or when obj is null; lastNetworkAction is updated only after
        // both checks pass.
        if (!isInitOk) {
            return;
        }
        synchronized (networkListener) {
            LogcatUtils.printStack(TAG,"notifyNetworkSwitchChange action:"+action+" obj:"+obj);
            if (obj == null) {
                return;
            }
            lastNetworkAction = action;

            // Each listener's exception is logged and the rest still run; callbacks run while
            // holding the list lock, so register and unregister from other threads wait. obj must
            // be a Boolean for DISCONNECTED and a Device for CONNECTED.
            for (NetworkSwitchListener listener : networkListener) {
                try {
                    if (ACTION_CAMERA_WIFI_DISCONNECTED == action) {
                        listener.onCameraWifiDisconnected((Boolean) obj);
                    } else if (ACTION_CAMERA_WIFI_CONNECTED == action) {
                        listener.onCameraWifiConnected((Device) obj);
                        // Phone manager messages are sent once per listener, so with no listeners
                        // none goes out.
                        phoneMgr.notifyMessage(131842, false);
                    } else if (ACTION_INTERNET_CONNECTED == action) {
                        listener.onInternetConnected(wifiHandler);
                        phoneMgr.notifyMessage(131841, null);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, listener.getClass().getName() + " " + action + " " + obj, e);
                }
            }
        }
    }

    interface SyncTask {
        Integer doInBackground();

        void onPostExecute(Integer result);
    }

    /**
     * Runs one HTTP request on its own thread and keeps the status code; get and set are
     * synchronized because the code is written on that thread and read by another. The code stays
     * 0 if the request throws or has not finished.
     */
    public static class Connection implements Runnable {

        /**
         * Default connect and read timeouts of 1200 ms each; isNetWorkAvailable waits at most 2 s
         * for the whole request.
         */
        private int connectTimeout = 1200;      //连接超时(毫秒)
        private int readTimeout = 1200;         //读取超时(毫秒)
        private String urlStr;

        private int responseCode;

        public Connection(String urlStr) {
            this.urlStr = urlStr;
        }

        public Connection(String urlStr, int connectTimeout, int readTimeout) {
            this.urlStr = urlStr;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public synchronized int get() {
            return responseCode;
        }

        /**
         * 测试是否可用
         */
        @Override
        public void run() {
            VLog.v(TAG, "Connection start");
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                int code = conn.getResponseCode();
                set(code);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            VLog.v(TAG, "Connection end");
        }

        public synchronized void set(int responseCode) {
            VLog.v(TAG, "responseCode = " + responseCode);
            this.responseCode = responseCode;
        }
    }

    /**
     * 用于判断未知AP设备
     * 可能连接的根本不是设备wifi
     */
    public synchronized List<Device> searchDevice(boolean isConnect,WifiHandler.VWifi curWifi){
        // Returns an empty list when isConnect is true or curWifi is null; otherwise one Device at
        // the address chosen by VerConstant.isvYouApiMfr for the quote-stripped SSID, else
        // 192.168.1.254.
        List<Device> findDevList = new ArrayList<>();
        if(isConnect)
            return findDevList;
        try {
            VLog.v(TAG, "---getDhcpInfo():" + wifiMgr.getDhcpInfo());
            if(curWifi!=null){
                String curSSID = StringUtils.removeDoubleQue(curWifi.SSID);
                String deviceIpAddr;
                if(VerConstant.isvYouApiMfr(curSSID,"")){
                    deviceIpAddr = NetworkContast.VYOU_DFT_IPADDR;
                }
                else{
                    deviceIpAddr ="192.168.1.254";
                }
                findDevList.add(new Device(deviceIpAddr));
            }

        } catch (Exception e) {
            VLog.e(TAG, "NetworkMgr.searchDevice", e);
        }
        return findDevList;
    }

    /**
     * 根据当前连接的bssid获取networkId
     *
     * @return
     */
    public int getWifiNetworkIdByBssid(String bssid) {
        // Returns -1 for an empty bssid, no connection, or a connected BSSID that differs after
        // quote stripping; otherwise the connected network id.
        if (StringUtils.isEmpty(bssid)) {
            return -1;
        }

        WifiInfo conn = wifiMgr.getConnectionInfo();
        if (conn == null || (conn!=null && !bssid.equals(WifiHandler.removeDoubleQue(conn.getBSSID())))) {
            return -1;
        }
        else
            return conn.getNetworkId();
    }
}
