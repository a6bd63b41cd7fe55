package com.bririrex.app.sdk.framework;

import android.content.Context;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the engine's managers (held by AppLib). AppLib drives the life cycle: every manager is
 * constructed, then {@link #preInit()} runs on all (create DAOs and lists, register with other
 * managers), then {@link #init()} on all (load state), then, later and off the UI thread,
 * {@link #initData()} on all (slow work); {@link #destroy()} tears down.
 * <p>
 * Each manager is also a message hub: observers register for message ids (see GlobalMsgID), with
 * a priority (higher first, default 0; equal priorities in registration order), and
 * {@link #notifyMessage(int, Object)} calls their msgArrival on the sending thread until one
 * returns true.
 */
public abstract class AbsService {
    public static final int DEFAULT_PRIORITY = 0;

    protected String TAG = getClass().getSimpleName();
    protected Context context;

    private final Map<Integer, List<ObserverItem>> observers = new HashMap<Integer, List<ObserverItem>>();

    private static class ObserverItem {
        final IMsgObserver observer;
        final int priority;

        ObserverItem(IMsgObserver observer, int priority) {
            this.observer = observer;
            this.priority = priority;
        }
    }

    public AbsService(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Creates the manager's objects and registers with other managers; runs before any init. */
    public abstract void preInit();

    /** Loads the manager's state; runs after every manager's preInit. */
    public abstract void init();

    /** Slow data work (scans, server queries); runs after every manager's init. */
    public abstract void initData();

    /** Drops every observer. Subclasses release their own resources and call super. */
    public void destroy() {
        synchronized (observers) {
            observers.clear();
        }
    }

    /** Registers the observer for msgId with the default priority. */
    public void register(int msgId, IMsgObserver observer) {
        register(msgId, DEFAULT_PRIORITY, observer);
    }

    /**
     * Registers the observer for msgId; higher priorities get messages first. Registering the same
     * observer again for the id only updates its priority.
     */
    public void register(int msgId, int priority, IMsgObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            List<ObserverItem> list = observers.get(msgId);
            if (list == null) {
                list = new ArrayList<ObserverItem>();
                observers.put(msgId, list);
            }
            for (Iterator<ObserverItem> it = list.iterator(); it.hasNext(); ) {
                if (it.next().observer == observer) {
                    it.remove();
                }
            }
            int idx = 0;
            while (idx < list.size() && list.get(idx).priority >= priority) {
                idx++;
            }
            list.add(idx, new ObserverItem(observer, priority));
        }
    }

    /** Removes the observer from msgId. */
    public void unRegister(int msgId, IMsgObserver observer) {
        synchronized (observers) {
            List<ObserverItem> list = observers.get(msgId);
            if (list == null) {
                return;
            }
            for (Iterator<ObserverItem> it = list.iterator(); it.hasNext(); ) {
                if (it.next().observer == observer) {
                    it.remove();
                }
            }
            if (list.isEmpty()) {
                observers.remove(msgId);
            }
        }
    }

    /** Removes the observer from every message id of this manager. */
    public void unRegister(IMsgObserver observer) {
        synchronized (observers) {
            for (Iterator<Map.Entry<Integer, List<ObserverItem>>> it = observers.entrySet().iterator(); it.hasNext(); ) {
                List<ObserverItem> list = it.next().getValue();
                for (Iterator<ObserverItem> li = list.iterator(); li.hasNext(); ) {
                    if (li.next().observer == observer) {
                        li.remove();
                    }
                }
                if (list.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /** True when the observer is registered for msgId. */
    public boolean isRegistered(int msgId, IMsgObserver observer) {
        synchronized (observers) {
            List<ObserverItem> list = observers.get(msgId);
            if (list != null) {
                for (ObserverItem item : list) {
                    if (item.observer == observer) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delivers the message to the observers of msgId on this thread, highest priority first,
     * until one returns true. Returns true when an observer consumed it.
     */
    public boolean notifyMessage(int msgId, Object obj) {
        List<ObserverItem> snapshot;
        synchronized (observers) {
            List<ObserverItem> list = observers.get(msgId);
            if (list == null || list.isEmpty()) {
                return false;
            }
            snapshot = new ArrayList<ObserverItem>(list);
        }
        for (ObserverItem item : snapshot) {
            try {
                if (item.observer.msgArrival(msgId, obj)) {
                    return true;
                }
            } catch (Exception e) {
                VLog.e(TAG, "observer " + item.observer + " failed on msg " + msgId, e);
            }
        }
        return false;
    }

    /**
     * Like {@link #notifyMessage(int, Object)}; with isAsync the delivery runs on the shared
     * thread pool and this returns false at once.
     */
    public boolean notifyMessage(final int msgId, final Object obj, boolean isAsync) {
        if (!isAsync) {
            return notifyMessage(msgId, obj);
        }
        VThreadPool.start(new VRunnable(TAG + "_notify_" + msgId) {
            @Override
            public void vrun() {
                notifyMessage(msgId, obj);
            }
        });
        return false;
    }
}
