/*
 * Delivers a one-time callback the next time a given activity resumes. Callers register one
 * callback per activity, and a later subscribe for the same activity replaces the earlier one. The
 * singleton's constructor registers activity lifecycle callbacks on the application. On each
 * resume, the matching callback is invoked with null and its entry is removed. On destroy, any
 * pending entry is dropped without being called. Every read and write of the map is synchronized
 * on the map itself.
 */
package com.bririrex.app.ui.common;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.VCallBack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InternetSwitchPublisher {
    /**
     * Keys are compared by identity in publish and unsubscribe, and each entry is removed once it
     * fires or its activity is destroyed.
     */
    private final HashMap<Activity, VCallBack> subscriptionMap = new HashMap<>();

    public static InternetSwitchPublisher getInstance() {
        // The holder class is initialised on the first call, so the lifecycle registration happens
        // then and needs VApplication.getApplication() to be available by that point.
        return Holder.instance;
    }

    private static final class Holder {
        private static final InternetSwitchPublisher instance = new InternetSwitchPublisher();
    }

    private void publish(Activity activity) {
        synchronized (subscriptionMap) {
            Iterator<Map.Entry<Activity, VCallBack>> iterator = subscriptionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Activity, VCallBack> next = iterator.next();
                // Identity comparison, so only the exact activity instance that subscribed is
                // matched.
                if (next.getKey() == activity) {
                    VCallBack callBack = next.getValue();
                    if (callBack != null) {
                        // The callback runs while the map lock is held, so any subscribe from
                        // inside it on another thread waits until it returns.
                        callBack.callBack(null);
                    }
                    // Removing the entry after the call makes the callback fire only once; a later
                    // resume of the same activity finds nothing unless it subscribes again.
                    iterator.remove();
                }
            }
        }
    }

    public void subscribe(Activity id, VCallBack subscription) {
        synchronized (subscriptionMap) {
            subscriptionMap.put(id, subscription);
        }
    }

    public void unsubscribe(Activity activity) {
        synchronized (subscriptionMap) {
            Iterator<Map.Entry<Activity, VCallBack>> iterator = subscriptionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Activity, VCallBack> next = iterator.next();
                if (next.getKey() == activity) {
                    iterator.remove();
                }
            }
        }
    }

    private InternetSwitchPublisher() {
        AbsActivityLifecycleCallback callback = new AbsActivityLifecycleCallback() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                unsubscribe(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                super.onActivityResumed(activity);
                publish(activity);
            }
        };
        // The callback object is registered once, when the singleton is constructed, and stays
        // registered for the life of the application.
        VApplication.getApplication().registerActivityLifecycleCallbacks(callback);
    }
}
