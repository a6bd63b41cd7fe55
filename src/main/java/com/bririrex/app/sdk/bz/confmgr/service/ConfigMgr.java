package com.bririrex.app.sdk.bz.confmgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.confmgr.db.VConfigDao;
import com.bririrex.app.sdk.bz.confmgr.model.VConfig;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;
import java.util.Locale;

/**
 * 应用配置管理：持有唯一的配置行（config），改动经 configDao 保存。
 * <p>
 * The app language is kept in the config's language/country once chosen; until then the app
 * follows the phone language, matched against the supported languages.
 * Messages sent by callers through this manager: 393473 auto download changed, 393474 background
 * download changed, 393475 player dial changed.
 */
public class ConfigMgr extends AbsService {
    private static final String TAG = "ConfigMgr";

    public VConfig    config;
    public VConfigDao configDao;

    public ConfigMgr(Context context) {
        super(context);
    }

    /**
     * Loads the config row, storing a default one on first start, so config is usable before the
     * other managers' init.
     */
    @Override
    public void preInit() {
        configDao = new VConfigDao(context);
        List<VConfig> configs = configDao.queryAll();
        if (configs.isEmpty()) {
            configDao.insert(new VConfig());
            configs = configDao.queryAll();
        }
        config = configs.isEmpty() ? new VConfig() : configs.get(0);
        VLog.v(TAG, "load config: " + config);
    }

    @Override
    public void init() {
    }

    @Override
    public void initData() {
    }

    /**
     * 当前应用语言：已选择的语言，没有选择时为手机语言对应的支持语言
     */
    public Locale getCurLocale() {
        if (config != null && !StringUtils.isEmpty(config.language)) {
            return new Locale(config.language, config.country == null ? "" : config.country);
        }
        return getDefaultLocale();
    }

    /**
     * 设置并应用语言。与手机语言相同且从未选择过时不保存，应用继续跟随手机语言
     */
    public void setCurLocal(Locale locale) {
        // Compared before the language is applied: applying it makes it the default locale.
        boolean isPhoneLocale = getDefaultLocale().equals(locale);
        if (!LanguageMgr.setCurLocal(context, locale)) {
            return;
        }
        if (StringUtils.isEmpty(config.language) && isPhoneLocale) {
            return;
        }
        config.language = locale.getLanguage();
        config.country = locale.getCountry();
        configDao.update(config);
    }

    /**
     * 系统配置变化后重新应用当前语言
     */
    public void updateAppLocale() {
        LanguageMgr.setCurLocal(context, getCurLocale());
    }

    /**
     * 崩溃次数加一并保存
     */
    public void recordCrashNum() {
        if (config == null) {
            return;
        }
        config.crashNum++;
        configDao.update(config);
    }

    public boolean isAllowCollectDriveData() {
        return config.allowCollectDriveData;
    }

    public void setAllowCollectDriveData(boolean isAllow) {
        config.allowCollectDriveData = isAllow;
        configDao.update(config);
    }

    private Locale getDefaultLocale() {
        return LanguageMgr.getLocaleByLanStr(LanguageMgr.getSupportLanguages());
    }
}
