/*
 * Builds and reads the small JSON shapes sent to and received from a camera, and converts between
 * JSON text and Java objects. The org.json helpers wrap values as {"key":…,"value":…} entries or a
 * {"keys":[…]} request, and map reply fields onto parallel lookup arrays that the caller supplies.
 * The Jackson helpers create a fresh lenient ObjectMapper on each call unless one is passed in.
 * Every method catches its own exceptions and returns a fallback (null, false, 0, "" or the input
 * object), so callers must check results instead of expecting a throw.
 */
package com.bririrex.app.sdk.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 把要读取的int参数转成json中的格式
     *
     * @param param
     * @param value
     * @return
     */
    public static JSONObject createIntGeneralObj(String param, int value) {
        // A failed put is only logged, so the caller still gets an object, possibly without all
        // fields.
        JSONObject keyObj = new JSONObject();
        try {
            keyObj.put("key", param);
            keyObj.put("value", value);
        } catch (JSONException e) {
            VLog.i("JSONException", "json put int in Json Object exception : " + e);
        }
        return keyObj;
    }

    /**
     * 把要读取的String参数转成json中的格式
     *
     * @param param
     * @param value
     * @return
     */
    public static JSONObject createStringGeneralObj(String param, String value) {
        JSONObject keyObj = new JSONObject();
        try {
            keyObj.put("key", param);
            keyObj.put("value", value);
        } catch (JSONException e) {
            VLog.i("JSONException", "json put string in Json Object exception : " + e);
        }
        return keyObj;
    }

    /**
     * 创建新的ObjectMapper，并进行初始化
     *
     * @return
     */
    public static ObjectMapper getObjectMapper() {
        // Each call builds a new mapper, so no configuration is shared between callers.
        ObjectMapper mapper = new ObjectMapper();
        // 如果json中有新增的字段并且是实体类类中不存在的，不报错
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * 对发送到camera的json key进行再次封装
     *
     * @param keys
     * @return
     */
    public static String packGeneralKey(String[] keys) {
        // Example: keys {"power","display"} yields {"keys":[{"key":"power"},{"key":"display"}]},
        // and an empty array yields {"keys":[]}. The array is attached before it is filled; the
        // root holds the same array object, so later puts into keyArray appear in the output.
        JSONObject jsObjRoot = new JSONObject();
        JSONArray keyArray = new JSONArray();
        JSONObject keyObj;
        try {
            jsObjRoot.put("keys", keyArray);
            for (String key : keys) {
                keyObj = new JSONObject();
                keyObj.put("key", key);
                keyArray.put(keyObj);
            }
            jsObjRoot.put("keys", keyArray);
        } catch (JSONException e) {
            VLog.i("JSONException", "json package Key exception : " + e);
        }

        return jsObjRoot.toString();
    }

    /**
     * Builds a new lenient mapper on every call; use the overload that takes a mapper to reuse
     * one.
     */
    public static <T> T toObject(Class<T> clazz, String json) {
        return toObject(getObjectMapper(), clazz, json);
    }

    public static <T> String toString(T obj){
        return toString(getObjectMapper(), obj);
    }

    public static <T> T toObject(ObjectMapper mapper, Class<T> clazz, String json) {
        try {
            // Any parse failure is swallowed and yields null, which looks the same as parsing a
            // JSON null.
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
        }
        return null;
    }

    public static <T> List<T> toObjectList(ObjectMapper mapper, String json, Class<?> collectionClazz, Class<T>... elementClazzes) {
        // collectionClazz is parametrized with elementClazzes, e.g. ArrayList.class with Foo.class
        // describes ArrayList<Foo>, so Jackson builds typed elements rather than maps.
        JavaType javaType = mapper.getTypeFactory().constructParametrizedType(collectionClazz, List.class, elementClazzes);
        try {
            return mapper.readValue(json, javaType);
        } catch (Exception e) {
            VLog.e("toObjectList", e);
        }
        return null;
    }

    public static <T> String toString(ObjectMapper mapper, T value) {
        try {
            // Returns null when serialization fails.
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
        }
        return null;
    }

    /**
     * 解析下令是否下发成功的json返回数据
     *
     * @param jsonObj
     * @param item    命令要读取的item，如key:power/key:diaplay等
     * @param expect  下令是否成功的值
     * @return
     */
    public static boolean turn2Boolean(JSONObject jsonObj, String item, Object expect) {
        try {
            // opt gives null for a missing item, so the NullPointerException from equals is caught
            // and false is returned. equals also compares boxed types, so a stored Integer 1 does
            // not match an expected Long 1.
            if (jsonObj.opt(item).equals(expect))
                return true;
            else
                return false;
        } catch (Exception e) {
            VLog.i("JSONException", "json itemName turn to boolean exception : " + e);
        }
        return false;
    }

    /**
     * 把int类型根据json的array，转换成string类型
     *
     * @param arrayValue
     * @param arrayKey
     * @param arrayString
     * @return
     */
    public static String turnInt2String(int arrayValue, int[] arrayKey, String[] arrayString) {
        try {
            // arrayKey and arrayString are parallel, and the first index whose key equals
            // arrayValue picks the string. Example: keys {0,1}, strings {"off","on"}, value 1
            // gives "on" and value 5 gives "". A shorter arrayString throws inside the try and
            // also gives "".
            for (int i = 0; i < arrayKey.length; i++) {
                if (arrayValue == arrayKey[i]) {
                    return arrayString[i];
                }
            }
        } catch (Exception e) {
            VLog.i("JSONException", "int value turn to string exception : " + e);
        }
        return "";
    }

    /**
     * 把string根据json的array转换成boolean开关
     *
     * @param mRecMsg
     * @param stringItem
     * @param arrayString
     * @param arrayBoolean
     * @return
     */
    public static boolean turnString2Boolean(JSONObject mRecMsg, String stringItem, String[] arrayString, boolean[] arrayBoolean) {
        boolean res = false;
        try {
            // optString turns a missing item into an empty string, so an absent field matches only
            // an empty entry in arrayString. The first match wins; no match or a shorter
            // arrayBoolean gives false.
            String value = mRecMsg.optString(stringItem);
            for (int i = 0; i < arrayString.length; i++) {
                if (arrayString[i].equals(value)) {
                    res = arrayBoolean[i];
                    break;
                }
            }
        } catch (Exception e) {
            VLog.i("JSONException", "json item string value turn to int exception : " + e);
            res = false;
        }

        return res;
    }

    /**
     * 把string根据json的array转换成int值
     *
     * @param mRecMsg
     * @param stringItem
     * @param arrayString
     * @param arrayInt
     * @return
     */
    public static int turnString2Int(JSONObject mRecMsg, String stringItem, String[] arrayString, int[] arrayInt) {
        int res = 0;
        try {
            // Same lookup as turnString2Boolean but returns the paired int; a result of 0 can mean
            // no match, an error or a mapped 0.
            String value = mRecMsg.optString(stringItem);
            for (int i = 0; i < arrayString.length; i++) {
                if (arrayString[i].equals(value)) {
                    return arrayInt[i];
                }
            }
        } catch (Exception e) {
            VLog.i("JSONException", "json item string value turn to int exception : " + e);
            res = 0;
        }

        return res;
    }

    // 返回value在defaultKeys中的下标，找不到时返回0
    public static int turnVaule2Key(String value, String[] defaultKeys) {
        // Example: "b" in {"a","b"} gives 1; a null value throws NullPointerException because
        // equals is called on it.
        for (int i = 0; i < defaultKeys.length; i++) {
            if (value.equals(defaultKeys[i]))
                return i;
        }
        return 0;
    }

    public static int turnVaule2Key(int intValue, String[] defaultValues) {
        // Matches by decimal text, e.g. 3 matches the entry "3".
        return turnVaule2Key(String.valueOf(intValue), defaultValues);
    }

    /**
     * 把int_params和string_params中的key/value合并成一个json对象，解析失败时返回原对象
     *
     * @param jsonRes
     * @return
     */
    public static JSONObject unpackGeneralRes2Comm(JSONObject jsonRes) {
        JSONObject objParams = new JSONObject();
        try {
            JSONArray arrayIntOptObj = jsonRes.optJSONArray("int_params");
            JSONArray arrayStrOptObj = jsonRes.optJSONArray("string_params");
            JSONObject obj;
            // If either array is absent, optJSONArray gives null and length() throws, so the catch
            // returns the original response unchanged.
            for (int i = 0; i < arrayIntOptObj.length(); i++) {
                obj = arrayIntOptObj.optJSONObject(i);
                // optInt turns a missing or non-numeric value into 0.
                objParams.put(obj.optString("key"), obj.optInt("value"));
            }

            // String entries are merged after int entries, and put overwrites, so a key present in
            // both lists keeps its string value.
            for (int i = 0; i < arrayStrOptObj.length(); i++) {
                obj = arrayStrOptObj.optJSONObject(i);
                objParams.put(obj.optString("key"), obj.optString("value"));
            }

        } catch (Exception e) {
            VLog.i("JSONException", "json turn exception : " + jsonRes.toString());
            return jsonRes;
        }

        return objParams;
    }

}
