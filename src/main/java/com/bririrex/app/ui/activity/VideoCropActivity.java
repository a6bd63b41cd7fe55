/*
 * Lets the user pick a time range on a camera's playback thumbnails and download that range as a
 * clip. Thumbnail lists arrive from PlaybackMgr through updateThumb and are pushed into the cover
 * flow adapter and the seek bar on the UI thread. A selection on either widget updates
 * playbackDate and queues a delayed CMD_PLAY_BACK, so playback starts only once the user stops
 * moving. Download progress, completion, errors and cancels come through a FileDownloadListener
 * that is registered in onResume and removed in onStop, and each callback enables or disables the
 * same controls: seek bar, cover flow and play button. Device, battery and live events reach
 * msgArrival by numeric id, and the Home key or a device disconnect closes the screen unless a
 * clip is already downloaded.
 */
package com.bririrex.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DownloadMgr;
import com.bririrex.app.sdk.bz.devmgr.IDeviceStateListener;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.handlerview.CropVideoDownHanler;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.PopupView;
import com.bririrex.app.ui.widget.ShowcaseCoordinator;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.coverflow.CoverFlowImageAdapter;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.VideoCropDownDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 视频裁剪下载界面
 */
public class VideoCropActivity extends AbsActionbarActivity
		implements View.OnClickListener, PlaybackMgr.UpdateThumbListener, IDeviceStateListener {
	public static final String TAG = "VideoCropActivity";
	public static final int DFT_THUMB_WIDTH = 160;
	public static final int DFT_THUMB_HEIGHT = 96;
	/**
	 * Delay in milliseconds before automatic playback; every new selection removes the pending
	 * CMD_PLAY_BACK first, so quick changes restart the full 5000 ms wait.
	 */
	public static final int PLAY_BACK_DELAY_TIME = 5000;

	/**
	 * Intent extra key for the first thumbnail time in seconds; onCreate falls back to
	 * Integer.MAX_VALUE when it is absent, which selects the last thumbnail.
	 */
	public static final String TIME_THUMB_INITIAL = TAG + "_time_thumb_initial";

	public static final int CMD_PLAY_BACK=1;
	public static final int CMD_SHOW_POP=2;

	/**
	 * Set only when the device drops after a clip was downloaded; backActionCtrl then finishes
	 * instead of going back to the crop view, and connected() clears it.
	 */
	public boolean isWifiDisconnect=false;

	/**
	 * Runs delayed steps on the UI thread: CMD_PLAY_BACK starts playback and CMD_SHOW_POP shows
	 * the seek bar control popup; onDestroy calls destroy() on it.
	 */
	protected WeakHandler<VideoCropActivity> messageHandler = new WeakHandler<VideoCropActivity>(this) {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case CMD_PLAY_BACK:
					startPlayeBack();
					break;
				case CMD_SHOW_POP:
					cropSeekBarLay.showNorCtrPop();
					break;

			}
		}
	};
	/**
	 * Cleared after the first updateThumb pass, so playbackToPosition places the selection once
	 * and later thumbnail refreshes keep the user's choice.
	 */
	protected boolean isFirstThumbUpdate=true;
	public Device dev;
	protected PlaybackMgr playbackMgr;
	/**
	 * Playback start in seconds, the thumbnail time divided by 1000; zero means nothing has been
	 * chosen and startPlayeBack returns at once.
	 */
	protected long playbackDate=0;

	/** 缩略图list view */
	private CoverFlow playbackFlow;
	/** 缩略图数据Adapter */
	private CoverFlowImageAdapter playbackFlowAdapter;
	/** 是否拖动，当选中缩略图并且没有拖动的时候，刷新缩略图会导致重复回放 */
	private boolean isDraggingImgFlow;
	/** 当前选中的缩略图时间（秒），Integer.MAX_VALUE代表选中最后的缩略图 */
	private long thumbTime;

	private RelativeLayout currtimeLayout;
	/** 电池图标 */
	private ImageView batteryChangingImg;
	private ImageView batteryLevelImg;
	/** 电池电量百分比 */
	private TextView batteryLevelText;
	/** 时间 */
	private TextView phoneTimeText;
	private TextView thumbTimeText;
	private TextView titleView;
	private ImageView backImg;
	private ImageView mediaSwitchBtn;

	private View videoPlayArea;
	private CircleNetworkImageView videoPlayBtn;
	private View placeHolder;

	private ImageView videoDownBtn;
	public TimeCropSeekBar cropSeekBarLay;


	/**
	 * Camera that supplies thumbnails and clips: dev's current operating device at start, toggled
	 * between dev and its slave device by the switch button.
	 */
	private Device curCropDevice;
	/**
	 * Read by playbackToPosition: while true the selection is placed from thumbTime instead of
	 * from the previously selected item's time; cleared after one placement.
	 */
	private boolean isNewSwitch = true;

	private View cropVideoView;

	private View coverView, coverageView;

	private CropVideoDownHanler cropVideoHandler;

	/**
	 * Clip last built from the seek bar range; downMgr looks up, cancels or deletes its download
	 * by this object. Stays null until the first download tap.
	 */
	private VVideo curCropVideo;
	/** 已下载完成的裁剪视频路径 */
	private String curDownedFilePath;

	/**
	 * The two hint popups are made together in showPopView; since that method returns once
	 * seekBarPopWindowImg is set, they are built only once and later only dismissed.
	 */
	private PopupWindow seekBarPopWindowInof;
	private PopupWindow seekBarPopWindowImg;

	private VTimer timer;

	/**
	 * While true, the next selection of a non-last thumbnail queues playback and the control popup
	 * and then clears it; onItemSelected sets it back on a non-drag call.
	 */
	private boolean isFistInit = true;

	/** 横竖屏的移动指示图标需要避让虚拟按键空间 */
	private int virtualBarHeigh;

	/**
	 * 锁文件下载管理
	 */
	private DownloadMgr downMgr;
	private FileDownloadListener downloadListener;

	/**
	 * 以屏幕短边为基准
	 */

	public int videoHeight;
	public int videoWith;
	/**
	 * Set from the quality dialog (downQualitType 1 means true) and passed to the crop handler and
	 * to getCropVideo when the clip is built.
	 */
	private boolean isSmallStream = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String devUuid = getIntent().getStringExtra("extra_uuid");
		String devBssid = getIntent().getStringExtra("extra_bssid");
		// Integer.MAX_VALUE marks "select the last thumbnail"; playbackToPosition treats any other
		// value as seconds.
		thumbTime = getIntent().getLongExtra(VideoCropActivity.TIME_THUMB_INITIAL, Integer.MAX_VALUE);
		VLog.v(TAG, "device uuid : " + devUuid+",bssid:"+devBssid);
		// If no device matches the uuid and bssid, the screen ends before any layout or
		// registration, and onDestroy returns early for the same null dev.
		dev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(devUuid, devBssid);
		downMgr = AppLib.getInstance().localResMgr.downMgr;
		if (dev == null) {
			finish();
			return;
		}

		this.setContentView(R.layout.crop_activity_layout);

		AppLib.getInstance().devMgr.registerDeviceStateListener(this);
		// Id 262145 is handled in msgArrival by finishing the screen.
		AppLib.getInstance().devMgr.register(262145, this);

		/** 监听Home键 */
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Catches the system-dialog close broadcast that the Home key sends; unregistered in
		// onDestroy.
		this.registerReceiver(homeReceiver, iFilter);

		batteryChangingImg = (ImageView) this.findViewById(R.id.battery_charging_image);
		batteryLevelImg = (ImageView) this.findViewById(R.id.battery_level_image);
		batteryLevelText = (TextView) this.findViewById(R.id.battery_level_text);
		phoneTimeText = (TextView) this.findViewById(R.id.time_text);
		titleView = (TextView) this.findViewById(R.id.player_video_title);

		coverView = findViewById(R.id.playback_flow_out);
		coverageView = findViewById(R.id.coverage_view);

		currtimeLayout = (RelativeLayout) this.findViewById(R.id.time_current_layout);
		thumbTimeText = (TextView) this.findViewById(R.id.time_current);
		videoDownBtn = (ImageView) this.findViewById(R.id.video_down_btn);
		backImg = (ImageView) this.findViewById(R.id.title_back);
		mediaSwitchBtn = (ImageView) this.findViewById(R.id.media_switch_btn);

		videoPlayArea = this.findViewById(R.id.video_play_ly);
		videoPlayBtn = (CircleNetworkImageView) this.findViewById(R.id.video_play_btn);
		// Hidden at start; onResume hides it again if the downloaded clip file has been removed.
		videoPlayArea.setVisibility(View.GONE);
		cropSeekBarLay = (TimeCropSeekBar) this.findViewById(R.id.crop_seekbar_lay);
		placeHolder = findViewById(R.id.v_place_holder);

		// The switch button is shown only for associated devices, and its icon depends on
		// isSupportSwitch.
		mediaSwitchBtn.setVisibility(dev.isAssociated() ? View.VISIBLE : View.GONE);
		updateSwitchBtnB();
		curCropDevice = dev.getCurOprDev();
		playbackMgr = AppLib.getInstance().liveMgr.getDevPlaybackMgr(curCropDevice);

		// From here thumbnail lists reach updateThumb; the same registration is moved to a new
		// PlaybackMgr when the camera is switched.
		playbackMgr.registerUpdateThumbListener(this,true);

		playbackFlow = (CoverFlow) findViewById(R.id.playback_flow);
		/**
		 * 缩略图未选中时的缩放比例
		 */
		playbackFlow.setUnselectedScale(0.3f);
		playbackFlowAdapter = new CoverFlowImageAdapter(this);
		playbackFlowAdapter.setImageViewScaleType(ImageView.ScaleType.FIT_XY);
		playbackFlow.setAdapter(playbackFlowAdapter);

		// initListener uses the views found above and playbackFlowAdapter, so it must run after
		// them.
		this.initListener();

		this.updatePatteryTime();
		DisplayUtils.keepScreenOn(this, true);

		cropVideoView = findViewById(R.id.crop_video_down_layout);
		// The crop handler has to exist before adapterScreen, which sets its layout and video
		// size.
		cropVideoHandler = new CropVideoDownHanler(cropVideoView, this);
		cropVideoHandler.setVideoCropView(dev, titleView, backImg, cropSeekBarLay, currtimeLayout, coverView, coverageView);
		adapterScreen();
		cropSeekBarLay.setDismissBlank();

	}

	private Device getAssociationDevice() {
		return dev;
	}

	/** 监听设备的状态 */
	@Override
	public void connected(Device device) {
		// A reconnect clears the flag, so the back key once again returns to the crop view.
		isWifiDisconnect = false;
	}

	@Override
	public void disconnected(Device device) {
		// With a clip already downloaded, a disconnect only records the flag so the user can still
		// play the file; otherwise the toast and finish run on the UI thread.
		if (cropVideoHandler.isFileDowned()){
			isWifiDisconnect=true;
			return;
		}
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (device != null){
					VToast.makeLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getName()));
				}
				finish();
			}
		});
	}

	/**
	 * Wires every control and event source. Widget callbacks turn user moves into playbackDate and
	 * a delayed CMD_PLAY_BACK, and the download listener mirrors download state onto the controls.
	 */
	private void initListener() {
		backImg.setOnClickListener(this);
		titleView.setOnClickListener(this);
		videoDownBtn.setOnClickListener(this);
		videoPlayBtn.setOnClickListener(this);
		mediaSwitchBtn.setOnClickListener(this);

		// 消息监听
		phoneMgr.register(131073, this);
		AppLib.getInstance().devMgr.register(265220, this);
		AppLib.getInstance().liveMgr.register(265478, this);


		// Built here but registered only in onResume; each callback ignores files that are not
		// lock files and posts its UI changes to messageHandler.
		downloadListener = new FileDownloadListener() {
			
			@Override
			public void onStart(FileLoadInfo loadInfo) {
				
			}
			
			@Override
			public void onFinish(FileLoadInfo loadInfo) {
				if (!loadInfo.isLockFile()) {
					return;
				}
				messageHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// A finish can arrive after the screen is closing or hidden; then the
						// controls are left as they are.
						if(isFinishing() || !isActivityShow())
							return ;
						videoDownBtn.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBarLay.setSeekEnable(true);
						playbackFlow.setScrollEnable(true);
						videoPlayBtn.setEnabled(true);
						cropSeekBarLay.setCropProgress(0);
						cropSeekBarLay.setCropProgressText(null);
						VToast.makeShort(String.format(getString(R.string.download_msg_down_success), FileUtils.getFileName(loadInfo.localPath)));
						// Kept so the play button can open this file; onResume clears it if the
						// file is gone.
						curDownedFilePath = loadInfo.localPath;
						// 设置播放视频的封面图
						PlaybackMgr.ThumbInfo info = (PlaybackMgr.ThumbInfo) playbackFlow.getSelectedItem();
						if(info != null) {
							videoPlayBtn.setImageDrawable(Drawable.createFromPath(info.fullPath));
						}
						
					}
				});
			}
			
			@Override
			public void onDownloadSizeChanged(final FileLoadInfo loadInfo) {
				if (!loadInfo.isLockFile()) {
					return;
				}
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						cropSeekBarLay.setSeekEnable(false);
						playbackFlow.setScrollEnable(false);
						videoPlayBtn.setEnabled(false);
						videoDownBtn.setImageResource(R.drawable.player_sel_video_down_end);
						// The value is shown with a percent sign, so a progress of 42 shows as
						// "42%" next to the crop bar.
						int progress = loadInfo.getProgress();
						cropSeekBarLay.setCropProgress(progress);
						cropSeekBarLay.setCropProgressText(progress + "%");
					}
					
				});
			}
			
			@Override
			public void onDownError(FileLoadInfo loadInfo) {
				// This toast is shown for any failed download, before the lock-file check below.
				VToast.makeShort(MessageFormat.format(getString(R.string.download_msg_fiel_down_error),
						FileUtils.getFileName(loadInfo.localPath)));
				if (!loadInfo.isLockFile()) {
					return;
				}
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						// 下载失败 重置
						videoDownBtn.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBarLay.setSeekEnable(true);
						playbackFlow.setScrollEnable(true);
						videoPlayBtn.setEnabled(true);
						cropSeekBarLay.setCropProgress(0);
						cropSeekBarLay.setCropProgressText(null);
					}
					
				});
			}

			@Override
			public void onCanceled(FileLoadInfo loadInfo) {
				// The cancel toast is only for the clip this screen started, matched by its local
				// path.
				if (curCropVideo != null && loadInfo.localPath.equals(curCropVideo.localUrl)) {
					VToast.makeShort(MessageFormat.format(getString(R.string.download_msg_cancel_down_success), FileUtils.getFileName(loadInfo.localPath)));
				}
				if (!loadInfo.isLockFile()) {
					return;
				}
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						videoDownBtn.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBarLay.setSeekEnable(true);
						playbackFlow.setScrollEnable(true);
						videoPlayBtn.setEnabled(true);
						cropSeekBarLay.setCropProgress(0);
						cropSeekBarLay.setCropProgressText(null);
					}
					
				});
			}
		};
		

		/*
		 * 缩略图选中回调
		 */
		playbackFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// 选中缩略图时更新thumbTime和playbackDate，并同步Seekbar的回放点
				if ((!isDraggingImgFlow && !isFistInit)) {
					isFistInit = true;
					return;
				} else {
					// Any earlier pending playback is dropped so at most one CMD_PLAY_BACK is
					// waiting.
					messageHandler.removeMessages(CMD_PLAY_BACK);
					// While a clip is downloaded or downloading, selections do not move the
					// playback point.
					if (cropVideoHandler.isFileDowned() || cropVideoHandler.isFileDowning()) {
						return;
					}
					PlaybackMgr.ThumbInfo info = (PlaybackMgr.ThumbInfo) playbackFlow.getSelectedItem();
					if (info != null) {
						long thumbTimeCurrent = info.time;
						// Thumbnail times are in milliseconds and playback uses seconds: 125000 ms
						// becomes thumbTime and playbackDate 125.
						thumbTime = thumbTimeCurrent / 1000;
						playbackDate = thumbTime;
						// Every thumbnail but the last syncs the seek bar and closes the hints;
						// the last one shows the hint popups instead.
						if (i < playbackFlow.getCount() - 1) {
							dismissPopView();
							if (isFistInit) {
								isFistInit = false;

								cropSeekBarLay.setVisibilityNotPopup();
								// On the first such selection both playback (after 5000 ms) and
								// the control popup (after 800 ms) are queued.
								messageHandler.sendEmptyMessageDelayed(CMD_PLAY_BACK, PLAY_BACK_DELAY_TIME);
								messageHandler.sendEmptyMessageDelayed(CMD_SHOW_POP,800);
							}
						} else {
							showPopView();
						}
						thumbTimeText.setText(TimeUtils.formatFull(thumbTimeCurrent, false));
						VLog.v(TAG, "position = " + i + " playbackDate=" + playbackDate);
						// Each drag-driven selection re-queues playback, and the removal above
						// keeps only the latest one waiting.
						if (isDraggingImgFlow) {
							messageHandler.sendEmptyMessageDelayed(CMD_PLAY_BACK, PLAY_BACK_DELAY_TIME);
						}

						if (cropSeekBarLay != null && i < playbackFlow.getCount() - 1) {
							cropSeekBarLay.setProgressByTime((int)thumbTime);
						}
					}

					//回放结束时  点击缩略图
					if (cropVideoHandler.isInPlayback()) {
						hideCropVideoView();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		/**
		 * 点击缩略图，更新回放点并开始回放
		 */
		playbackFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// A tap sets the same time fields as a selection, then doOnitemClick decides
				// whether to play at once.
				PlaybackMgr.ThumbInfo info = (PlaybackMgr.ThumbInfo) playbackFlow.getSelectedItem();
				if (info != null) {
					long thumbTimeCurrent = info.time;
					thumbTime = thumbTimeCurrent / 1000;
					playbackDate = thumbTime;

					if (i < playbackFlow.getCount() - 1) {
						cropSeekBarLay.setProgressByTime(thumbTime);
						dismissPopView();
					}
					thumbTimeText.setText(TimeUtils.formatFull(thumbTimeCurrent, false));
				}
				doOnitemClick();

			}
		});

		playbackFlow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// ACTION_DOWN marks a drag and cancels pending playback and popups; ACTION_UP ends
				// the drag and queues playback again. Returning false lets the cover flow still
				// scroll.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					isDraggingImgFlow = true;
					dismissPopView();
					cropSeekBarLay.dismissCtrlPopupWindow();
					messageHandler.removeMessages(CMD_PLAY_BACK);
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isDraggingImgFlow = false;
					messageHandler.sendEmptyMessageDelayed(CMD_PLAY_BACK, PLAY_BACK_DELAY_TIME);
					// Unless the seek bar sits at its maximum, it is shown and the hint popups are
					// closed after the drag.
					if (cropSeekBarLay.getProgress() != cropSeekBarLay.getMax()) {
						cropSeekBarLay.setVisibility(View.VISIBLE);
						dismissPopView();
					}
				}
				return false;
			}
		});

		cropSeekBarLay.setOnSeekListener(new TimeCropSeekBar.OnSeekListener() {
			@Override
			public void onStartTrackingSeek(TimeCropSeekBar seekBar) {

			}

			@Override
			public void onStopTrackingSeek(TimeCropSeekBar seekBar) {

			}

			@Override
			public void onTotalSeek(TimeCropSeekBar seekBar, int progress,boolean fromUser) {
				// Only user moves are handled, so setProgress calls from code do not reschedule
				// playback.
				if(fromUser) {
					isDraggingImgFlow = false;
					messageHandler.removeMessages(CMD_PLAY_BACK);
					// The seek bar gives seconds while getIndexByTime and formatFull take
					// milliseconds, hence the factor 1000 in the next two calls.
					playbackDate = seekBar.getTimeByProgress(progress);
					playbackFlow.setSelection(playbackMgr.getIndexByTime(playbackDate * 1000));
					thumbTimeText.setText(TimeUtils.formatFull(playbackDate * 1000, false));
					//回放结束时  点击缩略图
					if (cropVideoHandler.isInPlayback()) {
						hideCropVideoView();
					}
					messageHandler.sendEmptyMessageDelayed(CMD_PLAY_BACK, PLAY_BACK_DELAY_TIME);
				}
			}
		});

		cropSeekBarLay.setOnRangeSeekListener(new TimeCropSeekBar.OnRangeSeekListener() {

			@Override
			public void onSeekTimeChanged(TimeCropSeekBar rangeSeekBar, long leftTime, long rightTime,boolean fromUser) {
				if(fromUser) {
					messageHandler.removeMessages(CMD_PLAY_BACK);
					isDraggingImgFlow = false;
					// An edge time of -1 means that edge did not move; the left edge sets
					// playbackDate and queues playback, while the right edge only moves the
					// thumbnail selection.
					if (leftTime != -1) {
						playbackDate = leftTime / 1000;
						playbackFlow.setSelection(playbackMgr.getIndexByTime(leftTime));
						VLog.v(TAG, "onSeekTimeChanged progress= " + rangeSeekBar.getProgress() + " Time=" + playbackDate);
						thumbTimeText.setText(TimeUtils.formatFull(leftTime, false));
						messageHandler.sendEmptyMessageDelayed(CMD_PLAY_BACK, PLAY_BACK_DELAY_TIME);
					} else if (rightTime != -1) {
						playbackFlow.setSelection(playbackMgr.getIndexByTime(rightTime));
					}

					//回放结束时  点击缩略图
					if (cropVideoHandler.isInPlayback()) {
						hideCropVideoView();
					}

					dismissPopView();
				}
			}

			@Override
			public void onSeekProgessChanged(TimeCropSeekBar rangeSeekBar, int leftProgress, int rightProgress,boolean fromUser) {

			}

			@Override
			public void onStartTrackingSeek(TimeCropSeekBar rangeSeekBar, long leftTime, long rightTime) {

			}

			@Override
			public void onStopTrackingSeek(TimeCropSeekBar rangeSeekBar, long leftTime, long rightTime) {

			}
		});

		// The placeholder follows the seek bar's visibility; the callback always returns false.
		cropSeekBarLay.setVisibilityCallBack(visibility -> {
			placeHolder.setVisibility((Integer) visibility);
			return Boolean.FALSE;
		});

		timer = new VTimer("videocrop_activity_phonetime_timer");
		// The TimerTask runs off the UI thread, so the clock text is posted to messageHandler;
		// first after 500 ms, then every 10000 ms until onDestroy cancels the timer.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						phoneTimeText.setText(TimeUtils.formatTimeShort(System.currentTimeMillis(), true));
					}
				});
			}
		}, 500, 10000);
	}

	/**
	 * 切换指定时间列表位置
	 */
	private void playbackToPosition(Object info, PlaybackMgr.ThumbInfo[] thumbInfos) {
		// On a camera change or with no prior selection, the position comes from thumbTime:
		// Integer.MAX_VALUE selects the last thumbnail, anything else is looked up by time. With
		// thumbTime 125 and no item, 125000 ms goes to getIndexByTime, and thumbTime is then reset
		// to Integer.MAX_VALUE. Otherwise the previous item's time is looked up in the new list.
		if(isNewSwitch || info == null){
			if(thumbTime == Integer.MAX_VALUE) {
				playbackFlow.setSelection(thumbInfos.length - 1, false);
			}else {
				long thumbTimeCurrent;
				if (null != info) {
					thumbTimeCurrent = ((PlaybackMgr.ThumbInfo) info).time;
				} else {
					thumbTimeCurrent = thumbTime * 1000;
				}
				int i = playbackMgr.getIndexByTime(thumbTimeCurrent);
				playbackFlow.setSelection(i, false);
				thumbTime = Integer.MAX_VALUE;
			}
		}else {
			PlaybackMgr.ThumbInfo backInfo = (PlaybackMgr.ThumbInfo)info;
			int position = playbackFlowAdapter.getPositionByTime(backInfo.time);
			playbackFlow.setSelection(position ,false);
		}
		isNewSwitch = false;
	}

	private void doOnitemClick() {
		// A tap plays at once only when the crop view is hidden or a playback is shown; in every
		// case the queued playback is cancelled.
		messageHandler.removeMessages(CMD_PLAY_BACK);
		// 裁剪界面隐藏或回放中时，开始回放
		if (cropVideoHandler.isViewHide() || cropVideoHandler.isInPlayback()) {
			dismissPopView();
			startPlayeBack();
		}
	}

	private void startPlayeBack() {
		// Zero means no thumbnail or range has been picked yet.
		if (playbackDate == 0) {
			VLog.i(TAG, "startPlayeBack ,playbackDate==0");
			return;
		}
		// The device request runs on a background thread; onPostExecute returns to the UI thread
		// to start playback only when faultNo is 0.
		SystemUtils.asyncTaskExec(new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				// 开启设备超级下载，成功后才开始回放
				return AppLib.getInstance().devMgr.setSuperDownloadEnable4RspMsg(dev, true).faultNo == 0;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if ((Boolean) result) {
					VLog.v(TAG, "startPlayeBack ,playbackDate:" + playbackDate);
					cropVideoHandler.startPlayBack(playbackDate);
				} else {
					// On failure id 265478 is sent, and msgArrival handles it by resetting the
					// download controls and showing a toast.
					AppLib.getInstance().liveMgr.notifyMessage(265478, null);
				}
			}
		});
	}

	private void hideCropVideoView() {
		cropVideoHandler.hideCropView();
	}

	/**
	 * Used only in portrait by adapterScreen: hides the status bar and lets the layout reach past
	 * the window limits.
	 */
	private void hideStatusBar() {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attributes);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	private void backActionCtrl() {
		// Three states: a downloaded clip goes back to the crop view, or ends the screen if the
		// device dropped; a running download asks first; otherwise the screen finishes.
		if (cropVideoHandler.isFileDowned()) {
			if (isWifiDisconnect) {
				finish();
				return;
			}
			hideCropVideoView();
			return;
		} else if (cropVideoHandler.isFileDowning()) {
			InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(VideoCropActivity.this,
					getString(R.string.play_live_file_exit_down));
			dlg.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideCropVideoView();
					dlg.dismiss();
				}
			});
			dlg.isBackCancel = true;
			dlg.show();
		} else{
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		backActionCtrl();
	}

	// 更新电池信息
	private void updatePatteryTime() {
		PhoneMgr phoneMgr = AppLib.getInstance().phoneMgr;
		int resId;
		// Each level covers a range of percent: 60 selects level_3, 96 level_5, and 5 or less
		// level_0.
		int percent = phoneMgr.statusMgr.getPatteryInfo().getPercent();
		if (percent > 95) {
			resId = R.drawable.battery_level_5;
		} else if (percent > 70) {
			resId = R.drawable.battery_level_4;
		} else if (percent > 50) {
			resId = R.drawable.battery_level_3;
		} else if (percent > 25) {
			resId = R.drawable.battery_level_2;
		} else if (percent > 5) {
			resId = R.drawable.battery_level_1;
		} else {
			resId = R.drawable.battery_level_0;
		}
		// While charging, the two lowest ranges use charging icons: 20 percent shows charging_1,
		// while 60 percent keeps level_3 with the charging mark visible.
		if (phoneMgr.statusMgr.getPatteryInfo().isCharging()) {
			batteryChangingImg.setVisibility(View.VISIBLE);
			if (percent <= 5) {
				resId = R.drawable.battery_charging_0;
			} else if (percent <= 25) {
				resId = R.drawable.battery_charging_1;
			}
		} else {
			batteryChangingImg.setVisibility(View.GONE);
		}
		batteryLevelImg.setImageResource(resId);
		batteryLevelText.setText(percent + "%");
	}

	/**
	 * Safe to call at any time; a popup is dismissed only if it was made and is showing.
	 */
	public void dismissPopView() {
		if (null != seekBarPopWindowInof && seekBarPopWindowInof.isShowing()) {
			seekBarPopWindowInof.dismiss();
		}
		if (null != seekBarPopWindowImg && seekBarPopWindowImg.isShowing()) {
			seekBarPopWindowImg.dismiss();
		}
	}

	/**
	 * 创建时先弹出引导提示
	 */
	private void showGuideVideoCropActivity() {
		// Shows the guide only once: the VParams flag is set before any guide is built. The order
		// is guide_1, guide_2, guide_3, then guide_4, each built when the one before is dismissed.
		// The seek bar thumbs stay hidden until the last guide closes, and any exception shows
		// them again.
		if ((Boolean) VParams.getParam("videocropactivity_tagboolean", false))
			return;
		try {
			VParams.putParam("videocropactivity_tagboolean", true);
			final ShowcaseCoordinator.Builder secondDialog = new ShowcaseCoordinator.Builder(this, R.layout.guide_video_crop_4)
					.setOnDismissShowcaseLayoutListener(new ShowcaseCoordinator.OnDismissShowcaseLayoutListener() {
						@Override
						public void onDismiss() {
							cropSeekBarLay.settotalThumbVisiable(true);
							cropSeekBarLay.setcropSelectlayVisiable(true);
						}
					});
			final ShowcaseCoordinator.Builder thirdDialog = new ShowcaseCoordinator.Builder(this, R.layout.guide_video_crop_3)
					.addShowcase(videoDownBtn, R.id.iv_download, R.id.llyt_download)
					.setOnDismissShowcaseLayoutListener(new ShowcaseCoordinator.OnDismissShowcaseLayoutListener() {
						@Override
						public void onDismiss() {
							secondDialog.build();
						}
					});
			final ShowcaseCoordinator.Builder fourthDialog = new ShowcaseCoordinator.Builder(this, R.layout.guide_video_crop_2)
					.setOnDismissShowcaseLayoutListener(new ShowcaseCoordinator.OnDismissShowcaseLayoutListener() {
						@Override
						public void onDismiss() {
							thirdDialog.build();
						}
					});
			ShowcaseCoordinator.Builder firstDialog = new ShowcaseCoordinator.Builder(this, R.layout.guide_video_crop_1)
					.setOnDismissShowcaseLayoutListener(new ShowcaseCoordinator.OnDismissShowcaseLayoutListener() {
						@Override
						public void onDismiss() {
							fourthDialog.build();
						}
					});

			firstDialog.build();

			cropSeekBarLay.settotalThumbVisiable(false);
			cropSeekBarLay.setcropSelectlayVisiable(false);

		} catch (Throwable e) {
			cropSeekBarLay.settotalThumbVisiable(true);
			cropSeekBarLay.setcropSelectlayVisiable(true);
		}

	}

	/**
	 * 弹出信息提示框
	 */
	private void showPopView() {
		// Built only once; later calls do nothing while seekBarPopWindowImg is set.
		if (seekBarPopWindowImg == null) {

			cropSeekBarLay.dismissCtrlPopupWindow();

			int[] locationImg = new int[2];
			int[] locationInfo = new int[2];
			DisplayMetrics screenDm = DisplayUtils.getDisplaySize(this);
			int height = (int) getResources().getDimension(R.dimen.player_live_seekbar_popupview_info_height);
			int seekbarHeight = (int) getResources().getDimension(R.dimen.player_live_seekbar_height);
			boolean isLandscape = DisplayUtils.isLandscapeScreen(this);
			int widthPixels = screenDm.widthPixels;
			View view_img = VViewInflate.inflate(this, R.layout.video_seekbar_popuview_info_right_layout, null);
			View view_info = VViewInflate.inflate(this, R.layout.video_seekbar_popuview_img, null);
			int y = (int) cropSeekBarLay.getY();

			// In landscape both popups anchor at the screen width. In portrait they are pulled
			// left by the view widths and, for the info popup, also by the virtual bar.
			locationInfo[0] = isLandscape
					? widthPixels : widthPixels - view_img.getMeasuredWidth() / 2 - virtualBarHeigh;
			locationImg[0] = isLandscape
					? widthPixels : widthPixels - view_info.getMeasuredWidth();

			// 虚拟键遮住气泡
			if (locationInfo[0] >= widthPixels - virtualBarHeigh) {
				locationInfo[0] = isLandscape ? locationInfo[0] : locationInfo[0] - virtualBarHeigh - 30;
			}
			if (locationImg[0] >= widthPixels - virtualBarHeigh) {
				locationImg[0] = isLandscape ? locationImg[0]
						: locationImg[0] - virtualBarHeigh - 20;
			}
			// Portrait example: seek bar y 1500 and popup height 60 give the image popup y 1470
			// and the info popup y 1410, one popup height above it.
			locationImg[1] = isLandscape ? y + cropSeekBarLay.getHeight() / 2 : y - height / 2;

			locationInfo[1] = locationImg[1] - height;
			VLog.v(TAG, "locationImg=" + height + " " + locationInfo[0] + " " +
					 locationInfo[1] + " "+view_info.getMeasuredHeight() + " " + virtualBarHeigh);


			TextView infoText = (TextView) view_img.findViewById(R.id.text_info);
			infoText.setText(R.string.play_live_seekbar_crop_play_hint);
			seekBarPopWindowImg = new PopupView().showActionWindow(this, cropSeekBarLay, view_info, locationImg);
			seekBarPopWindowInof = new PopupView().showActionWindow(this, cropSeekBarLay, view_img, locationInfo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens the local player with a one-item path array starting at index 0.
			case R.id.video_play_btn: {
				// 直接播放已下载的裁剪文件
				Intent mI = new Intent(this, LocalPlayerActivity.class);
				mI.putExtra("extra", new String[]{this.curDownedFilePath});
				mI.putExtra("position", 0);
				this.startActivity(mI);
				break;
			}

			case R.id.title_back:
			case R.id.player_video_title: {
				backActionCtrl();
				break;
			}

			case R.id.media_switch_btn: {
				// Switching is refused for cameras without switch support and while the current
				// clip is downloading.
				if (dev == null || !dev.isSupportSwitch()) {
					VToast.makeLong(R.string.double_camera_not_support_switch);
					return;
				}

				FileLoadInfo curCameraFileLoadInfo = downMgr.getFileLoadInfo(curCropVideo);
				// 正在下载中不允许切换设备
				if (curCameraFileLoadInfo != null && curCameraFileLoadInfo.isLoading) {
					VToast.makeShort(R.string.double_camera_cropping_unable_switch);
					return;
				}

				isNewSwitch = true;
				playbackMgr.unRegisterUpdateThumbListener(this);
				Device slaveDev = dev.getSlaveDev();
				if (slaveDev != null) {
					// Toggles between the main device and its slave; without a slave curCropDevice
					// stays unchanged.
					curCropDevice = (curCropDevice == slaveDev) ? dev : slaveDev;
				}
				playbackMgr = AppLib.getInstance().liveMgr.getDevPlaybackMgr(curCropDevice);
				// The listener moves to the new camera's PlaybackMgr, so later thumbnail lists
				// come from that camera.
				playbackMgr.registerUpdateThumbListener(this,true);
				break;

			}
			case R.id.video_down_btn: {
				AppLib.getInstance().fcMgr.updateData("cut");
				// The storage check runs before anything else, so a full phone never starts a
				// download.
				if (!AppLib.getInstance().phoneMgr.storeMgr.isAllowDownload()) {
					VToast.makeShort(R.string.storage_msg_arrive_doorsill_hint);

					return;
				}
				FileLoadInfo fileLoadInfo = downMgr.getFileLoadInfo(curCropVideo);
				// 正在裁剪下载时，确认是否结束
				if (fileLoadInfo != null && fileLoadInfo.isLoading) {
					final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(this, this.getString(R.string.comm_msg_confirm_end_crop_video));
					dlg.setConfirmListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							VideoCropActivity.this.videoDownBtn.setImageResource(R.drawable.player_sel_video_down);
							cropSeekBarLay.setCropProgress(0);
							cropSeekBarLay.setCropProgressText(null);
							FileLoadInfo fileLoadInfo = downMgr.getFileLoadInfo(curCropVideo);
							if (fileLoadInfo != null && fileLoadInfo.isLoading) {
								List<VBaseFile> list = new ArrayList<VBaseFile>();
								list.add(curCropVideo);
								downMgr.delete(list);
							}
							cropSeekBarLay.setSeekEnable(true);
							playbackFlow.setScrollEnable(true);
							videoPlayBtn.setEnabled(true);
							dlg.dismiss();
						}
					});
					dlg.isBackCancel = true;
					dlg.show();
					return;
				}
				// Only 2K or 2K Plus cameras with a small stream get a quality choice; the
				// dialog's callback sets isSmallStream before downCropVideo builds the clip.
				if ((curCropDevice.isSuport2K() || curCropDevice.isSuport2KPlus()) && curCropDevice.isSuportSmallStream()) {
					curCropVideo = cropSeekBarLay.getCropVideo(curCropDevice);
					final VideoCropDownDialog downDialog = new VideoCropDownDialog(VideoCropActivity.this, curCropVideo, curCropDevice);

					downDialog.setDownCallback(new VideoCropDownDialog.DownCallBack() {
						@Override
						public void downCallback() {
							if (downDialog.downQualitType == 1) {
								isSmallStream = true;
							} else {
								isSmallStream = false;
							}
							VLog.d(TAG, "isSmallStream:" + isSmallStream);
							cropVideoHandler.setIsSmallStream(isSmallStream);
							downCropVideo();
						}
					});
					downDialog.show();
				} else {
					downCropVideo();
				}

				break;

			}

				
		}
		
	}

	private void downCropVideo() {
		// Built from the current seek bar range and stream choice each time, so curCropVideo
		// always matches the last download request.
		curCropVideo = cropSeekBarLay.getCropVideo(curCropDevice, isSmallStream);
		File cropTempFile = new File(curCropVideo.localUrl);
		if (cropTempFile.exists()) {
			// An existing file under 1000 bytes is deleted and downloaded again; a larger one
			// counts as already downloaded and stops here.
			if (cropTempFile.length() < 1000) {
				VLog.i(TAG, "the crop video file length small " + cropTempFile.length() + " delete it.");
				cropTempFile.delete();
			} else {
				VToast.makeShort(R.string.download_msg_video_lock_already_down);
				return;
			}
		}

		// The controls stay locked until the listener reports finish, error or cancel, or until id
		// 265478 resets them.
		cropSeekBarLay.setSeekEnable(false);
		playbackFlow.setScrollEnable(false);
		videoPlayBtn.setEnabled(false);
		// A warning is shown when the camera cannot keep recording while a clip is cut; the
		// download still goes ahead.
		if(curCropDevice == null||!curCropDevice.isSupportRecordVideoWhenCroping()) {
			// 录像时不再进行裁剪下载
			VToast.makeShort(R.string.download_msg_video_lock_down_stop_record);
		}
		videoDownBtn.setImageResource(R.drawable.player_sel_video_down_end);
		List<VBaseFile> list = new ArrayList<VBaseFile>();
		list.add(curCropVideo);
		downMgr.download(list);
	}

	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adapterScreen();
	}

	/**
	 * 处理横竖屏的切换参数
	 */
	private void adapterScreen() {
		// Called from onCreate and on every configuration change: sets the placeholder rule, then
		// recomputes video and thumbnail sizes and reapplies the seek bar progress so its layout
		// updates.
		boolean isLandscapeScreen = DisplayUtils.isLandscapeScreen(this);

		RelativeLayout.LayoutParams placeHolderLayout = (RelativeLayout.LayoutParams) placeHolder.getLayoutParams();
		if (isLandscapeScreen) {
			// addRule with 0 removes the bottom alignment in landscape.
			placeHolderLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			placeHolderLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			placeHolderLayout.addRule(RelativeLayout.BELOW);
			hideStatusBar();
		}

		cropVideoHandler.isLandscapeScreen(isLandscapeScreen);
		initVideoWith();
		cropVideoHandler.setVideoWith(videoWith, videoHeight);
		cropVideoHandler.setInitLayout(false);
		cropVideoHandler.resetVideoLayout();
		updateThumbImgSize();
		cropSeekBarLay.setProgress(cropSeekBarLay.getProgress());

	}

	/** home键监听广播 */
	private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only the homekey reason acts: a running download is stopped, and the screen closes
			// unless a clip is already downloaded.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if (reason.equals("homekey")) {
						Log.v(TAG, "homeReceiver on down ok");
						if(cropVideoHandler.isFileDowning()){
							cropVideoHandler.stopDownload();
						}
						if(!cropVideoHandler.isFileDowned()) {
							finish();
						}
					}
				}
			}
		}
	};

	@Override
	public boolean msgArrival(int msgId, Object msgObj) {
		// Every case returns false; the work for each id is posted to messageHandler or finishes
		// the screen.
		switch (msgId) {
			case 262145:
				finish();
				break;

			case 131073: {
				messageHandler.post(new Runnable() {
					@Override
					public void run() {
						updatePatteryTime();
					}
				});

				break;
			}

			case 265478: {
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						if (isFinishing() || !isActivityShow()) {
							return;
						}
						VideoCropActivity.this.videoDownBtn.setImageResource(R.drawable.player_sel_video_down);
						cropSeekBarLay.setSeekEnable(true);
						playbackFlow.setScrollEnable(true);
						videoPlayBtn.setEnabled(true);
						cropSeekBarLay.setCropProgress(0);
						cropSeekBarLay.setCropProgressText(null);
						VToast.makeLong(R.string.other_user_opertor_camera);
					}
				});
				break;
			}

			case 265220: {
				messageHandler.post(new Runnable() {
					
					@Override
					public void run() {
						Device devNew = dev;
						// When dev differs from curCropDevice and does not support switching, any
						// running clip download is deleted and thumbnails move to dev's
						// PlaybackMgr.
						if (devNew != curCropDevice&&!devNew.isSupportSwitch()) {
							isNewSwitch = true;
						// 切换时，停止前一台设备的裁剪下载
						FileLoadInfo fileLoadInfo = downMgr.getFileLoadInfo(curCropVideo);
						if (fileLoadInfo != null && fileLoadInfo.isLoading) {
							List<VBaseFile> list = new ArrayList<VBaseFile>();
							list.add(curCropVideo);
							downMgr.delete(list);
						}
						
						playbackMgr.unRegisterUpdateThumbListener(VideoCropActivity.this);
						curCropDevice = devNew;
						playbackMgr = AppLib.getInstance().liveMgr.getDevPlaybackMgr(curCropDevice);
						playbackMgr.registerUpdateThumbListener(VideoCropActivity.this, true);
						}

						// Whatever the check above decides, the switch button visibility and icon
						// are updated from dev.
						mediaSwitchBtn.setVisibility(dev.isAssociated() ? View.VISIBLE : View.GONE);
						updateSwitchBtnB();
					}
				});
				
				return false;
			}

		}

		return false;
	}

	private void updateSwitchBtnB() {
		if (dev != null && dev.isSupportSwitch()) {
			mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_switch);
		}
		else {
			mediaSwitchBtn.setImageResource(R.drawable.player_sel_media_not_switch);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with the unregister in onStop, so download callbacks reach this screen only while
		// it is started.
		downMgr.registerListener(downloadListener);
		// If the downloaded clip was deleted outside the app, its path is cleared and the play
		// area hidden.
		if (!StringUtils.isEmpty(curDownedFilePath) && !new File(curDownedFilePath).exists()) {
			// 在此查找缓存文件是否被手动删除了
			curDownedFilePath = null;
			videoPlayArea.setVisibility(View.GONE);
		}
		cropVideoHandler.onResume();

	}

	private void initVideoWith() {
		int titleHeight = (int) getResources().getDimension(R.dimen.player_live_vertical_title_height);

		DisplayMetrics dm = DisplayUtils.getDisplaySize(this);
		int heightPixels = dm.heightPixels;
		int widthPixels = dm.widthPixels;
		// Portrait example: 1080x2340 with a 150 px title gives (1080-150)*1.25/2 = 581 height and
		// 581*16/9 = 1032 width; in landscape the factor is 1.3/3, giving 403 and 716.
		int shortEdge = heightPixels > widthPixels ? widthPixels : heightPixels;
		if (DisplayUtils.isLandscapeScreen(this)) {
			videoHeight = (int) ((shortEdge - titleHeight) * 1.3 / 3);
		} else {
			videoHeight = (int) ((shortEdge - titleHeight) * 1.25 / 2);
		}
		videoWith = videoHeight * 16 / 9;
		// Virtual bar height used by showPopView to keep the popups clear of the system keys.
		virtualBarHeigh = DisplayUtils.getVirtualBarHeight(this, true);
		VLog.v(TAG, "virtualBarHigh=" + virtualBarHeigh);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		boolean isLandscapeScreen = DisplayUtils.isLandscapeScreen(this);
		// Bottom text is re-laid out whenever focus changes, using the current orientation.
		cropVideoHandler.adapterBottomText(isLandscapeScreen);
	}

	@Override
	public void updateThumb(List<PlaybackMgr.ThumbInfo> thumbInfoList) {
		// Copied into an array before posting, since the Runnable runs later on the UI thread.
		final PlaybackMgr.ThumbInfo[] thumbs = thumbInfoList.toArray(new PlaybackMgr.ThumbInfo[0]);
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				// The selection is read before updateImges so its time can restore the position in
				// the new list.
				final Object selectedItem = playbackFlow.getSelectedItem();
				playbackFlowAdapter.updateImges(thumbs);
				if (isFirstThumbUpdate){
					playbackToPosition(selectedItem,thumbs);
					isFirstThumbUpdate =false;
				}
				// The seek bar is fed the playback list of curCropDevice on every thumbnail
				// update.
				cropSeekBarLay.setDataSource(AppLib.getInstance().liveMgr.getDevPlaybackList(curCropDevice));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 设备为空时onCreate已提前结束，未进行任何注册
		if (dev == null) {
			return;
		}
		if (playbackMgr != null) {
			playbackMgr.unRegisterUpdateThumbListener(this);
		}
		// 去掉HOME键监听广播
		this.unregisterReceiver(homeReceiver);

		// Undoes each registration made in onCreate and initListener; the timer and handler are
		// stopped last so no more posts run.
		phoneMgr.unRegister(this);
		AppLib.getInstance().devMgr.unRegister(this);
		// 取消下载监听
		downMgr.unRegisterListener(downloadListener);
		AppLib.getInstance().liveMgr.unRegister(this);
		AppLib.getInstance().devMgr.unRegisterDeviceStateListener(this);
		timer.cancel();
		timer = null;
		messageHandler.destroy();
		cropVideoHandler.onDestory();
	}

	@Override
	protected boolean isConnectedApCamera() {
		if(dev==null)
			return false;

		// Compares devType with 1; false when there is no device.
		return dev.devType== 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void updateThumbImgSize() {
		DisplayMetrics dm = DisplayUtils.getDisplaySize(this);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;

		// 这里是布局占屏幕的宽比例
		int widthPercentNumerator = 5;
		// In landscape the layout share is 1/7 of the longer side, in portrait 1/5 of the width.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			widthPercentNumerator = 7;
			widthPixels = widthPixels >= heightPixels ? widthPixels : heightPixels;
		}

		int screenWidth = widthPixels / widthPercentNumerator;
		int screenHeight = screenWidth * 96 / 160;

		VLog.d(TAG, "updateThumbImgSize() curCropDevice:" + curCropDevice.model);

		if (playbackFlowAdapter != null) {
			// Thumbnail size follows the video height: 581/2.6 gives 223 high and 223*16/12 gives
			// 297 wide.
			int desHeight = (int) (this.videoHeight / 2.6f);
			int desWidth = desHeight * 16 / 12;
			VLog.v(TAG, "updateThumbImgSize,width:" + desWidth + ",desHeight:" + desHeight);

			playbackFlowAdapter.updateImgSize(desWidth, desHeight);
		}

	}

	@Override
	protected void onStop() {
		// Tells the crop handler whether the screen is finishing, then drops download callbacks
		// until onResume registers them again.
		cropVideoHandler.onStop(this.isFinishing());
		downMgr.unRegisterListener(downloadListener);
		super.onStop();
	}

}
