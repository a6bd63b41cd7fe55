/*
 * Base class for action-bar screens that ties lifecycle callbacks to shared app services and
 * checks app start-up in create, resume, stop and destroy, sending the user to SplashActivity when
 * it is not done. It drives screen rotation by reading and writing the system
 * accelerometer-rotation setting, asking for write-settings permission through a confirm dialog
 * whose result comes back to onActivityResult. onResume and onPause add online seconds to
 * statistics, while onStart and onStop add visible time to a persisted running total. Touches go
 * first through an optional gesture detector that turns flings into slide hooks. On destroy,
 * listeners and drawables are stripped from the whole view tree.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.debug.hv.ViewServer;
import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.FileOptUtils;
import com.bririrex.app.sdk.utils.LanguageUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.IAnimAdapter;
import com.bririrex.app.ui.UiMsgId;
import com.bririrex.app.ui.common.ApplicationBootException;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.player.LocalMediaCtrller;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.util.widget.IWeakMgr;
import com.bririrex.app.ui.util.widget.IWeakTool;
import com.bririrex.app.ui.util.widget.VWeakMgr;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.VDialog;

/**
 * 需要actionBar的activity继承此类
 * 
 */
public abstract class AbsActionbarActivity extends AppCompatActivity implements UiMsgId, IMsgObserver,
        IAnimAdapter, IWeakMgr {
    /**
     * Replaced in onCreate by the subclass's simple name, so log lines name the concrete screen.
     */
    private String                    TAG                           = "AbsActionbarActivity";
    /**
     * Separate log tag used only by updateAppRunningTime.
     */
    private String                    TAGTIME                       = "RunningTime";
    /**本次运行时长 */
    private long activityRunningTime;
    /**
     * Start stamp in milliseconds set in onStart; onStop subtracts it from the current time.
     */
    private long lastActivityRunningTime;
    /**
     * These three are filled in onCreate from AppLib only after checkInitStatus passes, so they
     * stay null on a redirected screen; that is why later callbacks null-check them.
     */
    protected PhoneMgr                phoneMgr;
    protected NetworkMgr              netMgr;
    protected AccountService          accountService;
    /**
     * Created lazily by addWeakTool and destroyed in onDestroy.
     */
    private VWeakMgr                  weakMgr;
    //系统原有的重力感应开关
    private boolean                   oldGrivateSwitch              = true;
    // =====================重力感应设置相关===========
    protected boolean                 autoRotating                  = false;
    protected boolean                 defaultEnabled                = true;
    /**
     * True from onResume until onStop.
     */
    private boolean                   isActivityShow                = false;
    /**
     * Reset in onCreate and set in onDestroy before dialogs are dismissed.
     */
    private boolean                   isDestroy                     = false;
    /**
     * Write-settings permission dialog; onResume only re-prompts once this has been created
     * earlier.
     */
    private InfoSimpleDlg             confirmDlg;
    /**
     * Non-null only while setGestureEnable(true) is in force; dispatchTouchEvent feeds it every
     * event.
     */
    private GestureDetector           mGestureDetector;
    private mOnGestureListener        onGestureListener;
    /**
     * Targets for the file-delete result in onActivityResult; the album display wins when both are
     * set.
     */
    private LocalMediaCtrller         localMediaCtrller;
    private AlbumListDisplay          albumListDisplay;
    /**
     * Colored bar created once by openStatusBarMdStyle; changeStatusBarColor recolors it.
     */
    private View                      statusView;
    private Context                   mContext;
    /**
     * A color resource id, not a color; it is resolved through getColor when applied.
     */
    private int                       statusBarColorResource        = R.color.comm_theme_color;

    /**
     * Millisecond stamps; onPause turns their difference into online seconds.
     */
    private long onPauseTime;
    private long onResumeTime;

    /**在线时长 */
    private int onLineTime;

    /** 是否在打开系统写入设置权限页 */
    private boolean                   isInOpenWriteSettingPermission = false;
    /**
     * Registered in onCreate for message 655620 and unregistered in onDestroy; on that message it
     * opens phone verification when the build is not the abroad one and the user has no temporary
     * contact.
     */
    private IMsgObserver              phoneBindListener             =new IMsgObserver() {
        
        @Override
        public boolean msgArrival(int what, Object obj) {
            if (what == 655620) {
                if (accountService != null && !GlobalConfig.IS_ABROAD_PHONE) {
                    User user = accountService.getUser();
                    if (user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
                        verfiyPhone();
                    }
                }
            }
            return false;
        }
    };

    /**
     * 
     * @param forceLandscape 关闭感应时是否强制横屏，否则竖屏
     */
    public void enableAutoGrivate(boolean enable, boolean forceLandscape) {
        // The car version always locks landscape, ignores both arguments and records autoRotating
        // as true, so onResume still tries to turn system auto-rotate on.
        if (GlobalConfig.isCarVersion()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            autoRotating = true;
            return;
        }
        if (enable) {
            // Follows the sensor; on Android M and later without write permission it prompts with
            // code 27, whose result switches system auto-rotation on in onActivityResult.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            autoRotating = true;
            //设置权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canMWrite = Settings.System.canWrite(this);
                if (!canMWrite) {
                    showSystemWriteSettingDialog(27);
                }
            }
        } else {
            // With rotation off the orientation is fixed and autoRotating is cleared, so onResume
            // leaves the system switch alone.
            if (forceLandscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            autoRotating = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first for every result, so onResume may show the permission dialog again.
        isInOpenWriteSettingPermission = false;// 系统设置已退出,跳转已完成,可以显示弹窗
        switch (requestCode) {
            // Code 28 switches system auto-rotation off and code 27 switches it on, each only if
            // write permission is now granted.
            case 28:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean canMWrite = Settings.System.canWrite(this);
                    if (canMWrite) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 0);
                    }
                }
                break;
            case 27:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean canMWrite = Settings.System.canWrite(this);
                    if (canMWrite) {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 1);
                    }
                }
                break;

            // A cancelled delete returns early; otherwise the album display deletes, or else the
            // local media controller does, and nothing happens when both are null.
            case FileOptUtils.REQUESTCODE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                if (albumListDisplay != null) {
                    albumListDisplay.doDeleteFiles();
                } else if (localMediaCtrller != null) {
                    localMediaCtrller.deleteFileAndUpdateView();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void finish() {
        VLog.v(TAG, "finish");
        super.finish();
        // Applied after super.finish so the close animations replace the default exit transition.
        overridePendingTransition(getCloseEnter(), getCloseExit());
    }

    /**
     * 添加弱引用工具
     */
    @Override
    public void addWeakTool(IWeakTool weakTool) {
        if (weakMgr == null) {
            weakMgr = new VWeakMgr();
        }
        weakMgr.addWeakTool(weakTool);
    }

    public void changeStatusBarColor(int statusBarColorResource) {
        this.statusBarColorResource = statusBarColorResource;
        // Before the status view exists the color is only stored; openStatusBarMdStyle applies it
        // when it creates the view.
        if (statusView != null) {
            statusView.setBackgroundColor(getResources().getColor(this.statusBarColorResource));
        }
    }

    /**
     * 检查初始化状态
     * @return 未初始化时返回true并跳转到启动页
     */
    public boolean checkInitStatus() {
        // Starts the splash screen with NEW_TASK|CLEAR_TOP and finishes this one; callers must
        // stop their own work at once when this returns true.
        if (!VApplication.getApplication().isInited) {
            Intent spashIntent = new Intent(this, SplashActivity.class);
            spashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(spashIntent);
            finish();
            return true;
        }

        // An initialised application whose AppLib is not initialised throws
        // ApplicationBootException, so any lifecycle method that calls this can throw.
        if (!AppLib.getInstance().isInit()) {
            throw new ApplicationBootException("******** VApplication reinit out of SplashActivity. ******** "
                    +VApplication.getApplication().isInited);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event first; once a fling has been consumed by a slide hook,
        // events stop reaching the views until the next down resets isConsume.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
            if (onGestureListener != null && onGestureListener.isConsume) {
                return true;
            }
        }
        // A failure inside view dispatch is logged and the event is reported as handled instead of
        // crashing the screen.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            VLog.v(TAG, e.toString());
            return true;
        }
    }

    @Override
    public int getCloseEnter() {
        return R.anim.window_horizontal_close_enter;
    }

    @Override
    public int getCloseExit() {
        return R.anim.window_horizontal_close_exit;
    }

    public final Context getContext() {
        // mContext is only set in onCreate, so before that the application context is returned.
        if (mContext == null) {
            return VApplication.getContext();
        }
        return mContext;
    }

    @Override
    public int getOpenEnter() {
        return R.anim.window_horizontal_open_enter;
    }

    @Override
    public int getOpenExit() {
        return R.anim.window_horizontal_open_exit;
    }

    /**
     * 是否允许还原默认网络
     */
    public boolean isAllowRestoreOriginalNetwork() {
        // Subclasses return false to stop onStop from restoring the original network.
        return true;
    }

    public boolean isActivityShow() {
        return isActivityShow;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    /**
     * 是否连接行车记录仪 Cammera
     */
    protected abstract boolean isConnectedApCamera();

    /** Older name of isConnectedApCamera, which some screens still override. */
    protected boolean isDeviceTypeOne() {
        return false;
    }

    @Override
    public void onBackPressed() {
        VLog.v(TAG, "onBackPressed");
        // Exceptions from the default back handling are logged and swallowed.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        boolean isChanged = false;
        // When the incoming configuration carries a locale other than the app's chosen one, the
        // app locale is forced back in before super handles it, and the language is reapplied
        // afterwards.
        if (!newConfig.locale.equals(GlobalConfig.curLocale)) {
            VLog.v(TAG, "newConfig.locale = " + newConfig.locale + ", GlobalConfig.curLocale = "
                    + GlobalConfig.curLocale);
            isChanged = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                newConfig.setLocale(GlobalConfig.curLocale);
            } else {
                newConfig.locale = GlobalConfig.curLocale;
            }
        }
        super.onConfigurationChanged(newConfig);
        if (isChanged) {
            applyAppLanguage();
        }
        // Runs on every configuration change, so the permission dialog is rebuilt with resources
        // for the new configuration.
        adapterSettingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TAG and mContext are set before any logging, and the open transition is set before
        // super.onCreate.
        isDestroy = false;
        TAG = this.getClass().getSimpleName();
        mContext = this;
        VLog.v(TAG, "onCreate");
        overridePendingTransition(getOpenEnter(), getOpenExit());
        super.onCreate(savedInstanceState);
        // The check comes after super.onCreate because an activity must call super.onCreate even
        // when it finishes at once.
        if (checkInitStatus()) {
            return;
        }
        applyAppLanguage();

        if (GlobalConfig.IS_DEV_MODE) {
            ViewServer.get(this).addWindow(this);
        }
        phoneMgr = AppLib.getInstance().phoneMgr;
        netMgr = phoneMgr.netMgr;

        accountService = AppLib.getInstance().userMgr;
        //绑定手机引导
        if(accountService!=null && !GlobalConfig.IS_ABROAD_PHONE && !(this instanceof VerfyPhoneActivity)){
            accountService.register(655620, phoneBindListener);
        }
        // Snapshot of the system auto-rotate switch at creation; onResume compares it with
        // autoRotating.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                0) == 0) {
            oldGrivateSwitch = false;
        } else {
            oldGrivateSwitch = true;
        }

        VideoOperateMgr.getInstance().onActivityCreate(this);
        // The car version forces landscape through enableAutoGrivate and runs full screen.
        if (GlobalConfig.isCarVersion()) {
            enableAutoGrivate(true, false);
            // 全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setElevation(0);
        }
        // Uses the theme color directly, not statusBarColorResource.
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.comm_theme_color));
    }

    @Override
    protected void onDestroy() {
        VLog.v(TAG, "onDestroy");
        // isDestroy is set before dialogs are dismissed, and tree cleanup runs on the decor view
        // only after super.onDestroy.
        if (GlobalConfig.IS_DEV_MODE) {
            ViewServer.get(this).removeWindow(this);
        }
        isDestroy = true;
        VDialog.dismissAll(this);
        // On an uninitialised app this starts the splash screen again even while destroying.
        checkInitStatus();
        VideoOperateMgr.getInstance().onActivityDestroy(this);
        ServerUiUtils.removeOnLogonCallback(this);
        if (accountService != null) {
            accountService.unRegister(phoneBindListener);
        }

        if (weakMgr != null) {
            weakMgr.destroy(true);
        }

        super.onDestroy();
        removeAllListener(getWindow().getDecorView());
        removeAllDrawables(getWindow().getDecorView());
    }

    public boolean onHorizentalSlide(boolean fromRight2Left, int distance) {
        // Default slide hook: a true argument finishes the screen and reports the fling as
        // consumed; subclasses override it.
        if (fromRight2Left) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        VLog.v(TAG, "onPause");
        super.onPause();

        // Online seconds use integer division, e.g. resume at 10000 ms and pause at 12500 ms gives
        // 2; under one second gives 0 and nothing is recorded, as does a null statistics manager.
        onPauseTime = System.currentTimeMillis();
        //累计时间
        if (AppLib.getInstance().statisticMgr != null && (onLineTime = (int) ((onPauseTime - onResumeTime) / 1000)) > 0) {
            AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO
                    .OTHER_ONLINE_TIME, onLineTime));
        }

        // Pairs with adapterMultilingual at the end of onResume.
        restoreMultilingual();
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        return false;
    }

    @Override
    public void onMsg(int what, Object obj) {

    }

    @Override
    protected void onRestart() {
        VLog.v(TAG, "onRestart");
        super.onRestart();
        // Reapplies the app locale, which may have been reset while the screen was stopped.
        applyAppLanguage();

    }

    @Override
    protected void onResume() {
        VLog.v(TAG, "onResume");
        if (GlobalConfig.IS_DEV_MODE) {
            ViewServer.get(this).setFocusedWindow(this);
        }
        // Marked visible before super.onResume.
        isActivityShow = true;
        super.onResume();

        // Stamped before the init check, so onPause can time even a resume that returned early.
        onResumeTime = System.currentTimeMillis();

        if(checkInitStatus()){
            return;
        }

        // curActivity is only set after the init check passes; with the screen off the method
        // returns, skipping network, rotation and multilingual updates.
        VApplication.getApplication().curActivity = this;
        if(SystemUtils.isScreenOff(this)){
            return;
        }
        if (isConnectedApCamera() && netMgr != null) {
            netMgr.reconnectApCameraNetwork();
        }
        if (phoneMgr != null) {
            phoneMgr.statusMgr.updateRunSceneStatus();
        }
        // 如果上次是旋转屏幕则保持之前的设置
        if ((!oldGrivateSwitch) && autoRotating) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canMWrite = Settings.System.canWrite(this);
                if (canMWrite) {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 1);
                } else if (confirmDlg != null && !confirmDlg.isShowing() && !isInOpenWriteSettingPermission) {
                    // 权限未打开
                    showSystemWriteSettingDialog(27);
                }
            } else {
                // Below M, writing system settings needs no runtime grant.
                Settings.System.putInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 1);
            }

        }
        adapterMultilingual();
    }

    @Override
    protected void onStart() {
        VLog.v(TAG, "onStart");
        super.onStart();
        // Start of the visible period measured by updateAppRunningTime in onStop.
        lastActivityRunningTime = System.currentTimeMillis();

        //只要APP 处理onStart声明周期，就需要设置状态栏
        if(GlobalConfig.isVolvoPekSunnyVersion()){
            StatusBarCompat.setStatusBarMode(this,true);
        }
    }

    @Override
    protected void onStop() {
        VLog.v(TAG, "onStop");
        // Marked hidden before super.onStop.
        isActivityShow = false;
        super.onStop();
        checkInitStatus();
        // The network is restored only when the subclass allows it, netMgr exists, the feature is
        // enabled and the device is below Android 10.
        if (this.isAllowRestoreOriginalNetwork() && netMgr != null && GlobalConfig.isSuportAutoResetNetwork() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            netMgr.restoreOriginalNetwork();
        }

        if (phoneMgr != null) {
            phoneMgr.statusMgr.updateRunSceneStatus();
        }

        updateAppRunningTime();
    }

    @Override
    public void removeWeakTool(IWeakTool weakTool) {
        if (weakMgr != null) {
            weakMgr.removeWeakTool(weakTool);
        }
    }

    /**
     * 在UI线程中执行
     */
    public void runOnUi(Runnable runnable) {
        // Null runnables are ignored; the task goes to the application-wide UI handler, so nothing
        // here removes it when this activity is destroyed.
        if (runnable != null) {
            VApplication.getApplication().globalUiHanlder.post(runnable);
        }
    }

    /**
     * 在UI线程中延迟执行
     */
    public void runOnUiDelayed(Runnable runnable, long delayMillis) {
        if (runnable != null) {
            VApplication.getApplication().globalUiHanlder.postDelayed(runnable, delayMillis);
        }
    }

    public void setAlbumListDisplay(AlbumListDisplay albumListDisplay) {
        this.albumListDisplay = albumListDisplay;
    }

    /**
     * Disabling drops only the detector; re-enabling builds a new detector around the same
     * listener.
     */
    public void setGestureEnable(boolean enable) {
        if (enable) {
            if (onGestureListener == null) {
                onGestureListener = new mOnGestureListener();
            }
            if (mGestureDetector == null) {
                mGestureDetector = new GestureDetector(this, onGestureListener);
            }
        } else {
            mGestureDetector = null;
        }
    }

    public void setLocalMediaCtrller(LocalMediaCtrller localMediaCtrller) {
        this.localMediaCtrller = localMediaCtrller;
    }

    public void setStatusBarTransnalucent(){
        // Translucent status flag applies only on KitKat and later.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Default vertical hook consumes nothing.
     */
    public boolean onVerticalSlide(boolean fromBottom2Top, int distance) {

        return false;
    }

    private void applyAppLanguage() {
        // The locale is applied to both the application's and this activity's resources.
        LanguageUtils.applyApplicationLanguage(VApplication.getApplication(), GlobalConfig.curLocale);
        LanguageUtils.applyLanguage(this, GlobalConfig.curLocale);
    }

    public void adapterMultilingual(){

    }

    /**
     * 非全屏且未去掉标题栏时开启MD风格状态栏
     */
    private void checkStatusBarColorIfNeedOpenMdStyle(){

        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Full screen is detected by testing the FLAG_FULLSCREEN bit in the window flags.
        boolean isFullScreen = ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        boolean hasFeature = getWindow().hasFeature(Window.FEATURE_NO_TITLE);
        if (!isFullScreen && !hasFeature) {
            openStatusBarMdStyle();
        }
    }

    /**
     * 支持MD风格需要的StatusView
     * @param colorPrimary 状态栏背景色
     */
    private View createStatusView(int colorPrimary) {
        // 绘制一个和状态栏一样高的矩形
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Height comes from the platform dimen "status_bar_height", looked up by name.
        int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        // Also stores the view in the statusView field.
        statusView = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusView.setLayoutParams(params);
        statusView.setBackgroundColor(colorPrimary);
        return statusView;
    }

    /**
     * 配置变化后重建写入设置权限弹窗，原先显示中则重新显示
     */
    private void adapterSettingDialog() {
        // Rebuilds only when a dialog was created before, and shows it again only if it was
        // showing and the screen is not finishing; its confirm button always uses request code 27.
        boolean wasShowing = false;
        if (confirmDlg != null && confirmDlg.isShowing()) {
            confirmDlg.dismiss();
            wasShowing = true;
        }
        if (confirmDlg != null) {
            confirmDlg = DialogUitls.createConfirmDlg(getContext(),
                    getString(R.string.open_write_setting_permission_hint));
            confirmDlg.setCancelVisible(false);
            confirmDlg.setConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDlg.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, 27);
                    }
                }
            });
        }
        if (wasShowing && !isFinishing()) {
            confirmDlg.show();
        }
    }


    private class mOnGestureListener implements GestureDetector.OnGestureListener {

        /**
         * A zero velocity limit lets any non-zero fling through; the finger must travel at least
         * 80 pixels.
         */
        private static final int FLING_MIN_VELOCITY = 0;
        private static final int FLING_MIN_DISTANCE = 80;
        private boolean          isConsume          = false;

        @Override
        public boolean onDown(MotionEvent arg0) {
            // Each new down clears consumption from the previous gesture.
            isConsume = false;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            int slide = 0;
            // Horizontal is tested first; vertical is tried only when the horizontal branch did
            // not return.
            if (TouchUtils.isHorizental(e1, e2, 30)) {
                // 左右滑动
                slide = (int) (e1.getX() - e2.getX());
                if (Math.abs(velocityX) > FLING_MIN_VELOCITY && Math.abs(slide) >= FLING_MIN_DISTANCE) {
                    // slide is start x minus end x; a fling from x=100 to x=300 gives -200, so
                    // true is passed with distance 200 and the default hook finishes the screen.
                    isConsume = onHorizentalSlide(slide >= 0 ? false : true, Math.abs(slide));
                    return isConsume;
                }
            }
            if (TouchUtils.isVertical(e1, e2, 30)) {
                // 上下滑动
                slide = (int) (e1.getY() - e2.getY());
                if (Math.abs(velocityY) > FLING_MIN_VELOCITY && Math.abs(slide) >= FLING_MIN_DISTANCE) {
                    // For vertical, a fling from y=400 down to y=500 gives slide -100, so true is
                    // passed with distance 100.
                    isConsume = onVerticalSlide(slide >= 0 ? false : true, Math.abs(slide));
                    return isConsume;
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent arg0) {
        }

        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
            // dispatchTouchEvent ignores the detector's return value; only isConsume decides.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return false;
        }

    }

    /** 根据子类重写恢复文字(恢复多语言) **/
    public void restoreMultilingual(){

    }

    /**
     * 更新软件运行时长
     */
    private void updateAppRunningTime(){
        // Visible time is added to the persisted total, e.g. started at 10000 ms and stopped at
        // 70000 ms adds 60000 to a stored 120000, saving 180000.
        activityRunningTime = System.currentTimeMillis() - lastActivityRunningTime;
        // The cast relies on the stored value being a Long, with 0L as the default when absent.
        long lastRunningTime = (Long) VParams.getParam("app_last_running_time_taglong", 0L);
        lastRunningTime += activityRunningTime;
        VParams.putParam("app_last_running_time_taglong", lastRunningTime);
        VLog.v(TAGTIME, TAG + " running time: " + activityRunningTime);
        VLog.v(TAGTIME, "app total running time: " + lastRunningTime);
    }

    /**
     * 设置MD风格样式
     */
    public void openStatusBarMdStyle() {
        // Runs once and only on KitKat or later: a translucent status bar gets a colored view of
        // status-bar height on the decor view, and the content root fits system windows so it sits
        // below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && statusView == null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusView = createStatusView(getResources().getColor(statusBarColorResource));
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            decorView.addView(statusView);

            ViewGroup rootView = (ViewGroup) ((ViewGroup) this
                    .findViewById(android.R.id.content)).getChildAt(0);
            rootView.setFitsSystemWindows(true);
            rootView.setClipToPadding(true);
        }
    }

    private void showSystemWriteSettingDialog(final int resultCode) {
        // Set before showing, so onResume does not stack another prompt while the user is in
        // settings; onActivityResult clears it.
        isInOpenWriteSettingPermission = true;
        confirmDlg = DialogUitls.createConfirmDlg(getContext(),
                getString(R.string.open_write_setting_permission_hint));
        confirmDlg.setCancelVisible(false);
        confirmDlg.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDlg.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The value passed as resultCode comes back as the requestCode in
                    // onActivityResult.
                    startActivityForResult(intent, resultCode);
                }
            }
        });
        // When finishing the dialog is not shown, though the pending flag stays set.
        if (!isFinishing()) {
            confirmDlg.show();
        }
    }

    private void verfiyPhone() {
        // Posted to the AppLib global handler; the static isStarted flag stops several screens
        // opening verification together, and this class never clears it.
        AppLib.getInstance().globalHandler.post(new VRunnable("") {
            @Override
            public void vrun() {
                if (VerfyPhoneActivity.isStarted) {
                    return;
                }
                VerfyPhoneActivity.isStarted = true;
                Intent intent = new Intent(AbsActionbarActivity.this, VerfyPhoneActivity.class);
                intent.putExtra("extra_number", "");
                intent.putExtra("extra_area_code", "");
                intent.putExtra("extra_bind_phone_type", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Recursively clears click, long-click, focus and touch listeners; AdapterView children are
     * skipped, and an exception is printed so it stops only the failing view's subtree.
     */
    private void removeAllListener(View v) {
        if (v == null) {
            return;
        }
        try {

            if (v.hasOnClickListeners()) {
                v.setOnClickListener(null);
            }
            v.clearFocus();
            v.setOnLongClickListener(null);
            v.setOnFocusChangeListener(null);
            v.setOnTouchListener(null);
            if (v instanceof ViewGroup && !(v instanceof AdapterView)) // gridview / listview
            {
                ViewGroup vg = (ViewGroup) v;
                int nChildren = vg.getChildCount();
                for (int i = 0; i < nChildren; i++) {
                    removeAllListener(vg.getChildAt(i));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detaches background drawable callbacks and clears ImageView images through the tree,
     * skipping AdapterView children.
     */
    private void removeAllDrawables(View v) {
        if (v == null) {
            return;
        }
        try {

            // 释放背景图
            Drawable d = v.getBackground();
            if (d != null) {
                d.setCallback(null);
            }
            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
            }

            if (v instanceof ViewGroup && !(v instanceof AdapterView)) // gridview / listview
            {
                ViewGroup vg = (ViewGroup) v;
                int nChildren = vg.getChildCount();
                for (int i = 0; i < nChildren; i++) {
                    removeAllDrawables(vg.getChildAt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void backAction() {

    }

    public void updateActionBarMenu() {

    }
}
