/*
 * Opens the app database once on a background thread each time the service is started, so creation
 * or upgrade work stays off the main thread. The service then stops itself with the start id of
 * that request.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bririrex.app.sdk.provider.VYDatabase;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

/**
 * 启动时在后台线程打开应用数据库(需要时建表或升级)，使界面第一次查询时不必等待，完成后自行停止。
 */
public class DatabaseService extends Service {
    private static final String TAG = "DatabaseService";

    public static void startDatabaseService(Context context) {
        context.startService(new Intent(context, DatabaseService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new VRunnable("database_service_open") {
            @Override
            public void vrun() {
                VYDatabase db = new VYDatabase(DatabaseService.this);
                // getWritableDatabase is the call that creates or upgrades the database; reading
                // the version makes this happen before close.
                VLog.v(TAG, "database ready, version " + db.getWritableDatabase().getVersion());
                db.close();
                // stopSelf(startId) only stops the service when startId is the latest start, so an
                // overlapping start keeps it alive until its own thread finishes.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
