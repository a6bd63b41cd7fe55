package com.bririrex.app.sdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.function.FunctionUtils;
import com.fennera.peksunny.BuildConfig;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Build and run-time settings of the app. The build variant is {@link #appMode}; {@link #init}
 * (called by the Application) fills the flags that depend on the phone. The isSupportX() switches
 * take their value from the app's function table (FunctionUtils, model "app") when it names
 * them, else from the build's default.
 */
public class GlobalConfig {
    private static final String TAG = "GlobalConfig";

    /**
     * App languages of the builds (language_country). A class of their own, so that APP_MODE can
     * be loaded before GlobalConfig without GlobalConfig's set-up reaching a half-made APP_MODE.
     */
    private static final class Languages {
        static final String[] ALL = {"zh_CN", "zh_TW", "en_US", "cs_CZ", "de_DE", "es_ES", "fi_FI",
                "fr_FR", "it_IT", "ja_JP", "ko_KR", "nb_NO", "nl_NL", "pl_PL", "pt_PT", "sv_SE", "th_TH", "tr_TR", "vi_VN"};
        static final String[] CN = {"zh_CN", "zh_TW", "en_US"};
    }

    /**
     * The build variants. Each has the lowercase SSID prefixes of its cameras ("*" lets any
     * network be picked as a camera), its app languages and the model name its app updates are
     * published under.
     */
    public enum APP_MODE {
        BelteTix("BelteTix_Android", Languages.CN, "beltetix_", "vyou_"),
        BelteTix_Car("BelteTix_Car_Android", Languages.CN, "beltetix_", "vyou_"),
        Youmera("Youmera_Android", Languages.ALL, "youmera_"),
        Autoculus("Autoculus_Android", Languages.ALL, "autoculus_"),
        Custom_DOD("DOD_Android", Languages.ALL, "dod_"),
        Custom_NE("NE_Android", Languages.CN, "ne_"),
        Custom_eroad("Eroad_Android", Languages.ALL, "eroad_"),
        Custom_kupai("Kupai_Android", Languages.CN, "kupai_"),
        Custom_philips("Philips_Android", Languages.ALL, "philips_"),
        Custom_roadeyes("RoadEyes_Android", Languages.ALL, "roadeyes_"),
        Volvo_PekSunny("PekSunny_Android", Languages.CN, "volvo_", "peksunny_", "beltetix_");

        /** Lowercase SSID prefixes of the cameras. */
        public final String[] wifiHeads;
        /** App languages, "language_country". */
        public final String[] languageList;
        private final String updateModel;

        APP_MODE(String updateModel, String[] languageList, String... wifiHeads) {
            this.updateModel = updateModel;
            this.languageList = languageList;
            this.wifiHeads = wifiHeads;
        }

        /** The model name the app's updates are checked under ("_Beta" added in beta builds). */
        public String getUpdateModel() {
            return IS_BETA_VER ? updateModel + "_Beta" : updateModel;
        }

        /** The model name of the release builds, also in a beta build. */
        public String getUpdateModelNoBeta() {
            return updateModel;
        }
    }

    /** This build's variant. */
    public static APP_MODE appMode = APP_MODE.Volvo_PekSunny;
    /** The SSID prefixes of every variant's cameras (without "*"). */
    public static String[] ALL_KNOW_WIFI_HEAD = allWifiHeads();

    /** The app language in use (set by the language manager). */
    public static Locale curLocale = Locale.getDefault();

    public static boolean IS_DEBUG_MODE = BuildConfig.DEBUG;
    public static boolean IS_DEV_MODE = BuildConfig.DEBUG;
    public static boolean IS_BETA_VER = BuildConfig.VERSION_NAME.toLowerCase(Locale.US).contains("beta");
    /** Extra diagnostic logging. */
    public static boolean IS_PRINTF_VLOG_MODE = BuildConfig.DEBUG;
    /** The phone is outside mainland China (set by init). */
    public static boolean IS_ABROAD_PHONE = false;
    /** Google maps instead of Baidu maps. */
    public static boolean IS_GOOGLE_MAP = false;
    /** Raised once a known device supports GPS. */
    public static boolean IS_SUPPORT_GPS = false;
    /** Published on Google Play (no runtime permission prompts before use). */
    public static boolean isGooglePublish = false;
    /** The overseas build of the app. */
    public static boolean isBelteTixAbroadVersion = BuildConfig.isOverseas;
    /** Default of "download automatically on Wi-Fi" for a new config. */
    public static boolean isAutoDownload = false;
    /** Camera playback goes through the local HTTP proxy. */
    public static boolean isPlaybackUseProxy = true;
    /** Live view shows the associated camera's picture-in-picture. */
    public static boolean isShowChChildMedia = true;
    /** The sport data guide is still to be shown once. */
    public static boolean isShowSportGuide = true;
    /** SDK used for remote (vod) video: 0 the app's own, 1 the cloud SDK. */
    public static int vodSupportSdkType = 0;

    private static String[] allWifiHeads() {
        Set<String> heads = new LinkedHashSet<String>();
        for (APP_MODE m : APP_MODE.values()) {
            for (String h : m.wifiHeads) {
                if (!"*".equals(h)) {
                    heads.add(h);
                }
            }
        }
        return heads.toArray(new String[0]);
    }

    private static Context appContext;

    /** The application context given to init (settings and tables read through it). */
    public static Context getAppContext() {
        return appContext;
    }

    /** Fills the phone-dependent settings; called once by the Application. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        curLocale = Locale.getDefault();
        IS_ABROAD_PHONE = isAbroadPhone(context);
        IS_GOOGLE_MAP = isBelteTixAbroadVersion || appMode == APP_MODE.Custom_roadeyes;
        VLog.i(TAG, "init appMode=" + appMode + " abroad=" + IS_ABROAD_PHONE + " googleMap=" + IS_GOOGLE_MAP
                + " debug=" + IS_DEBUG_MODE + " beta=" + IS_BETA_VER);
    }

    /** Outside mainland China by the SIM's network country, else by the phone's region. */
    private static boolean isAbroadPhone(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getNetworkCountryIso();
                if (StringUtils.isEmpty(country)) {
                    country = tm.getSimCountryIso();
                }
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (StringUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return !"cn".equalsIgnoreCase(country);
    }

    /** Length unit for the camera's OSD: 1 miles (US, GB, LR, MM), 0 kilometres. */
    public static int getLengthMetric() {
        Locale l = curLocale != null ? curLocale : Locale.getDefault();
        String c = l.getCountry();
        return ("US".equals(c) || "GB".equals(c) || "LR".equals(c) || "MM".equals(c)) ? 1 : 0;
    }

    /**
     * True when the app cannot join camera Wi-Fi networks itself (Android 10 and later): the
     * user joins in the system settings.
     */
    public static boolean unsupportedHandlerWIFIApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    // ------------------------------------------------------------------ variants
    public static boolean isCarVersion() {
        return appMode == APP_MODE.BelteTix_Car;
    }

    public static boolean isCustomVersion() {
        return appMode.name().startsWith("Custom_");
    }

    public static boolean isRoadEyesVersion() {
        return appMode == APP_MODE.Custom_roadeyes;
    }

    public static boolean isVolvoVersion() {
        return appMode == APP_MODE.Volvo_PekSunny;
    }

    public static boolean isVolvoPekSunnyVersion() {
        return appMode == APP_MODE.Volvo_PekSunny;
    }

    /** The variants with the community (onroad) features. */
    private static boolean isCommunityMode() {
        return appMode == APP_MODE.BelteTix || appMode == APP_MODE.BelteTix_Car
                || appMode == APP_MODE.Youmera || appMode == APP_MODE.Autoculus;
    }

    /** The function table's switch for the app, or def. */
    private static boolean function(String key, boolean def) {
        return FunctionUtils.isSupprotFunction("app", key, def);
    }

    // ------------------------------------------------------------------ switches
    public static boolean isSupportBeltetixCommunity() {
        return function("function_support_community", isCommunityMode());
    }

    public static boolean isSupportShareBeltetixSquare() {
        return function("function_support_share_square", isCommunityMode());
    }

    public static boolean isSupportShareTencentMm() {
        return function("function_support_share_wechat", !IS_ABROAD_PHONE && !isRoadEyesVersion());
    }

    public static boolean isSupportShareSinaWeibo() {
        return function("function_support_share_weibo", !IS_ABROAD_PHONE && !isRoadEyesVersion());
    }

    public static boolean isSupportDDActivity() {
        return function("function_support_activity", isCommunityMode());
    }

    public static boolean isSupportDeviceBgImg() {
        return function("function_support_device_bg_img", true);
    }

    public static boolean isSupportExposure() {
        return function("function_support_exposure", isCommunityMode());
    }

    public static boolean isSupportHelp() {
        return function("function_support_help", true);
    }

    public static boolean isSupportInsuranceLink() {
        return function("function_support_insurance_link", isCommunityMode());
    }

    public static boolean isSupportMotorScore() {
        return function("function_support_motor_score", isCommunityMode());
    }

    public static boolean isSupportMsgPush() {
        return function("function_support_msg_push", true);
    }

    public static boolean isSupportMulticLengthUnit() {
        return function("function_support_length_unit", IS_ABROAD_PHONE || isBelteTixAbroadVersion);
    }

    public static boolean isSupportNewGuide() {
        return function("function_support_new_guide", true);
    }

    public static boolean isSupportStore() {
        return function("function_support_store", isCommunityMode());
    }

    public static boolean isSupportThirdAuth() {
        return function("function_support_third_auth", !IS_ABROAD_PHONE && isCommunityMode());
    }

    public static boolean isSupportTrackShare() {
        return function("function_support_track_share", isCommunityMode());
    }

    public static boolean isSupportTraffic() {
        return function("function_support_traffic", isCommunityMode());
    }

    public static boolean isSupportUpdate() {
        return function("function_support_update", true);
    }

    public static boolean isSupportUpdateShowDlg() {
        return function("function_support_update_show_dlg", true);
    }

    public static boolean isSupportUserBind() {
        return function("function_support_user_bind", true);
    }

    public static boolean isSupportVideoCrop() {
        return function("function_support_video_crop", true);
    }

    public static boolean isSupportVideoRecord() {
        return function("function_support_video_record", true);
    }

    public static boolean isSupportYouZan() {
        return function("function_support_youzan", !IS_ABROAD_PHONE && isCommunityMode());
    }

    public static boolean isSupportBeatuify() {
        return function("function_support_beautify", isCommunityMode());
    }

    public static boolean isSupportBeatuifyTranslate() {
        return function("function_support_beautify_translate", isCommunityMode() && !IS_ABROAD_PHONE);
    }

    public static boolean isSuporNewAlbum() {
        return function("function_support_new_album", true);
    }

    public static boolean isSuportAutoResetNetwork() {
        return function("function_support_auto_reset_network", true);
    }

    /** Maps made in China (Baidu) rather than Google. */
    public static boolean isUseChinaMadeMap() {
        return !IS_GOOGLE_MAP;
    }
}
