// Stand-in for ViewServer (com.android.debug.hv), the small debug server that lets the hierarchy
// viewer list an app's windows; it is not served from Maven Central. Keeps the windows of the
// activities added and answers LIST and GET_FOCUS on a loopback port.
package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One per process. Windows are the activities' decor views, named by the activity class. A client
 * connects to 127.0.0.1:4939 and sends one line: "LIST" gets one "hash name" line per window and
 * "DONE.", "GET_FOCUS" gets the focused window's "hash name" line.
 */
public class ViewServer implements Runnable {
    private static final String TAG = "ViewServer";
    public static final int VIEW_SERVER_DEFAULT_PORT = 4939;

    private static ViewServer server;

    private final Map<View, String> windows = new LinkedHashMap<View, String>();
    private View focusedWindow;

    private ViewServer() {
    }

    /**
     * The process's server, started on first use.
     */
    public static synchronized ViewServer get(Context context) {
        if (server == null) {
            server = new ViewServer();
            Thread thread = new Thread(server, TAG);
            thread.setDaemon(true);
            thread.start();
        }
        return server;
    }

    public void addWindow(Activity activity) {
        synchronized (windows) {
            windows.put(activity.getWindow().getDecorView(), activity.getClass().getName());
        }
    }

    public void removeWindow(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        synchronized (windows) {
            windows.remove(decor);
            if (focusedWindow == decor) {
                focusedWindow = null;
            }
        }
    }

    public void setFocusedWindow(Activity activity) {
        synchronized (windows) {
            focusedWindow = activity.getWindow().getDecorView();
        }
    }

    @Override
    public void run() {
        ServerSocket socket;
        try {
            socket = new ServerSocket(VIEW_SERVER_DEFAULT_PORT, 10, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.w(TAG, "cannot listen on " + VIEW_SERVER_DEFAULT_PORT + ": " + e);
            return;
        }
        while (true) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                Writer out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"));
                answer(in.readLine(), out);
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "client: " + e);
            }
        }
    }

    private void answer(String command, Writer out) throws IOException {
        synchronized (windows) {
            if ("LIST".equalsIgnoreCase(command)) {
                for (Map.Entry<View, String> window : windows.entrySet()) {
                    out.write(name(window.getKey(), window.getValue()));
                }
                out.write("DONE.\n");
            } else if ("GET_FOCUS".equalsIgnoreCase(command)) {
                if (focusedWindow != null) {
                    out.write(name(focusedWindow, windows.get(focusedWindow)));
                }
            } else {
                out.write("UNKNOWN COMMAND\n");
            }
        }
    }

    private static String name(View window, String title) {
        return Integer.toHexString(System.identityHashCode(window)) + " " + title + "\n";
    }
}
