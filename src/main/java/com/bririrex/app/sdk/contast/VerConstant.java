/*
 * Holds per-model capability tables and the static helpers that decide what a connected camera
 * supports, plus helpers that map Wi-Fi names to camera names. Most checks first normalize the
 * reported model through modeMatchMethod, which picks the longest ALL_CAM_MODELS entry the model
 * starts with. They then look the result up in one of the static arrays, and some also consult
 * FunctionUtils feature flags for that normalized model or compare firmware versions with
 * UpdateMgr.isLower. The Wi-Fi helpers strip a known SSID prefix taken from
 * GlobalConfig.appMode.wifiHeads and store it on the Device, so saveWifiName can rebuild the full
 * name later.
 */
package com.bririrex.app.sdk.contast;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.function.FunctionUtils;

import java.util.Arrays;

public class VerConstant {
    private static final String TAG = "VerConstant";

    public static final String NVT_API_DEV_IP = "192.168.1.254";

    /**
     * Compared, ignoring case, with the device IP in isvYouApiMfr.
     */
    public static final String VY_API_DEV_IP = NetworkContast.VYOU_DFT_IPADDR;

    // beltetix model
    public static final String CAM_MODEL_BELTETIX_M5 = "BelteTix M5";
    public static final String CAM_MODEL_BELTETIX_M6 = "BelteTix M6";
    public static final String CAM_MODEL_BELTETIX_M6PLUS = "BelteTix M6Plus";
    public static final String CAM_MODEl_BELTETIX_M6PLus_4G = "BelteTix M6Plus_4G";
    public static final String CAM_MODEL_BELTETIX_X2 = "BelteTix X2";
    public static final String CAM_MODEL_BELTETIX_X2S = "BelteTix X2S";
    public static final String CAM_MODEL_BELTETIX_X2P = "BelteTix X2Pro";
    public static final String CAM_MODEL_BELTETIX_X2P_LITE = "BelteTix X2Pro_lite";
    public static final String CAM_MODEL_BELTETIX_X2P_OVERSEAS = "BelteTix X2Pro_Overseas";
    public static final String CAM_MODEL_BELTETIX_M6C = "BelteTix M6C";
    public static final String CAM_MODEL_EROAD = "Eroad M5";
    public static final String CAM_MODEL_SW_COOPAI = "Skyworth Coopai";
    public static final String CAM_MODEL_ROADEYES = "BelteTix M6Plus_Overseas";
    public static final long   CAM_M6_FORCE_UDPATE_EQUIP_TIME = 1459440000000L;
    public static final String CAM_M6_FORCE_UPDATE_VERSION  = "v3.1.5.1";
    public static final String CAM_MODEL_BELTETIX_X5 = "BelteTix X720";
    public static final String CAM_MODEL_PHILIPS_CVR100 = "CVR-100";
    public static final String CAM_MODEL_FQ01 = "FQ01";
    public static final String CAM_MODEL_BELTETIX_MINI = "BelteTix Mini";
    public static final String CAM_MODEL_BELTETIX_MINI2 = "BelteTix Mini2";
    public static final String CAM_MODEL_BELTETIX_MINI3 = "BelteTix Mini3";
    public static final String CAM_MODEL_BELTETIX_MINISE = "BelteTix MiniSE";
    public static final String CAM_MODEL_BELTETIX_MINISE2 = "BelteTix MiniSE2";
    public static final String CAM_MODEL_VOLVO_M6 = "VOLVO M6";
    public static final String CAM_MODEL_BELTETIX_T1 = "BelteTix T1";
    public static final String CAM_MODEL_VOLVO_M7 = "VOLVO M7";
    public static final String CAM_MODEL_VOLVO_D711 = "BelteTix D711";
    public static final String CAM_MODEL_VOLVO_D317 = "VOLVO D317";
    public static final String CAM_MODEL_VOLVO_D317G= "VOLVO D317G";
    public static final String CAM_MODEL_VOLVO_D317T= "VOLVO D317T";
    public static final String CAM_MODEL_VOLVO_D317B2= "VOLVO D317B2";
    public static final String CAM_MODEL_VOLVO_D317G2= "VOLVO D317G2";
    // 支持2K的设备列表
    private static String[] SUPORT_2K_LIST = {"BelteTix M6Plus", "BelteTix M6Plus_4G", "BelteTix Mini2", "BelteTix M6Plus_Overseas",
            "BelteTix X2Pro", "BelteTix X2Pro_lite", "BelteTix X2Pro_Overseas",
            "VOLVO M7", "BelteTix D711",  "VOLVO D317", "VOLVO D317G", "VOLVO D317T", "VOLVO D317B2", "VOLVO D317G2"};
    /**
     * Matched against the normalized model in isSuport2KPlus, whereas SUPORT_2K_LIST is compared
     * with the raw model.
     */
    private static String[] SUPORT_2KPLUS_LIST = {"BelteTix Mini3"};
    private static String[] SUPORT_UNLIMIT_BRAND_WIDTH_LIST = {"BelteTix M6Plus", "BelteTix Mini2", "BelteTix M6Plus_Overseas", "BelteTix X2Pro"};

