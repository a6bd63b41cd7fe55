package com.bririrex.app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.ui.activity.SplashActivity;
import com.fennera.peksunny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not one of the tests `mvn -B test` runs): the app started as Android
 * starts it - the manifest's application (Robolectric creates it), then the launcher activity, then
 * each activity that the screen in front starts in turn - pointed at the stand-ins by the settings
 * given with -D. It prints each activity reached with the texts it shows and saves a picture of the
 * last screen (-Dapp.start.png, default target/app-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        for (String key : new String[] {"camera.addr", "camera.rtsp.port", "standin.server.url", "standin.store.url"}) {
            System.out.println("setting " + key + " = " + System.getProperty(key));
        }
        Activity last = launch(300000, true).get();
        File png = new File(System.getProperty("app.start.png", "target/app-start.png"));
        savePicture(last, png);
        System.out.println("picture of " + last.getClass().getSimpleName() + ": " + png.getAbsolutePath());
    }

    /**
     * Starts the launcher activity and then each activity that the one in front starts; an
     * activity that finishes gives the front back to the one below. The user agrees to a dialog
     * that stands in the way (the privacy terms) and taps through the one-time guide. Ends when the
     * app has started: the splash has routed on and finished, the thread it starts the engine on
     * (initInner, initDelay) has ended, and the screen in front started nothing, shows no guide and
     * has run what it posts on resume (the main screen's deferred work); or when every screen has
     * finished. Returns the controller of the screen in front; fails after millis.
     */
    public static ActivityController<? extends Activity> launch(long millis, boolean print) throws Exception {
        long t0 = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        // The phone's storage, where the album lives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsolutePath(),
                2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
        List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
        List<Dialog> answered = new ArrayList<Dialog>();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = t0 + millis;
        long tick = t0;
        // The main looper's time by which what the screen in front posts as it comes in front has
        // run (the main screen's deferred resume work comes 200 ms after).
        long settled = 0;
        while (true) {
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (System.currentTimeMillis() > end) {
                report(print, t0, top.get(), "in front");
                throw new AssertionError("the app had not started after " + millis / 1000 + " s: "
                        + top.get().getClass().getSimpleName() + " in front");
            }
            if (intent != null) {
                // The screen in front started another: it comes in front, the old one stops.
                if (top != null) {
                    report(print, t0, top.get(), "leaves");
                    top.pause();
                }
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
                if (top != null) {
                    top.stop();
                    if (top.get().isFinishing()) {
                        top.destroy();
                        stack.remove(top);
                    }
                }
                stack.add(next);
                intent = null;
                settled = SystemClock.uptimeMillis() + 1000;
                continue;
            }
            if (top.get().isFinishing()) {
                // It finished on its own: the one below comes back.
                report(print, t0, top.get(), "finishes");
                top.pause().stop().destroy();
                stack.remove(top);
                if (stack.isEmpty()) {
                    return top;
                }
                stack.get(stack.size() - 1).restart().resume();
                settled = SystemClock.uptimeMillis() + 1000;
                continue;
            }
            // The main looper's clock goes on with the real one (posted delays, animations).
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - tick, TimeUnit.MILLISECONDS);
            tick = now;
            Dialog dlg = ShadowDialog.getLatestDialog();
            if (dlg != null && dlg.isShowing() && !answered.contains(dlg)) {
                answered.add(dlg);
                View agree = dlg.findViewById(R.id.confirm_btn);
                if (print) {
                    System.out.println("  dialog: " + texts(dlg.getWindow().getDecorView()));
                }
                if (agree != null) {
                    agree.performClick();
                }
            }
            intent = Shadows.shadowOf(top.get()).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
            if (intent == null) {
                View guideNext = top.get().findViewById(R.id.guide_next);
                if (guideNext != null && guideNext.isShown()) {
                    report(print, t0, top.get(), "next page");
                    guideNext.performClick();
                } else if (SystemClock.uptimeMillis() >= settled && started(stack)) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        report(print, t0, top.get(), "in front");
        return top;
    }

    /**
     * The app has started: the splash is gone (it finishes once it has started the next screen),
     * the engine counts as started, and no thread that the splash started for it still runs.
     */
    private static boolean started(List<ActivityController<? extends Activity>> stack) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() instanceof SplashActivity) {
                return false;
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == SplashActivity.class) {
                return false;
            }
        }
        return VApplication.getApplication().isInited;
    }

    private static void report(boolean print, long t0, Activity a, String what) {
        if (print) {
            System.out.println(String.format("%5.1fs %s (%s)", (System.currentTimeMillis() - t0) / 1000.0,
                    a.getClass().getName(), what));
            System.out.println("       shows: " + texts(a.getWindow().getDecorView()));
        }
    }

    /** The texts that the text views under the view show on the screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return out;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    /** Where the view is on the screen. */
    public static Rect onScreen(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        return r;
    }

    /** Draws the activity's window (its decor view) into a bitmap and saves it as a PNG file. */
    public static void savePicture(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
