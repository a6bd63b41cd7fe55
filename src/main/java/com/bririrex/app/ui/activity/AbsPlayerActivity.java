/*
 * Base player screen that ties layout views, a player library supplied by subclasses and a shared
 * media controller together, and drives them through the activity lifecycle. onCreate binds the
 * views and then calls createPlayerLib and initLayout. Those two must set mediaPlayerLib and
 * mediaController before each frame view receives the controller. Player events reach
 * playerHandler through the EventHandler singleton only between onResume and onPause. The handler
 * hides the loading view, reports errors through playEnd, clears the capture thumbnail and can
 * finish the page. When the protected released flag is true, the handler ignores every message and
 * onCreate stops before listeners are attached.
 */
package com.bririrex.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.player.FrameHorizontalShowView;
import com.bririrex.app.ui.player.FrameMapView;
import com.bririrex.app.ui.player.FrameSurfaceView;
import com.bririrex.app.ui.player.FrameVerticalShowView;
import com.bririrex.app.ui.player.MediaController;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.bririrex.app.ui.player.PlayerStatusRelativeLayout;
import com.bririrex.app.ui.player.VMediaController;
import com.bririrex.app.ui.util.DisplayUtils;

import org.videolan.libvlc.EventHandler;

/**
 * 视频播放即文件播放的父类
 */
public abstract class AbsPlayerActivity extends AbsMediaPageActivity {
	private static final String TAG = "AbsPlayerActivity";
	/**
	 * Message code for playerHandler; it hides the loading view, and on a live page it also shows
	 * the controller.
	 */
	public static final int CMD_VIDEO_OUT = 0;
	/**
	 * Posted 5000 ms after showCaptureThumb to clear and hide the thumbnail again.
	 */
	private static final int CMD_CAPTURE_GONE = 2;
	/**
	 * The switch below does not handle this code, so any handling has to come from
	 * onMessageHandled.
	 */
	public static final int CMD_HIDE_WAIT = 10;
	/**
	 * Read at the top of handleMessage, in onCreate after initLayout and in the system UI
	 * listener; when true, each of them stops early.
	 */
	protected boolean released = false;
	/**
	 * Re-read from the singleton on every register and unregister, so it always points at the
	 * current instance.
	 */
	private EventHandler eventHandler;

	protected VMediaController mediaController;
	protected FrameMapView mapView;
	protected FrameSurfaceView surfaceView;
	protected FrameVerticalShowView verticalShowView;
	protected FrameHorizontalShowView horizontalShowView;
	protected SportHandlerView sportView;
	protected SportHandlerView sportWaterView;
	protected PlayerFrameLayout playerFrameLayout;
	protected AbsMediaPlayerLib mediaPlayerLib = null;
	protected ImageView captureImg;
	protected View playPauseView;
	protected ImageView srAddBtn;
	protected ProgressBar srOverlayProgress;
	public View sportTipView;
	protected String videoPath;
	protected View videoLoadingView;
	protected TextView waitingText;
	protected SurfaceView contentSurface = null;
	protected LinearLayout layoutContainer;
	protected PlayerStatusRelativeLayout statusView = null;
	public ImageView mIvH265Warn;

