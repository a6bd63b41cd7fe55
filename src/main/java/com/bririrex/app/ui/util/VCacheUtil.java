/*
 * Holds the app's shared caches: the disk-backed bitmap cache from VCacheBitmap and an ObjectCache
 * of named object lists. init must run before either static field is used. ObjectCache keeps each
 * list in memory and mirrors it to a JSON file in the cache directory. It reads the file back when
 * the memory copy is missing, such as after a restart.
 */
package com.bririrex.app.ui.util;

import com.beltetix.filecache.VCacheBitmap;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 界面缓存入口：图片缓存与对象列表缓存，启动时init一次
 */
public class VCacheUtil {
    public static VCacheBitmap cacheBitmap;
    public static ObjectCache cacheObject;

    public static synchronized void init() {
        cacheBitmap = VCacheBitmap.getInstance();
        // This runs on every init call, while the object cache below is created only once.
        cacheBitmap.initDiskCache(VApplication.getContext());
        if (cacheObject == null) {
            cacheObject = new ObjectCache();
        }
    }

    /**
     * 按名字缓存对象列表：内存中一份，另以JSON存于缓存目录，下次启动时读回；读出的是副本
     */
    public static class ObjectCache {
        /**
         * In-memory copies, keyed by name. The lock on each public method guards both this map and
         * the matching files.
         */
        private final Map<String, List<Object>> lists = new HashMap<String, List<Object>>();
        private final File dir = new File(VApplication.getContext().getCacheDir(), "obj_cache");
        private final ObjectMapper mapper = JsonUtils.getObjectMapper();

        public void putSerialObjList(String name, List<?> list) {
            putSerialObjList(name, list, Integer.MAX_VALUE);
        }

        /** 只保存前maxCount个 */
        public synchronized void putSerialObjList(String name, List<?> list, int maxCount) {
            // Stores a copy of at most maxCount leading items, so later changes to the caller's
            // list are not cached. For example, 30 items with maxCount 20 keeps items 0 to 19.
            List<Object> copy = new ArrayList<Object>(list.subList(0, Math.min(maxCount, list.size())));
            lists.put(name, copy);
            try {
                dir.mkdirs();
                // The name is used as the file name, so it must be a valid file name. A failed
                // write is only logged, and the memory copy stays.
                mapper.writeValue(new File(dir, name), copy);
            } catch (Exception e) {
                VLog.e("VCacheUtil", e);
            }
        }

        /** 没有缓存时返回null */
        @SuppressWarnings("unchecked")
        public synchronized <T> List<T> getSerialObjList(String name, Class<T> cls) {
            List<Object> list = lists.get(name);
            File file = new File(dir, name);
            // The file is read only when memory has no list. The list read back is typed as cls
            // items and kept in memory for later calls. A failed read is logged and the method
            // returns null.
            if (list == null && file.exists()) {
                try {
                    list = mapper.readValue(file, mapper.getTypeFactory().constructCollectionType(ArrayList.class, cls));
                    lists.put(name, list);
                } catch (Exception e) {
                    VLog.e("VCacheUtil", e);
                }
            }
            if (list == null) {
                return null;
            }
            List<T> copy = new ArrayList<T>();
            for (Object obj : list) {
                // Items of another type are dropped from the result. This can happen when the same
                // name was read earlier with a different class.
                if (cls.isInstance(obj)) {
                    copy.add((T) obj);
                }
            }
            return copy;
        }

        /**
         * 清除名字以prefix开头的缓存，名字为prefix加keepKeys中某项的保留
         */
        public synchronized void clearCache(String prefix, List<String> keepKeys) {
            Iterator<String> it = lists.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                // For example, prefix "dev_" with keepKeys ["a"] removes "dev_b" but keeps "dev_a"
                // and "other". keepKeys must not be null.
                if (name.startsWith(prefix) && !keepKeys.contains(name.substring(prefix.length()))) {
                    it.remove();
                }
            }
            String[] names = dir.list();
            // dir.list() returns null when the folder does not exist, and then nothing on disk is
            // deleted.
            for (String name : names == null ? new String[0] : names) {
                if (name.startsWith(prefix) && !keepKeys.contains(name.substring(prefix.length()))) {
                    new File(dir, name).delete();
                }
            }
        }
    }
}
