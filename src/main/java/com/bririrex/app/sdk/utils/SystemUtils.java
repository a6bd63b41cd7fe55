package com.bririrex.app.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.service.StorageService;

import java.util.List;
import java.util.Locale;

/**
 * System and UI helpers.
 */
public class SystemUtils {
    private static final String TAG = "SystemUtils";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Runs the AsyncTask on the shared AsyncTask pool (not the serial default executor). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void asyncTaskExec(AsyncTask task) {
        // null params: doInBackground gets no argument array, which fits every Params type.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

    /** MIME type of the file name from its extension, "application/octet-stream" if unknown. */
    public static String getContentType(String fileName) {
        String ext = FileUtils.getFileExtension(fileName).toLowerCase(Locale.US);
        String type = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "application/octet-stream" : type;
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** True when the screen is off (the device is not interactive). */
    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isInteractive();
    }

    /** True for large and extra-large screens. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Removes every child of the group, and the children of nested groups first. */
    public static void removeAllChilds(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup && !(child instanceof android.widget.AdapterView)) {
                removeAllChilds((ViewGroup) child);
            }
        }
        group.removeAllViews();
    }

    /** A size in bytes as "12.3KB", "4.5MB" or "1.2GB". */
    public static String storageSize2Kb(long size) {
        if (size < 0) {
            size = 0;
        }
        if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024f * 1024f));
        }
        return String.format(Locale.US, "%.1fGB", size / (1024f * 1024f * 1024f));
    }

    /** The list's own item for fragId (the list may have been reloaded since frag was bound). */
    private static Resfrag findFrag(long fragId, Resfrag frag, List<Resfrag> fragList) {
        if (fragList != null) {
            for (Resfrag f : fragList) {
                if (f != null && f.id == fragId) {
                    return f;
                }
            }
        }
        return frag;
    }

    /**
     * Sends a like (isFav) or unlike of the story to the server; when it is accepted, the item's
     * state and count change and the list is redrawn on the main thread (the row at position,
     * whose views holder keeps, shows the new state when it is rebound).
     */
    public static void updateFavFrag(final int position, final long fragId, final boolean isFav, final String comment,
                                     final Resfrag frag, final List<Resfrag> fragList, final BaseAdapter adapter,
                                     final Object holder) {
        VThreadPool.start(new VRunnable("updateFavFrag_" + fragId) {
            @Override
            public void vrun() {
                boolean ok;
                try {
                    StorageService storage = AppLib.getInstance().userMgr.storageMgr;
                    ok = storage.favFrag(fragId, isFav, comment);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    ok = false;
                }
                if (!ok) {
                    VLog.w(TAG, "fav frag " + fragId + " to " + isFav + " failed");
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Resfrag f = findFrag(fragId, frag, fragList);
                        if (f == null || f.favByMe == isFav) {
                            return;
                        }
                        f.favByMe = isFav;
                        f.favCount = Math.max(isFav ? 1 : 0, f.favCount + (isFav ? 1 : -1));
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a collect (isEnshrine) or un-collect of the story to the server; when it is accepted,
     * the item's state and count change and the row is redrawn on the view's thread, and the
     * other story lists are told through the account service (655618 collected, 655619
     * un-collected, with the story id).
     */
    public static void updateEnshrineFrag(final int position, final long fragId, final boolean isEnshrine,
                                          final Resfrag frag, final List<Resfrag> fragList, final BaseAdapter adapter,
                                          final Object holder, final View view) {
        VThreadPool.start(new VRunnable("updateEnshrineFrag_" + fragId) {
            @Override
            public void vrun() {
                boolean ok;
                try {
                    StorageService storage = AppLib.getInstance().userMgr.storageMgr;
                    ok = storage.enshrineFrag(fragId, isEnshrine);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                    ok = false;
                }
                if (!ok) {
                    VLog.w(TAG, "enshrine frag " + fragId + " to " + isEnshrine + " failed");
                    return;
                }
                Runnable update = new Runnable() {
                    @Override
                    public void run() {
                        Resfrag f = findFrag(fragId, frag, fragList);
                        if (f != null && f.enshrineByMe != isEnshrine) {
                            f.enshrineByMe = isEnshrine;
                            f.enshrineCount = Math.max(isEnshrine ? 1 : 0, f.enshrineCount + (isEnshrine ? 1 : -1));
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        AppLib.getInstance().userMgr.notifyMessage(isEnshrine ? 655618 : 655619, Long.valueOf(fragId));
                    }
                };
                if (view != null) {
                    view.post(update);
                } else {
                    mainHandler.post(update);
                }
            }
        });
    }
}
