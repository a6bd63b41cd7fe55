/*
 * Builds the about screen: app version text, an optional camera version row, and links to the
 * intro, feedback, help, terms and a filing page. onCreate binds views, fills the version, and
 * wires the click handlers and the camera-version row. Each onResume creates the update checker if
 * needed, refreshes the feedback badge and recomputes which rows are visible from GlobalConfig
 * build flags. Web links either open WebActivity directly or, through intoWebActivity, first wait
 * for an internet connection via CameraWifiChecker, retrying after the user changes Wi-Fi
 * settings. The UpdateCheckHandler receives onResume, onPause and onDestroy in step with the
 * activity.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.NetworkConnectListener;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.ui.activity.car.SettingActionActivity;
import com.bririrex.app.ui.handlerview.UpdateCheckHandler;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlideAboutActivity extends SettingActionActivity implements View.OnClickListener {
	public static final String TAG = "SlideAboutActivity";
	private TextView nameText;
	private TextView versionText;
	private TextView slidingText;
	private ImageView newFeedbackIcon;
	/**
	 * Created on the first onResume and kept for the activity's life; onPause and onDestroy call
	 * into it.
	 */
	private UpdateCheckHandler updatehandler;
	
	/**
	 * With no known devices the whole camera-version row is hidden; otherwise it shows the version
	 * of the connected device, or of the most recently accessed one.
	 */
	private void cameraVersionLayout() {
        if(AppLib.getInstance().devMgr.getDevs().isEmpty()){
            this.findViewById(R.id.camera_version_layout).setVisibility(View.GONE);
            return;
        }
	    this.findViewById(R.id.camera_version_layout).setVisibility(View.VISIBLE);
	    if(AppLib.getInstance().devMgr.getDevs().isEmpty()){
	        this.findViewById(R.id.camera_version_see_mode).setVisibility(View.GONE);
	    };
        TextView cameraVersionText = (TextView) this.findViewById(R.id.camera_version_text);
        this.findViewById(R.id.camera_version_see_mode).setOnClickListener(this);
        Device curDev = AppLib.getInstance().devMgr.getCurConnectDev();
        // With no current connection, a copy of the device list is sorted newest-first and its
        // first entry is taken; the list is non-empty here because of the early return above.
        if (curDev == null) {
            // 无法定位当前连接设备，则选取最后连接的设备
            List<Device> sortdevices = new ArrayList<Device>();
            sortdevices.addAll(AppLib.getInstance().devMgr.getDevs());
            doSortDevs(sortdevices);
            curDev = sortdevices.get(0);
        }
        // A device with a parent shows the parent's version instead.
        if (curDev.getParentDev() != null) {
            //包含父设备，选取父设备进行显示
            curDev = curDev.getParentDev();
        }
        cameraVersionText.setText("：" + curDev.version);
	}

	/**
	 * Sorts in place by lastAccessDate, descending, so index 0 is the most recently accessed
	 * device; a null list is ignored and a null element compares equal to anything.
	 */
	public static void doSortDevs(List<Device> devs) {
        if (devs == null)
            return;
        Collections.sort(devs, new Comparator<Device>() {
            @Override
            public int compare(Device dev1, Device dev2) {
                if (dev1 == null || dev2 == null)
                    return 0;
                long bssBegin = dev1.lastAccessDate;
                long bssEnd = dev2.lastAccessDate;
                // Larger timestamp first: returning -1 here puts dev1 ahead of dev2.
                if (bssBegin > bssEnd) {
                    return -1;
                } else if (bssBegin < bssEnd) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }
		
	private void initData() {
		String verSionNum = AppLib.getInstance().appVer;
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Keeps only the last two digits of the current year; as an int, a value below 10 appends
		// a single digit.
		year = year % 100;
		String version = "：" + verSionNum + (GlobalConfig.IS_BETA_VER ?getString(R.string.ver_des) : "");
		// The year is spliced in at the last dot of the full string, beta suffix included: with
		// appVer "1.2.3", no suffix and a year value of 7, str1 becomes "：1.2.7" and str2 "3",
		// giving "：1.2.73".
		int pos = version.lastIndexOf('.');
		String str1 = version.substring(0, pos);
		str1 += ".";
		str1 += year;
		String str2 = version.substring(pos+1);
		version = str1 + str2;
		versionText.setText(version);
	}
	
	/**初始化界面交互
	 * 
	 */
	private void initDisplay() {
		// Runs on every onResume, so visibility is recomputed each time the screen returns; the
		// help row is hidden here whatever the build mode.
		findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
    	if (!LanguageSupportChecker.isSupportFunctionWizard(null)) {
    		findViewById(R.id.new_function_layout).setVisibility(View.GONE);
    	}
    	
    	String website = getString(R.string.app_main_website);
    	String numberPhone = getString(R.string.app_server_call);
    	String email = getString(R.string.app_feedback_email);
    	String declaredInfo = getString(R.string.app_copyright_explain);
    	
    	//网站
    	findViewById(R.id.app_main_website_layout).setVisibility(StringUtils.isEmpty(website) ? View.GONE : View.VISIBLE);
		//电话
    	findViewById(R.id.app_server_hotline_layout).setVisibility(StringUtils.isEmpty(numberPhone) || GlobalConfig.IS_ABROAD_PHONE ? View.GONE : View.VISIBLE);
		//Email
    	findViewById(R.id.app_e_mail_layout).setVisibility(StringUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
		
		if (GlobalConfig.isVolvoPekSunnyVersion()) {
            findViewById(R.id.app_copyright_text).setVisibility(View.VISIBLE);
		} else {
            findViewById(R.id.app_copyright_text).setVisibility(View.INVISIBLE);
		}
		
		
		
        // 定制版本隐藏样式
        if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Youmera || GlobalConfig.appMode == GlobalConfig.APP_MODE.Autoculus) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            if(!GlobalConfig.isSupportBeltetixCommunity()){
                findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            }
        } else if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_kupai) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }else if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_eroad) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }else if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_philips) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
            findViewById(R.id.version_check_layout).setVisibility(View.GONE);
        }else if (GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_NE){
			findViewById(R.id.app_treaty_text).setVisibility(View.GONE);
		}else if(GlobalConfig.appMode == GlobalConfig.APP_MODE.Custom_DOD){
			findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
			findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
		}else if(GlobalConfig.isVolvoVersion()){
            findViewById(R.id.new_function_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.app_server_hotline_layout).setVisibility(View.GONE);
            findViewById(R.id.app_e_mail_layout).setVisibility(View.GONE);
            findViewById(R.id.app_main_website_layout).setVisibility(View.GONE);
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.app_ubk_recomment_layout).setVisibility(View.GONE);
        }else if (GlobalConfig.isCustomVersion()) {
            findViewById(R.id.app_faq_layout).setVisibility(View.GONE);
            findViewById(R.id.feedback_layout).setVisibility(View.GONE);
            findViewById(R.id.bottom_area_layout).setVisibility(View.GONE);
        }
	}
	
	/**
	 * The camera-version button gets its listener in cameraVersionLayout instead, and only when
	 * devices exist.
	 */
	private void initListener() {
		findViewById(R.id.new_function_layout).setOnClickListener(this);
		findViewById(R.id.feedback_layout).setOnClickListener(this);
        findViewById(R.id.app_faq_layout).setOnClickListener(this);
		findViewById(R.id.app_treaty_text).setOnClickListener(this);
        findViewById(R.id.app_ubk_recomment_layout).setOnClickListener(this);
        findViewById(R.id.app_silings).setOnClickListener(this);
	}
	
	private void initUpdateHandler(){
	    //初始化版本更新
        if(updatehandler == null){
        	updatehandler= new UpdateCheckHandler(this, findViewById(R.id.version_check_layout));
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkInitStatus() returns true, the rest of onCreate is skipped and no views are
		// bound.
		if (checkInitStatus()) return;
        setActionBarTitle(getString(R.string.activity_title_about));
        setContentView(R.layout.silde_activity_about_layout);
        if (!GlobalConfig.isVolvoPekSunnyVersion()) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setGestureEnable(true);
		
		nameText = (TextView) findViewById(R.id.app_name_text);
		versionText = (TextView) findViewById(R.id.app_version_text);
		newFeedbackIcon = (ImageView) findViewById(R.id.feedback_new_icon);
		slidingText = (TextView) findViewById(R.id.app_silings);
		initData();
		initListener();
		cameraVersionLayout();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards the lifecycle to the update checker created in onResume.
        updatehandler.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        updatehandler.onPause();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        initUpdateHandler();
        // The handler must exist before onResume is forwarded to it, which is why
        // initUpdateHandler runs first.
        updatehandler.onResume();
		updateNewMsgIconState();
		initDisplay();
	}
	
	@Override
    protected boolean isConnectedApCamera() {
        return false;
    }
    
	/**
	 * Opens a web page only once internet is reachable. With internet already present, onPreConn
	 * opens it at once. Otherwise a waiting dialog is shown, and onConnectResult either opens the
	 * page or shows the Wi-Fi settings dialog, whose callback calls this method again.
	 */
	final void intoWebActivity(final String url, final String title){
	    //连上互联网在连接成功后才进入对应页面
	    CameraWifiChecker.startInternetConnectTask(new NetworkConnectListener() {
	        @Override
	        public void onException(int exceptionCode) {}
	         
	        @Override
	        public boolean onPreConn(boolean hasInternet, boolean notConnectCamera) {
	            if (hasInternet) {
	                intentWebActivity(url, title);
	                return hasInternet;
	            } else {
	                String desc = getString(R.string.comm_con_wait_internet_switch);
	                WaitingDialog.createGeneralDialog(SlideAboutActivity.this, desc).show(20);
	                return hasInternet;
	            }
	        }
	
	        @Override
	        public void onConnectResult(boolean connected, boolean failedConnectCamera) {
	            // Closes the waiting dialog that onPreConn may have shown, before either outcome.
	            WaitingDialog.dismissGeneralDialog();
	            if (!connected) {
	                DialogUitls.showSettingInternetWiFiDialog(SlideAboutActivity.this,
	                        new VCallBack() {
	                            @Override
	                            public Object callBack(Object result) {
	                                // The retry reruns the whole connection check with the same
	                                // url and title.
	                                intoWebActivity(url, title);
	                                return null;
	                            }
	                        });
	            } else {
	                intentWebActivity(url, title);
	            }
	        }
	
	        @Override
	        public boolean onConnecting() {
	            return false;
	        }
	    });
	}
	
	final void intentWebActivity(String url, String title){
	    Intent intent=new Intent(this, WebActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing WebActivity in the task forward, closing the
        // activities above it, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("web_url", url);
        intent.putExtra("title", title);
        startActivity(intent);
	}

    private void updateNewMsgIconState() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Any exception from the query counts as no new messages.
                try {
                    return AppLib.getInstance().userMgr.queryWhetherHasNewMsg();
                } catch (Exception e) {
                }
                return false;
            }
    
            @Override
            protected void onPostExecute(Boolean hasNewMsg) {
                // The result can arrive after the user has left the screen, so the badge is
                // updated only while the activity is still shown and not finishing.
                if (SlideAboutActivity.this.isFinishing())
                    return;
                if (!isActivityShow())
                    return;
                newFeedbackIcon.setVisibility(hasNewMsg ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void backActionInner(boolean byHome) {
        super.backActionInner(byHome);
        finish();
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.new_function_layout:
            {
                Intent intent = new Intent(SlideAboutActivity.this, IntroActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
        case R.id.feedback_layout:
            {
                // Starts the internet connection with no listener, then opens feedback without
                // waiting for it.
                CameraWifiChecker.startInternetConnectTask(null);
                Intent intent = new Intent(SlideAboutActivity.this, FeedBackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
        case R.id.app_faq_layout:
            {
                //帮助中心
                Intent intent = new Intent(SlideAboutActivity.this, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        String help = getString(R.string.app_help_address_url);
		        intent.putExtra("web_url", help);
                intent.putExtra("title", getString(R.string.about_lable_faq_text));
                startActivity(intent);
            }
            break;
        case R.id.app_treaty_text:
            {
				intoWebActivity(getString(R.string.app_treaty_address_url), getString(R.string.about_btn_treaty_text));
            }
            break;
        case R.id.camera_version_see_mode:
            // Same guard as cameraVersionLayout: with no devices the click does nothing.
            if (AppLib.getInstance().devMgr.getDevs().isEmpty())
                return;
            Intent intent = new Intent(this, CameraListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
		case R.id.app_silings:
	            // The filing link opens with an empty title.
	            intoWebActivity(getString(R.string.about_filings_link), "");
			break;
		default:
            break;
            
    	}
    }

}
