package com.beltetix.filecache.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.beltetix.filecache.VCacheBitmap;

/**
 * 显示网络图片的ImageView，图片经VCacheBitmap缓存加载
 * <p>
 * While the image loads, the view shows the picture's average colour when one is given. A load
 * that finishes after another URL was set is dropped.
 */
public class VNetworkImageView extends ImageView {
    private static final String TAG = "VNetworkImageView";

    /** 在多图列表中的位置 */
    public int index;
    private String imageUrl;
    /** 加载完成前及加载失败时显示的图片，0表示不显示 */
    private int defaultImageResId;

    public VNetworkImageView(Context context) {
        super(context);
        VCacheBitmap.getInstance().initDiskCache(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VCacheBitmap.getInstance().initDiskCache(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        VCacheBitmap.getInstance().initDiskCache(context);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    /**
     * @param averageColor 图片主色调，如"0x8a7b6c"或"#8a7b6c"，加载完成前作为底色显示
     */
    public void setImageUrl(String url, String averageColor) {
        imageUrl = url;
        setImageResource(defaultImageResId);
        Integer color = parseColor(averageColor);
        if (color != null) {
            setBackgroundColor(color);
        }
        if (url == null || url.length() == 0) {
            return;
        }
        final String requestUrl = url;
        // The size is left at 0 x 0 so the keys match those that screens keep in the cache.
        VCacheBitmap.getInstance().loadBitmap(url, 0, 0, new VCacheBitmap.OnBitmapLoadListener() {
            @Override
            public void onLoaded(String key, Bitmap bitmap) {
                if (!requestUrl.equals(imageUrl)) {
                    return;
                }
                if (bitmap == null) {
                    Log.w(TAG, "load failed " + requestUrl);
                    return;
                }
                setImageBitmap(bitmap);
            }
        });
    }

    private static Integer parseColor(String color) {
        if (color == null || color.length() == 0) {
            return null;
        }
        try {
            String c = color.trim();
            if (c.startsWith("0x") || c.startsWith("0X")) {
                c = c.substring(2);
            } else if (c.startsWith("#")) {
                c = c.substring(1);
            }
            int rgb = (int) Long.parseLong(c, 16);
            return c.length() > 6 ? rgb : Color.rgb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        } catch (Exception e) {
            return null;
        }
    }
}
