/*
 * Detects HarmonyOS and reads its platform version through classes reached only by reflection.
 * getProp and isHarmonyOs fall back to a default (the given string or false) when a class or
 * method is missing or the call fails. isHarmonyVersion4Last combines both checks to report a
 * HarmonyOS major version below 4.
 */
package com.bririrex.app.sdk.utils;

import android.text.TextUtils;

public class OsUtils {
    private static final String KEY_HARMONY_VERSION = "hw_sc.build.platform.version";

    public static String getHarmonyVersion() {
        return getProp(KEY_HARMONY_VERSION, "");
    }

    private static String getProp(String key, String def) {
        try {
            // SystemProperties.get is static, so the receiver passed to invoke is ignored; any
            // failure, including a missing class, is printed and def is returned.
            Class<?> spCls = Class.forName("android.os.SystemProperties");
            String ver = (String)spCls.getDeclaredMethod("get", String.class)
                    .invoke(spCls, key);
            if (TextUtils.isEmpty(ver)) {
                return def;
            } else {
                return ver;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return def;
    }

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            // Compared case-insensitively; a null brand throws inside the try and gives false.
            return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isHarmonyVersion4Last() {
        if (!isHarmonyOs()){
            return false;
        }
        String version = getHarmonyVersion();
        VLog.v("OsUtils", "getHarmonyVersion " + version);
        if(StringUtils.isEmpty(version)){
            return false;
        }
        // Only the major number counts: "3.0.0" gives 3 and true, "4.0.0" gives false, and a
        // non-numeric major fails to parse and gives false.
        String[] vs = version.split("\\.");
        if(vs.length <= 0){
            return false;
        }
        try {
            int v = Integer.parseInt(vs[0]);
            VLog.v("OsUtils", "getHarmonyVersion " + v);
            if(v < 4){
                return true;
            }
        }catch (Exception e){

        }
        return false;
    }
}
