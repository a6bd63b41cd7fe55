// Stand-in for libVLC's old EventHandler: the old libVLC Android API is not served; the player
// reports its events here and every registered Handler gets them as messages.
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans player events out to the registered Handlers: each event arrives as a Message whose what is
 * the event code and whose obj is the event's Bundle (or null).
 */
public class EventHandler {
    private static final EventHandler INSTANCE = new EventHandler();

    private final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * A handler added twice still gets each event once.
     */
    public void addHandler(Handler handler) {
        handlers.addIfAbsent(handler);
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Called by the player for each event; may be called from any thread.
     */
    public void callback(int event, Bundle data) {
        for (Handler handler : handlers) {
            handler.sendMessage(Message.obtain(handler, event, data));
        }
    }
}
