package com.bririrex.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.bz.alarmmgr.service.AlarmService;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.bootscreenmgr.service.AppBootScreenService;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.bz.ddsport.service.SportsTrackService;
import com.bririrex.app.sdk.bz.devmgr.db.DeviceAssistNao;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.feedback.service.FeedBackService;
import com.bririrex.app.sdk.bz.flowcontrol.FlowControlService;
import com.bririrex.app.sdk.bz.gpsmgr.service.TrackService;
import com.bririrex.app.sdk.bz.livemgr.service.LiveVideoService;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.push.service.VPushService;
import com.bririrex.app.sdk.bz.report.service.TrafficService;
import com.bririrex.app.sdk.bz.statistic.service.StatisticService;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.DevApiTypeMgr;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's hub: one instance holding the app context, the app version, the UI handler and
 * every manager. Start-up runs in stages (see SplashActivity):
 * <ol>
 * <li>{@link #preUiInit()} on the UI thread before the splash shows: the UI handler and the
 * config manager (stored settings and language);</li>
 * <li>{@link #firstInit()} on the splash's init thread: creates every manager, then runs
 * preInit on all, then init on all; afterwards {@link #isInit()} is true;</li>
 * <li>{@link #initDelay()} right after, off the UI thread: initData on all (scans, server
 * queries).</li>
 * </ol>
 * {@link #destroy()} tears the managers down in reverse order.
 */
public class AppLib {
    private static final String TAG = "AppLib";
    private static final AppLib instance = new AppLib();

    public Context appContext;
    public String appVer;
    /** Handler of the UI thread. */
    public Handler globalHandler;
    /** True once firstInit has finished (and until destroy). */
    public volatile boolean isInit = false;

    public ConfigMgr configMgr;
    public PhoneMgr phoneMgr;
    public StatisticService statisticMgr;
    public FlowControlService flowControlMgr;
    /** The same flow control manager as flowControlMgr. */
    public FlowControlService fcMgr;
    public AccountService userMgr;
    public LocalResService localResMgr;
    public AlarmService alarmMgr;
    public DeviceService devMgr;
    public DeviceAssistNao deviceAssistNao;
    public LiveVideoService liveMgr;
    public VodService vodService;
    public TrackService trackMgr;
    public VideoOperateService videoMgr;
    public UpdateMgr updateMgr;
    public VPushService pushMgr;
    public SportsTrackService sportsTrackMgr;
    public TrafficService reportMgr;
    public FeedBackService fbserver;
    public AppBootScreenService appBootScreenService;

    /** The managers in start order (stopped in reverse). */
    private final List<AbsService> services = new ArrayList<AbsService>();
    private boolean dataInited = false;

    private AppLib() {
    }

    public static AppLib getInstance() {
        return instance;
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * Before the first screen: the UI handler and the stored config (the app language), which the
     * splash needs before the engine starts.
     */
    public synchronized void preUiInit() {
        if (globalHandler == null) {
            globalHandler = new Handler(Looper.getMainLooper());
        }
        if (GlobalConfig.getAppContext() == null && appContext != null) {
            // Normally the Application has done this already.
            GlobalConfig.init(appContext);
        }
        if (configMgr == null && appContext != null) {
            configMgr = new ConfigMgr(appContext);
            configMgr.preInit();
        }
    }

    /**
     * Creates every manager, then runs preInit on all of them, then init. Each manager may
     * register with any other in preInit and use the state the others set up in preInit from init
     * on, so every preInit runs before the first init.
     */
    public synchronized void firstInit() {
        if (isInit) {
            VLog.w(TAG, "firstInit: already initialised");
            return;
        }
        long start = System.currentTimeMillis();
        preUiInit();
        Context ctx = appContext;
        boolean configReady = configMgr != null;
        if (!configReady) {
            configMgr = new ConfigMgr(ctx);
        }
        // Creation order is also the preInit / init order: settings and phone (storage paths,
        // network) first, then the services the device manager and the rest build on.
        phoneMgr = new PhoneMgr(ctx);
        statisticMgr = new StatisticService(ctx);
        flowControlMgr = new FlowControlService(ctx);
        fcMgr = flowControlMgr;
        userMgr = new AccountService(ctx);
        localResMgr = new LocalResService(ctx);
        alarmMgr = new AlarmService(ctx);
        devMgr = new DeviceService(ctx);
        deviceAssistNao = new DeviceAssistNao(ctx);
        liveMgr = new LiveVideoService(ctx);
        vodService = new VodService(ctx);
        trackMgr = new TrackService(ctx);
        videoMgr = new VideoOperateService(ctx);
        updateMgr = new UpdateMgr(ctx);
        pushMgr = new VPushService(ctx);
        sportsTrackMgr = new SportsTrackService(ctx);
        reportMgr = new TrafficService(ctx);
        fbserver = new FeedBackService(ctx);
        appBootScreenService = new AppBootScreenService(ctx);

        services.clear();
        services.add(configMgr);
        services.add(LanguageMgr.getInstance());
        services.add(phoneMgr);
        services.add(statisticMgr);
        services.add(flowControlMgr);
        services.add(userMgr);
        services.add(localResMgr);
        services.add(alarmMgr);
        services.add(devMgr);
        services.add(liveMgr);
        services.add(vodService);
        services.add(trackMgr);
        services.add(videoMgr);
        services.add(updateMgr);
        services.add(pushMgr);
        services.add(sportsTrackMgr);
        services.add(reportMgr);
        services.add(fbserver);
        services.add(appBootScreenService);

        for (AbsService s : services) {
            // preUiInit already ran the config manager's preInit.
            if (s == configMgr && configReady) {
                continue;
            }
            s.preInit();
        }
        for (AbsService s : services) {
            s.init();
        }
        dataInited = false;
        isInit = true;
        VLog.i(TAG, "firstInit done in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * The slow start-up work, run once after firstInit and off the UI thread: initData on every
     * manager.
     */
    public void initDelay() {
        List<AbsService> list;
        synchronized (this) {
            if (!isInit || dataInited) {
                return;
            }
            dataInited = true;
            list = new ArrayList<AbsService>(services);
        }
        long start = System.currentTimeMillis();
        for (AbsService s : list) {
            try {
                s.initData();
            } catch (Exception e) {
                VLog.e(TAG, "initData of " + s.getClass().getSimpleName() + " failed", e);
            }
        }
        VLog.i(TAG, "initDelay done in " + (System.currentTimeMillis() - start) + "ms");
    }

    /** Stops every manager, last started first; isInit is false afterwards. */
    public synchronized void destroy() {
        isInit = false;
        for (int i = services.size() - 1; i >= 0; i--) {
            AbsService s = services.get(i);
            try {
                s.destroy();
            } catch (Exception e) {
                VLog.e(TAG, "destroy of " + s.getClass().getSimpleName() + " failed", e);
            }
        }
        services.clear();
        // The cached message handlers hold this engine's managers; the next start makes new ones.
        DevApiTypeMgr.getInstance().handlerMap.clear();
        dataInited = false;
    }
}
