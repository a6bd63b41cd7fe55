/*
 * Runs the app's launch screen. It waits for a stored privacy-policy consent, then runs a
 * multi-threaded initialization and finally sends the user to the intro screen or the main screen,
 * or finishes back to the caller. After consent, dohasPermissionThing starts a worker that waits
 * for isFirstResume to clear and then runs initInner and initDelay. doInit sets up the thread pool
 * and server config, posts three UI-thread init steps that each flip an InitStatus flag, and
 * starts a waiter that polls those flags and the application's isInited flag. When all are done it
 * posts stepSplashActivty to the UI thread. The static isIniting flag keeps a second instance from
 * initializing in parallel.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalMsgID;
import com.bririrex.app.sdk.bz.map.util.BaiduMapUtils;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.push.model.VPushMsg;
import com.bririrex.app.sdk.bz.update.service.UpdateMgr;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.LanguageSupportChecker;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.sharedata.VSDK;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.ProcessConstant;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.activity.car.MainActivity4Car;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.service.AlarmBroadcastMgr;
import com.bririrex.app.ui.service.DatabaseService;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ErrCodeStr;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.VCacheUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.widget.WeakTimerTask;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AbsDftActivity {
	/**
	 * Poll interval in milliseconds used by the waiting loops in this activity.
	 */
	private static final int MAIN_LOOPER_TIME = 40;
	public static final int START_FROM_FLAG_LAUCHER = 0;
	public static final int START_FROM_FLAG_PUSH_MSG = 1;
	public static final String EXTRA_START_FROM_FLAG = "extra_start_from_flag";
	public static final String EXTRA_PUSH_MSG = "extra_push_msg";
	public static final String TAG = "SplashActivity";
	public static final String SPLASH_ACTIVITY = "com.bririrex.app.ui.activity.SplashActivity";
	public static final String SPLASH_ACTIVITY_DEFAULT = "com.bririrex.app.ui.activity.SplashDefaultActivity";
	public static final String SPLASH_ACTIVITY_UPDATE_ICON = "com.bririrex.app.ui.activity.SplashUpdateIconActivity";
    /**
     * Taken from the application when the activity object is constructed; every UI-thread step
     * below is posted through it, so those steps run in posting order.
     */
    private Handler uiHandler = VApplication.getApplication().globalUiHanlder;
    /**
     * Length in seconds: the ad timer ticks once per 1000 ms for this many ticks, and the step
     * progress timer spreads 100 ticks over this many seconds.
     */
    private long AD_SHOW_TIME =3;
    private boolean isAdShowTimeEnough = false;
    private boolean isShowAd =false;
    private boolean isProgressShowEnd =false;

	/**
	 * Countdown length in seconds for SplashPicShowTimerTask, counted the same way as
	 * AD_SHOW_TIME.
	 */
	private long SPLASH_PIC_SHOW_TIME =3;
    private boolean isSplashPicTimeEnough = false;
    private boolean isShowSplashPic =false;
    
    private float stepPro = 0;
    private int stepProCount = 0;
    private boolean isShowStep = false;
    private boolean isInitOk =false;
    private VTimer adShowTimer;
    private AdShowTimerTask adShowTimerTask;
	private BroadcastReceiver mReceiver;
    private VTimer stepProTimer;
    private StepProTimerTask stepProTimerTask;
    private VTimer splashPicShowTimer;
    private SplashPicShowTimerTask splashPicShowTimerTask;
	/**
	 * Cleared only when onCreate finds another instance already initializing; it then blocks
	 * doInit here and stops onDestroy from resetting the shared isIniting flag.
	 */
	private boolean isNeedInit = true;
	/**
	 * Set once this activity has finished itself after routing, so stepSplashActivty and the
	 * posted jump take effect at most once.
	 */
	private boolean isCallFinish = false;
	private boolean isStartFromPushMsg = false;
	private VPushMsg pushMsg;
	private Uri uri;
	/**
	 * Starts true and is cleared right after doInit runs, or in onDestroy; background threads spin
	 * on it, so initInner cannot start before doInit has set up the thread pool and config.
	 */
	private boolean isFirstResume = true;
	private long startTime;
	/**
	 * Static, so it is shared by every instance in the process: true from the onCreate that starts
	 * initialization until that same instance's onDestroy.
	 */
	private static boolean isIniting;
	/**
	 * Built on the UI thread by doOnMainThread and read by the waiter thread; while it is still
	 * null the waiter keeps sleeping.
	 */
	private List<InitStatus> statusList;

	/**
	 * Worker started by initInnerAndDelay that runs the slow initInner and initDelay off the UI
	 * thread once doInit has begun.
	 */
	private static class InitInnerThread extends Thread {
		WeakReference<Activity> activityRef;

		InitInnerThread(SplashActivity m) {
			activityRef = new WeakReference<Activity>(m);
		}

		@Override
		public void run() {
			// The activity may already be gone or finishing when the thread starts, in which case
			// no init runs on this thread.
			SplashActivity m = (SplashActivity) activityRef.get();
			if (m == null || m.isFinishing()) {
				return;
			}

			// Polls every 40 ms until dohasPermissionThing or onDestroy clears the flag; the local
			// reference m keeps the activity reachable for the whole wait.
			while (m.isFirstResume) {
				TimeUtils.sleep(40);
			}
			
			VLog.v(TAG, "APP 启动耗时---initInner start  ："+(System.currentTimeMillis()- m.startTime));
			m.initInner();
			m.initDelay();
			VLog.v(TAG, "APP 启动耗时---initInner end  ："+(System.currentTimeMillis()- m.startTime));
		}
	}

	/**
	 * Completion flag for one UI-thread init step; the step's posted runnable sets it and
	 * waitInitOk polls it.
	 */
	static class InitStatus {
		boolean done;
	}

	/**
	 * Reads every public field of GlobalMsgID with getInt(null), so the fields must be static and
	 * int-readable. Each repeated value is shown in a toast and logged in hex. Returns false when
	 * at least one repeat was found. An exception while reading stops the scan and returns what
	 * was found so far.
	 */
	private boolean checkMsgId() {
		boolean succeed = true;
		try {
			Field[] fields = GlobalMsgID.class.getFields();
			Field field;

			HashSet<Integer> set = new HashSet<Integer>();
			for (int i = 0, length = fields.length; i < length; i++) {
				field = fields[i];
				/* Returns true if the value was not already in the set. */
				if (!set.add(field.getInt(null))) {
					succeed = false;
					String errMsg = "GlobalMsgID." + field.getName() + " = " + Integer.toHexString(field.getInt(null)) + " 重复定义，请修改";
					VToast.makeLong(errMsg);
					VLog.e(TAG, errMsg);
				}
			}
		} catch (Exception e) {
			VLog.e(TAG, e);
		}
		return succeed;
	}

	/**
	 * Called from dohasPermissionThing on the UI thread; the thread pool and VSDK settings are set
	 * up synchronously, before any step is posted or the waiter task is started.
	 */
	private void doInit() {
		initThreadPool();
		initVSDK();

		// 拆解步骤
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				doOnMainThread();
			}
		});

		// Waiter task: vrun blocks in waitInitOk until every init condition holds, and the b
		// override posts routing back to the UI thread, since routing starts activities.
		new VRunnable("splash_initInner") {
			@Override
			protected void b() {
				super.b();

				// 回到UI线程再进行页面跳转
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						stepSplashActivtyIfAllowed();
					}
				});
			}

			// Nothing happens if the activity is finishing, if onDestroy has reset isIniting, or
			// if routing already ran.
			protected void stepSplashActivtyIfAllowed() {
				if(!SplashActivity.this.isFinishing() && isIniting && !isCallFinish) {
					stepSplashActivty();
				}
			}

			@Override
			public void vrun() {
				VLog.v(TAG, "APP 启动耗时---waitInitOk start："+(System.currentTimeMillis()- startTime));
				waitInitOk();
				VLog.v(TAG, "APP 启动耗时---waitInitOk end："+(System.currentTimeMillis()- startTime));
			}

			// Loops until every status is done and, when isShowAd is set, until both the ad time
			// and the step progress have ended. It sleeps while statusList or application init is
			// missing, or while a status is still pending. Example: with isShowAd false, and the
			// three statuses done after initInner has set isInited, the first full pass sets
			// isInitOk and breaks.
			private void waitInitOk() {
				while (true) {
					/* 保证所有子任务完成 */
					if (statusList == null || !VApplication.getApplication().isInited) {
						TimeUtils.sleep(MAIN_LOOPER_TIME);
						continue;
					}
					boolean ok = true;
					for (int i = 0; i < statusList.size(); i++) {
						if (!statusList.get(i).done) {
							ok = false;
							TimeUtils.sleep(MAIN_LOOPER_TIME);
							break;
						}
					}
					// Records whether every init step finished, apart from the ad conditions
					// checked next.
					isInitOk = ok;
					if(isShowAd && !isAdShowTimeEnough){
						ok = false;
					}
					// While the ad progress is still running, the loop restarts without breaking
					// even when everything else is done.
					if(isShowAd && !isProgressShowEnd) {
						continue;
					}

					if(ok) {
						break;
					}
				}
			}
		}.start();
	}

	/**
	 * Each init method posts its own runnable and returns its status at once, so this list is
	 * complete before any of those runnables run; they then execute in the order added.
	 */
	private void doOnMainThread() { // 在主线程中执行的初始化
		statusList = new ArrayList<InitStatus>();
		statusList.add(initBase());
		statusList.add(initBundleData());
		statusList.add(initThirdSDK());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        // A launch while another instance is still initializing closes itself and leaves
        // initialization to that instance.
        if(isIniting){
			isNeedInit = false;
			finish();
			return;
		}
        // When an earlier run already completed initInner, this goes straight to the main screen,
        // skipping consent and init.
        if (VApplication.getApplication().isInited) {
			VLog.v(TAG, "APP 启动耗时---isInited："+(System.currentTimeMillis()- startTime));
            jumpIntoMainHome();
            return;
		}

		// Set before any other setup, so a later onCreate in another instance takes the
		// early-finish path above.
		isIniting = true;
		
        VApplication.getApplication().curActivity=this;
        AppLib.getInstance().appContext=VApplication.getContext();
        startTime = System.currentTimeMillis();
        // 1.前置初始化
    	AppLib.getInstance().preUiInit();
    	// Sets the full-screen flag from the display aspect ratio before the layout is inflated.
    	initScreen();
        setContentView(R.layout.splash_activity_layout);
    	// Either continues straight into init or shows the consent dialog; init starts only after
    	// consent.
    	showSplash();
        VLog.v(TAG, "APP 启动耗时---onCreate ："+(System.currentTimeMillis()- startTime));
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

	/**
	 * The inner-init thread is started first but spins until isFirstResume is cleared below, so
	 * doInit runs before initInner. The isNeedInit and isFirstResume checks keep doInit to one run
	 * per instance.
	 */
	private void dohasPermissionThing() {
		initInnerAndDelay();
        if (isNeedInit && isFirstResume) {
            VLog.v(TAG, "APP 启动耗时---onResume ："+(System.currentTimeMillis()- startTime));
            doInit();
            isFirstResume = false;
		}
    }

    private void jumpIntoMainHome() {
    	// Car builds open the car variant of the main screen; CLEAR_TOP removes activities above
    	// an existing instance of the target.
    	Intent intent =new Intent(SplashActivity.this, GlobalConfig.isCarVersion() ? MainActivity4Car.class : MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_need_query_ad", true);
        // Forces the window out of full-screen mode before the next screen starts.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        startActivity(intent);
        finish();
        // Set after finish so routing posted later sees the activity as already handled.
        isCallFinish = true;
        VLog.v(TAG, "APP 启动耗时---jumpIntoMainHome ："+(System.currentTimeMillis()- startTime));

    }

    /**
     * 弹出隐私条款
     */
    private void showPrivacyPolicyDialog(){
		// Builds styled consent text. The policy title, or the web title when the title is absent,
		// becomes a link to the treaty web page, and some parts are bolded depending on locale.
		final String content = getString(R.string.privacy_policy_dialog_content);
		String title = getString(R.string.privacy_policy_dialog_title);
		String webTitle = getString(R.string.privacy_policy_dialog_web_title);
		String cnSpecialBold = getString(R.string.cn_special_bold);
		// Position of the title in the text, falling back to the web title; -1 when neither
		// occurs, which skips the link span later.
		int startIndex = content.indexOf(title) == -1 ? content.indexOf(webTitle)
				: content.indexOf(title) ;
		// End is the start plus the length of whichever string matched. Example: a title found at
		// 10 with length 6 gives end 16.
		int endIndex = startIndex + (content.indexOf(title) == -1 ? webTitle.length() : title.length());
		SpannableString ss = new SpannableString(content);
        if (Locale.getDefault().getLanguage().contains("zh")) {
            int cnStartIndex = content.indexOf(cnSpecialBold);
            int cnEndIndex =  cnStartIndex + cnSpecialBold.length();
            // A match at index 0 is not bolded, because only positive indexes pass.
            if (cnStartIndex > 0 && cnEndIndex > 0) {
                ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), cnStartIndex, cnEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

		if (matchBoldLocal()) {
			// Bolds the headings of items 1 to privacyItemCount, from the "n." marker through the
			// next full-width colon, or the next ASCII colon when no full-width one follows.
			// Example: a marker at 40 and a colon at 46 bolds indexes 40 through 46. The
			// full-width colon is preferred whenever one follows, even if an ASCII colon comes
			// first.
			for (int i = 1; i <= privacyItemCount; i++) {
				int iStartIndex = content.indexOf(i + ".");
				int iEndIndex = content.indexOf("：", iStartIndex);
                int iEndIndex0 = content.indexOf(":", iStartIndex);
                if (iStartIndex > 0 && ( iEndIndex >= 0 ||  iEndIndex0 >=0)) {
                    ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                            iStartIndex,iEndIndex == -1 ? iEndIndex0 + 1 : iEndIndex + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
			}
		}

		if (startIndex != -1) {
			// The link span reaches one character before and after the matched title. Example: a
			// title covering 10 to 16 gives span 9 to 17. Clicking opens the web screen with the
			// treaty URL and title strings.
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					VLog.v(TAG, "ClickableSpan");
					Intent intent = new Intent(SplashActivity.this, WebActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("web_url", getString(R.string.app_treaty_address_url));
					intent.putExtra("title", getString(R.string.about_btn_treaty_text));
					startActivity(intent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(getResources().getColor(R.color.color_FF188AE2));    //设置文字颜色
					ds.setUnderlineText(true);      //设置下划线
				}
			}, startIndex - 1, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Limits the dialog's scroll area to 70 % of the screen height, e.g. 1400 px on a 2000 px
		// tall screen.
		int scrollHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
		final InfoSimpleDlg dlg = new InfoSimpleDlg(this, scrollHeight);
		dlg.text.setMovementMethod(LinkMovementMethod.getInstance());
		dlg.text.setText(ss);
		dlg.setCancelBtnText(getString(R.string.disagree));
		dlg.setConfirmBtnText(getString(R.string.agree));
		dlg.setTileText(title);
		dlg.setTitleBoldStyle(true);
		dlg.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the consent so showSplash skips the dialog on later launches, then
				// continues into init.
				VParams.putParam("app_privacy_policy_is_agree_tagboolean", Boolean.TRUE);
				dlg.dismiss();
				onCallPermission();
			}
		});
		// Declining closes the splash without initializing anything.
		dlg.setCallback(new InfoSimpleDlg.Callback(){

			@Override
			public void onCancel() {
				dlg.dismiss();
				finish();
			}
		});
		dlg.show();
	}

	/**
	 * Number of numbered policy items whose headings get bolded.
	 */
	int privacyItemCount = 7;

	/**
	 * Heading bolding is off for Japanese and Dutch locales and on for every other language.
	 */
	private boolean matchBoldLocal(){
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		switch (language) {
			case "ja":
			case "nl":
				return false;
			default:
				return true;
		}
	}

    private void showSplash() {
        // Consent is read from stored params and defaults to not given.
        boolean hasPermission = (Boolean) VParams.getParam("app_privacy_policy_is_agree_tagboolean", Boolean.FALSE);
        if (hasPermission) {
            onCallPermission();
        } else {
            //显示隐私条款对话框，点击同意后回调onCallPermission()
            showPrivacyPolicyDialog();
        }
    }

// splash 权限过程监听
	public void onCallPermission() {
		dohasPermissionThing();
	}

        // 定时任务 1
	    private static class AdShowTimerTask extends WeakTimerTask<SplashActivity> {
	        /**
	         * Seconds left; the task runs immediately and then once per second, decrementing until
	         * it reaches zero.
	         */
	        private long time;
	
	        public AdShowTimerTask(SplashActivity m, long time) {
	            super(m);
	            this.time = time;
	        }
	
	        @Override
	        protected void a(SplashActivity m) {
	            // Example with 3: ticks at 0, 1 and 2 s bring it to 0, and the tick at about 3 s
	            // marks the ad time as enough and cancels its own timer.
	            if (time <= 0) {
	                m.stopAdShowTimer();
	                m.isAdShowTimeEnough =true;
	                return;
	            }
	            time -= 1;
	        }
	    }

	    /**
	     * Any running ad timer is cancelled first, so at most one exists at a time.
	     */
	    private void startAdShowTimer() {
	        stopAdShowTimer();
	        adShowTimer = new VTimer("ad_show_time");
	        adShowTimerTask = new AdShowTimerTask(this, AD_SHOW_TIME);
	        adShowTimer.schedule(adShowTimerTask, 0, 1000);
	    }

	    /**
	     * Cancels, purges and drops the timer; with no timer present it does nothing, so repeated
	     * calls are harmless.
	     */
	    private void stopAdShowTimer() {
	        if (adShowTimer != null) {
	            adShowTimer.cancel();
	            adShowTimer.purge();
	            adShowTimer = null;
	        }
	    }
	    
	    // 定时任务 2
	    private static class SplashPicShowTimerTask extends WeakTimerTask<SplashActivity> {
	        private long time;
	
	        public SplashPicShowTimerTask(SplashActivity m, long time) {
	            super(m);
	            this.time = time;
	        }
	
	        @Override
	        protected void a(SplashActivity m) {
	            // Same countdown as AdShowTimerTask, but it sets isSplashPicTimeEnough when it
	            // reaches zero.
	            if (time <= 0) {
	                m.isSplashPicTimeEnough =true;
	                m.stopSplashPicShowTimer();
	                return;
	            }
	            time -= 1;
	        }
	    }

	    private void startSplashPicShowTimer() {
	        stopSplashPicShowTimer();
	        splashPicShowTimer = new VTimer("splash_pic_time");
	        splashPicShowTimerTask = new SplashPicShowTimerTask(this, SPLASH_PIC_SHOW_TIME);
	        splashPicShowTimer.schedule(splashPicShowTimerTask, 0, 1000);
	    }

	    private void stopSplashPicShowTimer() {
	        if (splashPicShowTimer != null) {
	            splashPicShowTimer.cancel();
	            splashPicShowTimer.purge();
	            splashPicShowTimer = null;
	        }
	    }

	    /**
	     * Posted to the UI thread; isShowStep lets the step timer start only once.
	     */
	    private void setStepVisible() {
	        uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(!isShowStep) {
                        isShowStep =true;
                        startStepProTimer();
                    }
                }
            });
	    }
	    
        // 定时任务3
	    private static class StepProTimerTask extends WeakTimerTask<SplashActivity> {
	        public StepProTimerTask(SplashActivity m) {
	            super(m);
	        }
    
	        @Override
	        protected void a(SplashActivity m) {
	            // Counts from 0 to 100, one per tick; the tick after reaching 100 marks the
	            // progress as ended, which releases the isShowAd wait in waitInitOk.
	            if(m.stepProCount < 100){
	                m.stepProCount++;
	            }else{
	            	m.isProgressShowEnd =true;
	                m.stopStepProTimer();
	                return;
	            }
	        }
	    }
    
	    private void startStepProTimer() {
	        stopStepProTimer();
	        stepProTimer = new VTimer("step_pro_time");
	        // Spreads 100 ticks over AD_SHOW_TIME seconds. Example: 3 s gives 3000 ms and a 30 ms
	        // period. A zero time falls back to 1000 ms, i.e. 10 ms per tick, which keeps the
	        // period nonzero.
	        long v=AD_SHOW_TIME *1000;
	        if(v==0){ // 避免除0
				v=1000;
			}
	        stepPro =1.0f;
	        stepProTimerTask = new StepProTimerTask(this);
	        stepProTimer.schedule(stepProTimerTask, 0, v/100);
	    }

	    private void stopStepProTimer() {
	        if (stepProTimer != null) {
	            stepProTimer.cancel();
	            stepProTimer.purge();
	            stepProTimer = null;
	        }
	    }

	@Override
	public void onBackPressed() {
		return;
	}



	private void stepSplashActivty() {
		VLog.v(TAG, "splash onresume init done...isCallFinish:"+isCallFinish);
		// The version stored on an earlier run feeds the comparison that decides whether the intro
		// wizard is shown.
		String lastVer = (String) VParams.getParam("app_last_version_tagstring", "v1.0.0.1");
		if (isCallFinish) {
			return;
		}

		// Logs the device brand and SDK level.
		isVIVO5System();
		// initBundleData set isStartFromPushMsg, and it has completed by now because waitInitOk
		// waits for its status.
		if (isStartFromPushMsg) {
			// 如果是从推送消息启动，直接结束跳转页面，让上一级页面
			finish();
			isCallFinish = true;
		} else {
			// 如果不是从推送过来的，先判断用户是否登录，然后通过版本判断是否去引导、首页
			User myself = AppLib.getInstance().userMgr.getUser();
			// Standalone road-eyes builds send users with no account, or who logged out manually,
			// to the intro screen.
			if (GlobalConfig.isRoadEyesVersion() && (myself == null || myself.isManualLogout)) {
				// 未登录或已手动退出的独立版本，进入引导页
				Intent intent = new Intent(this, IntroActivity.class);
				intent.putExtra("form_splash", 1);
				startActivity(intent);
				finish();
				isCallFinish = true;
			} else if (UpdateMgr.isLower(lastVer, AppLib.getInstance().appVer) && LanguageSupportChecker.isSupportFunctionWizard(null)) {
				// 如果是新版本安装后第一次进入app，显示功能引导页面
				// 只记录更新一次
				VParams.putParam("app_last_version_tagstring", AppLib.getInstance().appVer);
				// The current version was stored just before, so the wizard shows only on the
				// first launch after a version change.
				Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
				intent.putExtra("form_splash", 1);
				intent.putExtra("is_need_query_ad", true);
				startActivity(intent);
				finish();
				isCallFinish = true;
			} else{
				jumpIntoMainHome();
			}
		}
		// Background download tasks start after whichever routing was chosen, unless an earlier
		// routing had already returned above.
		if(ProcessConstant.IS_ENABLE_BG_DOWN){
			AlarmBroadcastMgr.startTask();
			startService(new Intent(this, BgProcessService.class));
		}
	}

	private boolean isVIVO5System(){
    	String brand=Build.BRAND;
    	int systemVersion=android.os.Build.VERSION.SDK_INT;
    	VLog.v(TAG, "isVIVO5System android.os.Build.BRAND = "+brand+", android.os.Build.VERSION.SDK_INT = "+systemVersion);
    	// True only for the checked brand, compared case-insensitively, on API 21 or 22.
    	if("vivo".equalsIgnoreCase(brand) && systemVersion>=android.os.Build.VERSION_CODES.LOLLIPOP && systemVersion<=android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
    		return true;
    	} else{
    		return false;
    	}
	}
    
    /**
     * Measures the screen in portrait orientation and flags tall screens.
     */
    private void initScreen() {
    	DisplayMetrics displayMetrics= DisplayUtils.getDisplaySize(AppLib.getInstance().appContext);
    	float screnWidth=displayMetrics.widthPixels;
    	float screnHeight=displayMetrics.heightPixels;
    	// Swapping makes height the longer side, so landscape devices give the same ratio.
    	if(screnWidth>screnHeight){//涵盖pad,
    		screnWidth=displayMetrics.heightPixels;
    		screnHeight=displayMetrics.widthPixels;
    	}
    	float rate=screnHeight/screnWidth;
    	// Example: 1080 x 2160 gives 2.0 and sets the flag; 1080 x 1920 gives about 1.78 and
    	// leaves it unchanged.
    	if(rate >= 1.8888888F) {
    		PhoneMgr.IS_FULL_SCREEN =true;
    	}
    }
    
    /** 第三方依赖包的异步初始化 */
 	private InitStatus initThirdSDK() { //****************必须要切换到主线程中进行初始化******************
 		final long st = System.currentTimeMillis();
 		VLog.v(TAG, "initThirdSDK start = "+st);
		// Returned not done; the posted runnable sets done after the optional third-party steps
		// and initDevMode, with no path that skips it.
		final InitStatus status = new InitStatus();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (VerConstant.isSupportThirdSdk()) {
					long st = System.currentTimeMillis();
					initBaiduSDK();
					VLog.v(TAG, "initBaiduSDK cost = "+(System.currentTimeMillis()-st));
					
					st = System.currentTimeMillis();
					initShareSDK();
					VLog.v(TAG, "initShareSDK cost = "+(System.currentTimeMillis()-st));
				}
				if (GlobalConfig.isSupportYouZan()) {
					VLog.v(TAG, "YouzanSDK.init...");
				}
				
				VApplication.getApplication().initDevMode();
				//异步模块初始化完成
			    status.done = true;
			    VLog.v(TAG, "initThirdSDK cost = "+(System.currentTimeMillis()-st));
			}
		});
		return status;
	}

    private InitStatus initBase() {
		final long st = System.currentTimeMillis();
		VLog.v(TAG, "initBase start : "+st);
		final InitStatus status = new InitStatus();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				VApplication.getApplication().initBeecloud();
				DatabaseService.startDatabaseService(SplashActivity.this);
				VToast.init();
				// In dev mode a duplicated message id leaves this status not done, so waitInitOk
				// keeps waiting and the splash does not route onward.
				if (GlobalConfig.IS_DEV_MODE && !checkMsgId()) // msgId重复定义时不标记完成
					return;
				//异步模块初始化完成
				status.done = true;
				VLog.v(TAG, "initBase cost : "+(System.currentTimeMillis()-st));
			}
		});
		return status;
	}
	
    private InitStatus initBundleData() {
		final long st = System.currentTimeMillis();
		VLog.v(TAG, "initBundleData start = "+st);
		final InitStatus status = new InitStatus();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The launch source comes from the extra and defaults to the launcher value
					// when absent.
					isStartFromPushMsg = getIntent().getIntExtra(EXTRA_START_FROM_FLAG, START_FROM_FLAG_LAUCHER) == START_FROM_FLAG_PUSH_MSG;
					pushMsg = getIntent().getParcelableExtra(EXTRA_PUSH_MSG);

					uri = getIntent().getData();
					// A data URI overrides the push flag and message: only a numeric id query
					// parameter above zero counts as a push start. Example: id=42 sets the flag
					// and builds the message link from 42; id=abc or no id leaves id 0 and clears
					// the flag.
					if (uri != null) {
						String shareId = uri.getQueryParameter("id");
						long id = 0;
						if(!StringUtils.isEmpty(shareId) && StringUtils.isNumbers(shareId)) {
							// A digit string too long for a long throws here; it is caught, and
							// finally still marks the status done.
							id = Long.parseLong(shareId);
						}
						String webLink = "http://app.dashcam.example/d/res/"+id;
						isStartFromPushMsg = id > 0;
						pushMsg = new VPushMsg();
						pushMsg.msgLink = webLink;
						VLog.v(TAG, "detail webLink : "+webLink);

					}
				} catch (Exception e) {
					// 出错时同样由finally标记完成
				} finally {
					//异步模块初始化完成
					status.done = true;
					VLog.v(TAG, "initBundleData cost = "+(System.currentTimeMillis()-st));
				}
			}
		});
		return status;
	 }
	
	private void initInnerAndDelay(){
		// Starts the thread that will run initInner and initDelay once doInit has begun.
		new InitInnerThread(SplashActivity.this).start();
	 }
 	
	/* 这些初始化操作不会影响启动后的界面显示，尽可能晚一点进入App使用 */
	private void initDelay() { // 耗时操作，不能切换到UI线程中进行
		// Runs on the worker after initInner, so AppLib's handler and version are already set.
		VApplication.getApplication().startMonitorChildProcess();  // 启动进程监控
		VApplication.getApplication().initMsgHandler();
		VApplication.getApplication().collectAnrLog();
		ErrCodeStr.loadErrorInfo(this);
		BaiduMapUtils.init(AppLib.getInstance().appContext);
		AppLib.getInstance().initDelay();
		if (VerConstant.isSupportThirdSdk()) {
			initPushSDK();
    	}
	}

