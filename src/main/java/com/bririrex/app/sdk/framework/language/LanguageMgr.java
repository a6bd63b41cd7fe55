/*
 * Tracks and changes the app language, builds locales from language strings, and lists the
 * languages the app offers. The current locale lives in GlobalConfig.curLocale. setCurLocal writes
 * it, applies it to the context and then sends two notifications through the lazily created
 * singleton, while getAppLanStr and isSupportDiscontinuousLanguage read it. The other static
 * helpers turn strings of the form language_COUNTRY into Locale objects or labelled display
 * entries.
 */
package com.bririrex.app.sdk.framework.language;

import android.content.Context;
import android.text.TextUtils;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.LanguageUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 语言管理器
 * 
 */
public class LanguageMgr extends AbsService{
    private static final String TAG = "LanguageMgr";
    
    private static LanguageMgr instance;
    

    private LanguageMgr(Context context) {
        super(context);
    }
    /**
     * Created on the first call from the application context held by AppLib. The class lock means
     * concurrent first calls build only one instance.
     */
    public static LanguageMgr getInstance(){
        synchronized(LanguageMgr.class){
          if(instance==null){
              instance = new LanguageMgr(AppLib.getInstance().appContext);
          }
        }
        return instance;
    }
    public static String getAppLanStr(){
        Locale l = GlobalConfig.curLocale;
        // Joins language and country with an underscore, so German in Germany gives de_DE.
        return l.getLanguage()+"_"+l.getCountry();
    }
    
    /**
     * 根据传递过来的语言来生成Locale类，常用于设备返回语言生成相应本地语言
     * @param lans "语言_国家 eg: cn_Cn"
     * @return Local language
     */
    public static Locale getLocaleByLanStr(ArrayList<String> lans) {
        Locale curLan = Locale.getDefault();
        VLog.e(TAG, "default locale:"+curLan+" getDisplayCountry = "+ curLan.getDisplayCountry());

        if (lans == null || lans.isEmpty()) {
            //没有传递语言过来则为默认值，读取手机的语言
            return curLan;
        }
        
        try {
            String curlLanISO = curLan.getLanguage();
            // A default locale of zh_TW, or one whose display country reads 中國, returns zh_TW
            // regardless of the list contents.
            if (curLan.toString().equalsIgnoreCase("zh_TW") || "中國".equals(curLan.getDisplayCountry())) {
                return new Locale("zh","TW");
            }else{
                for (String lan : lans) {
                    // Picks the first entry whose language part matches the device language,
                    // ignoring case. With a default of en_GB and a list of zh_CN then en_US, the
                    // result is en_US. A matching entry without an underscore throws when index 1
                    // is read; the catch logs it and the code falls through to the fallback below.
                    String[] lanArr = lan.split("_");
                    if (lanArr[0].equalsIgnoreCase(curlLanISO)) {
                        return new Locale(lanArr[0],lanArr[1]);
                    }
                }
            }
        }catch (Exception e) {
            VLog.e(TAG, "getLocaleByLanStr:"+e);
        }
        
        // When nothing matched, the first list entry is used, with an empty country if it has no
        // underscore. A list holding only fr_FR therefore gives fr_FR.
        String[] leastLanguage = lans.get(0).split("_");
        return new Locale(leastLanguage[0], leastLanguage.length > 1 ? leastLanguage[1] : "");
    }
    
    public static List<String> getSupportDiscontinuousLanguages(){
        ArrayList<String> discontiniouiosLanguages = new ArrayList<String>();
        discontiniouiosLanguages.add("de_DE");
        return discontiniouiosLanguages;
    }
    
    
    /**
     * 获取应用支持的语言信息,从AppModel里面解析获取
     * @param lanReflects 语言与显示名称的映射，生成语言信息
     */
    public static ArrayList<LocaleInfo> getSupportLanInfo(HashMap<String, String> lanReflects) {
        // Entries must be exactly five characters long. The language comes from the first two and
        // the country from the last two, so pt_PT becomes pt with PT; the middle character is not
        // checked.
        String[] modelLanguages = GlobalConfig.appMode.languageList;
        ArrayList<LocaleInfo> lanInfoList = new ArrayList<>();
        for (String lan : modelLanguages) {
            if (lan.length() != 5) {
                continue;
            }
            Locale locale = new Locale(lan.substring(0, 2), lan.substring(3, 5));
            // Without a mapping for the entry, the label is the locale's name written in its own
            // language.
            if (lanReflects == null || !lanReflects.containsKey(lan)) {
                lanInfoList.add(new LocaleInfo(locale.getDisplayName(locale), locale));
            } else {
                lanInfoList.add(new LocaleInfo(lanReflects.get(lan), locale));
            }
        }
        return lanInfoList;
    }
    
