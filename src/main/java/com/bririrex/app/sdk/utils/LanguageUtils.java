/*
 * Switches the locale used by a Context's resources at runtime and checks whether a locale is
 * Chinese with the country shown as 中国. Both apply methods edit the Configuration returned by
 * getResources() in place and then push it back with updateConfiguration. They do nothing when the
 * current locale already equals the requested one.
 */
package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LanguageUtils {
	private static final String TAG = "LanguageUtils";
	
	public static void applyApplicationLanguage(Context context, Locale newLocale) {
		Resources localResources = context.getResources();
		Configuration curConfig = localResources.getConfiguration();
		Locale curLocale = null;

		// Locale.equals compares language, country and variant, so zh_CN and plain zh count as
		// different and trigger an update.
		if (curConfig != null && !curConfig.locale.equals(newLocale)) {
			curLocale = curConfig.locale;
			VLog.v(TAG, "Application curLocale = " + curLocale + ", newLocale  = " + newLocale);
			curConfig.locale = newLocale;
			// From API 24 resources read a LocaleList, so the list is set next to the legacy field
			// and the process default list is replaced by one that holds only newLocale.
			if (Build.VERSION.SDK_INT >= 24) {
			    //适配 7.0 及以上
			    LocaleList localeList = new LocaleList(newLocale);
			    LocaleList.setDefault(localeList);
			    curConfig.setLocales(localeList);
			    context.getApplicationContext().createConfigurationContext(curConfig);
			}
			
			localResources.updateConfiguration(curConfig, localResources.getDisplayMetrics());
			if (Build.VERSION.SDK_INT >= 24) {
				VLog.v(TAG, "Application LocaleList = " + context.getResources().getConfiguration().getLocales());
			}
			
		}
	}
	
    /**
	 * @param context
	 * @param newLocale
	 */
	public static void applyLanguage(Context context, Locale newLocale) {
		Resources localResources = context.getResources();
		Configuration curConfig = localResources.getConfiguration();
		Locale curLocale = null;
		
		if (curConfig != null && !curConfig.locale.equals(newLocale)) {
			curLocale = curConfig.locale;
			VLog.v(TAG, " curLocale = " + curLocale + ", newLocale  = " + newLocale);
			// setLocale exists from API 17; older versions offer only the public field.
			if (Build.VERSION.SDK_INT >= 17) {
				curConfig.setLocale(newLocale);
			} else {
				curConfig.locale = newLocale;
			}
		
			localResources.updateConfiguration(curConfig, localResources.getDisplayMetrics());
		}
	}

    public static boolean isChinese(Context context){
        // From API 24 the first LocaleList entry is the primary locale; earlier versions expose
        // only the locale field.
        if(isChinese(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale)){
            return true;
        }
        return false;
    }

    public static boolean isChinese(Locale locale) {
        if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
            // getDisplayCountry renders the name in the default locale, so zh_CN matches only when
            // that locale shows it as 中国. Under an English default it gives "China" and the result
            // is false.
            String country = locale.getDisplayCountry();
            if (country.equals("中国")) {
                return true;
            }
        }
        return false;
    }
}
