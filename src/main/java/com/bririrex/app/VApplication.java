/*
 * Sets up process-wide state when the app starts. onCreate stores the instance in a static field
 * and resets the font scale. It then calls GlobalConfig.init and creates a Handler on the calling
 * (UI) thread. Last, it installs the crash handler and the Glide memory hooks. The other public
 * init methods (dev mode, message handler, Beecloud, child-process monitor, ANR log collection)
 * are not called from onCreate, so other code must call them after startup. In debug mode a timer
 * thread and the UI thread share one mTimerTask: the timer posts the task to globalUiHanlder and
 * measures how long the UI thread takes to run it.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;

import com.bumptech.glide.Glide;
import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.usermgr.ServerApiPre;
import com.bririrex.app.sdk.sync.exception.ChildProcessException;
import com.bririrex.app.sdk.utils.LogcatUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.UiMsgHandler;
import com.bririrex.app.ui.common.ActivityStartStatistics;
import com.bririrex.app.ui.common.CrashHandler;
import com.bririrex.app.ui.util.BeecloudUtil;
import com.bririrex.app.ui.util.DropBoxCollector;
import com.bririrex.app.ui.util.VToast;

import java.util.TimerTask;

public class VApplication extends Application {

    private final String TAG = "VApplication";
    /**
     * 全局的UI线程Handler
     */
    public Handler       globalUiHanlder    = null;
    public Activity      curActivity;
    /**
     * Assigned in onCreate, so it and both static getters stay null until the application object
     * has been created.
     */
    private static VApplication mApplication;
    public UiMsgHandler   uiMsgHandler;
    /**
     * Cleared in the crash exit path; the shown code never sets it to true.
     */
    public boolean           isInited        = false;

    public static VApplication getApplication() {
        return mApplication;
    }
    public static Context getContext(){
        return mApplication;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        VLog.i(TAG, "onCreate");
        // An empty VmPolicy has no detections, so this turns off all VM-level StrictMode checks,
        // including the file URI exposure check Android N applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        // Set before initInner and the Glide callbacks, because the crash callback and the trim
        // callbacks read mApplication.
        mApplication = this;
        GlobalConfig.isGooglePublish = false;
        // Doubles VLog's per-file size cap.
        VLog.setLogFileMaxSize(VLog.FILE_MAX_SIZE * 2L);
        initInner();
        // 设置第三方库的配置
        initExternalLibConfig();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes can arrive before AppLib is initialised, so the locale is only
        // updated once both AppLib and configMgr exist.
        if (AppLib.getInstance().isInit() && AppLib.getInstance().configMgr != null) {
            VLog.v(TAG, "app onConfigurationChanged, update app locale.");
            AppLib.getInstance().configMgr.updateAppLocale();
        }
    }

    /**
     * 设置第三方库的配置
     */
    private void initExternalLibConfig() {
        // 注册第三方图片库的内存监听
        registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // When the UI is hidden the whole Glide memory cache is cleared, and the level is
                // still passed on to trimMemory afterwards.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    Glide.get(mApplication).clearMemory();
                }
                Glide.get(mApplication).trimMemory(level);
            }
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }
            @Override
            public void onLowMemory() {
                Glide.get(mApplication).clearMemory();
            }
        });
    }

    /**
     * If the system font scale is not 1 (for example 1.3), this applies a Configuration set to
     * defaults, so text is drawn at the default scale.
     */
    private void initFontScale() {
        Resources res = getResources();
        float currentFontScale = res.getConfiguration().fontScale;
        if(currentFontScale != 1){
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
    }

    private void initInner() {
        // Runs first so that any later setup reading resources already sees the reset
        // configuration.
        initFontScale();

        GlobalConfig.init(this);
        // 初始化界面UI线程Handler
        globalUiHanlder = new Handler();
        // 初始化异常捕获
        initThreadUncaughtException();
        VLog.v(TAG, "init application.");
    }

    /**
     * Only acts when IS_DEBUG_MODE is set, and then replaces the empty VM policy from onCreate
     * with a stricter one.
     */
    public void initDevMode() {
        if (GlobalConfig.IS_DEBUG_MODE) {
            startUIAbilityTest();
            // penaltyDeath kills the process as soon as a leaked SQLite object is detected, after
            // logging it.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
            registerActivityLifecycleCallbacks(new ActivityStartStatistics());
        }
    }

    public void initMsgHandler() {
        uiMsgHandler = new UiMsgHandler(getContext());
    }

    public void initBeecloud() {
        BeecloudUtil.setTestMode(false);
        // setTestMode(false) comes first; the inner-test flag is then taken from ServerApiPre
        // before the account is initialised.
        VLog.d(TAG, "initBeecloud() ServerApiPre.SERVER_4G_INNER_TEST:" + ServerApiPre.SERVER_4G_INNER_TEST);
        BeecloudUtil.setIsInnerTestMode(ServerApiPre.SERVER_4G_INNER_TEST);
        BeecloudUtil.initBeecloudAccout();
    }

    /**
     * 设置全局的未捕获异常处理
     */
    public void initThreadUncaughtException() {
        // On a crash, sendErrorToServer records the crash count, saves logcat to the VLog folder
        // and restores the original network only if AppLib is initialised; exit then clears
        // isInited, destroys AppLib and calls System.exit(0).
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this, new CrashHandler.CrashHandleAble() {
            @Override
            public void sendErrorToServer(String errorContent) {
                VLog.v(TAG, errorContent);
                // 记录崩溃次数并保存日志
                if (AppLib.getInstance().configMgr != null)
                    AppLib.getInstance().configMgr.recordCrashNum();
                LogcatUtils.saveLogcat2File(VLog.FolderPath);
                if (AppLib.getInstance().isInit())
                    AppLib.getInstance().phoneMgr.netMgr.restoreOriginalNetwork(true);
            }
            @Override
            public void exit() {
                isInited = false;
                AppLib.getInstance().destroy();
                System.exit(0);
            }
        }));
    }

    /**
     * 是否在主进程中
     */
    public boolean isMainProcess() {
        // The main process name is the package name. If getCurrentProcessName finds no match it
        // returns null, equals gives false, and the process counts as not main.
        String packageName = getMainProcessName();
        if (packageName.equals(getCurrentProcessName())) {
            return true;
        }
        return false;
    }

    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans running processes for this pid; if none matches, the result is null.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public String getMainProcessName() {
        return getPackageName();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    /**
     * The same instance runs on two threads. On the timer thread (name equals threadName) it posts
     * itself and waits; on the UI thread it only sets idle back to true.
     */
    class mTimerTask extends TimerTask {

        /**
         * True once the UI thread has run the last posted copy of this task.
         */
        boolean idle     = true;
        /**
         * Thresholds in ms: a block shorter than minBusyMs is ignored, reports are at least
         * severeBusyMs apart, and a block of severeBusyMs or more also shows a toast.
         */
        int minBusyMs    = 200;
        int checkIntervalMs = 30;
        int severeBusyMs = 500;
        String threadName;

        // 上一次UI线程被检测到的时间
        long lastTickTime = System.currentTimeMillis();
        Thread mainThread;
        // 已经阻塞了多久了
        long blockedMs;
        long lastReportTime;

        mTimerTask(String threadName) {
            super();
            this.threadName = threadName;
            // Captures the constructing thread, so the task must be created on the UI thread for
            // the stack traces to belong to it.
            mainThread = Thread.currentThread();
        }

        void checkMainThreadBusy() {
            // Example: lastTickTime 1000 and now 1350 gives blockedMs 350, which is reported as a
            // log only. At 1600 (250 ms since that report) nothing happens. At 1850 blockedMs is
            // 850, so it logs again and shows a toast.
            blockedMs = System.currentTimeMillis() - lastTickTime;
            if (blockedMs < minBusyMs)
                return;

            if (lastReportTime != 0) {
                // 还没到时间
                if (System.currentTimeMillis() - lastReportTime < severeBusyMs)
                    return;
            }
            lastReportTime = System.currentTimeMillis();

            if (blockedMs < severeBusyMs) {
                VLog.e(TAG, "Main_Thread too busy(ms): " + blockedMs + "\n" + LogcatUtils.getThreadTrace(mainThread));
            } else {
                VLog.e(TAG, "Main_Thread too busy(ms): " + blockedMs + "\n" + LogcatUtils.getThreadTrace(mainThread));
                VToast.makeLong("Main_Thread too busy(ms): "+ blockedMs);
            }

        }

        @Override
        public void run() {
            // 检测线程
            if (Thread.currentThread().getName().equals(threadName)) {
                // Polls every checkIntervalMs while the UI thread has not run the task yet, so the
                // timer thread stays here and later firings wait.
                while (!idle) {
                    if (Debug.isDebuggerConnected()) {
                        // 正在调试就不检测了
                        return;
                    }

                    checkMainThreadBusy();
                    TimeUtils.sleep(checkIntervalMs);
                }
                if (Debug.isDebuggerConnected()) {
                    // 正在调试就不检测了
                    return;
                }
                // Marks a new round: busy, no report yet, tick time reset, then the task is posted
                // to the UI thread.
                idle = false;
                lastReportTime = 0L;
                lastTickTime = System.currentTimeMillis();
                globalUiHanlder.post(this);
            }
            /**
             * 主线程执行到这里，说明已不再阻塞。
             */
            else {
                // Reached only on the UI thread, which ends the wait loop on the timer thread.
                idle = true;
            }
        }
    }

    /**
     * Non-null means the receiver is already registered, which makes startMonitorChildProcess run
     * only once.
     */
    private BroadcastReceiver receiver;


    private VTimer vTimer;

    private void startUIAbilityTest() {
        if (vTimer != null) return;
        // The same name goes to the VTimer and the task so that run can tell the timer thread from
        // the UI thread; the first run is after 30 ms and then every 30 ms.
        vTimer = new VTimer("VApplication_Fluency_Checker");
        vTimer.schedule(new mTimerTask("VApplication_Fluency_Checker"), 30l, 30l);
    }

    /**
     * 启动子进程监控
     */
    public void startMonitorChildProcess() {
        if (receiver != null) return;

        // Only the main process listens for child-process failures.
        if (!isMainProcess()) return;

        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                switch (action){
                    case "BELTETIX_ACTION_NAME_CHILD_PROCESS_EXCEPTION":
                        Object extra = intent.getSerializableExtra("extra_serializable");
                        // Extras of any other type are ignored.
                        if (!(extra instanceof ChildProcessException)) {
                            break;
                        }
                        ChildProcessException ex = (ChildProcessException) extra;
                        VLog.e(TAG, ex.getTraces());

                        // The crash trace is always logged, but the toast naming the dead process
                        // appears only in dev or debug mode.
                        if (GlobalConfig.IS_DEV_MODE || GlobalConfig.IS_DEBUG_MODE) {
                            VToast.makeLong(mApplication.getString(R.string.app_name) + " " + "子进程:" + ex.processName + " 挂掉了,请开发人员定位。 ");
                        }
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("BELTETIX_ACTION_NAME_CHILD_PROCESS_EXCEPTION");
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    public void collectAnrLog() {
        // Only in dev or debug mode does this start a VRunnable named collectAnrLog that reads
        // DropBox entries through DropBoxCollector.
        if ((GlobalConfig.IS_DEV_MODE || GlobalConfig.IS_DEBUG_MODE)) {
            new VRunnable("collectAnrLog") {
                @Override
                public void vrun() {
                    DropBoxCollector collector = new DropBoxCollector();
                    collector.read(getBaseContext());
                }
            }.start();
        }
    }
}