	/**
	 * Receives local commands and the player events forwarded by EventHandler. Every message
	 * handled while not released, known code or not, is then passed to onMessageHandled so
	 * subclasses can react to the same codes.
	 */
	@SuppressLint("HandlerLeak")
	protected WeakHandler<AbsPlayerActivity> playerHandler = new WeakHandler<AbsPlayerActivity>(this) {

		@Override
		public void handleMessage(Message msg) {
			VLog.d(TAG, "msg.what = " + msg.what);
			final AbsPlayerActivity activty = AbsPlayerActivity.this;
			if (activty.released) {
				return;
			}
			switch (msg.what) {
			case CMD_VIDEO_OUT: {
				videoLoadingView.setVisibility(View.GONE);
				// Only a live page brings up the controller when the first video output arrives.
				if (null != getOwner() && getOwner() instanceof LivePlayerActivity) {
					mediaController.show();
				}
			}
				break;
			case AbsMediaPlayerLib.EVENT_NATIVE_UNSUPPORTED:
				activty.onPlayStart();
				break;
			// The error text is shown, and playEnd gets -1, which sets the player status to
			// PLAYER_ERR. msg.obj is forwarded only when it is a Bundle; otherwise playEnd gets
			// null.
			case AbsMediaPlayerLib.EVENT_ERROR: {
				waitingText.setText(R.string.player_playing_err);
				Bundle data = null;
				if (msg.obj != null && msg.obj instanceof Bundle) {
					data = (Bundle) msg.obj;
				}
				playEnd(-1, data);
			}
				break;
			case CMD_CAPTURE_GONE:
				if (captureImg != null) {
					captureImg.setImageBitmap(null);
					captureImg.setVisibility(View.GONE);
				}
				break;
			// Message 9 closes the page; onDestroy removes any pending one.
			case 9:
				activty.finish();
				break;
			case AbsMediaPlayerLib.EVENT_VOUT:
				mediaPlayerLib.updateZoomMode();
				break;
			}

			// Not reached when released, because of the early return above.
			onMessageHandled(msg);
		}
	};

	/**
	 * Must assign mediaPlayerLib, which onCreate hands to surfaceView right after this call.
	 */
	protected abstract void createPlayerLib();

	/**
	 * Must assign mediaController, which initListener and the setMediaCtrl calls use without a
	 * null check; it may also set released to cut onCreate short.
	 */
	protected abstract void initLayout();

	/**
	 * Last system UI visibility seen; starting at -1 means the first callback is never skipped as
	 * a repeat.
	 */
	private int sysUiVisible = -1;

