package com.bririrex.app.sdk.sharedata;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's small settings, kept in SharedPreferences so they survive a restart. The key's suffix
 * names the value type: "_tagboolean", "_tagint", "_taglong", "_tagfloat", "_tagstring",
 * "_tagset" (a set of strings); without a suffix the type of the value (or default) decides.
 * getParam returns the default when the key is unset or holds another type. The store is the
 * application's (GlobalConfig.init gives the context).
 */
public class VParams {
    private static final String TAG = "VParams";
    public static final String PREFS_NAME = "vyou_params";

    private static SharedPreferences prefs;
    private static Context prefsContext;

    private static synchronized SharedPreferences getPrefs() {
        Context context = GlobalConfig.getAppContext();
        if (context == null) {
            return null;
        }
        if (prefs == null || prefsContext != context) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefsContext = context;
        }
        return prefs;
    }

    private enum Type { BOOLEAN, INT, LONG, FLOAT, STRING, SET, UNKNOWN }

    private static Type typeOf(String key, Object value) {
        if (key.endsWith("_tagboolean")) return Type.BOOLEAN;
        if (key.endsWith("_tagint")) return Type.INT;
        if (key.endsWith("_taglong")) return Type.LONG;
        if (key.endsWith("_tagfloat")) return Type.FLOAT;
        if (key.endsWith("_tagstring")) return Type.STRING;
        if (key.endsWith("_tagset")) return Type.SET;
        if (value instanceof Boolean) return Type.BOOLEAN;
        if (value instanceof Integer) return Type.INT;
        if (value instanceof Long) return Type.LONG;
        if (value instanceof Float) return Type.FLOAT;
        if (value instanceof String) return Type.STRING;
        if (value instanceof Set) return Type.SET;
        return Type.UNKNOWN;
    }

    /** The stored value of key, or defaultValue when unset. */
    @SuppressWarnings("unchecked")
    public static Object getParam(String key, Object defaultValue) {
        SharedPreferences sp = getPrefs();
        if (sp == null || key == null || !sp.contains(key)) {
            return defaultValue;
        }
        try {
            switch (typeOf(key, defaultValue)) {
                case BOOLEAN:
                    return sp.getBoolean(key, false);
                case INT:
                    return sp.getInt(key, 0);
                case LONG:
                    return sp.getLong(key, 0L);
                case FLOAT:
                    return sp.getFloat(key, 0f);
                case STRING:
                    return sp.getString(key, (String) defaultValue);
                case SET:
                    Set<String> set = sp.getStringSet(key, null);
                    // The stored set must not be changed, so callers get their own copy.
                    return set == null ? defaultValue : new HashSet<String>(set);
                default:
                    return sp.getAll().get(key);
            }
        } catch (ClassCastException e) {
            VLog.e(TAG, "param " + key + " holds another type", e);
            return defaultValue;
        }
    }

    /** Stores value under key (null removes the key); written at once. */
    @SuppressWarnings("unchecked")
    public static void putParam(String key, Object value) {
        SharedPreferences sp = getPrefs();
        if (sp == null || key == null) {
            VLog.w(TAG, "putParam " + key + " before the app context is set");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            switch (typeOf(key, value)) {
                case BOOLEAN:
                    editor.putBoolean(key, (Boolean) value);
                    break;
                case INT:
                    editor.putInt(key, ((Number) value).intValue());
                    break;
                case LONG:
                    editor.putLong(key, ((Number) value).longValue());
                    break;
                case FLOAT:
                    editor.putFloat(key, ((Number) value).floatValue());
                    break;
                case SET:
                    editor.putStringSet(key, new HashSet<String>((Set<String>) value));
                    break;
                case STRING:
                default:
                    editor.putString(key, String.valueOf(value));
                    break;
            }
        }
        editor.commit();
    }
}
