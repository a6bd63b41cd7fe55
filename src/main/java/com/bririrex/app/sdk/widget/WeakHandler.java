package com.bririrex.app.sdk.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner (activity, fragment, view) only weakly, so pending
 * messages do not keep a finished owner alive. Subclasses override handleMessage; after
 * {@link #destroy()} nothing more is delivered.
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> ownerRef;
    private volatile boolean destroyed = false;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        ownerRef = new WeakReference<T>(owner);
    }

    /** The owner, or null once it has been collected or the handler destroyed. */
    public T getOwner() {
        return ownerRef.get();
    }

    /** Drops every pending message and callback and lets go of the owner; later ones are ignored. */
    public void destroy() {
        destroyed = true;
        removeCallbacksAndMessages(null);
        ownerRef.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (destroyed) {
            return;
        }
        super.dispatchMessage(msg);
    }
}
