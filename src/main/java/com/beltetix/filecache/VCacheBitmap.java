package com.beltetix.filecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片缓存：内存LRU缓存加磁盘缓存，未命中时从网络下载
 * <p>
 * Keys are "#W{width}#H{height}" followed by the URL, the form screens use to build the keys they
 * keep with setBitmapMemCahceKeepListKeys. Callbacks are delivered on the main thread.
 */
public class VCacheBitmap {
    private static final String TAG = "VCacheBitmap";
    private static VCacheBitmap instance;

    private final LruCache<String, Bitmap> memCache;
    /** 释放缓存时保留的key */
    private final Set<String> keepKeys = new HashSet<String>();
    private final ExecutorService loader = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private File diskDir;

    /** 图片加载回调 */
    public interface OnBitmapLoadListener {
        /** bitmap为null表示加载失败 */
        void onLoaded(String key, Bitmap bitmap);
    }

    private VCacheBitmap() {
        // An eighth of the heap, counted in KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized VCacheBitmap getInstance() {
        if (instance == null) {
            instance = new VCacheBitmap();
        }
        return instance;
    }

    /**
     * 设置磁盘缓存目录为应用缓存目录下的imgcache，只在第一次调用时生效
     */
    public synchronized void initDiskCache(Context context) {
        if (diskDir == null && context != null) {
            diskDir = new File(context.getCacheDir(), "imgcache");
            diskDir.mkdirs();
        }
    }

    public static String getCacheKey(String url, int width, int height) {
        return "#W" + width + "#H" + height + url;
    }

    public Bitmap getFromMem(String key) {
        return memCache.get(key);
    }

    public void putToMem(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memCache.put(key, bitmap);
        }
    }

    /**
     * 异步加载图片：内存、磁盘、网络依次查找。width/height为0时不缩放
     */
    public void loadBitmap(final String url, final int width, final int height, final OnBitmapLoadListener listener) {
        final String key = getCacheKey(url, width, height);
        Bitmap mem = memCache.get(key);
        if (mem != null) {
            if (listener != null) {
                listener.onLoaded(key, mem);
            }
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadSync(url, width, height);
                putToMem(key, bitmap);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(key, bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * 同步加载：磁盘缓存或网络，失败返回null
     */
    public Bitmap loadSync(String url, int width, int height) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            File file = diskFile(url);
            if (file == null || !file.exists()) {
                File target = file != null ? file : File.createTempFile("vcache", ".img");
                if (!download(url, target)) {
                    return null;
                }
                file = target;
            }
            Bitmap bitmap = decode(file.getAbsolutePath(), width, height);
            // A temporary file is not a cache entry.
            if (diskDir == null) {
                file.delete();
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "loadSync " + url, e);
            return null;
        }
    }

    /**
     * 清空内存缓存，只保留setBitmapMemCahceKeepListKeys设置的key
     */
    public void releaseImgCache() {
        Map<String, Bitmap> snapshot = memCache.snapshot();
        Set<String> keep;
        synchronized (keepKeys) {
            keep = new HashSet<String>(keepKeys);
        }
        for (String key : snapshot.keySet()) {
            if (!keep.contains(key)) {
                memCache.remove(key);
            }
        }
        Log.v(TAG, "releaseImgCache kept " + memCache.size() + "KB");
    }

    /**
     * 设置释放缓存时需要保留的key（如当前列表显示的图片）
     */
    public void setBitmapMemCahceKeepListKeys(List<String> keys) {
        synchronized (keepKeys) {
            keepKeys.clear();
            if (keys != null) {
                keepKeys.addAll(new ArrayList<String>(keys));
            }
        }
    }

    private File diskFile(String url) {
        File dir = diskDir;
        if (dir == null) {
            return null;
        }
        return new File(dir, md5(url));
    }

    private static boolean download(String url, File target) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != 200) {
                Log.w(TAG, "download " + url + " rsp " + conn.getResponseCode());
                return false;
            }
            File tmp = File.createTempFile("vcache", ".part", target.getParentFile());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return tmp.renameTo(target);
        } catch (Exception e) {
            Log.e(TAG, "download " + url, e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, opts);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }
}
