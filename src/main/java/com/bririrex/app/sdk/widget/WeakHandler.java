package com.bririrex.app.sdk.widget;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner (activity, fragment, view) only weakly, so pending
 * messages do not keep a finished owner alive. Subclasses override handleMessage. Screens call
 * {@link #destroy()} on pause as well as on destroy, and post to it again on resume.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> ownerRef;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        ownerRef = new WeakReference<T>(owner);
    }

    /** The owner, or null once it has been collected. */
    public T getOwner() {
        return ownerRef.get();
    }

    /** Drops every pending message and callback; later ones are delivered as usual. */
    public void destroy() {
        removeCallbacksAndMessages(null);
    }
}
