/*
 * Converts sizes between dp, sp and px using the display metrics of a given Context. It also reads
 * screen and navigation-bar sizes, sets window and system-UI flags for fullscreen and
 * keep-screen-on, and draws film-frame thumbnails onto new bitmaps. Soft-key detection and the
 * virtual bar height are probed once and cached in static fields, and getVirtualBarHeight asks
 * hasSoftKey before it measures. keepFullScreen is the only caller of the private hideSystemUI and
 * showSystemUI helpers. The seven-argument makeBitmapFromFilmView builds on the six-argument one
 * and then crops its result.
 */
package com.bririrex.app.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VLog;

import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.Util;

import java.lang.reflect.Method;

public class DisplayUtils {
    /**
     * Set only when the system-property probe in hasSoftKey succeeds; while it is false, each call
     * runs the probes again.
     */
    static boolean softKeyChecked = false;
    /**
     * Cached answer of hasSoftKey; it starts false and keeps its old value when neither the
     * resource nor the property decides.
     */
    static boolean softKeyPresent = false;

    /**
     * Set after the first successful measurement in getVirtualBarHeight; from then on the stored
     * size is returned for either orientation.
     */
    static boolean virtualBarSizeKnown = false;
    static int virtualBarSize = 0;

    /**
     * Reads a dimension resource as whole pixels and converts it back to sp with the font-scaled
     * density, so the result follows the user's text-size setting.
     */
    public static int dimenSp2sp(Context context, int dimenId) {
        int dimen = context.getResources().getDimensionPixelSize(dimenId);
        return px2sp(context, dimen);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds non-negative results to the nearest integer; e.g. 3dp
        // at density 1.5 gives 4.5 + 0.5 → 5, where plain truncation would give 4.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Each branch sets one flag of the fullscreen pair and clears the other, so after a call the
     * window holds only one of them.
     */
    public static void disableTitleBar(Activity activity, boolean disable) {
        if (disable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 将dp值转换为px值，保证尺寸大小不变
     */
    public static int dp2px(Context context, int dpValue) {
        // applyDimension returns a float that is truncated here, so 3dp at density 1.5 yields 4,
        // unlike dip2px which yields 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    @SuppressLint("NewApi")
    public static DisplayMetrics getDisplaySize(Context context) {
        DisplayMetrics dm;

        dm = new DisplayMetrics();
        // From API 17 only widthPixels and heightPixels are filled, from getRealSize, which
        // includes system bars; every other field of the new object stays at its default. Older
        // versions return the Resources' own metrics object.
        if (Util.isJelly_Bean_Mr1OrLater()) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            dm.widthPixels = size.x;
            dm.heightPixels = size.y;
        } else
            dm = context.getResources().getDisplayMetrics();

        return dm;
    }

    /**
     * Returns 0 without measuring when hasSoftKey reports no soft keys. Otherwise the real size,
     * read through getRealMetrics by reflection, is compared with the usable size. If reflection
     * throws, 0 is returned and nothing is cached.
     */
    public static int getVirtualBarHeight(Context context, boolean isLand) {
        int vh = 0;
        if (!hasSoftKey()) return vh;
        if (virtualBarSizeKnown) return virtualBarSize;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        try {
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, realDisplayMetrics);

            int realWidth = realDisplayMetrics.widthPixels;
            int realHeight = realDisplayMetrics.heightPixels;

            // In landscape the bar is the width difference, in portrait the height difference;
            // e.g. a real height of 1920 and a usable height of 1794 give 126.
            if (isLand) {
                vh = realWidth - windowManager.getDefaultDisplay().getWidth();
            } else {
                vh = realHeight - windowManager.getDefaultDisplay().getHeight();
            }
            virtualBarSize = vh;
            virtualBarSizeKnown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vh;
    }

    /**
     * Because isPhone returns true, the condition never holds and the result is false on every API
     * level.
     */
    public static boolean hasCombBar() {
        boolean ret = false;
        if (!isPhone() && Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 16) ret = true;

        return ret;
    }

    @SuppressLint("NewApi")
    public static boolean hasSoftKey() {
        if (softKeyChecked) return softKeyPresent;
        
        //机型工程标配，先从系统资源取config_showNavigationBar
        Resources resources = VApplication.getApplication().getResources();
        // The framework's config_showNavigationBar flag is the first source; if the identifier is
        // not found, softKeyPresent keeps its earlier value.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        //从系统资源判断机型是否有软件按键
        if(id>0) {   
            softKeyPresent = resources.getBoolean(id);
        }
        //再从系统属性qemu.hw.mainkeys去判断
        try {
            Class serviceManager = Class.forName("android.os.SystemProperties");
            Method md = serviceManager.getMethod("get", String.class);
            String result = (String) (md.invoke(serviceManager, "qemu.hw.mainkeys"));
            if ("1".equals(result)) {
                softKeyPresent = false;
            } else if ("0".equals(result)) {
                softKeyPresent = true;
            }
            softKeyChecked = true;
        } catch (Exception e) {
            VLog.e("displayutils.hasSoftKey error :", e);
            // Fallback from ICS on: a device without a permanent menu key is taken to have soft
            // keys. softKeyChecked stays false, so the next call probes again.
            if (LibVlcUtil.isICSOrLater()) {
                softKeyPresent = !ViewConfiguration.get(VApplication.getApplication()).hasPermanentMenuKey();
            }
        }

        return softKeyPresent;
    }

    @SuppressLint("NewApi")
    private static void hideSystemUI(View view) {
        final int flags;
        // IMMERSIVE_STICKY with the hide flags removes both bars, while the LAYOUT_* flags lay the
        // content out as if the bars were already gone, so it does not shift when they reappear on
        // a swipe.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        view.setSystemUiVisibility(flags);
    }

    public static boolean isLandscapeScreen(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPhone() {
    	return true;
    }

    @SuppressLint("NewApi")
    public static void keepFullScreen(Activity activity, View view, boolean isFullScreen) {
        // Passes false for isHideNavigationtoolsBar, which fails the guard in the four-argument
        // overload, so this form leaves the system UI unchanged.
        keepFullScreen(activity, view, isFullScreen, false);
    }

    @SuppressLint("NewApi")
    public static void keepFullScreen(Activity activity, View view, boolean isFullScreen, boolean isHideNavigationtoolsBar) {
        // Every condition, including the caller's opt-in flag, must hold before any system-UI
        // flags are changed; otherwise the call does nothing.
        if (Util.isHoneycombOrLater() && Util.hasNavBar() && !hasCombBar() && Util.isJellyBeanOrLater() && isHideNavigationtoolsBar) {
            if (isFullScreen)
                hideSystemUI(view);
            else
                showSystemUI(view);
        }
    }

    public static void keepScreenOn(Activity activity, boolean isOn) {
        // The mask limits the change to FLAG_KEEP_SCREEN_ON, so passing 0 clears only that bit and
        // leaves the other window flags as they were.
        activity.getWindow().setFlags(isOn ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static Bitmap makeBitmapFromFilmView(Context ctx, View baseMessage, Bitmap image, int widthPixels, int heightPixels, boolean drawBlackRect) {
        float border_scale = 1.0f;
        // The upscale factor comes from widthPixels: 4 for 213–319, 3 for 320–479, 2 for 480–639,
        // and 1 otherwise; e.g. a 160x90 frame with widthPixels 360 becomes 480x270.
        if (widthPixels >= 213 && widthPixels < 320)
            border_scale = 4.0f;
        else if (widthPixels >= 320 && widthPixels < 480)
            border_scale = 3.0f;
        else if (widthPixels >= 480 && widthPixels < 640)
            border_scale = 2.0f;

        int decodedWidth = (int) (image.getWidth() * border_scale);
        int decodedHeight = (int) (image.getHeight() * border_scale);

        Bitmap decodedBitmap = Bitmap.createBitmap(decodedWidth, decodedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(decodedBitmap);

        canvas.drawBitmap(image, null, new Rect(0, 0, decodedWidth, decodedHeight), null);

        int blackRectHeight = 0;
        if (drawBlackRect) {
            Paint linePaint = new Paint();
            linePaint.setColor(Color.BLACK);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Style.FILL);
            // The border dimension is scaled from screen pixels to bitmap pixels by decodedHeight
            // / heightPixels; e.g. 12 px on a 1080 px screen with a 270 px bitmap gives
            // 12*270/1080 = 3. A heightPixels of 0 throws ArithmeticException.
            blackRectHeight = (decodedHeight * ctx.getResources().getDimensionPixelOffset(R.dimen.img_film_border)) / heightPixels;
            canvas.translate(0, 0);
            canvas.drawRect(0, 0, decodedWidth, blackRectHeight, linePaint);
            canvas.drawRect(0, decodedHeight - blackRectHeight, decodedWidth, decodedHeight, linePaint);
        }

        if (baseMessage != null) {
            // The overlay view is scaled to the bitmap's width, centered horizontally, and placed
            // so its bottom sits 5 px above the lower black band. It must already be laid out,
            // since a width of 0 makes the scale infinite.
            float m_scale = (decodedWidth * 1.0f) / baseMessage.getWidth();
            int blackSeparatorHeight = 5;
            int messageOffsetY = decodedHeight - (int) (baseMessage.getHeight() * m_scale) - blackRectHeight;
            canvas.translate((decodedWidth - baseMessage.getWidth() * m_scale) / 2, messageOffsetY - blackSeparatorHeight);
            canvas.scale(m_scale, m_scale);
            baseMessage.draw(canvas);
        }

        return decodedBitmap;
    }

    public static Bitmap makeBitmapFromFilmView(Context ctx, View baseMessage, Bitmap image, int widthPixels, int heightPixels,
            boolean drawBlackRect, RectF rect) {
        Bitmap bmp = makeBitmapFromFilmView(ctx, baseMessage, image, widthPixels, heightPixels, drawBlackRect);
        if (rect != null) {
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            // rect holds fractions of the bitmap size. drawBitmap reads the area dst from bmp and
            // writes it into src, which covers the whole new bitmap; e.g. rect (0.25, 0, 0.75, 1)
            // on a 480x270 bitmap copies x 120..360 into a 240x270 bitmap. A zero-width or
            // zero-height rect makes createBitmap throw.
            Rect src = new Rect(0, 0, (int) (rect.width() * bmpWidth), (int) (rect.height() * bmpHeight));
            Rect dst = new Rect((int) (rect.left * bmpWidth), (int) (rect.top * bmpHeight), (int) (rect.right * bmpWidth),
                    (int) (rect.bottom * bmpHeight));
            Bitmap rectBmp = Bitmap.createBitmap(src.right, src.bottom, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rectBmp);
            canvas.drawBitmap(bmp, dst, src, null);

            return rectBmp;
        }
        return bmp;
    }

    /** 像素（px）转成 dip（dp）,方法和代码格式跟上面一致 */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding; 5 px at density 1.5 gives 3.33 + 0.5 → 3.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 像素（px）转sp（按照文字大小） 效果跟上面一致
     */
    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font scale, so the result differs from px2dip whenever
        // the text size is not the default.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    @SuppressLint("NewApi")
    private static void showSystemUI(View view) {
        final int flags;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        view.setSystemUiVisibility(flags);
    }

    /** 将sp值转换为px值，保证文字大小不变 */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // e.g. 14sp with scaledDensity 3.3 gives 46.2 + 0.5 → 46.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static String turnTwoHalfString(TextView textView, String str) {
        if (null == textView || null == str) return "";

        // The view's current width is used, so before layout it is 0 and any non-empty string
        // counts as too wide. A string longer than two characters is split at length/2, e.g.
        // "abcde" becomes "ab\ncde"; shorter strings are returned unchanged.
        if (textView.getWidth() < (int) Math.ceil(textView.getPaint().measureText(str))) {
            int length = str.length();
            if (length > 2) {
                int start = 0, end = length / 2;
                str = str.substring(start, end) + "\n" + str.substring(end);
            }
        }

        return str;
    }

}
