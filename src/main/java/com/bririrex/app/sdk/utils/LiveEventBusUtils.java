package com.bririrex.app.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * A small event bus on LiveData: {@link #postEvent} sends a value under a key from any thread,
 * {@link #observe} delivers the events posted after it on the main thread while the owner is
 * active (an event posted while the owner is stopped arrives when it starts again). Observers are
 * removed when the owner is destroyed.
 */
public class LiveEventBusUtils {
    private static final Map<String, MutableLiveData<Event>> buses = new HashMap<String, MutableLiveData<Event>>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static long eventCount = 0;

    /** One posted value with its order number. */
    private static class Event {
        final long seq;
        final Object value;

        Event(long seq, Object value) {
            this.seq = seq;
            this.value = value;
        }
    }

    private static synchronized MutableLiveData<Event> getBus(String key) {
        MutableLiveData<Event> bus = buses.get(key);
        if (bus == null) {
            bus = new MutableLiveData<Event>();
            buses.put(key, bus);
        }
        return bus;
    }

    /** Sends value under key; type names the value's class for the observers. */
    public static <T> void postEvent(String key, Class<T> type, T value) {
        final MutableLiveData<Event> bus = getBus(key);
        final Event event;
        synchronized (LiveEventBusUtils.class) {
            event = new Event(++eventCount, value);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.setValue(event);
        } else {
            // setValue on the main thread keeps every event; postValue would merge quick ones.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.setValue(event);
                }
            });
        }
    }

    /**
     * Calls observer with the values posted under key from now on, on the main thread while owner
     * is active. Must be called on the main thread.
     */
    public static void observe(LifecycleOwner owner, String key, final Observer<Object> observer) {
        MutableLiveData<Event> bus = getBus(key);
        Event last = bus.getValue();
        final long startSeq = last == null ? 0 : last.seq;
        bus.observe(owner, new Observer<Event>() {
            @Override
            public void onChanged(Event event) {
                // The value already held when observing began is not delivered.
                if (event == null || event.seq <= startSeq) {
                    return;
                }
                observer.onChanged(event.value);
            }
        });
    }
}