    public static class LocaleInfo implements Comparable<LocaleInfo> {

        /**
         * Created once at class initialization with the default locale of that moment, so labels
         * keep sorting by that locale's rules after the app language changes.
         */
        static final Collator collator = Collator.getInstance();

        String label;

        Locale locale;

        public LocaleInfo(String label, Locale locale) {
            // Only the first character is upper-cased; an empty label is stored as it is.
            this.label = label.length() > 0 ? Character.toUpperCase(label.charAt(0)) + label.substring(1) : label;
            this.locale = locale;
        }

        public String getLabel() {
            return label;
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return this.label;
        }

        @Override
        public int compareTo(LocaleInfo another) {
            // Ordering goes through the shared collator, so sorting LocaleInfo lists gives
            // locale-aware alphabetical order rather than raw character order.
            return collator.compare(this.label, another.label);
        }

    }
    
    /**
     * 返回应该支持的应用语言，写死
     * @return String语言
     */
    public static ArrayList<String> getSupportLanguages(){
        ArrayList<String> globalSupportLanguages = new ArrayList<String>();
        
        globalSupportLanguages.add("zh_CN");
        globalSupportLanguages.add("zh_TW");
        globalSupportLanguages.add("en_US");
        globalSupportLanguages.add("cs_CZ");
        globalSupportLanguages.add("de_DE");
        globalSupportLanguages.add("es_ES");
        globalSupportLanguages.add("fi_FI");
        globalSupportLanguages.add("fr_FR");
        globalSupportLanguages.add("it_IT");
        globalSupportLanguages.add("ja_JP");
        globalSupportLanguages.add("ko_KR");
        globalSupportLanguages.add("nb_NO");
        globalSupportLanguages.add("nl_NL");
        globalSupportLanguages.add("pl_PL");
        globalSupportLanguages.add("pt_PT");
        globalSupportLanguages.add("sv_SE");
        globalSupportLanguages.add("th_TH");
        globalSupportLanguages.add("tr_TR");
        globalSupportLanguages.add("vi_VN");
        
        return globalSupportLanguages;
    }
    
    /**
     * 当前语言是否在连音语言列表中
     * */
    public static boolean isSupportDiscontinuousLanguage(){
        Locale locale = GlobalConfig.curLocale;
        // Builds the same key as getAppLanStr and compares it exactly. While the list holds only
        // de_DE, a locale of de_AT returns false.
        String tempLanguage = locale.getLanguage()+"_"+locale.getCountry();
        
        List<String> discontiniouiosLanguages = getSupportDiscontinuousLanguages();
        for (String string : discontiniouiosLanguages) {
            if(TextUtils.equals(string, tempLanguage))
                return true;
        }
        return false;
    }
    
    /**
     * 设置当前locale
     */
    //为了实时生效，直接发消息，观察者模式
    public static boolean setCurLocal(Context context, Locale curLocale) {
        // A null locale returns false before anything changes. Otherwise the steps run in a fixed
        // order: apply to the context, store in GlobalConfig, reset the time format if the user
        // has none, then notify. As a result the first notification carries the stored locale and
        // the second carries the possibly reset format.
        if (curLocale == null) {
            VLog.e(TAG, "setting language Locale instance can not find.");
            return false;
        }
        
        //App 生效语言 
        LanguageUtils.applyApplicationLanguage(context, curLocale);
        
        //设置应用当前Locale
        GlobalConfig.curLocale = curLocale;
        
        //设置时间格式
        if (StringUtils.isEmpty(VTimeFormat.getUserFull())) {
            //需要在应用语言设置完毕之后调用此函数
            VTimeFormat.setDefault("");
        }
        
        //语言改变，发消息，观察者模式
        getInstance().notifyMessage(65537, GlobalConfig.curLocale);
        
        //时间格式改变
        getInstance().notifyMessage(65538, VTimeFormat.getCurrent());
        return true;
    }

    @Override
    public void init() {

    }

    @Override
    public void preInit() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void destroy() {
        // The lifecycle hooks above do nothing; teardown is left to AbsService.
        super.destroy();
    }


}