	private void initListener() {
		mediaController.addOsdListener(new MediaController.OsdShowListener() {
			@Override
			public void osdShowSwitch(boolean status) {
				DisplayUtils.hasSoftKey();
			}
		});

		surfaceView.setOnSingleClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaController == null)
					return;
				// A tap toggles the controller, but a controller whose isSupportHide is false
				// stays visible.
				if (mediaController.isShowing()) {
					if (mediaController.isSupportHide())
						mediaController.hide(true);
				} else {
					mediaController.show();
				}

			}
		});

		captureImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag set by showCaptureThumb holds the file path, which is opened as a
				// one-item list at position 0.
				String path = (String) v.getTag();
				Intent itn = new Intent(AbsPlayerActivity.this, ImagePagerActivity.class);
				itn.putExtra("imgs_extr", new String[] { path });
				itn.putExtra("img_pos", 0);
				startActivity(itn);
			}
		});

	}

	private void initPageData(String path) {
		StringUtils.isEmpty(path);
	}

    /**
     * Called from onResume; the controller attaches its own handler as well as adding
     * playerHandler, so events stop reaching this page once it is paused.
     */
    private void registePlayerMsgNotifier() {
        eventHandler = EventHandler.getInstance();
        mediaController.registPalyerEventHandler(eventHandler);
        eventHandler.addHandler(playerHandler);
    }

    /**
     * Runs from both onPause and release, so teardown can call it twice; the controller step is
     * skipped when there is no controller.
     */
    private void unRegistePlayerMsgNotifier() {
        eventHandler = EventHandler.getInstance();
        if (mediaController != null) {
            mediaController.removePalyerEventHandler(eventHandler);
        }
        eventHandler.removeHandler(playerHandler);
    }

	public VMediaController getMediaCtrl() {
		return this.mediaController;
	}

	public String getStrVideoPath() {
		return this.videoPath;
	}

	/**
	 * Only sets FLAG_FULLSCREEN; showStatusBar undoes it and also clears FLAG_LAYOUT_NO_LIMITS.
	 */
	public void hideStatusBar() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Zoom is recomputed for the new size. Only a live page switches its child surface, passing
	 * true in landscape and false in portrait, and relays the change to the frame layout.
	 */
	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mediaPlayerLib != null) {
			mediaPlayerLib.updateZoomMode();
		}
		if (this instanceof LivePlayerActivity) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
				surfaceView.updateChildSurfaceShow(false, newConfig);
			else
				surfaceView.updateChildSurfaceShow(true, newConfig);
			playerFrameLayout.updateByFigurationChanged(newConfig);

		}
		VLog.v(TAG, "onConfigurationChanged isLandscape = " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? true : false));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_activity_layout);
		playPauseView = findViewById(R.id.play_pause);
		srAddBtn = (ImageView) findViewById(R.id.sr_add_btn);
		srOverlayProgress = (ProgressBar) findViewById(R.id.sr_overlay_progress);
		sportTipView = findViewById(R.id.layout_sr_adding_text);
		captureImg = (ImageView) AbsPlayerActivity.this.findViewById(R.id.capture_img_id);
		playerFrameLayout = (PlayerFrameLayout) this.findViewById(R.id.playerFramelayout);
		surfaceView = (FrameSurfaceView) this.findViewById(R.id.surface_view_lay);
		mapView = (FrameMapView) this.findViewById(R.id.map_view_lay);
		verticalShowView = (FrameVerticalShowView) this.findViewById(R.id.vertical_show_view);
		horizontalShowView = (FrameHorizontalShowView) this.findViewById(R.id.horizontal_show_view);
		sportView = (SportHandlerView) this.findViewById(R.id.sport_view_lay);
		sportWaterView = (SportHandlerView) this.findViewById(R.id.sport_view_water_lay);
		// The map needs the saved state, which onSaveInstanceState stores through the map too.
		mapView.initMap(AbsPlayerActivity.this, savedInstanceState);
		contentSurface = surfaceView.getContentView();
		surfaceView.gestureEnable = true;
		mIvH265Warn = (ImageView) findViewById(R.id.iv_h265_warn);
		statusView = (PlayerStatusRelativeLayout) findViewById(R.id.status_view);
        statusView.init(null);
		// Only on devices with soft keys: visibility 0 means the system bars came back, so the
		// controller is shown with them. A value equal to the last one is ignored.
		if (DisplayUtils.hasSoftKey()) {
			getWindow().getDecorView().findViewById(android.R.id.content)
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if (sysUiVisible == visibility)
								return;
							if (!released && visibility == 0) {// 显示时
								if (!mediaController.isShowing()) {
									mediaController.show();
								}
							}
							sysUiVisible = visibility;
						}
					});
		}
		videoLoadingView = AbsPlayerActivity.this.findViewById(R.id.video_loading);
		waitingText = (TextView) AbsPlayerActivity.this.findViewById(R.id.waitting_text);
		videoLoadingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// consume clicks so they don't reach the views below
			}
		});

		// Order matters: the library must exist before surfaceView gets it, and before initLayout
		// runs.
		createPlayerLib();
		surfaceView.setMediaPlayerLib(mediaPlayerLib);
		initLayout();
		// An early return here skips the listeners, controller wiring, keep-screen-on and the
		// play/pause handler.
		if (released) {
			return;
		}
		initListener();

		initPageData(videoPath);

		// All frame views share one controller instance.
		surfaceView.setMediaCtrl(mediaController);
		mapView.setMediaCtrl(mediaController);
		verticalShowView.setMediaCtrl(mediaController);
		horizontalShowView.setMediaCtrl(mediaController);
		playerFrameLayout.setMediaCtrl(mediaController);
		if (!(Boolean) VParams.getParam("port_liveplayeractivity_tagboolean", Boolean.FALSE))
			if (this instanceof LivePlayerActivity) {
			}

		DisplayUtils.keepScreenOn(AbsPlayerActivity.this, true);
		DisplayUtils.hasSoftKey();

		playPauseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaController.onPerformClick(v, null);
			}
		});
	}

	protected void onMessageHandled(Message msg) {

	}

	/**
	 * release runs first so playback stops before the views are torn down. Pending messages 2 and
	 * 9 are dropped so they cannot fire on a dead page. An exception is logged, but the steps
	 * after it in the block are skipped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
		try {

			if (playerHandler != null) {
				playerHandler.removeMessages(CMD_CAPTURE_GONE);
				playerHandler.removeMessages(9);
				playerHandler.destroy();
			}
			if (mediaController != null) {
				mediaController.destroy();
			}
			if (mapView != null) {
				mapView.destroy();
			}
			if (null != playerFrameLayout) {
				playerFrameLayout.destroy();
			}
			if (this instanceof LivePlayerActivity)
				surfaceView.updateChildSurfaceShow(false, null);
		} catch (Exception e) {
			VLog.e(TAG, e);
		}
	}

	/**
	 * Back is always consumed. If exitOsd returns true, the page finishes at once. Otherwise the
	 * callback later receives a Boolean, and true hides the controller and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this instanceof LivePlayerActivity) {
			}
			VCallBack callBack = new VCallBack() {

				@Override
				public Object callBack(Object param) {
					boolean isExit = (Boolean) param;
					if (isExit) {
						mediaController.hide(true);
						finish();
					}
					return null;
				}
			};
			if (mediaController.exitOsd(true, callBack))
				finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
		if (playerFrameLayout != null) {
			playerFrameLayout.onLowMemory();
		}
	}

	/**
	 * Unregistering first stops player events while paused; a live page also hides its child
	 * surface.
	 */
	@Override
	public void onPause() {
		VLog.v(TAG, "onPause");
		super.onPause();
		unRegistePlayerMsgNotifier();
		mapView.pause();
		playerFrameLayout.onPause();
		if (this instanceof LivePlayerActivity)
			surfaceView.updateChildSurfaceShow(false, null);
	}

	/**
	 * Re-registers for events, and a live page resumed in landscape restores its child surface.
	 */
	@Override
	public void onResume() {
		VLog.v(TAG, "onResume");
		super.onResume();

		registePlayerMsgNotifier();
		mapView.resume();
		playerFrameLayout.onResume();
		Configuration config = getResources().getConfiguration();
		if (this instanceof LivePlayerActivity && config != null && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			surfaceView.updateChildSurfaceShow(true, config);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	/**
	 * Hides the controller on stop, but only when it supports hiding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mediaController.isSupportHide())
			mediaController.hide(false);
	}

	protected void onPlayStart() {

	}

	/**
	 * errCode 0 sets PLAYER_END and any other value sets PLAYER_ERR; for example, -1 from the
	 * error event gives PLAYER_ERR. Nothing happens without a library.
	 */
	public void playEnd(int errCode, Bundle data) {
		if (mediaPlayerLib != null) {
			if (errCode == 0)
				mediaPlayerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END);
			else
				mediaPlayerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_ERR);
		}
	}

	/**
	 * The library is stopped, then destroyed, then nulled, so a second call skips it. Separate try
	 * blocks let unregistering run even if stopping throws.
	 */
	public void release() {
		VLog.v(TAG, "release...");
		try {
			if (mediaPlayerLib != null) {
				VLog.v(TAG, "player mLib stop.");
				mediaPlayerLib.stop();
				mediaPlayerLib.destory();
				mediaPlayerLib = null;
			}
		} catch (Exception e) {
			VLog.e(TAG, e);
		}

		try {
			unRegistePlayerMsgNotifier();
		} catch (Exception e) {
			VLog.e(TAG, e);
		}
	}

	public void setStrVideoPath(String path) {
		this.videoPath = path;
	}

	/**
	 * The thumbnail is scaled with capture_thumb_width for both width and height. Re-posting
	 * restarts the 5-second timer, so two captures 3 s apart hide 8 s after the first.
	 */
	public void showCaptureThumb(String path) {
		captureImg.setVisibility(View.VISIBLE);
		captureImg.setTag(path);
		Bitmap bitmap = ImgUtils.getImageThumbnail(path, getResources().getDimensionPixelSize(R.dimen.capture_thumb_width), getResources().getDimensionPixelSize(R.dimen.capture_thumb_width));
		captureImg.setImageBitmap(bitmap);
		if (playerHandler != null) {
			playerHandler.removeMessages(CMD_CAPTURE_GONE);
			playerHandler.sendEmptyMessageDelayed(CMD_CAPTURE_GONE, 5000);
		}
	}

	public void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Returns silently when there is no cover view. The image is requested only when showing, and
	 * hiding leaves the current image in place.
	 */
	public void showVideoCover(boolean show, String netAddr, String picPath, int width, int height) {
		if (surfaceView == null || surfaceView.videoCover == null)
			return;
		if (show) {
			surfaceView.videoCover.setImageUrl(RemoteUtils.getImgDownUrls(netAddr, width, height), picPath);
		}
		surfaceView.videoCover.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
