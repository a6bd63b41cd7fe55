/*
 * Shows a preview of a finished video and lets the user hand the compressed video file to other
 * apps, open a system share chooser, or go on to ShareEditActivity. onCreate runs initView,
 * initData, updateActionBarMenu and initVideoLayout in that order. That order matters:
 * updateActionBarMenu uses the actionBar fetched in initView, and initVideoLayout uses the paths,
 * resolution, duration and cover that initData reads from the launching intent. Playback goes
 * through the VideoOperateMgr singleton, which gets this activity and its video view at
 * registration and is told of each pause and resume. The album button finishes this screen along
 * with the ShareVideoFilterActivity and LocalPlayerActivity screens reached through their static
 * instance fields.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.share.AppInfo;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoHintConfirmDlg;

/**
 * 保存分享
 */
public class SaveAndShareActivity extends AbsActionbarActivity implements
		View.OnClickListener {
	
	/**
	 * Intent extra keys; those read in initData are written back under the same names in
	 * startShareEditePager, so a key changed here changes both what this screen expects and what
	 * ShareEditActivity receives.
	 */
	public static final String EXTRA_VIDEO_FLAG = "extra_video_flag";
	public static final String EXTRA_VIDEO_COVER = "extra_video_cover";
	public static final String EXTRA_SRC_VIDEO_PATH = "extra_src_video_path";
	public static final String EXTRA_ZIP_VIDEO_PATH = "extra_zip_video_path";
	public static final String EXTRA_BAK_VIDEO_PATH = "extra_bak_video_path";
	
	public static final String EXTRA_VIDEO_RESOLUTION = "extra_video_resolution";
	public static final String EXTRA_VIDEO_FILTERED = "extra_video_filtered";
	public static final String EXTRA_VIDEO_DURATION = "extra_video_duration";
	
	private static final String TAG = "SaveAndShareActivity";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
	 * is alive.
	 */
	public static Activity instance;
	
	private Context mContext;
	private ActionBar actionBar;
	private View customView;
	private VVideoView videoView;
	
	private ImageView btnShareOnRoad;
	private ImageView btnShareWeChat;
	private ImageView btnShareWeBo;
	private ImageView btnShareQQ;
	private ImageView btnShareFriend;
	private ImageView btnShareFacebook;
	private ImageView btnShareTwitter;
	private ImageView btnShareInstagram;
	private ImageView btnShareYoutube;
	
	// 分享App信息
	private AppInfo appInfo;
	
	private boolean isVideo;
	private String videoCoverPath;
	private String srcVideoPath;
	private String zipVideoPath;
	private String videoResolution;
	private boolean isVideoFiltered;
	private long videoDuration;
	/**
	 * Read from the "extra_video_isopen_sport" key, which has no constant here, and passed on
	 * unchanged to ShareEditActivity.
	 */
	private boolean isOpenSport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		setContentView(R.layout.activity_save_and_share);
		// 修改statusbar颜色
		StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_black_1a1c1e));
		
		// initView must come before updateActionBarMenu, which uses actionBar, and initData before
		// initVideoLayout, which reads the fields it fills.
		initView();
		initData();
		updateActionBarMenu();
		initVideoLayout();
	}
	
	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the video view after the base class has finished its own teardown.
		videoView.onDestry();
		instance = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the pause to VideoOperateMgr, with which initVideoLayout registered this
		// activity.
		VideoOperateMgr.getInstance().onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		VideoOperateMgr.getInstance().onResume(this);
	}

	private void initData() {
		appInfo = new AppInfo();
		mContext = this;
		
		isVideo = getIntent().getBooleanExtra(EXTRA_VIDEO_FLAG, false);
		videoCoverPath = getIntent().getStringExtra(EXTRA_VIDEO_COVER);
		srcVideoPath = getIntent().getStringExtra(EXTRA_SRC_VIDEO_PATH);
		zipVideoPath = getIntent().getStringExtra(EXTRA_ZIP_VIDEO_PATH);
		videoResolution = getIntent().getStringExtra(EXTRA_VIDEO_RESOLUTION); 
		isVideoFiltered = getIntent().getBooleanExtra(EXTRA_VIDEO_FILTERED, false);
		videoDuration = getIntent().getLongExtra(EXTRA_VIDEO_DURATION, 0);
		isOpenSport = getIntent().getBooleanExtra("extra_video_isopen_sport", false);
		
	}

	private void initView() {
		actionBar = getSupportActionBar();
		
		videoView = (VVideoView) findViewById(R.id.sv_share_view);
		
		btnShareOnRoad = (ImageView) findViewById(R.id.btn_share_onroad);
		btnShareWeChat = (ImageView) findViewById(R.id.btn_share_wechat);
		btnShareWeBo = (ImageView) findViewById(R.id.btn_share_weibo);
		btnShareQQ = (ImageView) findViewById(R.id.btn_share_qq);
		btnShareFriend = (ImageView) findViewById(R.id.btn_share_friend);
		btnShareFacebook = (ImageView) findViewById(R.id.btn_share_facebook);
		btnShareTwitter = (ImageView) findViewById(R.id.btn_share_twitter);
		btnShareInstagram = (ImageView) findViewById(R.id.btn_share_instagram);
		btnShareYoutube = (ImageView) findViewById(R.id.btn_share_youTube);
		
		btnShareOnRoad.setOnClickListener(this);
		btnShareWeChat.setOnClickListener(this);
		btnShareWeBo.setOnClickListener(this);
		btnShareQQ.setOnClickListener(this);
		btnShareFriend.setOnClickListener(this);
		btnShareFacebook.setOnClickListener(this);
		btnShareTwitter.setOnClickListener(this);
		btnShareInstagram.setOnClickListener(this);
		btnShareYoutube.setOnClickListener(this);
		
		findViewById(R.id.btn_share_more).setOnClickListener(this);
		findViewById(R.id.btn_go_album).setOnClickListener(this);
		videoView.setSupportFullPlay(false);
		
		// When the flag is true, the four international buttons are shown and the four domestic
		// ones hidden; when false, visibility stays as the layout defines it.
		boolean isAbroad = GlobalConfig.isBelteTixAbroadVersion ? true : false;
		if(isAbroad){
	    	btnShareFacebook.setVisibility(View.VISIBLE);
	    	btnShareTwitter.setVisibility(View.VISIBLE);
	    	btnShareInstagram.setVisibility(View.VISIBLE);
	    	btnShareYoutube.setVisibility(View.VISIBLE);
			
	    	btnShareWeChat.setVisibility(View.GONE);
	    	btnShareWeBo.setVisibility(View.GONE);
	    	btnShareQQ.setVisibility(View.GONE);
	    	btnShareFriend.setVisibility(View.GONE);
		}
	}
	
	private void initVideoLayout() {
		DisplayMetrics dm = DisplayUtils.getDisplaySize(this);
		
		// Uses the shorter screen side as width so the preview fits in either orientation, then
		// derives a 16:9 height with integer division, e.g. a 1080x2340 screen gives width 1080
		// and height 9720/16 = 607.
		int videoWidth = Math.min(dm.widthPixels, dm.heightPixels);
		int videoHeight = videoWidth * 9 / 16;
		
		// 计算视频分辨率
		int videoQuality = VideoOperateService.getVideoQualityByRelution(videoResolution);
		// The cast assumes the video view's parent is a RelativeLayout; any other parent would
		// throw ClassCastException here.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		lp.width = videoWidth;
		lp.height = videoHeight;
		videoView.setLayoutParams(lp);
		
		VideoOperateMgr.getInstance().registerVideoView(this, videoView);
		VideoOperateMgr.getInstance().reInitVideoView(videoView, "file://" + zipVideoPath, videoQuality, 
				false, videoDuration, videoCoverPath, null, videoWidth, videoHeight);
		VideoOperateMgr.getInstance().seekPlay(videoView, zipVideoPath, 0, -1);
		videoView.setSupportPause(true);
		videoView.setSupportFullPlay(false);
		videoView.setSurfaceViewEnable(true);
		videoView.setIsSupportSeekBar(false);
		videoView.setSupportShowOsd(false);
	}
	
	@Override
	public void onClick(View v) {
		// Every view passed here was given this listener in initView or updateActionBarMenu.
		switch (v.getId()) {
		case R.id.btn_share_onroad:
			// Onroad分享
			ShareUtils.checkShareEnable(SaveAndShareActivity.this, new ServerUiUtils.OnLogonCallback() {
				
				@Override
				public void onLogon(boolean isSuccess) {
					// Opens the edit screen whatever isSuccess reports.
					startShareEditePager();
				}
			});
			
			break;
		// Each app-specific case overwrites the shared appInfo's package and activity class, then
		// doShare sends the video straight to that component.
		case R.id.btn_share_wechat:
			// 微信分享
			appInfo.appPkgName = "com.tencent.mm";
			appInfo.appLauncherClassName = "com.tencent.mm.ui.tools.ShareImgUI";
			doShare(appInfo);
			break;
		case R.id.btn_share_weibo:
			// 微博分享
			appInfo.appPkgName = "com.sina.weibo";
			appInfo.appLauncherClassName = "com.sina.weibo.composerinde.ComposerDispatchActivity";
			doShare(appInfo);
			break;
		case R.id.btn_share_qq:
			// QQ分享
			appInfo.appPkgName = "com.tencent.mobileqq";
			appInfo.appLauncherClassName = "com.tencent.mobileqq.activity.JumpActivity";
			doShare(appInfo);
			break;
		// Does not call doShare; if WeChat is installed it shows a hint dialog whose confirm
		// button launches WeChat's main screen, and if not the tap does nothing.
		case R.id.btn_share_friend:
			// 微信朋友圈分享
			appInfo.appPkgName = "com.tencent.mm";
			appInfo.appLauncherClassName = "com.tencent.mm.ui.LauncherUI";
			if(Share2.checkInstalled(SaveAndShareActivity.this, "com.tencent.mm")){
				showTipDialog();
			}
			break;
		case R.id.btn_share_facebook:
			appInfo.appPkgName = "com.facebook.katana";
			appInfo.appLauncherClassName = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
			doShare(appInfo);
			break;
		case R.id.btn_share_twitter:
			appInfo.appPkgName = "com.twitter.android";
			appInfo.appLauncherClassName = "com.twitter.composer.ComposerShareActivity";
			doShare(appInfo);
			break;
		case R.id.btn_share_instagram:
			appInfo.appPkgName = "com.instagram.android";
			appInfo.appLauncherClassName = "com.instagram.share.common.ShareHandlerActivity";
			doShare(appInfo);
			break;
		case R.id.btn_share_youTube:
			appInfo.appPkgName = "com.google.android.youtube";
			appInfo.appLauncherClassName = "com.google.android.youtube.UploadIntentHandlingActivity";
			doShare(appInfo);
			break;
		case R.id.btn_share_more:
			shareMore();
			break;
		// Finishes this screen and, if present, the two earlier screens, nulling their static
		// fields so later checks see them as gone.
		case R.id.btn_go_album:
			finish();
			if(ShareVideoFilterActivity.instance != null){
				ShareVideoFilterActivity.instance.finish();
				ShareVideoFilterActivity.instance = null;
			}
				
			if(LocalPlayerActivity.instance != null){
				LocalPlayerActivity.instance.finish();
				LocalPlayerActivity.instance = null;
			}
			
			break;
		// This layout lives in the custom action bar view; its listener is set in
		// updateActionBarMenu.
		case R.id.share_video_back_ly:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Forwards the stored values, except that EXTRA_VIDEO_FLAG and EXTRA_VIDEO_FILTERED are always
	 * sent as true, whatever this screen received.
	 */
	private void startShareEditePager() {
		Intent shareEditintent = new Intent(SaveAndShareActivity.this, ShareEditActivity.class);
		shareEditintent.putExtra(EXTRA_VIDEO_FLAG, true);
		shareEditintent.putExtra(EXTRA_VIDEO_COVER, videoCoverPath);
		shareEditintent.putExtra(EXTRA_SRC_VIDEO_PATH, srcVideoPath);
		shareEditintent.putExtra(EXTRA_ZIP_VIDEO_PATH, zipVideoPath);
		shareEditintent.putExtra(EXTRA_VIDEO_DURATION, videoDuration);
		shareEditintent.putExtra(EXTRA_VIDEO_RESOLUTION, videoResolution);
		shareEditintent.putExtra(EXTRA_VIDEO_FILTERED, true);
		shareEditintent.putExtra("extra_video_isopen_sport", isOpenSport);
		startActivity(shareEditintent);
	}
	
	@Override
	public void updateActionBarMenu() {
		super.updateActionBarMenu();
		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		customView = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
		TextView share_video_back_tv = (TextView) customView.findViewById(R.id.share_video_back_tv);
		share_video_back_tv.setText(R.string.comm_btn_back);
		
		TextView edit_title = (TextView) customView.findViewById(R.id.edit_title);
		edit_title.setText(R.string.video_share_save);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		actionBar.setCustomView(customView, layoutParams);
		ViewParent p =customView.getParent();
        if(p instanceof Toolbar){
            Toolbar parent = (Toolbar) p;
            //去掉系统默认后仍然有一空白区域
            parent.setPadding(0,0,0,0);//设置左右的空白
            parent.setContentInsetsAbsolute(0, 0);
        }
		
		// Called after setCustomView, so findViewById can reach views inside the attached custom
		// bar.
		findViewById(R.id.share_video_back_ly).setOnClickListener(this);
		
		// INVISIBLE hides the save control but keeps its layout space, unlike GONE.
		findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
	}
	
	private void shareMore() {
		new Share2.Builder(this)
		.setContentType("video/*")
		.setShareFileUri(Uri.parse(VVideo.makeFileUrl(zipVideoPath)))
		.setTitle(getString(R.string.activity_title_share))
		.build()
		.shareBySystem();
	}
	
	/**
	 * Both share paths build the file URI from VVideo.makeFileUrl(zipVideoPath), so the compressed
	 * file is shared, never srcVideoPath.
	 */
	private void doShare(AppInfo appInfo) {
		new Share2.Builder(this)
		.setContentType("video/*")
		.setShareToComponent(appInfo.appPkgName, appInfo.appLauncherClassName)
		.setShareFileUri(Uri.parse(VVideo.makeFileUrl(zipVideoPath)))
		.setTitle(getString(R.string.activity_title_share))
		.build()
		.shareBySystem();
	}
	
	private void showTipDialog() {
		final InfoHintConfirmDlg infoDlg  = DialogUitls.createInfoHintDlg(mContext,getString(R.string.open_wechat_info_tip));
		infoDlg.setOpenConfirmListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				infoDlg.dismiss();
				// The intent starts as ACTION_SEND but its action is then replaced with MAIN; with
				// the LAUNCHER category and explicit component it just opens WeChat, carrying no
				// video.
				Intent intent = new Intent(Intent.ACTION_SEND);
		        ComponentName cop = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");  
		        intent.setAction("android.intent.action.MAIN");  
		        intent.addCategory("android.intent.category.LAUNCHER");  
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		        intent.setComponent(cop);  
		        startActivity(intent);
			}
		});
		// Set before show so the dialog is configured before it appears.
		infoDlg.isBackCancel =true;
		infoDlg.show();
	}

}