    // support data net model
    private final static String[] SUPORT_DATA_NET_LIST = {"BelteTix M6Plus_4G", "BelteTix M6Plus", "BelteTix X2Pro", "BelteTix X2Pro_Overseas"};

    // 支持不限带宽的设备列表
    private static String[] UM_SUPORT_UNLIMIT_BRAND_WIDTH_LIST = {"BelteTix M5", "BelteTix M6", "BelteTix Mini", "Skyworth Coopai", "BelteTix X720", "CVR-100", "Eroad M5", "FQ01", "VOLVO M6", "BelteTix X2","BelteTix X2Pro"};
    // 支持后置摄像头的设备列表
    private static String[] SUPORT_POST_CAM_LIST = {"BelteTix X2Pro", "BelteTix X2Pro_Overseas"};
    // 后摄叠加图片
    private static String[] SUPORT_OVERLAY_PICTRUE_LIST = {"BelteTix X2Pro", "BelteTix X2Pro_Overseas", "BelteTix T1"};

    // all cam models
    private static String[] ALL_CAM_MODELS = {"BelteTix M5", "BelteTix M6", "BelteTix Mini", "BelteTix Mini2", "BelteTix Mini3", "BelteTix M6Plus",
            "Skyworth Coopai", "BelteTix X720", "CVR-100", "Eroad M5", "FQ01", "BelteTix M6Plus_Overseas", "VOLVO M6", "VOLVO M7", "BelteTix D711" ,"VOLVO D317",
            "VOLVO D317G", "BelteTix X2", "BelteTix X2S", "BelteTix X2Pro", "BelteTix X2Pro_lite", "BelteTix X2Pro_Overseas", "BelteTix MiniSE2", "BelteTix MiniSE",
            "VOLVO D317B2","VOLVO D317G2"};


    // DDP相机V3最低版本
    public static final String CAM_DDP_V3_LOWEST = "v2.2.0.3";
    // APP mode
    public static final String MODEL_APP_HEAD = "camera_app_android";
    // edog模式
    public static final String MODEL_EDOG_HEAD = "e-dog";
    // 需要4g唤醒的设备列表
    private static String[] SUPORT_4G_AWAKEN_LIST = {};
    // 后置摄像头标识
    public static final String REAR_CAM_FLAG = "_ddp_rear";
    // 支持MP4的最低版本
    public static final String CAM_DDP_MP4 = "v3.0.3.8";
    // 支持多线程下载的最低版本
    public static final String CAM_MUTIL_DOWN = "v3.0.6.3";
    // V200设备列表
    private static String[] V200_DEVICE = {"BelteTix D711", "VOLVO D317","VOLVO D317G", "VOLVO D317B2", "VOLVO D317G2"};
    // 帧率为25帧的设备
    private static String[] FRAMERATE_25_DEVICE = {"BelteTix D711", "VOLVO D317","VOLVO M7"};
    // 显示ETC V2的设备列表
    private static String[] SHOW_ETC_V2_TAB = {"BelteTix D711", "VOLVO D317", "VOLVO D317G", "VOLVO D317B2", "VOLVO D317G2"};
    // 是否需要降低码率处理
    private static String[] NEEDLOWCODERATE = {"VOLVO D317G", "VOLVO D317B2", "VOLVO D317G2"};

