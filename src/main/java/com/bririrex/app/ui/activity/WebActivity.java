/*
 * Hosts one WebView that shows a URL passed in the launching Intent, under a custom action bar
 * with exit, refresh and an optional save button. onCreate reads the Intent extras, normalises the
 * URL and configures the WebView, but it does not load anything. onResume does the load, either
 * directly or after a network check. Page callbacks routed back from VWebViewClient keep curUrl
 * equal to the page shown and forward events to the static pageListener. finish() is overridden so
 * that, depending on the launch flags, closing this screen starts the main screen or the steps
 * that follow a splash ad.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.ProcessConstant;
import com.bririrex.app.sdk.utils.FileUtils2;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.car.MainActivity4Car;
import com.bririrex.app.ui.service.AlarmBroadcastMgr;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.VWebChromeViewClient;
import com.bririrex.app.ui.widget.VWebViewClient;

public class WebActivity extends AppCompatActivity implements VWebViewClient.WebViewPageListener, View.OnClickListener {

    private static final String               TAG                            = "WebActivity";
    private static final String               HTTP_HEAD                      = "http";

    /**
     * Public extra key. onCreate reads it into isFromSplashActivityAd, which finish() checks.
     */
    public static final String                IS_FROM_SPLASHACTIVTTY_AD      = "is_from_splashactivity_ad";
    /**
     * Asset folder copied by copyAssestData2SD. The folder in the next constant is used instead
     * when the page file name contains "d710".
     */
    private static final String               APP_OPT_GUIDE_IMG_PATH         = "images";
    private static final String               APP_OPT_GUIDE_IMG_D710_PATH    = "volvoImages";
    /**
     * Taken from the isShowAppOptGuide extra; it decides whether the save button is shown.
     */
    private boolean                           isShowAppOptGuide              = false;

    private WebView                           webView;
    private FrameLayout                       frameLayout;
    private ProgressBar                       waitView;
    private VWebChromeViewClient              webViewChromeClient;
    private RelativeLayout                    rootView;
    private RelativeLayout                    dlgLayout;

    /**
     * Static, so a caller sets it before starting this activity. onDestroy calls onPageDestroy and
     * then nulls it, so each assignment serves a single activity instance.
     */
    public static OnWebviewPageListener       pageListener;

    /**
     * Starts as the web_url extra and may be replaced by a push link. After that, every
     * onPageStarted and onPageFinished overwrites it, so refresh reloads the page currently shown.
     */
    private String                            curUrl                         = "";

    /**
     * Besides showing the refresh button, a true value makes onResume reload on every resume.
     */
    private boolean                           hasRefeshBtn                   = true;
    private boolean                           isCanGoBack                    = true;

    /**
     * Records that onResume has already loaded once; it only matters when hasRefeshBtn is false.
     */
    private boolean                           isOnceLoad                     = false;

    private boolean                           isJumpMainActivity;
    private boolean                           isLocal                        = false;
    private boolean                           isStartFromPushMsg             = false;
    private VPushMsg                          pushMsg;
    private boolean                           isFromSplashActivityAd         = false;

    public interface OnWebviewPageListener {
        /**
         * 页面开始加载
         */
        void onPageStarted(WebActivity activity, WebView view, RelativeLayout dlgLayout, String url);

        /**
         * 页面已加载结束
         */
        void onPageFinished(WebActivity activity, WebView view, RelativeLayout dlgLayout, String url);

        /**
         * 页面卸载
         */
        void onPageDestroy();
    }

    /**
     * Acts only when a push message started the screen. It reads the "id" query parameter of the
     * Intent data URI and builds a detail link from it. A missing or non-numeric id leaves id at
     * 0, which clears isStartFromPushMsg and keeps curUrl. For example, id "42" sets curUrl to the
     * link ending in "/42" and keeps the flag true. When a data URI is present, the pushMsg parcel
     * read first is replaced.
     */
    private void getAdWebPushMsgPara() {
        if (isStartFromPushMsg) {
            pushMsg = getIntent().getParcelableExtra("extra_push_msg");
            Uri data = getIntent().getData();
            if (data != null) {
                String webSite = data.getQueryParameter("id");
                long id = 0;
                if (!StringUtils.isEmpty(webSite) && StringUtils.isNumbers(webSite)) {
                    id = Long.parseLong(webSite);
                }
                String webLink = "http://app.dashcam.example/d/res/" + id;
                // Reassigned here, so gotoSplashActivityStep later sees true only for a positive
                // id.
                isStartFromPushMsg = id > 0;
                pushMsg = new VPushMsg();
                pushMsg.msgLink = webLink;
                if (isStartFromPushMsg) {
                    curUrl = webLink;
                }
                VLog.v(TAG, "detail webLink : " + webLink);
            }
        }
    }

    private void gotoSplashActivityStep() {
        String lastAppVer = (String) VParams.getParam("app_last_version_tagstring", "v1.0.0.1");
        if (!isStartFromPushMsg) {
            // 小于当前版本，首次登陆新版本
            if (UpdateMgr.isLower(lastAppVer, AppLib.getInstance().appVer) && LanguageSupportChecker.isSupportFunctionWizard(null)) {
                // Stores the current version before starting the intro, so the next launch skips
                // it.
                VParams.putParam("app_last_version_tagstring", AppLib.getInstance().appVer);
                final Intent intent = new Intent(WebActivity.this, IntroActivity.class);
                intent.putExtra("form_splash", 1);
                intent.putExtra("is_need_query_ad", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(WebActivity.this, GlobalConfig.isCarVersion() ? MainActivity4Car.class : MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_need_query_ad", true);
                startActivity(intent);
            }
        }

        if (ProcessConstant.IS_ENABLE_BG_DOWN) {
        	AlarmBroadcastMgr.startTask(); // 开启后台任务调度
            Intent loadIntent = new Intent(WebActivity.this, BgProcessService.class);
            startService(loadIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.web_activity_layout);
        curUrl = getIntent().getStringExtra("web_url");
        isShowAppOptGuide = getIntent().getBooleanExtra("isShowAppOptGuide", isShowAppOptGuide);
        isLocal = getIntent().getBooleanExtra("islocal", false);
        VLog.v(TAG, "curUrl=" + curUrl);

        if (curUrl != null && !curUrl.startsWith(HTTP_HEAD) && !isLocal && !GlobalConfig.isVolvoVersion()) {
            curUrl = curUrl.trim();
            curUrl = "http://" + curUrl;
        }
        String title = getIntent().getStringExtra("title");
        hasRefeshBtn = getIntent().getBooleanExtra("hasRefeshBtn", hasRefeshBtn);
        isCanGoBack = getIntent().getBooleanExtra("isCanGoBack", isCanGoBack);
        isJumpMainActivity = getIntent().getBooleanExtra("extra_jumpInto_main", false);
        isFromSplashActivityAd = getIntent().getBooleanExtra(IS_FROM_SPLASHACTIVTTY_AD, false);
        // True only when the int extra equals 1.
        isStartFromPushMsg = getIntent().getIntExtra("extra_start_from_flag", 0) == 1;
        // Must run after curUrl is read from the Intent, so that a valid push id can replace it.
        getAdWebPushMsgPara();

        View actionbarCustomView = VViewInflate.inflate(this, R.layout.web_browser_custom_layout, null);
        actionbarCustomView.findViewById(R.id.exit_btn).setOnClickListener(this);
        actionbarCustomView.findViewById(R.id.refresh_btn).setOnClickListener(this);
        actionbarCustomView.findViewById(R.id.refresh_btn).setVisibility(hasRefeshBtn ? View.VISIBLE : View.INVISIBLE);
        TextView titleText = ((TextView) actionbarCustomView.findViewById(R.id.title_text));
        titleText.setText(title == null ? "" : title);
        actionbarCustomView.findViewById(R.id.save_btn).setOnClickListener(this);
        actionbarCustomView.findViewById(R.id.save_btn).setVisibility(isShowAppOptGuide ? View.VISIBLE : View.GONE);
        // getSupportActionBar() is dereferenced directly, so the activity theme must provide an
        // action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionbarCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Clearing the Toolbar's padding and content insets lets the custom view span the full
        // bar.
        ViewParent p = actionbarCustomView.getParent();
        if (p instanceof Toolbar) {
            Toolbar parent = (Toolbar) p;
            parent.setPadding(0, 0, 0, 0);
            parent.setContentInsetsAbsolute(0, 0);
        }

        // Created in code with the application context rather than the activity. onDestroy removes
        // it from frameLayout and destroys it.
        webView = new WebView(getApplicationContext());
        frameLayout = findViewById(R.id.parentLayout);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        frameLayout.addView(webView, lp);
        rootView = findViewById(R.id.rlyt_root);
        waitView = findViewById(R.id.wait_progress);
        // VWebViewClient receives this activity as its WebViewPageListener, which routes page
        // start and finish back to onPageStarted and onPageFinished.
        webView.setWebViewClient(new VWebViewClient(this));
        webViewChromeClient = new VWebChromeViewClient(this);
        webView.setWebChromeClient(webViewChromeClient);
        WebView.setWebContentsDebuggingEnabled(GlobalConfig.IS_DEBUG_MODE);

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportZoom(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);

        // With LOAD_NO_CACHE set above and history, form data and cache cleared here, each load is
        // fetched from the network.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //配置一下：允许https与http混合使用
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // No URL is loaded here; onResume does the first load.
        dlgLayout = (RelativeLayout) findViewById(R.id.dlg_layout);
        // 可以在网络连接上后再加载
    }

    @Override
    public void onBackPressed() {
        // Steps back through WebView history only when isCanGoBack allows it. Otherwise the
        // default back action closes the activity through the overridden finish().
        if (isCanGoBack && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 可以刷新的就必然要刷新了，否则不要重复load
        if (hasRefeshBtn || isOnceLoad == false) {
            // Set before the load starts, so later resumes skip loading when there is no refresh
            // button.
            isOnceLoad = true;
            // This variant loads without a network check.
            if (GlobalConfig.isVolvoVersion()) {
                loadUrl(curUrl);
            } else {
                // NetworkUtils decides which callback fires. A failed connection closes the screen
                // with a toast, and a successful one loads curUrl.
                NetworkUtils.doInternetActivate(new NetworkConnectListener() {
                    @Override
                    public boolean onPreConn(boolean result, boolean isNetworkTypeNone) {
                        if (!result) {
                            finish();
                            VToast.makeShort(R.string.comm_msg_net_connected_fail);
                        } else {
                            loadUrl(curUrl);
                        }
                        return result;
                    }

                    @Override
                    public void onConnectResult(boolean result, boolean isNetworkTypeNone) {
                        if (!result) {
                            finish();
                            VToast.makeShort(R.string.comm_msg_net_connected_fail);
                        } else {
                            loadUrl(curUrl);
                        }
                    }

                    @Override
                    public void onException(int errorType) {

                    }

                    @Override
                    public boolean onConnecting() {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Copies the current guide page and its images from assets to StorageMgr.TRUNK_PATH_ROOT on a
     * background task, with a second spinner shown meanwhile. The asset name is the last path
     * segment of curUrl; for example, a URL ending in "/guide_d710.html" yields "guide_d710.html"
     * and selects the d710 image folder. The toast names the result help.html under that root.
     */
    private void copyAssestData2SD() {

        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {

            String htmlName;

            @Override
            protected void onPreExecute() {
                findViewById(R.id.wait_progress2).setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Object[] params) {
                String tempsStrings[] = curUrl.split("/");
                htmlName = tempsStrings[tempsStrings.length - 1];
                VLog.v(TAG, "htmlName = " + htmlName);
                boolean imgCopied;
                if (htmlName.contains("d710")) {
                    imgCopied = FileUtils2.copyFolderFromAssets(WebActivity.this, APP_OPT_GUIDE_IMG_D710_PATH, StorageMgr.TRUNK_PATH_ROOT + APP_OPT_GUIDE_IMG_D710_PATH);
                } else {
                    imgCopied = FileUtils2.copyFolderFromAssets(WebActivity.this, APP_OPT_GUIDE_IMG_PATH, StorageMgr.TRUNK_PATH_ROOT + APP_OPT_GUIDE_IMG_PATH);
                }
                // The page copy is called even when the image copy failed. The result is true only
                // if both steps succeeded.
                return FileUtils2.copyAssestBigDataToSD(htmlName, StorageMgr.TRUNK_PATH_ROOT, "help.html", true, WebActivity.this) && imgCopied;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                findViewById(R.id.wait_progress2).setVisibility(View.GONE);
                if (result) {
                    VToast.makeLong(StorageMgr.TRUNK_PATH_ROOT + "help.html " + getString(R.string.comm_msg_save_success));
                } else {
                    VToast.makeLong(R.string.comm_msg_save_failed);
                }
            };

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.refresh_btn:
            doRefresh2();
            break;
        case R.id.exit_btn:
            finish();
            break;
        case R.id.save_btn:
            VLog.v(TAG, "save btn onClick");
            copyAssestData2SD();
            break;
        default:
            break;
        }
    }

    /**
     * Reloads curUrl, which after any page event is the last page shown rather than the launch
     * URL.
     */
    protected void doRefresh2() {
        VLog.d(TAG, "doRefresh() curUrl:" + curUrl);
        loadUrl(curUrl);
    }

    /**
     * Hands an image chosen elsewhere to the chrome client through onImgeSelected.
     */
    public void imgSelected(Uri uri) {
        webViewChromeClient.onImgeSelected(uri);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        VLog.d(TAG, "onPageStarted curUrl:" + curUrl);
        // A null URL becomes empty, so curUrl is never null after a page event.
        if (url == null) {
            url = "";
        }
        curUrl = url;
        if (pageListener != null) {
            pageListener.onPageStarted(this, view, dlgLayout, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        VLog.d(TAG, "onPageFinished curUrl:" + curUrl);
        if (url == null) {
            url = "";
        }
        curUrl = url;

        // The initial spinner stays visible until the first page finishes.
        waitView.setVisibility(View.GONE);
        if (pageListener != null) {
            pageListener.onPageFinished(this, view, dlgLayout, curUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static listener keeps a later WebActivity from receiving callbacks
        // registered for this one.
        if (pageListener != null) {
            pageListener.onPageDestroy();
            pageListener = null;
        }
        webView.clearCache(true);
        webView.clearHistory();
        // The WebView is detached from its parent before it is destroyed.
        frameLayout.removeAllViews();
        try {
            webView.destroy();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    /**
     * Does nothing for a null WebView or a null URL. Any exception while loading closes the
     * screen, which also runs the navigation in finish().
     */
    private void loadUrl(String url) {
        if (webView != null && url != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                VLog.i(TAG, "loading url:" + url);
                finish();
                VLog.e(TAG, e);
            }
        }
    }

    @Override
    public void finish() {
        // Every close path passes through here, including the default back action, a failed
        // network check and a load error. isJumpMainActivity takes precedence over the splash-ad
        // continuation.
        if (isJumpMainActivity) {
            Intent intent = new Intent(WebActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (isFromSplashActivityAd) { // 来源 splashActivity ad
            // 如果是来自启动页广告， 则启动接下来的步骤
            gotoSplashActivityStep();
        }
        super.finish();
    }

}
