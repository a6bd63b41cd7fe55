package com.bririrex.app.sdk.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.bririrex.app.sdk.sync.exception.ChildProcessException;
import com.bririrex.app.sdk.utils.VLog;

/**
 * The background (sync) process's service, started when ProcessConstant.IS_ENABLE_BG_DOWN is on.
 * It keeps the process alive (sticky), follows whether the UI process is connected to a device
 * (ACTION_UI_CONNECT_DEV), and, when it runs in its own process, reports an uncaught exception to
 * the main process as a ChildProcessException before the process dies.
 */
public class BgProcessService extends Service {
    private static final String TAG = "BgProcessService";

    /** Whether the UI process is connected to a device, as last reported. */
    public static volatile boolean isUiConnectedDev = false;

    private BroadcastReceiver uiStatusReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        VLog.i(TAG, "onCreate");
        installExceptionReporter();
        uiStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isUiConnectedDev = intent.getBooleanExtra(ProcessConstant.EXTRA_UI_STATUS_CONNECT_DEV, false);
                VLog.v(TAG, "ui process connected device: " + isUiConnectedDev);
            }
        };
        IntentFilter filter = new IntentFilter(ProcessConstant.ACTION_UI_CONNECT_DEV);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uiStatusReceiver, filter);
        }
    }

    /** In a child process, uncaught exceptions are broadcast to the main process first. */
    private void installExceptionReporter() {
        final String processName = ProcessConstant.getCurProcessName(this);
        if (processName == null || processName.equals(getPackageName())) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    Intent intent = new Intent(ProcessConstant.ACTION_CHILD_PROCESS_EXCEPTION);
                    intent.setPackage(getPackageName());
                    intent.putExtra(ProcessConstant.EXTRA_SERIALIZABLE, new ChildProcessException(processName, t, e));
                    sendBroadcast(intent);
                } catch (Throwable ignore) {
                    // reporting must not hide the original crash
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VLog.v(TAG, "onStartCommand, ui connected: " + isUiConnectedDev);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        VLog.i(TAG, "onDestroy");
        if (uiStatusReceiver != null) {
            unregisterReceiver(uiStatusReceiver);
            uiStatusReceiver = null;
        }
        super.onDestroy();
    }
}