    /**
     * Empty, so supportLiveRtsp returns false for every device while nothing adds entries here.
     */
    public static String[] support_live_rtsp = {};

    // 不支持画中画的设备
    public static String[] no_support_picture_in_picture = {"VOLVO M7"};

    /**
     * Read by isSupportShareLog, where each entry is compared with both the normalized and the raw
     * model.
     */
    public static String[] support_share_log = {"VOLVO D317G", "VOLVO D317G2"};

    /**
     * Deny list compared with the raw model, and consulted only when the function_thumb flag is
     * not set for the normalized model.
     */
    public static String[] un_support_thumb = {"Skyworth Coopai", "BelteTix X720", "CVR-100", "Eroad M5"};

    /**
     * Deny list compared with the raw model, and consulted only when the
     * function_support_quicktransport flag is not set.
     */
    public static String[] un_support_quickTransport = {"Skyworth Coopai", "BelteTix X720", "CVR-100", "Eroad M5", "BelteTix M5", "FQ01"};


    public static final String M6P_VERSION_UPDATE_THRESHOLD = "";

    // 支持SR的设备
    public static String[] support_sr = {"BelteTix Mini3"};
    // 支持tar.gz格式的设备
    public static String[] support_git_tar_gz = {"BelteTix Mini3"};

    /**
     * Checked before support_sr in supportSportType, so it decides the result for any model listed
     * in both.
     */
    public static String[] support_nomal = {"BelteTix M6Plus","BelteTix X2Pro"};

    /**
     * Returns 0 for models in support_nomal, 1 for models in support_sr, and -1 otherwise.
     * support_nomal is checked first, so a model in both lists gets 0. A null model becomes "",
     * which matches neither list. Example: "BelteTix Mini3_x" normalizes to "BelteTix Mini3" and gives
     * 1.
     */
    public static int supportSportType(String device){
        for(int i=0;i<support_nomal.length;i++){
            if(support_nomal[i].equals(modeMatchMethod(device))){
                return 0;
            }
        }
        for(int i=0;i<support_sr.length;i++){
            if(support_sr[i].equals(modeMatchMethod(device))){
                return 1;
            }
        }
        return -1;
    }
    /**
     * With a device, returns true only when supportSportType gives 1. With null, scans every
     * device held by AppLib's devMgr and returns true if any of them gives 1, which is false for
     * an empty list.
     */
    public static boolean isSuporSR(Device device){
        if (device !=null){
            if (supportSportType(device.model) == 1){
                return true;
            }
            return false;
        }else{
            boolean isSuporSR = false;
            for (Device device1 : AppLib.getInstance().devMgr.getDevs()){
                if (supportSportType(device1.model) == 1){
                    isSuporSR = true;
                    break;
                }
            }
            return isSuporSR;
        }
    }
    /**
     * Custom_DOD mode returns the name unchanged. Otherwise the heads are tried in order, and the
     * first one the lowercased name starts with is cut off, its original-case text saved on
     * dev.filtedWifiHead. A head with uppercase letters can never match. Example: head "cam_" and
     * name "CAM_Front" give "Front" and save "CAM_".
     */
    public static String getShowWifiName(String wifiName, Device dev) {
        String showWifi = wifiName;
        switch (GlobalConfig.appMode) {
            case Custom_DOD:
                break;
            default:
                for (String wifiHead : GlobalConfig.appMode.wifiHeads) {
                    //非摄像头wifi的点击生效下处理
                    if(wifiHead.equals("*")){
                        break;
                    }
                    if (showWifi.toLowerCase().startsWith(wifiHead)) {
                        if (dev != null) {
                            dev.filtedWifiHead = showWifi.substring(0, wifiHead.length());
                        }
                        showWifi = showWifi.substring(wifiHead.length());
                        break;
                    }
                }
                break;
        }
        return showWifi;
    }

