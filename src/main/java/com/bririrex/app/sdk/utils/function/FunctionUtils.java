package com.bririrex.app.sdk.utils.function;

import android.content.Context;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The function table: which functions a device model (or "app" for the app itself) has, read
 * once from the asset {@link #CONFIG_ASSET} ({"model": {"function_key": true|false}}). A
 * function the table does not name is neither marked supported nor unsupported, so callers fall
 * back to their own default.
 */
public class FunctionUtils {
    private static final String TAG = "FunctionUtils";
    public static final String CONFIG_ASSET = "function_config.json";

    private static Map<String, Map<String, Boolean>> table;

    private static synchronized Map<String, Map<String, Boolean>> getTable() {
        if (table == null) {
            if (GlobalConfig.getAppContext() == null) {
                // Not loaded yet: read again once the app context is known.
                return new HashMap<String, Map<String, Boolean>>();
            }
            table = load();
        }
        return table;
    }

    private static Map<String, Map<String, Boolean>> load() {
        Map<String, Map<String, Boolean>> result = new HashMap<String, Map<String, Boolean>>();
        Context context = GlobalConfig.getAppContext();
        if (context == null) {
            return result;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(CONFIG_ASSET);
            JSONObject json = new JSONObject(new String(IoUtils.readAll(in), StandardCharsets.UTF_8));
            Iterator<String> models = json.keys();
            while (models.hasNext()) {
                String model = models.next();
                JSONObject functions = json.optJSONObject(model);
                if (functions == null) {
                    continue;
                }
                Map<String, Boolean> map = new HashMap<String, Boolean>();
                Iterator<String> keys = functions.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, functions.optBoolean(key));
                }
                result.put(model, map);
            }
        } catch (java.io.FileNotFoundException e) {
            VLog.v(TAG, "no " + CONFIG_ASSET + ", every function keeps its default");
        } catch (Exception e) {
            VLog.e(TAG, "read " + CONFIG_ASSET + " failed", e);
        } finally {
            IoUtils.closeSilently(in);
        }
        return result;
    }

    /** The table's value for the model's function, or null when the table does not name it. */
    public static Boolean getFunction(String model, String function) {
        if (model == null || function == null) {
            return null;
        }
        Map<String, Boolean> functions = getTable().get(model);
        return functions == null ? null : functions.get(function);
    }

    /** True only when the table marks the function supported for the model. */
    public static boolean isSupprotFunction(String model, String function) {
        return Boolean.TRUE.equals(getFunction(model, function));
    }

    /** True only when the table marks the function unsupported for the model. */
    public static boolean isNotSupprotFunction(String model, String function) {
        return Boolean.FALSE.equals(getFunction(model, function));
    }

    /** The table's value for the model's function, or def when it does not name it. */
    public static boolean isSupprotFunction(String model, String function, boolean def) {
        Boolean v = getFunction(model, function);
        return v == null ? def : v;
    }
}