/** 第三方依赖包的初始化 */
	private void initPushSDK() {
		// Skipped entirely for the Custom_roadeyes app mode.
		if(GlobalConfig.appMode != GlobalConfig.APP_MODE.Custom_roadeyes) {
			GlobalConfig.isSupportMsgPush();
		}
	}
	
	private void initShareSDK() {
		long st = System.currentTimeMillis();
        VLog.v(TAG, "MobSDK.init cost = "+(System.currentTimeMillis()-st));
        
        st = System.currentTimeMillis();
		ShareUtils.getInstance().init(VApplication.getContext());
        VLog.v(TAG, "ShareUtils.init cost = "+(System.currentTimeMillis()-st));
	}
	
	private void initBaiduSDK() {
	}
	
	/** 基础SDK初始化 */
	private void initVSDK() { // 初始化服务器地址等配置
		// Copies service keys and server address prefixes from string resources into VSDK.
		VSDK.initBaiduAK(getString(R.string.vyou_baidu_map_key), getString(R.string.vyou_baidu_trans_app_id), getString(R.string.vyou_baidu_trans_secret));
		VSDK.initS3(getString(R.string.vyou_amazon_s3_cognito_pool_id), getString(R.string.vyou_amazon_s3_upload_pre_path),
				getString(R.string.vyou_amazon_s3_bucket_names), getString(R.string.vyou_amazon_s3_region));
		VSDK.initQQ(getString(R.string.vyou_qq_cloud_app_id));
		VSDK.initQiniu(getString(R.string.vyou_qiniu_cloud_down_pre_video), getString(R.string.vyou_qiniu_cloud_down_pre_other));
		VSDK.initServerUpdate(getString(R.string.vyou_server_update_pre_release), getString(R.string.vyou_server_update_pre_beta));

		// Each abroad flag is true only when its string resource is exactly "true".
		VSDK.initServerApi(
				getString(R.string.vyou_server_api_pre_release_http), getString(R.string.vyou_server_api_pre_release_https), getString(R.string.vyou_server_api_share_release_https),
				getString(R.string.vyou_server_api_shopping_release_http),	"true".equals(getString(R.string.vyou_server_api_pre_release_abroad)),
				getString(R.string.vyou_server_api_pre_beta_http), getString(R.string.vyou_server_api_pre_beta_https), "true".equals(getString(R.string.vyou_server_api_pre_beta_abroad)));
	}

    /** 初始化线程池**/
    private void initThreadPool(){
        // Sizes the global pool from the CPU count. Core threads are three per CPU clamped to
        // 12..20, the wait queue is a third of the CPU count rounded and clamped to 1..4, and the
        // maximum is fixed at 45. Example: 8 CPUs gives core 24, clamped to 20, and queue 3; 2
        // CPUs gives core 12 and queue 1.
        final int cpuNum = PhoneMgr.getCpuNum();
        int corePoolSize = 3*cpuNum;
        final int maximumPoolSize = 45;
        int waitQueueSize = Math.round(cpuNum/3f);
        if(corePoolSize < 12){
            corePoolSize =12;
        }else if(corePoolSize>20){
            corePoolSize =20;
        }
        if(waitQueueSize < 1){
            waitQueueSize =1;
        }else if(waitQueueSize >4){
            waitQueueSize =4;
        }
        VThreadPool.init(corePoolSize, maximumPoolSize, waitQueueSize);
        // Log writing is routed onto the same pool once it exists.
        VLog.setExecutor(VThreadPool.getInstance().getThreadPool());
        // In dev mode the pool's actual sizes are checked against the requested ones, and a
        // mismatch is reported in a toast.
        if(GlobalConfig.IS_DEV_MODE){
            VLog.e(TAG,"cpuNum:"+cpuNum +" corePoolSize:"+corePoolSize
                    +" maximumPoolSize:"+maximumPoolSize+" waitQueueSize:"+waitQueueSize);
            if(VThreadPool.getInstance().getThreadPool().getCorePoolSize() != corePoolSize
                    ||VThreadPool.getInstance().getThreadPool().getMaximumPoolSize() != maximumPoolSize){
                VToast.makeLong("VThreadPool init failed.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        VLog.v(TAG, "onDestroy");
        // The receiver is unregistered only when one was set; the account listener below follows
        // the same pattern.
        if(mReceiver!=null){
            unregisterReceiver(mReceiver);
        }
        stopAdShowTimer();
        stopStepProTimer();
        stopSplashPicShowTimer();
    	if (accountService != null) {
    		accountService.unRegister(phoneBindListener);
    		phoneBindListener = null;
		}
		// Clearing makes a still-running waitInitOk see no pending steps;
		// stepSplashActivtyIfAllowed then drops the jump it posts, because the activity is
		// finishing.
		if (statusList != null) {
			statusList.clear();
		}
    	// Releases InitInnerThread and SplashSurface's waiter, which spin on this flag.
    	this.isFirstResume = false;
    	// Lets a later SplashActivity initialize again. An instance that left because another was
    	// initializing leaves the flag alone.
    	if (isNeedInit) {
    		isIniting = false;
    	}
        super.onDestroy();
    }

    /**
     * Set by initInner from AppLib's user manager; when non-null, phoneBindListener may be
     * registered on it.
     */
    private AccountService accountService;
	/**
	 * Reacts to the forced phone-binding message only, and returns false for every message.
	 */
	private IMsgObserver phoneBindListener = new IMsgObserver() {
		@Override
		public boolean msgArrival(int what, Object body) {
			switch(what) {
				case 655620: // SVR_USER_FORCE_BIND_PHONE
				VLog.v(TAG, "msgArrival SVR_USER_FORCE_BIND_PHONE");
				// Ignored before initInner has run and on abroad phones.
				if(accountService == null || GlobalConfig.IS_ABROAD_PHONE){
					break;
				}
				User user = accountService.getUser();
				// Only a user with no temporary contact is sent to phone verification; the ad and
				// progress timers stop because the splash is leaving.
				if (user != null && StringUtils.isEmpty(user.getTemporaryContact())) {
					VLog.v(TAG, "verifyPhone");
					verifyPhone();
					// 停止广告和进度的time Task
					stopAdShowTimer();
					stopStepProTimer();
				}
				break;
			}
			return false;
		}
	};

	private void verifyPhone() {
		// Posted to AppLib's global handler, which initInner sets to the application UI handler.
		AppLib.getInstance().globalHandler.post(new VRunnable("") {
			@Override
			public void vrun() {
				VLog.v(TAG, "isShowing  " + VerfyPhoneActivity.isShowing);
				// The static isShowing flag keeps the verification screen from launching twice; it
				// is set here before the launch.
				if (VerfyPhoneActivity.isShowing) {
					return;
				}
				VerfyPhoneActivity.isShowing = true;

				Intent intent = new Intent(SplashActivity.this, VerfyPhoneActivity.class);
				intent.putExtra("extra_number", "");
				intent.putExtra("extra_area_code", "");
				intent.putExtra("extra_bind_phone_type", 2);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	
	/**
	 * Animation resources returned for transitions: fade on open, 0 for the close enter animation
	 * and a stay-in-place animation for the close exit.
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
		return 0;
	}
	
	@Override
	public int getCloseExit() {
		return R.anim.window_donot_move;
	}

	/**
	 * Draws a full-screen image on a SurfaceView and, on the first surface creation, also starts
	 * initInner and initDelay on another thread once isFirstResume clears.
	 */
	private class SplashSurface implements SurfaceHolder.Callback{
		SurfaceHolder holder;
		int surfaceWidth,surfaceHeight;
		int imageResId;boolean syncStarted = false;

		public SplashSurface(SurfaceView surfaceview, int imageResId){
			this.imageResId = imageResId;
			holder = surfaceview.getHolder();
			holder.addCallback(this);
			WindowManager wm=(WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			surfaceWidth = display.getWidth();
			surfaceHeight = display.getHeight();
			// Fixes the surface buffer to the display's width and height, so the bitmap is drawn
			// at screen size.
			holder.setFixedSize(surfaceWidth, surfaceHeight);
		}
		
		private void syncInit() {
			//启动一个线程,异步绘制启动图,并同时开始加载App
			new Thread(){
				@Override
				public void run(){
					// Raises this thread's priority while drawing and restores the default
					// afterwards; failures to change the priority are ignored.
					try{Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);} catch (Exception e) {}
						//异步绘制启动图
						try{
							Canvas canvas = holder.lockCanvas();//获取画布
							VLog.v(TAG, "APP 启动耗时---surfaceCreated 1："+(System.currentTimeMillis()- startTime));
							Bitmap bmp = BitmapFactory.decodeResource(getResources(), imageResId);//获取图片
							Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);//获取画笔(抗锯齿)
							// Scales the whole bitmap into the surface rectangle, stretching it if
							// the aspect ratios differ; any exception while drawing is swallowed,
							// so init still starts.
							canvas.drawBitmap(bmp, null, new Rect(0, 0, surfaceWidth, surfaceHeight), p);//绘制
							holder.unlockCanvasAndPost(canvas);//解锁画布,更新显示
							VLog.v(TAG, "APP 启动耗时---surfaceCreated 2："+(System.currentTimeMillis()- startTime));
						} catch (Exception e) {}
			            new Thread(){
			                @Override
			                public void run() {
								// Same wait as InitInnerThread: no init until doInit has begun.
								while (isFirstResume) {
									TimeUtils.sleep(MAIN_LOOPER_TIME);
								}
								VLog.v(TAG, "APP 启动耗时---initInner start  ："+(System.currentTimeMillis()- startTime));
			                    initInner();
								VLog.v(TAG, "APP 启动耗时---initInner end  ："+(System.currentTimeMillis()- startTime));
			                    initDelay();
			                };
			            }.start();//在主线程之外
					try{Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);} catch (Exception e) {}
				}
			}.start();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// surfaceCreated can fire again when the surface is recreated; syncStarted limits
			// drawing and init to the first time.
			synchronized(this) {
				if (syncStarted) return;
				syncStarted = true;
				syncInit();
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {}
	}

	/** 基础SDK初始化 */
	private synchronized void initInner() { //******************耗时操作，不能切换到UI线程中进行******************
		// 2.应用层初始化
		String appVer = getResources().getString(R.string.app_ver);
		// The method is synchronized, so InitInnerThread and the SplashSurface waiter run it one
		// at a time. The installed versionName replaces the string resource, which is kept only
		// when the package lookup fails.
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVer = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e) {
		}

		// Publishes the UI handler and version through AppLib before firstInit runs.
		AppLib.getInstance().globalHandler= VApplication.getApplication().globalUiHanlder;
		AppLib.getInstance().appVer = appVer;

		AppLib.getInstance().firstInit();
		AppLib.getInstance().configMgr.setCurLocal(AppLib.getInstance().configMgr.getCurLocale());
		VideoOperateMgr.init();
		
		VCacheUtil.init();
		// waitInitOk and any later onCreate check this flag, so it is set only after the setup
		// above has run.
		VApplication.getApplication().isInited =true;
		
		// Abroad phones never register the phone-binding listener.
		accountService = AppLib.getInstance().userMgr;
		if (accountService != null && !GlobalConfig.IS_ABROAD_PHONE) {
			VLog.v(TAG, "Register SVR_USER_FORCE_BIND_PHONE");
            accountService.register(655620, phoneBindListener);
		}
	}
}