    /**
     * Reverses getShowWifiName by putting the stored head back in front. Example: "CAM_" + "Front"
     * gives "CAM_Front". dev must not be null.
     */
    public static String saveWifiName(String wifiName, Device dev) {
        return dev.filtedWifiHead + wifiName;
    }

    /**
     * In Custom_DOD mode the answer is true unless the "app" entry marks function_isVyApiDevApp as
     * unsupported. Every other mode returns true.
     */
    public static boolean isVyApiDevApp() {
        switch (GlobalConfig.appMode) {
            case Custom_DOD:
            	boolean bNotSupport =  FunctionUtils.isNotSupprotFunction("app", "function_isVyApiDevApp");
                return !bNotSupport;
            default:

                break;
        }
        return true;
    }

    /**
     * The IP match decides first; only a non-matching IP falls back to the SSID prefix test in
     * isCameraWifi. devIP must not be null.
     */
    public static boolean isvYouApiMfr(String ssid, String devIP) {
        if (devIP.equalsIgnoreCase(VY_API_DEV_IP)) {
            return true;
        }
        else {
            return isCameraWifi(ssid);
        }

    }

    /**
     * Works like getShowWifiName, with two differences: it returns null when no head matches, and
     * a "*" head accepts the whole SSID unchanged. In Custom_DOD mode the SSID is returned as is;
     * in other modes ssid must not be null.
     */
    public static String getVyouWifi(String ssid, Device dev) {
        String vyouWifi = null;
        switch (GlobalConfig.appMode) {
            case Custom_DOD:
                vyouWifi = ssid;
                break;
            default:
                boolean match = false;
                for (String wifiHead : GlobalConfig.appMode.wifiHeads) {
                    //非摄像头wifi的点击生效下处理
                    if(wifiHead.equals("*")){
                        vyouWifi = ssid;
                        match = true;
                        break;
                    }
                    if (ssid.toLowerCase().startsWith(wifiHead)) {
                        if (dev != null) {
                            dev.filtedWifiHead = ssid.substring(0, wifiHead.length());
                        }
                        vyouWifi = ssid.substring(wifiHead.length());
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    vyouWifi = null;
                }
                break;
        }
        return vyouWifi;
    }

    public static boolean isSupportShareLog(Device dev) {
        if (dev == null) {
            return false;
        }
        // A rear-camera device is replaced by its parent, so it gets the share-log answer of the
        // main unit's model.
        if (dev.isPostCamDev()) {
            dev = dev.getParentDev();
        }

        String matchModel = modeMatchMethod(dev.model);
        for (String item : support_share_log) {
            if (item.equals(matchModel)) {
                return true;
            }
            if (item.equals(dev.model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes are removed before the lowercase prefix test. The "*" wildcard is skipped here, so
     * only a real head match counts as a camera network.
     */
    public static boolean isCameraWifi(String ssid) {
        String rawSsid = StringUtils.removeDoubleQue(ssid);
        for (String wifiHead : GlobalConfig.ALL_KNOW_WIFI_HEAD) {
            if(wifiHead.equals("*")){
                continue;
            }
            if (rawSsid.toLowerCase().startsWith(wifiHead)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match on the raw model with no normalization, so a suffixed model
     * string does not match. Null or empty gives false.
     */
    public static boolean isSuportDataNet(String model) {
        if (StringUtils.isEmpty(model)) {
            return false;
        }

        for (String proModle : SUPORT_DATA_NET_LIST) {
            if (proModle.equals(model)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 是否支持后置摄像头的相关处理
     *
     * @param model 设备型号
     */
    public static boolean isSuportPostCam(String model) {
        if (StringUtils.isEmpty(model)) {
            return false;
        }

        for (String postModle : SUPORT_POST_CAM_LIST) {
            if (postModle.equals(model)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 后摄是否支持叠加图片
     */
    public static boolean isSuportOverlayPictrue(String model) {
        if (StringUtils.isEmpty(model)) {
            return false;
        }

        for (String postModle : SUPORT_OVERLAY_PICTRUE_LIST) {
            if (postModle.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否支持2K分辨率
     *
     * @param devModle 设备型号
     */
    public static boolean isSuport2K(String devModle) {
        // First compares the raw model with each entry, ignoring case. Failing that, the result is
        // true unless the feature flag for the normalized model says unsupported. A null model
        // matches no entry and normalizes to "".
        for (String str : SUPORT_2K_LIST) {
            if (str.equalsIgnoreCase(devModle)) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction(modeMatchMethod(devModle), "function_support_2k");
    }

    /**
     * 是否支持2K+分辨率
     *
     * @param devModle 设备型号
     */
    public static boolean isSuport2KPlus(String devModle) {
        // The model is normalized before comparison, so a suffixed model that starts with a listed
        // entry still matches.
        for (String str : SUPORT_2KPLUS_LIST) {
            if (str.equalsIgnoreCase(modeMatchMethod(devModle))) {
                return true;
            }
        }
        return !FunctionUtils.isNotSupprotFunction(modeMatchMethod(devModle), "function_support_2kplus");
    }
    
    /**
     * 是否支持1296p分辨率
     *
     * @param devModle 设备型号
     */
    public static boolean isSuport1296P(String devModle) {
    	// Decided only by the function_support_1296p flag for the normalized model; the log line
    	// repeats both the raw and normalized forms.
    	boolean bNotSupport =  FunctionUtils.isNotSupprotFunction(modeMatchMethod(devModle), "function_support_1296p");
    	VLog.i(TAG, "isSuport1296P devModle = " + devModle + ", modeMatchMethod(devModle) = " + modeMatchMethod(devModle) + ", " + !bNotSupport);
        return !bNotSupport;
    }

    /**
     * 是否支持不限带宽模式
     */
    public static boolean isSuportUnlimitBrandWidth(String devModle) {
        return true;
    }

    /**
     * 是否需要4G唤醒
     */
    public static boolean isSuportAwaken(Device device) {
        if (device != null && !StringUtils.isEmpty(device.model)) {
            // SUPORT_4G_AWAKEN_LIST is empty, so this loop finds nothing and the method returns
            // false.
            for (String str : SUPORT_4G_AWAKEN_LIST) {
                if (device.model.equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否需要低码率处理
     */
    public static boolean isNeedLowCoderate(Device device) {
        if (device != null && !StringUtils.isEmpty(device.model)) {
            for (String str : NEEDLOWCODERATE) {
                // Uses the Device overload of modeMatchMethod, so entries are compared with the
                // normalized model rather than the raw one.
                if (modeMatchMethod(device).equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supportGitTargz(String model) {
        // A null model normalizes to "", which matches no entry, so the method returns false.
        for (String item:support_git_tar_gz){
            if (item.equals(modeMatchMethod(model))){
                return true;
            }
        }
        return false;
    }
    /**
     * 是否V200Device
     */
    public static boolean isV200Device(Device device) {
        if (device != null && !StringUtils.isEmpty(device.model)) {
            for (String str : V200_DEVICE) {
                // The normalized model must equal an entry exactly, which is case-sensitive.
                if (modeMatchMethod(device).equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    //是否帧率为25设备
    public static boolean is25FrameRateDevice(Device device) {
        if (device != null && !StringUtils.isEmpty(device.model)) {
            for (String str : FRAMERATE_25_DEVICE) {
                // Unlike the neighbouring checks, this compares the raw model, so only exact model
                // strings get 25 fps.
                if (device.model.equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    //是否显示ETC V2
    public static boolean isShowETCV2(Device device) {
        if (device != null && !StringUtils.isEmpty(device.model)) {
            for (String str : SHOW_ETC_V2_TAB) {
                if (modeMatchMethod(device).equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null gives false, and a rear camera is answered for its parent device. A match on either the
     * normalized or the raw model counts.
     */
    public static boolean supportLiveRtsp(Device device){
        if (device == null) {
            return false;
        }else if(device.isPostCamDev()){
            device = device.getParentDev();
        }
        String matchModel = modeMatchMethod(modeMatchMethod(device.model));
        for (String item:support_live_rtsp){
            if (item.equals(matchModel)){
                return true;
            }
            if (item.equals(device.model)){
                return true;
            }
        }
        return false;
    }
    /**
     * A null device gives false here, the same answer as a device that does support
     * picture-in-picture. A rear camera uses its parent's model.
     */
    public static boolean isNotSupportPictureInPicture(Device device){

        if (device == null) {
            return false;
        }else if(device.isPostCamDev()){
            device = device.getParentDev();
        }
        String matchModel = modeMatchMethod(modeMatchMethod(device.model));
        for (String item:no_support_picture_in_picture){
            if (item.equals(matchModel)){
                return true;
            }
            if (item.equals(device.model)){
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportQuickTransport(String devModel){
        if (devModel == null) {
            return false;
        }
        // A set flag for the normalized model always wins. Otherwise only raw models found in
        // un_support_quickTransport give false, so any unlisted model defaults to true.
        boolean supportQuickTransport = FunctionUtils.isSupprotFunction(modeMatchMethod(devModel), "function_support_quicktransport");
        if(supportQuickTransport){
            return true;
        }
        for (String item : un_support_quickTransport) {
            if (item.equals(devModel)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSupportThumb(String devModel){
        if (devModel == null) {
            return false;
        }

        // Same order as isSupportQuickTransport: a set function_thumb flag gives true, a raw match
        // in un_support_thumb gives false, and anything else gives true.
        boolean supportThumb = FunctionUtils.isSupprotFunction(modeMatchMethod(devModel), "function_thumb");
        if(supportThumb){
            return true;
        }
        for (String item : un_support_thumb) {
            if (item.equals(devModel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否支持第三方对接接口
     */
    public static boolean isSupportThirdSdk() {
        // Only BelteTix_Car mode returns false; every other app mode supports the third-party
        // interface.
        switch (GlobalConfig.appMode) {
            case BelteTix_Car:
                return false;
            default:
                return true;
        }
    }

    /**
     * Checks run in order: a non-zero devApiType gives false, and firmware older than
     * CAM_MUTIL_DOWN gives false. Next, a flag not marked unsupported gives true. Only then do
     * five listed models give false, ignoring case, and any other model gives true. device must
     * not be null.
     */
    public static boolean isSupportMultiTreadDownload(Device device){
        if(device.devApiType != 0){
            return false;
        }
        if(UpdateMgr.isLower(device.version, CAM_MUTIL_DOWN)){
            return false;
        }
        boolean bNotSupport = FunctionUtils.isNotSupprotFunction(modeMatchMethod(device.model), "function_support_multidownload");
        if(!bNotSupport){
            return true;
        }
        if(device.model.equalsIgnoreCase(VerConstant.CAM_MODEL_SW_COOPAI) || device.model.equalsIgnoreCase(VerConstant.CAM_MODEL_BELTETIX_X5)
                || device.model.equalsIgnoreCase(VerConstant.CAM_MODEL_PHILIPS_CVR100) || device.model.equalsIgnoreCase(VerConstant.CAM_MODEL_EROAD)
                || device.model.equalsIgnoreCase(VerConstant.CAM_MODEL_FQ01)){
            return false;
        }
        return true;
    }

    public static boolean isLowerDdpCamV3(Device device) {
        if (UpdateMgr.isLower(device.version, VerConstant.CAM_DDP_V3_LOWEST)) {
            return true;
        }
        return false;
    }

    /**
     * All conditions must hold. Because && short-circuits, the feature flag and version check run
     * only for devApiType 0 and for models not excluded by the four case-insensitive comparisons.
     */
    public static boolean isVyouAndSupportMP4(Device device) {
        return ((device.devApiType == 0)
                && (!VerConstant.CAM_MODEL_SW_COOPAI.equalsIgnoreCase(device.model))
                && (!VerConstant.CAM_MODEL_BELTETIX_X5.equalsIgnoreCase(device.model))
                && (!VerConstant.CAM_MODEL_PHILIPS_CVR100.equalsIgnoreCase(device.model))
                && (!VerConstant.CAM_MODEL_EROAD.equalsIgnoreCase(device.model))
                 && (FunctionUtils.isSupprotFunction(modeMatchMethod(device.model),  "function_support_mp4"))
                 && (!UpdateMgr.isLower(device.version, VerConstant.CAM_DDP_MP4)));
    }

    /**
     * A null device yields "", which equals no entry in the capability lists.
     */
    public static String modeMatchMethod(Device dev) {
        if (dev == null) {
            return "";
        }
        return modeMatchMethod(dev.model);
    }

    // 返回型号前缀匹配最长的已知型号，无匹配时返回原值
    public static String modeMatchMethod(String model) {
        if (model == null) {
            return "";
        }
        // The result starts as the raw model, so it is returned unchanged when no entry is a
        // prefix. Example: the CAM_MODEl_BELTETIX_M6PLus_4G text is not itself in ALL_CAM_MODELS.
        // It starts with both the CAM_MODEL_BELTETIX_M6 and the CAM_MODEL_BELTETIX_M6PLUS text,
        // and the longer one wins.
        String modeMath = model;
        int maxModeLenth = 0;
        for (int i = 0; i < ALL_CAM_MODELS.length; i++) {
            if (model.startsWith(ALL_CAM_MODELS[i])) {
                if (ALL_CAM_MODELS[i].length() > maxModeLenth) {
                    maxModeLenth = ALL_CAM_MODELS[i].length();
                    modeMath = ALL_CAM_MODELS[i];
                }
            }
        }
        return modeMath;
    }

    /**
     * True when the normalized model equals any of the given names. A null device normalizes to
     * "", which matches only if "" was passed.
     */
    public static boolean isModelsMatch(Device dev, String... models) {
        String matchModel = VerConstant.modeMatchMethod(dev);
        return Arrays.asList(models).contains(matchModel);
    }

    /**
     * Despite the parameter name, this is a plain equals comparison with the normalized model, not
     * a pattern match.
     */
    public static boolean isModelMatch(String regex, String model) {
        String matchModel = VerConstant.modeMatchMethod(model);
        return regex.equals(matchModel);
    }

    public static boolean isModelMatch(String regex, Device dev) {
        String matchModel = VerConstant.modeMatchMethod(dev);
        return regex.equals(matchModel);
    }

    /**
     * dev must not be null. The normalized model is compared to CAM_MODEL_BELTETIX_X5 ignoring case.
     */
    public static boolean isNeDev(Device dev) {
        String matchModel = VerConstant.modeMatchMethod(dev.model);
        if (matchModel.equalsIgnoreCase(VerConstant.CAM_MODEL_BELTETIX_X5)) {
            return true;
        }
        return false;
    }
}
