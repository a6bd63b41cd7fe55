/*
 * Runs the app's main tabbed screen. A ViewPager shows one of two tab layouts: a plain one, or a
 * four-page one with an ETC tab. The choice follows whether the connected device reports ETC, and
 * device messages or a disconnect can switch it later. Both pager adapters record the fragments
 * they instantiate into shared arrays. The action bar, options menu, message handlers and activity
 * results then reach the current tab's fragment through those arrays, using curItem and withETC.
 * The activity also listens to the accelerometer on the camera tab, shows the share popups, and
 * runs a face-image pick, capture and crop pipeline through activity results 1 to 4.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.hjq.permissions.XXPermissions;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.bz.phone.model.VFaceImageInfo;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.callback.VoidAction;
import com.bririrex.app.ui.fragment.AbsTabFragment;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.bririrex.app.ui.fragment.CamerasFragment;
import com.bririrex.app.ui.fragment.ETCFragmentV2;
import com.bririrex.app.ui.fragment.MineFragment;
import com.bririrex.app.ui.fragment.SlideETCFragment;
import com.bririrex.app.ui.handlerview.ShareHandler;
import com.bririrex.app.ui.handlerview.TrackThumbGenerateView;
import com.bririrex.app.ui.handlerview.UpdateCheckHandler;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.third.nvt.NvtDevSettingActivity;
import com.bririrex.app.ui.third.roadeyes.fragment.MineFragmentRE;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.PermissionUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.MyViewPager;
import com.bririrex.app.ui.widget.PagerSlidingTabStrip;
import com.bririrex.app.ui.widget.PopupView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.DlgCallBack;
import com.bririrex.app.ui.widget.dialog.InfoListSimpleDlg;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.RequestPermissionBeforeDlg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends AbsActionbarActivity implements SensorEventListener, IDeviceStateListener, StorageMgr.showPermissionDialogListener {

    /**
     * Intent extra keys read in onResume; each is removed from the intent after use so a later
     * resume does not repeat the action.
     */
    public static final String FROM_WHICH_ACTIVITY = "from_which_activity";
    public static final String IS_NEED_CHECK_UPDATE = "is_need_check_update";
    public static final String IS_NEED_QUERY_AD = "is_need_query_ad";

    public static final String TAG = "MainActivity";

    /**
     * Fragment kinds passed to createFragmentByType. TYPE_MINE doubles as the ETC pager's settings
     * position in updateFragment.
     */
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_ALBUM = 1;
    private static final int TYPE_ETC = 2;
    private static final int TYPE_MINE = 3;

    /**
     * Tab positions depend on the GlobalConfig variant checks. With the three-tab layout, camera
     * is 0, album 1, settings 2 and the on-road index is -1, so no page matches it. With the
     * five-tab layout, on-road is 0, camera 1, album 3 and settings 4.
     */
    private static final int ALBUM_INDEX = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? 1 : 3;
    private static final int CAMERA_INDEX = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? 0 : 1;
    private static final int ONROAD_INDEX = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? -1 : 0;
    private static final int MY_INDEX = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? 2 : 4;
    /**
     * The ETC layout always has four pages: camera, album, ETC, settings.
     */
    private static final int MAIN_NUM_WITH_ETC = 4;
    private static final int MAIN_NUM = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? 3 : 5;

    /**
     * Single scratch file shared by the camera, album-pick and crop steps; startCameraIntent and
     * startAlbumIntent delete it before each new request.
     */
    private static final String TEMP_IMAGE_PATH = StorageMgr.CACHE_PATH_COVER + "faceImage.jpg";

    /**
     * Titles indexed by tab position for the plain pager; filled by initTitles and read by
     * MainPagerAdapterVolvo and updateFragment.
     */
    private final String[] TITLES = new String[MAIN_NUM];
    //带ETC时的标题
    private final String[] titlesWithETC = new String[MAIN_NUM_WITH_ETC];

    private MyViewPager mViewPager;
    /**
     * Filled by MainPagerAdapterVolvo.instantiateItem as pages are created or restored; slots stay
     * null until the pager builds that page.
     */
    private AbsTabFragment[] mainFragments = new AbsTabFragment[MAIN_NUM];
    private AbsTabFragment[] mainWithETCFragments = new AbsTabFragment[MAIN_NUM_WITH_ETC];

    public PagerSlidingTabStrip tabs;
    private FragmentStatePagerAdapter mainVPAdapter;
    private FragmentStatePagerAdapter mainETCVPAdapter;
    private ActionBar actionBar;
    private UpdateCheckHandler updatehandler;
    private TrackThumbGenerateView trackThumbHandler;
    private ShareHandler shareHandler;
    private PopupWindow shareMenuPopView;
    private SpinnerAdapter albumModeAdapter;
    private VFaceImageInfo faceInfo;
    private static final int SHARE_INDEX = 2;
    /**
     * Position of the page currently shown. pageSelectDone and updateActionBarMenu keep it in step
     * with the pager, and the menu, action bar and sensor logic index with it.
     */
    private int curItem = CAMERA_INDEX;
    private boolean withETC;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;
    private SensorManager mSensorMgr;
    private Sensor mSensor;
     //判断是否初次启动app
    private static boolean isFirstLaunch = true;
    //是否已经显示过设备报警信息
    private static boolean isAlreadyShowAlarmInfos = false;
    /**
     * Static, so the flags above survive while the process lives and are shared by every instance
     * of this activity; this one is only logged.
     */
    private static boolean isAlreadyShowCameraAlarm = false;

    /**
     * Counts consecutive tab clicks made while the on-road tab is current; reset by a click on any
     * other tab.
     */
    private int clickOnRoadCount;
    public boolean isHasOnroadMsgInfo = false;
    /**
     * True while the accelerometer listener is off; onSensorChanged returns at once while it is
     * set.
     */
    private boolean isSensorUnresgisted = false;

    /**
     * Finishes at once when the activity is disabled or the SDK is not initialised; otherwise it
     * builds both adapters and subscribes to managers. It then binds the pager to whichever
     * adapter matches the connected device. Both adapters are created up front so msgArrival and
     * etcGone can swap between them without rebuilding.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VLog.d(TAG, "-----onCreate-------");
        super.onCreate(savedInstanceState);
        // The early return skips every registration below; onDestroy still unregisters, and any
        // exception there is caught and logged.
        if (!defaultEnabled || !AppLib.getInstance().isInit()) {
            finish();
            return;
        }
        enableAutoGrivate(false, false);
        setContentView(R.layout.activity_main);
        initTitles();
        mViewPager = findViewById(R.id.pager);

        mainVPAdapter = new MainPagerAdapterVolvo(getSupportFragmentManager());
        VLog.v(TAG, "mainVPAdapter:" + mainVPAdapter + " true");

        mainETCVPAdapter = new MainPagerAdapterVolvoWithETC(getSupportFragmentManager());

        tabs = findViewById(R.id.main_tabs);
        actionBar = getSupportActionBar();
        albumModeAdapter = ArrayAdapter.createFromResource(this, R.array.album_select_modes, android.R.layout.simple_spinner_dropdown_item);
        // 去除Actionbar 的logo component 并设置显示Title模式
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // These message ids come back through msgArrival. Id 132355 is registered separately in
        // onResume and dropped in onPause, so it is handled only while resumed.
        AppLib.getInstance().userMgr.storageMgr.register(786433, this);
        AppLib.getInstance().devMgr.register(265477, this);
        AppLib.getInstance().devMgr.register(265480, this);
        AppLib.getInstance().devMgr.register(987137, this);
        netMgr.registerNetworkSwitchListener(networkListener);
        // 初始化传感器服务
        mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        //加速度传感器
        mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Device disconnects arrive in disconnected(), which reverts to the plain pager.
        AppLib.getInstance().devMgr.registerDeviceStateListener(this);

        // No connected device counts as no ETC, so the plain layout is used.
        Device curDev = AppLib.getInstance().devMgr.getCurConnectDev();
        withETC = curDev != null && curDev.withETC;
        if (withETC) {
            // The offscreen limit covers all four pages, so none is destroyed while the ETC pager
            // is shown; the plain layout uses 3.
            mViewPager.setOffscreenPageLimit(MAIN_NUM_WITH_ETC);
            mViewPager.setAdapter(mainETCVPAdapter);
        } else {
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(mainVPAdapter);
        }
        mViewPager.setScrollEenable(false);
        tabs.setViewPager(mViewPager);

        // Listeners are attached after the strip is bound to the pager.
        initListener();
        AppLib.getInstance().sportsTrackMgr.queryWatermark();
        initGuide();
    }

    /** 某些版本的引导页*/
    private void initGuide(){
        // Runs for one variant only. The shown flag is stored before the guide starts, so the
        // guide appears at most once even if the user leaves it early.
        if(!GlobalConfig.isVolvoPekSunnyVersion()){
            return;
        }

        // 引导页只显示一次
        final String SHOW_GUIDE_V2_TAG = "show_guide_v2_tagboolean";
        boolean hasShowGuideV2 = (Boolean)VParams.getParam(SHOW_GUIDE_V2_TAG, false);
        if(hasShowGuideV2){
            return;
        }

        VParams.putParam(SHOW_GUIDE_V2_TAG,true);
        startActivity(new Intent(this, GuideActivityV2.class));
    }

    /**
     * Wires tab selection, tab clicks and the action bar navigation callback. The strip forwards
     * page changes here instead of the pager.
     */
    private void initListener() {
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int arg0) {

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Selecting the album tab also asks for storage permission before refreshing album
            // data. Exceptions are logged and dropped, because selection can fire while fragments
            // are still initialising.
            public void onPageSelected(int arg0) {
                try {
                    pageSelectDone(arg0);
                    AppLib.getInstance().devMgr.notifyMessage(265479, Integer.valueOf(2));

                    if (arg0 == ALBUM_INDEX) {
                        VoidAction action = () -> {
                            AppLib.getInstance().phoneMgr.storeMgr.setShowPermissionDialogListener(MainActivity.this);
                            AppLib.getInstance().phoneMgr.storeMgr.requestPermissionAndCreateDir(MainActivity.this, () -> refreshAlbumData());
                        };
                        // When permission is missing and the build is not the Google-published
                        // one, the action is handed to the explanatory dialog instead of running
                        // directly.
                        if (!XXPermissions.isGranted(MainActivity.this, StorageMgr.permissions) && !GlobalConfig.isGooglePublish) {
                            RequestPermissionBeforeDlg.showPermissionDialog(MainActivity.this, 1, action);
                        }else {
                            action.invoke();
                        }
                    }
                } catch (Exception e) {
                    //app启动初始化时可能出现，无需处理
                    VLog.e(TAG, "MainActivity.setOnPageChangeListener.pageSelectDone, if app start init, no need fixed", e);
                }
            }
        });

        tabs.setOnPageClickListener(new PagerSlidingTabStrip.OnPageClickListener() {

            @Override
            public void onClick(int position) {
                VLog.v(TAG, "onClick position = " + position);
                // In the five-tab layout the centre tab cannot be selected, so a click on it
                // toggles the share sheet instead of switching pages.
                if (tabs.isCenterPosion(position) && !tabs.isPagerCanSelectCenterItem()) {
                    VLog.v(TAG, "pop up a dialog");
                    doShowShare();
                } else {
                    // curItem is the page already shown at click time. Example: on-road is current
                    // and it is tapped twice, so the count goes 1 then 2 and message 983041 is
                    // sent; any further tap sends it again. With the three-tab layout the on-road
                    // index is -1, so the count stays 0.
                    if (curItem == ONROAD_INDEX) {
                        clickOnRoadCount++;
                    } else {
                        clickOnRoadCount = 0;
                    }
                    if (clickOnRoadCount >= 2) {
                        AppLib.getInstance().userMgr.notifyMessage(983041, null);
                    }
                }
            }

        });
        // Matches the centre-click rule above: only the community layout blocks selecting the
        // centre tab.
        if (GlobalConfig.isSupportBeltetixCommunity()) {
            tabs.setPagerCanSelectCenterItem(false);
        } else {
            tabs.setPagerCanSelectCenterItem(true);
        }

        // List navigation is set up with the album mode adapter, but the callback consumes
        // nothing, returning false.
        actionBar.setListNavigationCallbacks(albumModeAdapter, new ActionBar.OnNavigationListener() {

            public boolean onNavigationItemSelected(int arg0, long arg1) {
                return false;
            }
        });
    }

    /**
     * Created lazily from onResume; both handlers are reused across resumes and released in
     * onDestroy. A failure to build the thumbnail handler leaves it null, and every later use
     * checks for that.
     */
    private void initViewHandler() {
        if (updatehandler == null) {
            updatehandler = new UpdateCheckHandler(this, null);
        }
        if (trackThumbHandler == null) {
            try {
                trackThumbHandler = new TrackThumbGenerateView(
                        this);
            } catch (Exception e) {
                VLog.v(TAG, "trackThumbHandler creat faild!");
                VLog.e(TAG, e);
            }
        }
    }

    /**
     * Fills both title arrays by position. The plain array's contents depend on the variant
     * checks, while the ETC array is fixed.
     */
    private void initTitles() {
        TITLES[MY_INDEX] = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? this.getString(R.string.activity_title_setting) : this.getString(R.string.main_fragment_setting);
        TITLES[CAMERA_INDEX] = this.getString(R.string.main_fragment_cameras);
        // Guarded because the on-road index is -1 in the three-tab layout and would throw.
        if (!GlobalConfig.isVolvoVersion() && GlobalConfig.isSupportBeltetixCommunity()) {
            TITLES[ONROAD_INDEX] = this.getString(R.string.main_fragment_onroad);
        }
        TITLES[ALBUM_INDEX] = this.getString(R.string.main_fragment_album);
        // SHARE_INDEX is 2. In the three-tab layout that is also MY_INDEX, and the same ternary
        // writes the same string again.
        if (GlobalConfig.isSupportBeltetixCommunity()) {
            TITLES[SHARE_INDEX] = (GlobalConfig.isVolvoVersion() || !GlobalConfig.isSupportBeltetixCommunity()) ? this.getString(R.string.activity_title_setting) : this.getString(R.string.main_fragment_setting);
        }
        titlesWithETC[0] = this.getString(R.string.main_fragment_cameras);
        titlesWithETC[1] = this.getString(R.string.main_fragment_album);
        titlesWithETC[2] = this.getString(R.string.activity_title_etc);
        titlesWithETC[3] = this.getString(R.string.activity_title_setting);
    }

    /**
     * Only the camera-WiFi connect event acts: it starts the handshake service on the UI thread.
     * The other callbacks are empty.
     */
    private NetworkSwitchListener networkListener = new NetworkSwitchListener() {
        @Override
        public void onInternetConnected(WifiHandler wifiHandler) {

        }

        //相机连接上了WiFi
        @Override
        public void onCameraWifiConnected(Device dev) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ShakeHandsService.startShakeHandsService(MainActivity.this);
                }
            });
        }

        @Override
        public void onCameraWifiDisconnected(boolean isUserForce) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Turns accelerometer listening on or off and keeps isSensorUnresgisted in step, so stray
     * events after unregistering are ignored. isChangeTab is passed on to enableAutoGrivate.
     */
    private void refreshGravateStatus(boolean isRefresh, boolean isChangeTab) {
        if (isRefresh) {
            mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            mSensorMgr.unregisterListener(this, mSensor);
        }

        VLog.v(TAG, "onSensorChanged: registerListener:" + isRefresh);
        // Set after the register or unregister call, matching the new listening state.
        isSensorUnresgisted = isRefresh ? false : true;
        enableAutoGrivate(isChangeTab, false);
    }

    /**
     * Stops the sensor and pauses the handlers. updatehandler is created in onResume, which the
     * framework always runs before onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        refreshGravateStatus(false, false);
        updatehandler.onPause();
        if (trackThumbHandler != null) {
            trackThumbHandler.onPause();
        }
        // Pairs with the registration in onResume.
        AppLib.getInstance().devMgr.unRegister(132355, this);
    }

    /**
     * Restores the tab strip, builds the handlers, and defers the rest by 200 ms so it runs after
     * the screen settles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Closes permission dialogs left open when the user went to system settings and came back.
        PermissionUtils.closeLocationDlg(this);
        PermissionUtils.closeExternalDlg(this);//关闭可能打开的权限对话框
        if (tabs.getVisibility() != View.VISIBLE) {
            tabs.setVisibility(View.VISIBLE);
        }
        initViewHandler();

        // Static flag: after the first resume in the process it stays false for every later
        // instance.
        if (isFirstLaunch) {
            isFirstLaunch = false;
        }

        runOnUiDelayed(new Runnable() {

            @Override
            public void run() {
                // The activity may have paused during the 200 ms delay; running now would register
                // the sensor and resume handlers that onPause already stopped.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }
                refreshGravateStatus(true, false);
                updatehandler.onResume();

                if (trackThumbHandler != null) {
                    trackThumbHandler.onResume();
                }

                //防止多次显示报警信息列表对话框
                if (!isAlreadyShowAlarmInfos) {
                    // The flag is set only when there were alarms to show, so an empty list is
                    // retried on the next resume.
                    doShowDevAlarmInfosDlg();
                }

                VLog.d(TAG, "isAlreadyShowCameraAlarm:" + isAlreadyShowCameraAlarm);

                // Coming back from the video crop screen switches to page 1 without animation. The
                // extra is removed so the switch happens once.
                String fromwhereDest = "VideoCropActivity";
                String IntentFromWhich = getIntent().getStringExtra(FROM_WHICH_ACTIVITY);
                if (fromwhereDest.equals(IntentFromWhich)) {//切换到第二个tab
                    mViewPager.setCurrentItem(1, false);
                    getIntent().removeExtra(FROM_WHICH_ACTIVITY);
                }

                // Each extra is cleared after handling, because getIntent() keeps returning the
                // same intent on every resume.
                boolean isNeedQueryAds = getIntent().getBooleanExtra(IS_NEED_QUERY_AD, false);
                if (isNeedQueryAds) {
                    queryAdSupport();
                    getIntent().removeExtra(IS_NEED_QUERY_AD);
                }

                boolean isNeedCheckUpdate = getIntent().getBooleanExtra(IS_NEED_CHECK_UPDATE, false);
                if (isNeedCheckUpdate) {
                    VLog.v(TAG, "updatehandler.doVersionCheck();");
                    updatehandler.doVersionCheck();
                    getIntent().removeExtra(IS_NEED_CHECK_UPDATE);
                }
            }
        }, 200);
        // Registered after the delayed task is scheduled; message 132355 then shows its toast
        // until onPause unregisters it.
        AppLib.getInstance().devMgr.register(132355, this);
    }

    /**
     * Runs the boot-screen query on a VRunnable worker thread, off the UI thread.
     */
    private void queryAdSupport() {
        new VRunnable("query_boot_screen") {

            @Override
            public void vrun() {
                AppLib.getInstance().appBootScreenService.queryBootScreen();
            }
        }.start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Every fragment of the active pager adds its own menu resource, so the menu holds all tabs'
     * items. onPrepareOptionsMenu decides what is shown; fragments not yet created add nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AbsTabFragment[] fragments = getFragmentArray();
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                int menuid = fragments[i].getOptionsMenu();
                if (menuid > 0) {
                    getMenuInflater().inflate(menuid, menu);
                }
            }
        }
        return true;
    }

    /**
     * Each fragment is told whether its position equals curItem, so it can show or hide its items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        AbsTabFragment[] fragments = getFragmentArray();
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                fragments[i].onOptionsMenuShow(menu, curItem == i);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called on page change and by onMsg. It invalidates the menu, rereads the current page from
     * the pager, resets the action bar to standard mode, and then lays out the current tab's
     * header.
     */
    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        supportInvalidateOptionsMenu();
        // Read from the pager rather than trusted from the field, because callers such as onMsg
        // run without a page change.
        curItem = mViewPager.getCurrentItem();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        updateFragment(getFragmentArray(), withETC ? titlesWithETC : TITLES);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
    }

    /**
     * The parameters shadow the fields of the same names, so the caller decides which pager's
     * fragments and titles are used. A tab with a custom view gets it installed in the action bar;
     * otherwise custom views are turned off.
     */
    private void updateFragment(AbsTabFragment[] mainFragments, String[] TITLES) {
        if (mainFragments[curItem] != null && mainFragments[curItem].getCustomView() != null) {
            // The new album header fills the bar, and the Toolbar's padding and content insets are
            // zeroed so it spans the full width. The method returns here and skips the title text
            // lookup below.
            if (GlobalConfig.isSuporNewAlbum() && curItem == ALBUM_INDEX) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
                lp.gravity = Gravity.CENTER;
                actionBar.setCustomView(mainFragments[curItem].getCustomView(), lp);
                if (mainFragments[curItem].getCustomView().getParent() instanceof Toolbar) {
                    Toolbar parent = (Toolbar) mainFragments[curItem].getCustomView().getParent();
                    parent.setPadding(0, 0, 0, 0);
                    parent.setContentInsetsAbsolute(0, 0);
                }
                actionBar.setTitle(TITLES[curItem]);
                return;
            } else {
                // Any other tab with a custom view makes sure the tab strip is visible again,
                // since onMsg can hide it.
                if (tabs.getVisibility() != View.VISIBLE) {
                    tabs.setVisibility(View.VISIBLE);
                }
            }

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            // Settings headers are right-aligned. In the ETC pager, settings sits at position 3,
            // which is TYPE_MINE.
            if (curItem == MY_INDEX || (withETC && curItem == TYPE_MINE)) {
                actionBar.setDisplayShowTitleEnabled(false);
                lp.gravity = Gravity.RIGHT;
            }

            actionBar.setCustomView(mainFragments[curItem].getCustomView(), lp);
        } else {
            // No fragment yet, or one without a custom view, leaves the bar with the plain title
            // only.
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // If the installed header has a view with id title, the tab's title is written into it;
        // the cast assumes that view is a TextView.
        View cv = actionBar.getCustomView();
        if (cv != null) {
            View v = cv.findViewById(R.id.title);
            if (v != null) {
                ((TextView) v).setText(TITLES[curItem]);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // The camera tab leaves the action bar title as it was.
        if (curItem != CAMERA_INDEX) {
            actionBar.setTitle(TITLES[curItem]);
        }
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

    /**
     * Pager for the four-page ETC layout. The fragments it creates or restores are kept in
     * mainWithETCFragments.
     */
    public class MainPagerAdapterVolvoWithETC extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        public MainPagerAdapterVolvoWithETC(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titlesWithETC[position];
        }

        @Override
        public int getCount() {
            return MAIN_NUM_WITH_ETC;
        }

        /**
         * Positions 0, 1 and 3 first reuse the matching fragment cached by the plain pager, then
         * one cached here, and only then create a new one. The ETC page at 2 is always created
         * new.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (position) {
                case 0:
                    f = mainFragments[0];
                    if (f == null) f = mainWithETCFragments[0];
                    if (f == null) f = createFragmentByType(TYPE_CAMERA);
                    break;
                case 1:
                    f = mainFragments[1];
                    if (f == null) f = mainWithETCFragments[1];
                    if (f == null) f = createFragmentByType(TYPE_ALBUM);
                    break;
                case 2:
                    f = createFragmentByType(TYPE_ETC);
                    break;
                case 3:
                default:
                    // The plain pager's settings fragment sits at index 2, while this pager caches
                    // it at index 3.
                    f = mainFragments[2];
                    if (f == null) f = mainWithETCFragments[3];
                    if (f == null) f = createFragmentByType(TYPE_MINE);
                    break;
            }
            return f;
        }

        /**
         * Returning null keeps the FragmentStatePagerAdapter from saving fragment states, so there
         * is nothing for it to restore later.
         */
        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Icons for unselected tabs. The settings tab switches to its warning icon while its
         * cached fragment reports isHasWarn().
         */
        @Override
        public int getPageIconResId(int position) {
            switch (position) {
                case 0:
                    return R.drawable.tab_sel_camera;
                case 1:
                    return R.drawable.tab_sel_album;
                case 2:
                    return R.drawable.tab_etc;
                case 3:
                default:
                    return mainWithETCFragments[3] != null && mainWithETCFragments[3]
                            .isHasWarn() ? R.drawable.tab_sel_my_warn : R.drawable.tab_sel_my;
            }
        }

        @Override
        public int getPageSelectedIconResId(int position) {
            switch (position) {
                case 0:
                    return R.drawable.tab_img_camera_pre;
                case 1:
                    return R.drawable.tab_img_album_pre;
                case 2:
                    return R.drawable.tab_etc_pre;
                case 3:
                default:
                    return mainWithETCFragments[3] != null && mainWithETCFragments[3].isHasWarn() ?
                            R.drawable.tab_img_my_warn_pre : R.drawable.tab_img_my_pre;
            }
        }

        /**
         * Whether the fragment is new or restored by the FragmentManager, it is cached by position
         * so the activity's menu, message and result code can reach it.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            mainWithETCFragments[position] = (AbsTabFragment) fragment;
            return fragment;
        }
    }

    /**
     * Builds a fresh tab fragment. Unknown types return null.
     */
    private Fragment createFragmentByType(int type) {
        switch (type) {
            case TYPE_MINE:
                return GlobalConfig.isRoadEyesVersion() ? new MineFragmentRE() : new MineFragment();
            case TYPE_CAMERA:
                Fragment camerasFragment = new CamerasFragment();
                // The camera fragment receives this activity's intent extras as its arguments.
                camerasFragment.setArguments(getIntent().getExtras());
                return camerasFragment;
            case TYPE_ALBUM:
                return new AlbumFragment2New();
            case TYPE_ETC:
                Device curDev = AppLib.getInstance().devMgr.getCurConnectDev();
                // The ETC screen version is chosen from the device connected at creation time.
                if (VerConstant.isShowETCV2(curDev)) {
                    return new ETCFragmentV2();
                } else {
                    return new SlideETCFragment();
                }
            default:
                return null;
        }
    }

    /**
     * Pager for the plain layout. Position 0 is camera, 1 is album, and any other position gets a
     * new settings fragment.
     */
    public class MainPagerAdapterVolvo extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        public MainPagerAdapterVolvo(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return MAIN_NUM;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return createFragmentByType(TYPE_CAMERA);
                case 1:
                    return createFragmentByType(TYPE_ALBUM);
                case 2:
                default:
                    return createFragmentByType(TYPE_MINE);
            }
        }

        /**
         * As in the ETC pager, no saved state is kept for restoring fragments.
         */
        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getPageIconResId(int position) {
            switch (position) {
                case 0:
                    return R.drawable.tab_sel_camera;
                case 1:
                    return R.drawable.tab_sel_album;
                case 2:
                default:
                    return mainFragments[2] != null && mainFragments[2].isHasWarn() ? R.drawable.tab_sel_my_warn : R.drawable.tab_sel_my;
            }
        }

        @Override
        public int getPageSelectedIconResId(int position) {
            switch (position) {
                case 0:
                    return R.drawable.tab_img_camera_pre;
                case 1:
                    return R.drawable.tab_img_album_pre;
                case 2:
                default:
                    return mainFragments[2] != null && mainFragments[2].isHasWarn() ?
                            R.drawable.tab_img_my_warn_pre : R.drawable.tab_img_my_pre;
            }
        }

        /**
         * Records the fragment in mainFragments so the rest of the activity, and the ETC pager's
         * getItem, can reuse it.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            mainFragments[position] = (AbsTabFragment) fragment;
            return fragment;
        }
    }

    /**
     * All per-tab loops go through this, so they follow whichever pager withETC currently selects.
     */
    private AbsTabFragment[] getFragmentArray() {
        return withETC ? mainWithETCFragments : mainFragments;
    }

    /**
     * Handles the manager messages registered in onCreate and onResume, and returns false whatever
     * the id.
     */
    @Override
    public boolean msgArrival(int msgId, Object arg) {
        switch (msgId) {
            // Shows the second entry of the update_failed_for_conn string array as a long toast.
            case 132355:
                VToast.makeLong(getResources().getStringArray(R.array.update_failed_for_conn)[1]);
                break;
            case 265477:
                creM6PSetRebootDlg();
                break;
            // Rebinds the pager on the UI thread. true switches to the ETC layout; false reverts
            // only if the ETC adapter is the one in use.
            case 265480:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Switching to ETC does not reset the strip's position, unlike etcGone.
                        if ((Boolean) arg) {
                            withETC = true;
                            mViewPager.setOffscreenPageLimit(MAIN_NUM_WITH_ETC);
                            mViewPager.setAdapter(mainETCVPAdapter);
                            tabs.setViewPager(mViewPager);
                        } else {
                            if (mainETCVPAdapter == mViewPager.getAdapter()) {
                                etcGone();
                            }
                        }
                    }
                });
                break;
            // Stores the on-road message flag and redraws the tab strip on the UI thread; the arg
            // must be a Boolean.
            case 786433:
                isHasOnroadMsgInfo = (Boolean) arg;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tabs.notifyDataSetChanged();
                    }
                });
                break;
            case 987137:
                // Forwards to the camera fragment cached by the active pager.
                (withETC ? mainWithETCFragments[0] : mainFragments[CAMERA_INDEX]).updateData(arg);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Reverts to the plain layout. withETC is cleared even when the plain adapter is already
     * bound, so the fragment array choice is always corrected.
     */
    private void etcGone() {
        withETC = false;
        if (mainVPAdapter != null && mainVPAdapter == mViewPager.getAdapter()) {
            return;
        }
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mainVPAdapter);
        tabs.setViewPager(mViewPager);
        // Resets the strip's highlighted tab to the first page after the adapter swap.
        tabs.currentPosition = 0;
        tabs.notifyDataSetChanged();
    }

    /**
     * Used by back handling and page changes. It finds the first album fragment in the active
     * pager; if that fragment is in select mode, it leaves the mode and returns true. Otherwise it
     * returns false.
     */
    private boolean cancelAlbumSelectMode() {
        for (AbsTabFragment fragment : getFragmentArray()) {
            if (fragment instanceof AlbumFragment2New) {
                AlbumFragment2New albumFragment = (AlbumFragment2New) fragment;
                if (albumFragment.isSelectMode) {
                    albumFragment.selectMode(false);
                    return true;
                }
                // Stops at the first album fragment, whether or not it was in select mode.
                break;
            }
        }
        return false;
    }

    /**
     * Messages from fragments arrive here after the base class handles them. Two framework view
     * ids are used as message ids: checkbox opens live view and content opens device settings.
     */
    @Override
    public void onMsg(int msgId, Object arg) {
        super.onMsg(msgId, arg);
        switch (msgId) {
            case android.R.id.checkbox:
                if (arg != null) {
                    Device device = (Device) arg;
                    // Live view needs the device or its slave to be connected, plus camera WiFi.
                    // While an update dialog is showing, the tap is only logged.
                    if ((device.isConnected || (device.getSlaveDev() != null && device.getSlaveDev().isConnected))
                            && netMgr.isCameraWifiConnected(device)) {//相机WiFi已连接
                        if (updatehandler.isShowUpdateDlg()) {
                            VLog.v(TAG, "show update dlg");
                        } else {
                            VLog.v(TAG, "intoPlayView ,device uuid : " + device.devUuid + "  bssid:" + device.bssid);
                            Intent intent = new Intent(getContext(), LivePlayerActivity.class);
                            // Extras come from device.getCurConnectDev(), which can differ from
                            // the device passed in.
                            intent.putExtra("extra_uuid", device.getCurConnectDev().devUuid);
                            intent.putExtra("extra_bssid", device.getCurConnectDev().bssid);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } else if (device.isRemoteConnected) {
                        device.is2GDevice();
                    }
                }
                return;
            case android.R.id.content:
                if (arg != null) {
                    Device device = (Device) arg;
                    intoSettingView(device);
                }
                return;
            // A Boolean arg hides the tab strip when true and shows it when false. The header is
            // rebuilt either way.
            case 16908802:
                if (arg != null) {
                    tabs.setVisibility((Boolean) arg ? View.GONE : View.VISIBLE);
                }
                updateActionBarMenu();
                break;
            // Redraws the tab strip on the UI thread, for example after a warning icon changes.
            case 16908545: {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tabs.notifyDataSetChanged();
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Toggles the share menu popup: a visible popup is dismissed. Otherwise the popup is built,
     * measured and placed under the action bar at the right edge.
     */
    private void doOnShareMenuClicked() {
        if (shareMenuPopView != null && shareMenuPopView.isShowing()) {
            shareMenuPopView.dismiss();
            shareMenuPopView = null;
            return;
        }

        View popViewContent = getLayoutInflater().inflate(R.layout.share_menu_layout, null);
        //语言支持时才显示运动轨迹分享
        popViewContent.findViewById(R.id.share_trace_layout).setVisibility(LanguageSupportChecker.isSupportTrackShare(null) ? View.VISIBLE : View.GONE);
        //语言支持时才显示曝光分享
        popViewContent.findViewById(R.id.share_exposure_layout).setVisibility(LanguageSupportChecker.isSupportExposure(null) ? View.VISIBLE : View.GONE);

        PopupView menuPopView = new PopupView();
        // Measuring with UNSPECIFIED gives the content's natural width, which is needed before
        // placing it.
        popViewContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Rect VisibleFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(VisibleFrame);//帮助获取contentView的顶端在可视屏幕上的可视Y值
        VisibleFrame.top += actionBar.getHeight();//actionbar 高度+帮助获取contentView的顶端在可视屏幕上的可视Y值 = popView顶端在全屏幕上的Y值
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: screen width 1080 and content width 400 give x = 1080 - 400 - 15 = 665. A
        // visible top of 72 plus a bar height of 168 gives y = 240.
        Point position = new Point(dm.widthPixels - popViewContent.getMeasuredWidth() - 15, VisibleFrame.top);
        android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Click listeners are attached after the popup exists, because they dismiss
        // shareMenuPopView.
        shareMenuPopView = menuPopView.showActionWindow(this, actionBar.getCustomView(), popViewContent, position, lp, null);
        initMenuItemClickLisenter(popViewContent);
    }

    /**
     * One listener serves all four menu rows. It closes the popup, then runs the share check and
     * routes the click by view id once the check calls back.
     */
    private void initMenuItemClickLisenter(View popViewContent) {
        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is cleared so the next menu click builds a fresh popup instead of
                // toggling a stale one.
                shareMenuPopView.dismiss();
                shareMenuPopView = null;
                // The callback dispatches whatever valid is, so routing does not depend on its
                // value.
                ShareUtils.checkShareEnable(MainActivity.this, new ServerUiUtils.OnLogonCallback() {
                    @Override
                    public void onLogon(boolean valid) {
                        onViewClick(v);
                    }
                });
            }

            // Each share entry opens its picker with select_inter_editpage set and CLEAR_TOP. The
            // track entry first starts the internet connection task.
            public void onViewClick(View arg0) {
                switch (arg0.getId()) {
                    case R.id.share_trace_layout:
                        AppLib.getInstance().phoneMgr.netMgr.startInternetConnectTask(null);
                        Intent tintent = new Intent(MainActivity.this, TracksActivity.class);
                        startActivity(tintent);
                        break;
                    // 分享图片
                    case R.id.share_picture_layout:
                        Intent intent = new Intent(MainActivity.this, SharingImageSelectActivity.class);
                        intent.putExtra("select_inter_editpage", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除目标Activity之上的activity
                        startActivity(intent);
                        break;
                    // 分享视频
                    case R.id.share_video_layout:
                        VLog.v(TAG, "jump 2 video choose activity...");
                        Intent sharingVideointent = new Intent(MainActivity.this, SharingVedioSelectActivity.class);
                        sharingVideointent.putExtra("select_inter_editpage", true);
                        sharingVideointent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除目标Activity之上的activity
                        startActivity(sharingVideointent);
                        break;
                    // 分享曝光视频
                    case R.id.share_exposure_layout:
                        VLog.v(TAG, "jump 4 exposure video choose activity...");
                        Intent exposureShareintent = new Intent(MainActivity.this, SharingExposureSelectActivity.class);
                        exposureShareintent.putExtra("select_inter_editpage", true);
                        exposureShareintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除目标Activity之上的activity
                        startActivity(exposureShareintent);
                        break;
                    default:
                        break;
                }
            }
        };

        popViewContent.findViewById(R.id.share_picture_layout).setOnClickListener(listener);
        popViewContent.findViewById(R.id.share_trace_layout).setOnClickListener(listener);
        popViewContent.findViewById(R.id.share_video_layout).setOnClickListener(listener);
        popViewContent.findViewById(R.id.share_exposure_layout).setOnClickListener(listener);
    }

    /**
     * Builds one list from the device module alarms held by the user manager and shows it once per
     * process.
     */
    private void doShowDevAlarmInfosDlg() {

        // An empty map returns before setting the flag, so onResume tries again later.
        if (AppLib.getInstance().userMgr.devModuleAlarmInfos.isEmpty()) return;
        isAlreadyShowAlarmInfos = true;

        List<String> infos = new ArrayList<>();
        for (String devUuid : AppLib.getInstance().userMgr.devModuleAlarmInfos.keySet()) {
            Device dev = AppLib.getInstance().devMgr.getDevByUuid(devUuid);
            List<String> alarmInfos = AppLib.getInstance().userMgr.devModuleAlarmInfos.get(devUuid);
            String showFormatStr = getString(R.string.dev_alarm_info_show_format);
            // Each alarm becomes a formatted line with the camera tab title, the device name and
            // the text. Alarms for a uuid with no known device are shown raw.
            for (String info : alarmInfos) {
                if (dev != null) {
                    info = MessageFormat.format(showFormatStr, getString(R.string.main_fragment_cameras), dev.deviceName, info);
                }
                infos.add(info);
            }
        }

        InfoListSimpleDlg dlg = new InfoListSimpleDlg(this, infos, getString(R.string.comm_btn_confirm));
        dlg.show();
    }

    /**
     * Creates the share handler on first use and then toggles it between shown and dismissed.
     */
    private void doShowShare() {
        if (shareHandler == null) {
            shareHandler = new ShareHandler(this);
        }
        if (shareHandler.isShowing()) {
            shareHandler.dismiss();
        } else {
            shareHandler.show();
        }
    }

    /**
     * Back handling in order: close the share sheet, then leave album select mode, and only then
     * the two-press exit.
     */
    @Override
    public void onBackPressed() {
        if (shareHandler != null && shareHandler.isShowing()) {
            shareHandler.dismiss();
            return;
        }
        if (cancelAlbumSelectMode()) {
            return;
        }
        // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500 is 1500
        // ms later and sends the task to the background; one at 12500 instead shows the toast
        // again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            VToast.makeShort(R.string.main_msg_exit_back_again);
            exitTime = System.currentTimeMillis();
        } else {
            // The task moves to the background and the activity is not finished.
            moveTaskToBack(true);
            VLog.v(TAG, "switched app to background.");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (trackThumbHandler != null) {
            trackThumbHandler.onLowMemory();
        }
    }

    /**
     * Drops every subscription made in onCreate and onResume and releases the handlers. Any
     * exception is caught and logged so teardown cannot crash.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            VLog.v(TAG, "AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);");
            AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
            AppLib.getInstance().userMgr.storageMgr.unRegister(this);
            AppLib.getInstance().devMgr.unRegister(this);
            netMgr.unRegisterNetworkSwitchListener(networkListener);
            updatehandler.onDestroy();
            if (trackThumbHandler != null) {
                trackThumbHandler.onDestroy();
            }

            // Stopping the cloud service is tied to this screen's destruction.
            AppLib.getInstance().vodService.stopCloudService();
        } catch (Exception e) {
            VLog.e(TAG, "MainActivity");
        }
    }

    /**
     * Requires login first, then opens the SIM management screen matching the device's SIM card
     * type.
     */
    public void startSimEnableIntent(final Device dev) {
        //未登录的情况下，先登陆
        ServerUiUtils.checkLogonAndDoSomething(this, new ServerUiUtils.OnLogonCallback() {
            @Override
            public void onLogon(boolean valid) {
                Intent intent = null;
                // A custom SIM of one type opens SimManageActivity; any other device opens
                // SimManage4UcpaasActivity.
                boolean beltetixSim = dev != null && dev.simCardParamInfo.isBeltetixCustomSimCard();
                if (beltetixSim) {
                    intent = new Intent(MainActivity.this, SimManageActivity.class);
                } else {
                    intent = new Intent(MainActivity.this, SimManage4UcpaasActivity.class);
                }
                intent.putExtra("extra_uuid", dev.devUuid);
                intent.putExtra("extra_bssid", dev.bssid);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the SIM data business screen. The Ucpaas-type SIM gets its own activity and any other
     * SIM the default one; no login check runs here.
     */
    public void startSimFlowHandleIntent(final Device dev) {
        boolean ucpaasSim = dev != null && dev.simCardParamInfo.isUcpaasCustomSimCard();
        Intent intent = null;
        if (ucpaasSim) {
            intent = new Intent(MainActivity.this, SimFlowBusinessUcpaasActivity.class);
        } else {
            intent = new Intent(MainActivity.this, SimFlowBusinessActivity.class);
        }
        intent.putExtra("extra_uuid", dev.devUuid);
        intent.putExtra("extra_bssid", dev.bssid);

        startActivity(intent);
    }

    public void startDoubleCamerasLinkHelpIntent() {
        Intent intent = new Intent(this, DoubleCamerasLinkHelpActivity.class);
        startActivity(intent);
    }

    /**
     * Called from elsewhere to jump to the settings tab and open its SIM flow. The 100 ms delay
     * lets the pager settle before the switch.
     */
    public void startMineFramentForSimEnable() {
        runOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                AbsTabFragment[] fragments = getFragmentArray();
                for (int i = 0; i < fragments.length; i++) {
                    // Only the first MineFragment in the active pager is used; instanceof also
                    // skips null slots.
                    if (fragments[i] instanceof MineFragment) {
                        mViewPager.setCurrentItem(i, false);
                        ((MineFragment) fragments[i]).setSimFlowOnclick();
                        break;
                    }
                }
            }
        }, 100);
    }

    /**
     * 跳转相机
     */
    public void startCameraIntent(VFaceImageInfo faceInfo) {
        // Starts the camera-capture path: capture to the temp file (request 3), crop it in place
        // (request 4), then decode and save it in onActivityResult.
        if (faceInfo == null || !faceInfo.isValid()) {
            VLog.i(TAG, "startCameraIntent params error: " + faceInfo);
            return;
        }

        if (!StorageMgr.isSDCardAvailable()) {
            VToast.makeLong(R.string.comm_msg_phone_sdcard_invail);
            return;
        }
        if (!CommonUtil.hasCamera(MainActivity.this)) {
            return;
        }
        // faceInfo is kept on the activity because every later result step reads its size, format
        // and target path.
        this.faceInfo = faceInfo;
        String tempPicPath = TEMP_IMAGE_PATH;
        // The old temp image is deleted so a failed capture cannot be taken for a new one.
        FileUtils.deleteFile(tempPicPath);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPicPath)));
        startActivityForResult(intent, 3);
    }

    /**
     * Starts the gallery path: pick and crop in one step (request 1), writing to the temp file
     * that onActivityResult decodes.
     */
    public void startAlbumIntent(VFaceImageInfo faceInfo) {
        if (faceInfo == null || !faceInfo.isValid()) {
            VLog.i(TAG, "startAlbumIntent params error: " + faceInfo);
            return;
        }
        if (!StorageMgr.isSDCardAvailable()) {
            VToast.makeLong(R.string.comm_msg_phone_sdcard_invail);
            return;
        }
        this.faceInfo = faceInfo;
        String tempPicPath = TEMP_IMAGE_PATH;
        FileUtils.deleteFile(tempPicPath);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // The crop extras ask for a 2:1 crop scaled to the face image's width and height, returned
        // as a file rather than inline data.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", faceInfo.imageWidth);
        intent.putExtra("outputY", faceInfo.imageHeight);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPicPath)));
        // Format 0 selects JPEG; any other value selects PNG. cropImageUri uses the same rule.
        if (faceInfo.format == 0) {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        } else {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Cancelled results skip every step. Other results advance the face-image pipeline or forward
     * a device search result; super is always called afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            Uri fileUri;
            Bitmap photo;
            switch (requestCode) {
                // Gallery crop done. The temp file is decoded and saved to faceInfo.imagePath;
                // only a successful save sends message 131330. The bitmap is recycled either way.
                case 1:
                    fileUri = Uri.fromFile(new File(TEMP_IMAGE_PATH));
                    photo = decodeUriAsBitmap(fileUri);
                    if (photo != null) {
                        if (FileUtils.saveBitmapToFile(photo, faceInfo.format, faceInfo.imagePath)) {
                            phoneMgr.notifyMessage(131330, faceInfo);
                        }
                        photo.recycle();
                    }
                    break;
                // Handles an inline bitmap returned under the data extra, with the same save and
                // notify steps as case 1.
                case 2:
                    if (data != null) {
                        photo = (Bitmap) data.getParcelableExtra("data");
                        if (photo != null) {
                            if (FileUtils.saveBitmapToFile(photo, faceInfo.format, faceInfo.imagePath)) {
                                phoneMgr.notifyMessage(131330, faceInfo);
                            }
                            photo.recycle();
                        }
                    }
                    break;
                // Camera capture done. The temp file is passed to the crop screen, which writes
                // back to the same file.
                case 3:
                    fileUri = Uri.fromFile(new File(TEMP_IMAGE_PATH));
                    cropImageUri(fileUri, faceInfo.imageWidth, faceInfo.imageHeight, faceInfo.format);
                    break;
                // Crop after capture done; the steps match case 1.
                case 4:
                    fileUri = Uri.fromFile(new File(TEMP_IMAGE_PATH));
                    photo = decodeUriAsBitmap(fileUri);
                    if (photo != null) {
                        if (FileUtils.saveBitmapToFile(photo, faceInfo.format, faceInfo.imagePath)) {
                            phoneMgr.notifyMessage(131330, faceInfo);
                        }
                        photo.recycle();
                    }
                    break;
                // Result of DeviceSearchActivity, started from onOptionsItemClick, passed to the
                // camera fragment of the active pager.
                case 6:
                    (withETC ? mainWithETCFragments[0] : mainFragments[CAMERA_INDEX]).updateData(data);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the system crop activity to crop the image at uri to outputX by outputY at 2:1,
     * overwriting the same uri. The result returns as request 4.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int format) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        if (format == 0) {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        } else {
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        }
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Returns null when the file cannot be opened or decoded; the stream is closed in every case.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            VLog.e(TAG, e);
        } finally {
            IoUtils.closeSilently(is);
        }
        return bitmap;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only does work on the camera tab. Off that tab it stops listening. On it, an upright reading
     * with a device connected over camera WiFi also stops listening and calls enableAutoGrivate
     * with isChangeTab true.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isSensorUnresgisted) return;

        if (isDeviceListTab()) {
            // values[1] is acceleration along the y axis in m/s²; above 8 means most of gravity's
            // 9.81 lies along that axis.
            if (event.values[1] > 8) {
                Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
                if (dev != null && dev.isConnected && netMgr.isCameraWifiConnected(dev)) {
                    refreshGravateStatus(false, true);
                }
            }

        } else {
            refreshGravateStatus(false, false);
        }
    }

    /**
     * True when the current page is the camera tab; onSensorChanged uses this to decide whether to
     * act.
     */
    public boolean isDeviceListTab() {
        return curItem == CAMERA_INDEX;
    }

    /**
     * Callbacks from the storage manager, set as its listener before each permission request.
     */
    @Override
    public void showDialog(List<String> permissions) {
        PermissionUtils.showFilPermissionDialog(this, permissions);
    }

    @Override
    public void dismissDialog() {
        PermissionUtils.closeExternalDlg(this);
    }

    /**
     * Runs on every page selection. It syncs curItem, the header and album select mode, keeps the
     * sensor on only for the camera tab, and tells each fragment whether it is now shown.
     */
    public void pageSelectDone(int position) {
        VLog.e(TAG, "pageSelectDone " + position);
        // Set first so cancelAlbumSelectMode and the loop below see the new page;
        // updateActionBarMenu also rereads it from the pager.
        curItem = position;
        updateActionBarMenu();
        cancelAlbumSelectMode();
        if (position == CAMERA_INDEX) {
            refreshGravateStatus(true, false);
        } else {
            refreshGravateStatus(false, false);
        }
        // Fragments that are not yet initialised are skipped. A not-ready camera fragment selected
        // now gets a callback that marks it visible when invoked.
        AbsTabFragment[] fragments = getFragmentArray();
        for (int i = 0; i < fragments.length; i++) {
            AbsTabFragment fragment = fragments[i];
            if (fragment != null && fragment.isInitOk()) {
                fragment.setVisibility(curItem == i);
                fragment.tabFragmentAppear(curItem == i);
            } else {
                if (position == CAMERA_INDEX && fragment instanceof CamerasFragment) {
                    final CamerasFragment camerasFragment = (CamerasFragment) fragment;
                    camerasFragment.setCallBack(new VCallBack() {
                        @Override
                        public Object callBack(Object obj) {
                            camerasFragment.setVisibility(true);
                            return null;
                        }
                    });
                }
            }
        }
        // Sent through onMsg, so the base class and the switch there see the page change.
        onMsg(16908801, null);
    }

    /**
     * Sends message 196611 to the local resource manager.
     */
    private void refreshAlbumData() {
        AppLib.getInstance().localResMgr.notifyMessage(196611, null);
    }

    /**
     * Receives menu clicks forwarded from the tab fragments. Menu id 0 runs the camera connection
     * flow.
     */
    public void onOptionsItemClick(int menuId) {
        switch (menuId) {
            case R.id.action_onroad_share:
                // 分享
                doOnShareMenuClicked();
                break;
            case R.id.action_mine_msg:
                Intent intent = new Intent(this, PushMsgShowActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除目标Activity之上的activity
                startActivity(intent);
                return;
            case 0:
                // 连接wifi指导
                int wifiConnectStartCount = (Integer)VParams.getParam("WIFI_CONNECT_GUIDE_tagint",0);
                // Guide counter example: stored values 0, 1 and 2 each show the guide and store 1,
                // 2 and 3. The next press reads 3, reaches the threshold, and goes straight to
                // connecting. One variant skips the guide entirely.
                boolean isNeedStartGuide = GlobalConfig.isVolvoPekSunnyVersion() || wifiConnectStartCount >= 3;
                if(isNeedStartGuide) {
                    VoidAction action = () -> {
                        // 不支持处理WiFi的接口时，弹出系统WiFi设置对话框
                        if (DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
                            AppLib.getInstance().phoneMgr.storeMgr.setShowPermissionDialogListener(MainActivity.this);
                            AppLib.getInstance().phoneMgr.storeMgr.requestAllPermissionAndCreateDir(MainActivity.this, () -> DialogUitls.showSettingWiFiDialog(MainActivity.this));
                        }else{
                            // The search result comes back as request 6 and is forwarded to the
                            // camera fragment.
                            Intent searchIntent = new Intent(this, DeviceSearchActivity.class);
                            startActivityForResult(searchIntent, 6);
                        }
                    };
                    // As on the album tab, missing permissions outside the Google-published build
                    // go through the explanatory dialog first, with the action handed to it.
                    if (!XXPermissions.isGranted(this, StorageMgr.allPermissions) && !GlobalConfig.isGooglePublish) {
                        RequestPermissionBeforeDlg.showPermissionDialog(this, 0, action);
                    } else {
                        action.invoke();
                    }
                }else{
                    //显示引导页面
                    wifiConnectStartCount++;
                    VParams.putParam("WIFI_CONNECT_GUIDE_tagint", wifiConnectStartCount);
                    startActivity(CameraGuideActivity.getIntent(MainActivity.this));
                }
                return;
                default:
                    break;
        }
    }

    /**
     * All four transition getters return fade animations for opening and closing.
     */
    @Override
    public int getOpenEnter() {
        return R.anim.window_fade_open_enter;
    }

    @Override
    public int getOpenExit() {
        return R.anim.window_fade_open_exit;
    }

    @Override
    public int getCloseEnter() {
        return R.anim.window_fade_close_enter;
    }

    @Override
    public int getCloseExit() {
        return R.anim.window_fade_close_exit;
    }

    @Override
    public void connected(Device dev) {

    }

    /**
     * Any device disconnect reverts to the plain pager, posted to the app-wide UI handler.
     */
    @Override
    public void disconnected(Device device) {
        // Creates an exception only to print the current stack trace to the log.
        new Exception("this is a log").printStackTrace();
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                VLog.v(TAG, "etcGone()");
                // Skipped while finishing, so the pager is not rebound on a dying activity.
                if (!isFinishing()) {
                    etcGone();
                }
            }
        });
    }

    /**
     * Opens device settings after a network activation step. An illegal device only gets a toast.
     */
    private void intoSettingView(final Device device) {
        if (!device.isLegal) {
            VToast.makeLong(R.string.device_msg_login_illegal);
            return;
        }
        // The callback's obj is an Integer error code: 0 opens settings, 0x10102 opens password
        // entry, and any other code only shows a failure toast.
        NetworkUtils.doNetworkActivate(MainActivity.this, device, new DlgCallBack() {

            @Override
            public boolean numCallBack(Object obj, boolean isClick) {
                int err = (Integer) obj;
                if (err == 0) {
                    Intent intent = new Intent(getContext(), DeviceSettingActivity.class);
                    // devApiType 1 selects NvtDevSettingActivity instead of the default settings
                    // screen.
                    if(device.devApiType == 1){
                        intent = new Intent(getContext(), NvtDevSettingActivity.class);
                    }
                    intent.putExtra("extra_uuid", device.devUuid);
                    intent.putExtra("extra_bssid", device.bssid);
                    VLog.v(TAG, "intoSettingView ,device uuid : " + device.devUuid + "  bssid:" + device.bssid);
                    startActivity(intent);
                } else if (err == 0x10102) {
                    Intent intent = new Intent(getContext(), PwdInputActivity.class);
                    intent.putExtra("extra_uuid", device.devUuid);
                    intent.putExtra("extra_bssid", device.bssid);
                    intent.putExtra("key_into_view", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    VToast.makeShort(R.string.device_network_conncet_failed);
                } else {
                    VToast.makeShort(R.string.device_network_conncet_failed);
                }
                return true;
            }

            @Override
            public void isCancel() {
            }
        }, true);
    }

    /**
     * Confirms and then runs setM6PRelationAndLocationReboot on a background task, reporting
     * success or failure as a toast on the main thread. The dialog can be closed with back.
     */
    private void creM6PSetRebootDlg() {
        InfoSimpleDlg simpleDlg = DialogUitls.createConfirmDlg(this, getResources().getString(R.string.setting_double_M6P_set_mian_tip));
        simpleDlg.isBackCancel = true;
        simpleDlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        return AppLib.getInstance().devMgr
                                .setM6PRelationAndLocationReboot();
                    }

                    @Override
                    protected void onPostExecute(Boolean isSucess) {
                        if (isSucess) {
                            VToast.makeShort(R.string.setting_set_successed);
                        } else {
                            VToast.makeShort(R.string.setting_set_failed);
                        }
                    }
                });
                // The dialog is dismissed right after the task is scheduled, without waiting for
                // its result.
                simpleDlg.dismiss();
            }
        });
        simpleDlg.show();
    }

    /**
     * Shows the remote-link authority warning sized to the screen, with a single confirm button
     * that only closes it.
     */
    public void createAuthWarnDlg() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 1080x2400 screen gives a dialog of 864 by 720 pixels.
        int width = (int) ((float)dm.widthPixels * 0.8);
        int height = (int) ((float)dm.heightPixels * 0.3);
        InfoSimpleDlg simpleDlg = new InfoSimpleDlg(this, getString(R.string.g4_dev_remote_link_not_authority_tip), width, height);
        simpleDlg.isBackCancel = true;
        simpleDlg.setConfirmBtnText(getString(R.string.comm_btn_confirm1));
        simpleDlg.setCancelVisible(false);
        simpleDlg.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpleDlg.dismiss();
            }
        });
        simpleDlg.show();
    }
}
