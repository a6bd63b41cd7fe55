/*
 * Decides per feature whether it is available, from GlobalConfig switches and the language.
 * Several methods share one pattern: they return false when GlobalConfig.IS_ABROAD_PHONE is set or
 * the feature's switch is off, and otherwise return true only when the given locale, or
 * GlobalConfig.curLocale if none is given, equals simplified Chinese. Help, image beautify and
 * third-party auth depend on their switch alone. Track share adds a version check and GPS support,
 * and two methods return constants; none of these read the locale argument.
 */
package com.bririrex.app.sdk.framework.language;

import com.bririrex.app.sdk.GlobalConfig;

import java.util.Locale;

public class LanguageSupportChecker {

    /**
     * 是否支持曝光
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportExposure(Locale locale) {
        // Both gates are checked before the locale is looked at, so a matching locale cannot
        // enable the feature on its own.
        if (GlobalConfig.IS_ABROAD_PHONE || !GlobalConfig.isSupportExposure()) {
            return false;
        }
        // A null argument falls back to the app's current locale. Locale.equals also compares
        // variant and script, so zh_TW, or zh_CN with a variant, returns false.
        Locale curLocale = GlobalConfig.curLocale;
        if (locale != null) {
            curLocale = locale;
        }
        return curLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 是否支持新手引导
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportFunctionWizard(Locale locale) {
        if (GlobalConfig.IS_ABROAD_PHONE || !GlobalConfig.isSupportNewGuide()) {
            return false;
        }
        Locale curLocale = GlobalConfig.curLocale;
        if (locale != null) {
            curLocale = locale;
        }
        return curLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 是否支持帮助
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportHelp(Locale locale) {
        // The locale parameter is ignored, and the result equals the config switch.
        boolean isSupportByCloud = GlobalConfig.isSupportHelp();
        if (!isSupportByCloud) {
            return false;
        }
        return true ;
    }

    /**
     * 是否支持图片美化
     *
     * @param locale 用户语言
     * @return 是否支持图片美化
     */
    public static boolean isSupportImageBeautify(Locale locale) {
        boolean isSupportByCloud = GlobalConfig.isSupportBeatuify();
        if (!isSupportByCloud) {
            return false;
        }
        return true;
    }

    /**
     * 是否支持图片文字编辑转换，需要中文环境
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportImageLetterTrans(Locale locale) {
        // Uses the same language gate as exposure, but is controlled by the translate switch.
        if (GlobalConfig.IS_ABROAD_PHONE || !GlobalConfig.isSupportBeatuifyTranslate()) {
            return false;
        }
        Locale curLocale = GlobalConfig.curLocale;
        if (locale != null) {
            curLocale = locale;
        }
        return curLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 是否支持摩托车评分
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportMotorScore(Locale locale) {
        if (GlobalConfig.IS_ABROAD_PHONE || !GlobalConfig.isSupportMotorScore()) {
            return false;
        }
        Locale curLocale = GlobalConfig.curLocale;
        if (locale != null) {
            curLocale = locale;
        }
        return curLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 是否开启商店
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportStore(Locale locale) {
        if (GlobalConfig.IS_ABROAD_PHONE || !GlobalConfig.isSupportStore()) {
            return false;
        }
        Locale curLocale = GlobalConfig.curLocale;
        if (locale != null) {
            curLocale = locale;
        }
        return curLocale.equals(Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * 是否开启第三方授权
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportThirdAuth(Locale locale) {
        boolean isSupportByCloud = GlobalConfig.isSupportThirdAuth();
        if (!isSupportByCloud) {
            return false;
        }
        return true;
    }

    /**
     * 是否支持轨迹分享
     *
     * @param locale 用户语言
     * @return 是否支持
     */
    public static boolean isSupportTrackShare(Locale locale) {

        // Three gates run in order: the version check returns false first, then the config switch,
        // and finally GPS support decides the result.
        if (GlobalConfig.isVolvoVersion()) {
            return false;
        }

        boolean isSupportByCloud = GlobalConfig.isSupportTrackShare();
        if (!isSupportByCloud) {
            return false;
        }
        return GlobalConfig.IS_SUPPORT_GPS;
    }

    public static boolean isSupportMsgPush(Locale locale) {
        // Constant false, whatever locale is passed.
        return false;
    }

    public static boolean isSupportPrecisionMap(Locale locale) {
        // Constant true, whatever locale is passed.
        return true;
    }
}
