package com.bririrex.app.sdk.utils.bean;

import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background load for one list row. {@link #start(Object)} first calls {@link #h(Object)} on the
 * calling thread (for state that is known at once), then loads in the background
 * ({@link #loadInBackground(Object)}, which by default calls {@link #f(Object)}) and shows the
 * result on the main thread ({@link #showResult(Object)}, which by default calls
 * {@link #g(Object)}). When the row is bound again before a load ends, the older result is
 * dropped, so a recycled row never shows another item's result. Results of a group destroyed with
 * {@link #destroyTaskGroup(String)} are dropped too.
 */
public class VItemTask<P, R> {
    private static final String TAG = "VItemTask";
    private static final AtomicInteger groupCount = new AtomicInteger();
    private static final Set<String> destroyedGroups = new HashSet<String>();
    private static Handler mainHandler;

    private final String groupName;
    private final AtomicInteger sequence = new AtomicInteger();

    public VItemTask(String groupName) {
        this.groupName = groupName;
    }

    /** A new unique group name. */
    public static String obtainGroupName() {
        return "VItemTaskGroup_" + groupCount.incrementAndGet();
    }

    /** Drops the results of every task of this group that has not yet shown them. */
    public static void destroyTaskGroup(String groupName) {
        if (groupName == null) {
            return;
        }
        synchronized (destroyedGroups) {
            destroyedGroups.add(groupName);
        }
    }

    private static boolean isDestroyed(String groupName) {
        if (groupName == null) {
            return false;
        }
        synchronized (destroyedGroups) {
            return destroyedGroups.contains(groupName);
        }
    }

    public String getGroupName() {
        return groupName;
    }

    /** Loads for param and shows the result unless the task is started again meanwhile. */
    public void start(final P param) {
        final int seq = sequence.incrementAndGet();
        try {
            h(param);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        if (isDestroyed(groupName)) {
            return;
        }
        VThreadPool.start(new VRunnable("VItemTask_" + groupName) {
            @Override
            public void vrun() {
                if (seq != sequence.get() || isDestroyed(groupName)) {
                    return;
                }
                R result = null;
                try {
                    result = loadInBackground(param);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                final R r = result;
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (seq != sequence.get() || isDestroyed(groupName)) {
                            return;
                        }
                        showResult(r);
                    }
                });
            }
        });
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Background step; by default {@link #f(Object)}. */
    protected R loadInBackground(P param) {
        return f(param);
    }

    /** Main-thread step; by default {@link #g(Object)}. */
    protected void showResult(R result) {
        g(result);
    }

    /** Background step for subclasses that use the short names; loads nothing by default. */
    protected R f(P param) {
        return null;
    }

    /** Main-thread step for subclasses that use the short names; shows nothing by default. */
    protected void g(R result) {
    }

    /** Runs on the calling thread when the task starts; nothing by default. */
    protected void h(P param) {
    }
}
