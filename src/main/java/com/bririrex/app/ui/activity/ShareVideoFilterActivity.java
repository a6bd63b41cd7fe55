/*
 * Lets the user preview a local video, pick a background music track, mute the original sound and
 * switch a sports-data overlay on or off, then re-encodes the video and either saves it next to
 * the source or passes it to a sharing screen. Intent extras read in initData fix the source,
 * crop, duration, resolution, cover and mode flags, and getOptFile picks the cropped or original
 * path for all playback and encoding. Save and publish taps go through doCopyAndZipShare, whose
 * SportHandlerMgr callback starts zipVideo on a background task with sportVideoOperateListener;
 * that listener copies the result, records it in the video DAO and posts UI steps to the
 * application's UI handler. Flags such as isOnclick, isAddOverlay, isHomeOnclick and
 * isNeedRecoverSoprt are written by click handlers, the home-key receiver and encoder callbacks,
 * and decide which results are acted on. A WeakHandler polls the player position to step a
 * realtime watermark while a watermark template is selected.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.ddsport.model.WatermarkModel;
import com.bririrex.app.sdk.bz.ddsport.service.SportsTrackService;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.video.VideoOperateListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;
import com.bririrex.app.ui.handlerview.ddsport.SportsWaterMgr;
import com.bririrex.app.ui.networkvideo.OnVideoOperateListener;
import com.bririrex.app.ui.networkvideo.VideoOperateBean;
import com.bririrex.app.ui.networkvideo.VideoOperateMgr;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VCacheUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.statusbar.StatusBarCompat;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutBaseAdapter;
import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;
import com.bririrex.app.ui.widget.VVideoView;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.dialog.InfoToastDialog;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ShareVideoFilterActivity extends AbsActionbarActivity implements View.OnClickListener {
	public static final String TAG = "ShareVideoFilterActivity";
	/**
	 * The original file; when EXTRA_VIDEO_ISCROP is true, getOptFile uses the path under
	 * SHARE_FILTER_CROP_VIDEOPATH instead.
	 */
	public static final String SHARE_FILTER_VIDEOPATH = "share_filter_videopath";
    public static final String SHARE_FILTER_CROP_VIDEOPATH = "share_filter_crop_videopath";
	public static final String EXTRA_VIDEO_COVER = "extra_video_cover";
	public static final String EXTRA_VIDEO_DURATION = "extra_video_duration";
	public static final String EXTRA_VIDEO_RESOLUTION = "extra_video_resolution";
	public static final String EXTRA_VIDEO_ISKEEPQUALITY = "extra_video_iskeepquality";
    public static final String EXTRA_VIDEO_ISCROP = "extra_video_iscrop";
	/**
	 * True selects share mode: the publish button is shown, the save button hidden, the save
	 * layout made invisible and watermark support turned off.
	 */
	public static final String EXTRA_VIDEO_SHARE = "extra_video_share";
	/**
	 * Written only when opening SaveAndShareActivity, carrying the current isSROpen value.
	 */
	public static final String EXTRA_VIDEO_OPEN_SPORT = "extra_video_isopen_sport";
	// 是否支持运动视频水印
	public static final String EXTRA_VIDEO_SUPPORT_WATERMARK = "extra_video_support_watermark";
	/**
	 * Both ids are handled only by uiHandler: INIT_DATA_MSG drives the two-pass watermark setup
	 * and CMD_UPDATE_LOCAL_PROGRESS the playback polling loop.
	 */
	private static final int INIT_DATA_MSG = 65536 + 2;
    private static final int CMD_UPDATE_LOCAL_PROGRESS = 65536 * 2 + 2;

	/**
	 * Assigned to the running activity at the end of onCreate.
	 */
	public static Activity instance = null;

	/**
	 * Passed to toastDialog.show for every info toast on this screen.
	 */
	private static final int SHOW_INFO_TIME = 1;
	/**
	 * Set by homeReceiver when the close-dialogs broadcast gives the reason "homekey", cleared in
	 * onResume; while true, progress and interrupt callbacks of sportVideoOperateListener are
	 * ignored.
	 */
	private boolean isHomeOnclick;
	private int videoWidth;
	private int videoHeight;
	private int videoLanHeight;
	private int videoLanWidth;
	/**
	 * Defaults to 0 when the extra is missing; initWaterMark divides it by 1000, treating it as
	 * milliseconds.
	 */
	private long cvideoDuration;
	private String videoResolution;
	/** 视频源的路径 裁切 */
	String srcVideoPath;
    /**视频源的路径 裁切后*/
    String srcCropVideoPath;
	String videoCoverPath;
	/** 压缩后的路径 */
	String zipOutputFile;
	/** 音频的路径 */
	String mixAudioPath;

	VideoOperateService videoMgr;
	/** 是否视频上加水印 */
	boolean isAddOverlay;
	private ActionBar actionBar;
	private ImageView muteIv;
	// 添加水印
	private RelativeLayout watemarkLayout;
	private Button pulishBt;
	private Button saveBt;
	private View watermarkListLayout;
	private View musicListLayout;
	private View watermarkView;
	private View musicView;
	private View middleLine;
	private View watermarkSelectLine;
	private View musicSelectLine;
	private ImageView watermarkTabImg;
	private ImageView musicTabImg;
	private TextView watermarkTabTv;
	private TextView musicTabTv;
	private VVideoView videoView;
	private boolean isSelectMusicTab;// 是否正选中音乐标签
	private boolean isSupportWatermark;// 是否支持显示水印功能
	private boolean isKeepQuality;// 是否保持原有质量(保持分辨率)
	/**
	 * Set true only after videoOperateListener saves successfully; any music or watermark change
	 * clears it, so the next publish re-encodes instead of reusing the last output.
	 */
	boolean isVideoFilter;// 当前压缩文件是否是上次压缩并且压缩成功
	private FrameLayout videoLy;
	private ViewGroup.LayoutParams videoLp;
	private boolean isWateringWaterInit;// 是否正在初始化水印
	LinearLayoutForListView watermarkListView;
	private LinearLayoutForListView musicListView;
	List<WatermarkModel> watermarkDatas = new ArrayList<WatermarkModel>();
	/**
	 * Position 0 means no watermark; startUpdateWatermark and stopUpdateWatermark do nothing at 0.
	 */
	private int curSeltWaterPos = 0;// 当前选中的水印
	private View lastClickWaterView;// 最后点击的水印
	LinearLayoutBaseAdapter<WatermarkModel> watermarkAdapter;
	SportsWaterMgr sportsWaterMgr;
	SportsTrackService sportsTrackMgr;

	private List<MusicInfo> musicDatas = new ArrayList<ShareVideoFilterActivity.MusicInfo>();
	private int curSeltMusicPos = 0;// 当前选中的音频
	private View lastClickMusicView;// 最后点击的音频
	private LinearLayoutBaseAdapter<MusicInfo> musicAdapter;
	/**
	 * Milliseconds between polls of the player position in uiHandler.
	 */
	private long REFRESH_TIME = 50;
	/**
	 * Mirrors mute only after the user taps the mute icon; music picks toggle mute without
	 * changing it, so choosing the no-music entry unmutes only when the mute came from a music
	 * pick.
	 */
	private boolean isMuteByUser;
	private boolean mute;
	WaitingDialog progressDlg = null;
	/**
	 * Watermark steps per second: positions are divided by 1000 / refreshCount, so 1 gives one
	 * step per second and any value above 1000 makes that divisor zero.
	 */
	int refreshCount = 1;
	private SportHandlerMgr sportHandlerMgr;
	/** 用户是否退出的操作 */
	private boolean isUserExit;
	private boolean isSROpen = false;
	/** 是否能够点击 */
	private boolean isOnClickAble;
	private ImageView srIconBtn;
	private SportHandlerView sportHandlerView;
	private SportHandlerView sportHandlerViewWater;
	/**
	 * Set on a save or publish tap so a second tap cannot start another encode; cleared by
	 * sportVideoOperateListener on finish, error or interrupt, and in onResume.
	 */
	private boolean isOnclick = false;

	/**
	 * Both flags are set when no current VideoOperateBean exists to take the change; the play
	 * callback in initMusicListView applies the pending audio path or mute once playback starts
	 * fresh.
	 */
	private boolean setAudioFaild = false;// 是否设置音频失败
	private boolean setMuteFaild = false;// 是否设置静音失败
	/**
	 * Set by homeReceiver when it aborts an overlay encode; sportVideoOperateListener then drops
	 * finish and error results until onResume clears it.
	 */
	private boolean isNeedRecoverSoprt;
	boolean isVidoeShare;
	boolean isFileCrop;
	boolean isSaveVideo;
	boolean isPaused;
	InfoToastDialog toastDialog;
	/**
	 * Encoder position at which videoOperateListener last refreshed the overlay bitmap; 0 means no
	 * position recorded yet.
	 */
	long lastZipPos;

	/**
	 * Builds the default watermark model from watermarkJSON.txt in the watermark cache folder
	 * through SportsTrackService.
	 */
	final WatermarkModel createDefModel() {
		String defaultWaterPath = StorageMgr.CACHE_PATH_WATER + "watermarkJSON.txt";
		VLog.v(TAG, "defaultWaterPath:" + defaultWaterPath);
		return sportsTrackMgr.getWatermarkModel(defaultWaterPath, true);
	}

	/**
	 * Bound weakly to this activity and destroyed in onDestroy, which drops any pending polling or
	 * setup messages.
	 */
	private WeakHandler<ShareVideoFilterActivity> uiHandler = new WeakHandler<ShareVideoFilterActivity>(this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Two passes: the first message runs initWaterMark, sets isWateringWaterInit and
			// re-posts itself after 100 ms; the second skips setup, clears the flag, resets the
			// watermark step, swaps the freshly built water view into the layout and replays from
			// 0. While the flag is set, doWatermarkItemClick and doCopyAndZip return early.
			case INIT_DATA_MSG:
				if (!isWateringWaterInit) {
					initWaterMark();
				}
				if (!isWateringWaterInit) {
					isWateringWaterInit = true;
					uiHandler.sendEmptyMessageDelayed(INIT_DATA_MSG, 100);
				} else {
					isWateringWaterInit = false;
					uiHandler.removeMessages(INIT_DATA_MSG);
					curGpsRmcInfoIndex = 0;
					watemarkLayout.removeAllViews();
					watemarkLayout.addView(sportsWaterMgr.getWaterView());
					VideoOperateMgr.getInstance().seekPlay(videoView, getOptFile(), 0, -1);
				}

				break;
			case CMD_UPDATE_LOCAL_PROGRESS:
				// No player yet: keep polling at REFRESH_TIME until one exists.
				if (VideoOperateMgr.getInstance().getMediaPlayer() == null) {
					uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_LOCAL_PROGRESS, REFRESH_TIME);
					break;
				}
				long curPlayProgress = VideoOperateMgr.getInstance().getMediaPlayer().getCurTime();
				VLog.v(TAG, "curPlayProgress:" + curPlayProgress);
				// Treating the position as milliseconds, with refreshCount 1 a position of 3500
				// gives index 3; the watermark only moves forward, and the play callback resets
				// the index to 0 for each new playback.
				int curIndex = (int) (curPlayProgress / (1000 / refreshCount));
				if (curIndex > curGpsRmcInfoIndex) {
					curGpsRmcInfoIndex = curIndex;
					VLog.v(TAG, "curPlayProgress:" + curGpsRmcInfoIndex + " " + refreshCount);
					updateWatermark();
				}
				uiHandler.sendEmptyMessageDelayed(CMD_UPDATE_LOCAL_PROGRESS, REFRESH_TIME);
				break;
			}
		}

	};
	/**
	 * Listener for the doCopyAndZip encode path; it handles the overlay bitmap itself rather than
	 * through SportHandlerMgr.
	 */
	private VideoOperateListener videoOperateListener = new VideoOperateListener() {

		int zipProgressCount = 0;

		@Override
		public void onStart(String farPath) {
			// With an overlay requested, the current watermark bitmap is handed to the encoder
			// when the operation starts; a null bitmap is skipped.
			if(isAddOverlay) {
				Bitmap sportBm = sportsWaterMgr.getWaterBimap();
				if(sportBm != null)
					videoMgr.setAddOverlayBitmap(sportBm);
			}
		}

		@Override
		public void onError(String farPath) {
			// Dialog and toast work is posted to the application's UI handler instead of running
			// on the callback's thread.
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null)
						progressDlg.dismiss();
					// Save and publish failures show different messages.
					if (isSaveVideo) {
						VToast.makeLong(R.string.iOS_Album_Not_Support_2K_Video_Edit);
					} else {
						VToast.makeLong(R.string.share_video_filter_unsupport);
					}
				}
			});
		}

		@Override
		public void onFinish(String targetFile) {
			VLog.d(TAG, "------onFinish-------targetFile:" + targetFile);
			// Usage statistics are recorded before the copy, so they are counted even if the copy
			// later fails.
			if (mixAudioPath != null)
				statisticMusicOverlay();
			if(isAddOverlay)
				statisticWaterMarkOverlay();

			if (isSaveVideo) {
				String saveName = getSaveFileFilterPath();

                // With no music and no overlay, and a source name not containing "f_sport_", the
                // saved name follows the source instead of getSaveFileFilterPath: a cropped encode
                // keeps the cropped file's name in the source folder, otherwise it becomes "O_"
                // plus the creation time as yyyyMMddHHmmss, "_", whole seconds and the source
                // extension.
                if(mixAudioPath == null && !isAddOverlay) {
                    if(!FileUtils.getFileName(srcVideoPath).contains("f_sport_")) {
                        if(isFileCrop) {
                            saveName = getSaveFileParetPath() + "/" + FileUtils.getFileName(srcCropVideoPath);
                            VLog.v(TAG, "isFileCrop saveName = " + saveName);
                        }
                        else{
                            SimpleDateFormat shareVideoFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                            VVideo vv = AppLib.getInstance().localResMgr.videoDao.queryByFilePath(srcVideoPath);
                            // Duration is divided by 1000 with integer division, so 61500 becomes
                            // "_61.".
                            String preFileName = "O_" + shareVideoFormat.format(vv.createTime) + "_" + vv.duration/1000 + "."
                                    + FileUtils.getFileExtension(srcVideoPath);

                            saveName = FileUtils.getFileUrlNoName(srcVideoPath) + "/" + preFileName;
                            VLog.v(TAG, "O_ saveName = " + saveName);
                        }
                    }
                }

				File file = new File(saveName);
				boolean isCopyOK = FileUtils.copyFile(targetFile, saveName);
				
				int copyCount = 0;
				// The first attempt is followed by up to 3 retries 200 ms apart, so 4 tries in
				// all. If every try fails, the method returns before touching the database, after
				// posting the dismissal of the progress dialog with an error toast.
				while (!isCopyOK && copyCount < 3) {
					VThreadUtil.sleep(200);
					isCopyOK = FileUtils.copyFile(targetFile, saveName);
					copyCount++;
				}
				
				VLog.v(TAG, "saveName = " + saveName + " isCopyOK=" + isCopyOK);
				if(!isCopyOK) {
					VApplication.getApplication().globalUiHanlder.post(new Runnable() {

						@Override
						public void run() {
							if (progressDlg != null)
								progressDlg.dismiss();
							VToast.makeLong(R.string.share_video_filter_unsupport);
						}
					});
					return;
				}
				
				// The row is inserted when the path is new and updated otherwise, so saving twice
				// under one name leaves a single record.
				VVideo video = new VVideo(file);
				video.duration = VideoOperateService.getVideoDuration(saveName);
				video.isDownFinish = true;
				if (AppLib.getInstance().localResMgr.videoDao.queryByFilePath(video.localUrl) == null) {
					AppLib.getInstance().localResMgr.videoDao.insert(video);
				} else {
					AppLib.getInstance().localResMgr.videoDao.updateByLocalUrl(video);
				}
				// Lets a later publish tap skip re-encoding and open the edit screen directly.
				isVideoFilter = true;
				AppLib.getInstance().localResMgr.videoDao.scanFileByPath(new String[] { video.localUrl });

				// The thumbnail is extracted from the saved copy at 160x90 rather than reusing the
				// cover image.
				String saveThumb = video.createThumbPath(true);
				video.cacheImgUrl = saveThumb;
				VideoOperateService.extractImgFromVideo(video.localUrl, saveThumb, "160x90", 3f);
			}

			// Cleared after every finish, saved or not, so the next encode has no overlay unless
			// it is switched on again.
			isAddOverlay = false;
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null) progressDlg.dismiss();
					if (isSaveVideo) {
						AppLib.getInstance().localResMgr.notifyMessage(197892, null);
						initInfoDlg();
                        toastDialog.setDlgImg(R.drawable.share_video_filtered_save_img);
                        toastDialog.setDlgText(getString(R.string.share_video_filtered_text));
						toastDialog.show(SHOW_INFO_TIME);

						// Only in save mode outside share mode: temporary compress files are
						// deleted except .nomedia, then the policy confirmation leads to
						// SaveAndShareActivity.
						if (!isVidoeShare) {
							FileUtils.DeleteFolder(StorageMgr.CACHE_TEMP_COMPRESS, new String[] {".nomedia"});
							startSaveAnSharePager();
						}
					} else {
                        //重新抽取封面图
                        VideoOperateService.extractImgFromVideo(zipOutputFile, videoCoverPath, "160x90", 3f);
						startShareEditePager();
					}
				}
			});
		}

		@Override
		public void onProgressChanged(String farPath, final int progress, Object extObj) {
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null)
						progressDlg.updateText(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
				}
			});
		}

        @Override
        public boolean interrupt() {
            return false;
        }

        @Override
        public void onInterrupt(String farPath) {

        }

		@Override
		public void onProgressChagnedDetail(String farPath, final int progress, final long curPos, long maxValue, Object extObj) {
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null)
						progressDlg.updateText(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));

					VLog.v(TAG, "curZipProgress " + curPos + " progress=" + progress + " max=16843062");
					// The first call only records the position; later calls measure encoded time
					// since the last refresh. With refreshCount 1, last 2000 and current 2600 give
					// index 0 and no refresh; current 3100 gives 1, refreshes the bitmap and moves
					// lastZipPos to 3100. A current position of 0 leaves lastZipPos at 0, so the
					// next call records again.
					long timeInc = 0;
					if(lastZipPos != 0)
						timeInc = curPos - lastZipPos;
					else
						lastZipPos = curPos;
					long curIndex = (timeInc / (1000 / refreshCount));
					if (curIndex > 0) {
						zipProgressCount++;
						VLog.v(TAG, "setAddOverlayBitmap curZipProgress " + curPos + " " + zipProgressCount);
						lastZipPos = curPos;

						Bitmap sportBm = sportsWaterMgr.getWaterBimap();
						if(sportBm != null)
							videoMgr.setAddOverlayBitmap(sportBm);
						else
							VLog.v(TAG, "setAddOverlayBitmap bitmap null");
					}
				}
			});
		}
	};
	
    /**
     * Handed to SportHandlerMgr.joinWaterBitmap by doCopyAndZipShare; when it is called, the
     * encode runs on a background task with sportVideoOperateListener, and the callback itself
     * always returns null.
     */
    private VCallBack mCallBack = new VCallBack() {
        @Override
        public Object callBack(Object result) {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    videoMgr = AppLib.getInstance().videoMgr;
                    // On the background thread, the operation result for zipOutputFile is set
                    // before the listener is registered and zipVideo is called with the current
                    // mute, quality, overlay and music choices.
                    videoMgr.setOperateResult(zipOutputFile, 1);
                    VLog.v(TAG, "start to zipVideo:mute=" + mute + ",isKeepQuality=" + isKeepQuality + ",curSeltMusicPos=" + curSeltMusicPos + "zipVideo=" + getOptFile() + " zipOutputFile=" + zipOutputFile);
                    videoMgr.registOprListener(zipOutputFile, sportVideoOperateListener);
                    videoMgr.zipVideo(getOptFile(), zipOutputFile, isKeepQuality, isAddOverlay, mute, mixAudioPath, cvideoDuration, videoResolution, sportVideoOperateListener);
                    return 0;
                }
            });
            return null;
        }
    };

	/**
	 * Listener for the doCopyAndZipShare path; overlay bitmaps come from SportHandlerMgr as
	 * encoder positions arrive.
	 */
	private VideoOperateListener sportVideoOperateListener = new VideoOperateListener() {

		@Override
		public void onError(String farPath) {
			isOnclick = false;
			// isOnclick is cleared first so the buttons work again. Results that arrive after the
			// home key stopped an overlay zip or while finishing are then dropped.
			if (isNeedRecoverSoprt || isFinishing()) return;
			VLog.i(TAG, "video overlay onError() isHomeOnclick:" + isHomeOnclick);
			// The overlay flag is captured now so the posted runnable uses the value at the moment
			// of the error; the toast appears only when an overlay was requested.
			final boolean showError = isAddOverlay;
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null)
						progressDlg.dismiss();
					if (showError)
						VToast.makeLong(R.string.share_video_filter_unsupport);
				}
			});
		}

		@Override
		public void onFinish(String targetFile) {
			isOnclick = false;
			if (isNeedRecoverSoprt || isFinishing()) return;
			VLog.d(TAG, "------onFinish-------targetFile:" + targetFile + " isHomeOnclick:" + isHomeOnclick);
			if (mixAudioPath != null)
				statisticMusicOverlay();
			if(isAddOverlay)
				statisticWaterMarkOverlay();

			if (isSaveVideo) {
				// This path always names the copy with getSaveFileFilterPath; the copy is tried 4
				// times, 200 ms apart, and a final failure posts an error toast and returns before
				// the DAO is touched.
				String saveName = getSaveFileFilterPath();

				File file = new File(saveName);
				boolean isCopyOK = FileUtils.copyFile(targetFile, saveName);
				int copyCount = 0;
				while (!isCopyOK && copyCount < 3) {
					VThreadUtil.sleep(200);
					isCopyOK = FileUtils.copyFile(targetFile, saveName);
					copyCount++;
				}
				
				VLog.v(TAG, "saveName = " + saveName + " isCopyOK=" + isCopyOK);
				if(!isCopyOK) {
					VApplication.getApplication().globalUiHanlder.post(new Runnable() {

						@Override
						public void run() {
							if (progressDlg != null)
								progressDlg.dismiss();
							VToast.makeLong(R.string.share_video_filter_unsupport);
						}
					});
					return;
				}
				
				VVideo video = new VVideo(file);
				video.duration = VideoOperateService.getVideoDuration(saveName);
				video.isDownFinish = true;
				if (AppLib.getInstance().localResMgr.videoDao.queryByFilePath(video.localUrl) == null) {
					AppLib.getInstance().localResMgr.videoDao.insert(video);
				} else {
					AppLib.getInstance().localResMgr.videoDao.updateByLocalUrl(video);
				}
				AppLib.getInstance().localResMgr.videoDao.scanFileByPath(new String[] { video.localUrl });

				String saveThumb = video.createThumbPath(true);
				video.cacheImgUrl = saveThumb;
				// The thumbnail is a copy of the cover image passed in by the intent, not a frame
				// of the new file.
				FileUtils.copyFile(videoCoverPath, saveThumb);
				AppLib.getInstance().localResMgr.notifyMessage(197892, null);
			}

			// In publish mode the edit screen is opened and this activity finishes.
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null)
						progressDlg.dismiss();
					if (isSaveVideo) {
						initInfoDlg();
                        toastDialog.setDlgImg(R.drawable.share_video_filtered_save_img);
                        toastDialog.setDlgText(getString(R.string.share_video_filtered_text));
						toastDialog.show(SHOW_INFO_TIME);
						if (!isVidoeShare) {
							FileUtils.DeleteFolder(StorageMgr.CACHE_TEMP_COMPRESS, new String[] {".nomedia"});
							startSaveAnSharePager();
						}
					} else
						startShareEditePager();
				}
			});
		}

		@Override
		public void onProgressChanged(String farPath, final int progress, Object extObj) {
			// Progress after a home-key press or while finishing is not shown.
			if (isHomeOnclick || isFinishing()) return;
			VLog.v(TAG, "setAddOverlayBitmap progress "+ progress);
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					if (progressDlg != null)
						progressDlg.updateText(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
				}
			});
		}

		@Override
		public void onInterrupt(String farPath) {
			isOnclick = false;
			VLog.i(TAG, "video overlay onInterrupt() isHomeOnclick:" + isHomeOnclick + " isAddOverlay:" + isAddOverlay);
			// The interrupt toast appears only when an overlay was requested and the screen is
			// still active.
			if (isHomeOnclick || isFinishing()) return;
			if (!isAddOverlay) return;
			VToast.makeLong(R.string.share_video_filter_unsupport);
		}

		@Override
		public void onProgressChagnedDetail(String farPath, final int progress, long curPos, long maxValue, Object extObj) {
			if (isHomeOnclick || isFinishing()) return;
			VLog.v(TAG, "curZipProgress " + curPos + " progress=" + progress + " max=16843062");
			// The encoder position and maximum go to SportHandlerMgr, which updates the overlay
			// bitmap before the progress text is posted.
			sportHandlerMgr.updataWaterBimap(curPos,maxValue);
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {
				@Override
				public void run() {

					if (progressDlg != null)
						progressDlg.updateText(String.format(getString(R.string.share_video_compressing), (progress > 100 ? 100 : progress) + "%"));
				}
			});

		}

		@Override
		public void onStart(String farPath) {
			// Gives SportHandlerMgr the encoder service so it can push overlay bitmaps during this
			// encode.
			sportHandlerMgr.setVideoMgr(videoMgr);
		}

		@Override
		public boolean interrupt() {
			return false;
		}
	};

	/**
	 * Creates the info dialog once; every caller runs this before touching toastDialog.
	 */
	final void initInfoDlg() {
		if (toastDialog == null) toastDialog = new InfoToastDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_video_back_ly:
			exit();
			break;
		// The watermark tab can always be chosen, while the music tab switches only when watermark
		// support is on.
		case R.id.share_video_watermark_title:
			isSelectMusicTab = false;
			updateTabView();
			break;
		case R.id.share_video_music_title:
			if (isSupportWatermark) {
				isSelectMusicTab = true;
				updateTabView();
			}
			break;
		case R.id.share_video_publish_bt:
			if (isOnClickAble && !isOnclick) {
				isOnclick = true;
				isSaveVideo = false;
				// A save already succeeded with the current settings, so the edit screen opens
				// without re-encoding.
				if (isVideoFilter) {
					startShareEditePager();
				} else {
					doCopyAndZipShare();
				}
			}
			break;
		case R.id.share_video_save_ly:
		case R.id.share_video_save_bt:
			if (isOnClickAble && !isOnclick) {
				isOnclick = true;
				isSaveVideo = true;
				// In share mode, a second save of an unchanged result only shows the saved
				// message.
				if (isVideoFilter && isVidoeShare) {
					VToast.makeLong(R.string.share_video_filtered_text);
				} else {
					doCopyAndZipShare();
				}
			}
			break;
		case R.id.share_video_mute_iv:
			toggleMute(true);
			// After a user toggle, unmuting with a music track selected, when the source supports
			// mixing, drops back to the no-music entry.
			isMuteByUser = mute;
			if (!isMuteByUser) {
				if (VideoOperateService.isSuportMcLib(getOptFile())) {
					if (mixAudioPath != null)
						doMusicListItemClick(null, 0);
				}
			}
			break;
		case R.id.share_video_sportview_iv:
			updateSrBtn(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Flips mute and applies it to the current play operation; with no operation, setMuteFaild is
	 * set so the play callback applies it later. The toast only appears when isShowDialog is true,
	 * while the icon always follows the new state.
	 */
	private void toggleMute(boolean isShowDialog) {
		mute = !mute;
		VideoOperateBean curOper = VideoOperateMgr.getInstance().getCurOperate();
		if (curOper != null) {
			setMuteFaild = false;
			curOper.setMute(mute);
		} else {
			setMuteFaild = true;
			VLog.i(TAG, "set mute faild:" + mixAudioPath);
		}
		if (mute) {
			muteIv.setImageResource(R.drawable.content_icon_sel_voice);
			if (isShowDialog) {
				initInfoDlg();
				toastDialog.setDlgImg(R.drawable.share_video_voice_close);
				toastDialog.setDlgText(getString(R.string.share_video_music_close_succeed));
				toastDialog.show(SHOW_INFO_TIME);
			}
		} else {
			muteIv.setImageResource(R.drawable.content_icon_nor_voice);
			if (isShowDialog) {
				initInfoDlg();
				toastDialog.setDlgImg(R.drawable.share_video_voice_open);
				toastDialog.setDlgText(getString(R.string.share_video_music_open_succeed));
				toastDialog.show(SHOW_INFO_TIME);
			}
		}
	}

	/**
	 * Toggles the sports overlay: isAddOverlay follows isSROpen and the sport view is shown or
	 * hidden. The dialog content is always updated, while show only decides whether it appears.
	 */
	private void updateSrBtn(boolean show) {
		if (isSROpen) {
			isAddOverlay = false;
			sportHandlerView.setVisibility(View.GONE);
			srIconBtn.setImageResource(R.drawable.btn_sr_share_close);
			initInfoDlg();
			toastDialog.setDlgImg(R.drawable.share_sr_video_close);
			toastDialog.setDlgText(getString(R.string.share_video_sr_close_succeed));
			if (show)
				toastDialog.show(SHOW_INFO_TIME);
			isSROpen = false;
		} else {
			sportHandlerView.setVisibility(View.VISIBLE);
			srIconBtn.setImageResource(R.drawable.btn_sr_share_open);
			initInfoDlg();
			toastDialog.setDlgImg(R.drawable.share_sr_video_open);
			toastDialog.setDlgText(getString(R.string.share_video_sr_open_succeed));
			if (show)
				toastDialog.show(SHOW_INFO_TIME);
			isSROpen = true;
			isAddOverlay = true;
		}
	}

    /**
     * One message id rebuilds the watermark list; the method always returns false after passing
     * the message to the base class.
     */
    @Override
	public boolean msgArrival(int msgId, Object object) {
		super.msgArrival(msgId, object);
		switch (msgId) {
		case 18874385:
			initWatermarkListView();
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Order matters: initView finds the views that initData changes, initData must run before
	 * initVideoLayout and updateActionBarMenu because they read resolution, quality, crop and
	 * share flags, and the home-key receiver registered here is unregistered in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_video_filter_activity);
		if (!GlobalConfig.isVolvoPekSunnyVersion()) {
			StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_black_1a1c1e));
		}
		initView();
		initData();
		initVideoLayout();
		initWatermarkListView();
		initMusicListView();
		updateActionBarMenu();
		instance = this;
		// 注册广播
		IntentFilter homekeyFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeReceiver, homekeyFilter);
		VideoOperateMgr.getInstance().seekPlay(videoView, getOptFile(), 0, -1);
        videoView.coverImg.setVisibility(View.GONE);
	}
	

	/**
	 * A new SportHandlerMgr is built on every resume because onPause destroys the old one; the
	 * home, recovery and click flags are cleared so buttons and results work again after
	 * returning.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initNewWaterView();
		isHomeOnclick = false;
		isNeedRecoverSoprt = false;
		isOnclick = false;
	}

	/**
	 * Pauses playback and stops sports data handling while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		VideoOperateMgr.getInstance().onPause(this);
		if (sportHandlerMgr != null) {
			sportHandlerMgr.onDestry();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Never reset to false, so after the first focus taps stay enabled.
			isOnClickAble = true;
		}
	}

	/**
	 * The watermark resource list is cached under "obj_watermark_list" before the handler,
	 * managers and video view are torn down and the receiver is removed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(sportsTrackMgr.watermarkResList != null) {
			VLog.v(TAG, "save watermarkResList cacheObject");
			VCacheUtil.cacheObject
					.putSerialObjList("obj_watermark_list", sportsTrackMgr.watermarkResList);
		}

		if (uiHandler != null)
			uiHandler.destroy();
		if (sportsWaterMgr != null)
			sportsWaterMgr.onDestry();
		if (sportHandlerMgr != null)
			sportHandlerMgr.onDestry();
		videoView.onDestry();
		unregisterReceiver(homeReceiver);
	}

	/**
	 * Asks for confirmation and allows cancelling with back; on confirm it stops the running
	 * encode, deletes temp files in the crop folder for the source, redoes thumbnails, resets temp
	 * data, stops overlay bitmaps when a SportHandlerMgr exists, then finishes.
	 */
	private void exit() {
		final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(ShareVideoFilterActivity.this, getString(R.string.share_video_filter_cancel));
		dlg.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isUserExit = true;
				dlg.dismiss();
				videoMgr.stopAsync();
                videoMgr.deleteVideoAllTempFile(VideoOperateService.getDefualtCropDir(srcVideoPath));
                AppLib.getInstance().localResMgr.redothumbUtil();
                VideoOperateService.reSetTempData();
				if (sportHandlerMgr != null) {
					videoMgr.stopAddOverlayBitmap();
				}
				finish();
			}
		});
		dlg.isBackCancel = true;
		dlg.show();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * Pushes curGpsRmcInfoIndex to the watermark manager; does nothing while no manager exists.
	 */
	private void updateWatermark() {
		if (sportsWaterMgr != null)
			sportsWaterMgr.updateRealtime(curGpsRmcInfoIndex);
	}

	/**
	 * Replaces the action bar content with a full-width custom view and removes the Toolbar's
	 * default padding and insets; outside share mode the save layout is made invisible, so it
	 * keeps its space but cannot be seen.
	 */
	@Override
	public void updateActionBarMenu() {
		super.updateActionBarMenu();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View v = getLayoutInflater().inflate(R.layout.share_video_custom_layout, null);
		TextView backTv = (TextView) v.findViewById(R.id.share_video_back_tv);
		TextView cutTv = (TextView) v.findViewById(R.id.edit_title);
		TextView contextImg = (TextView) v.findViewById(R.id.share_video_save_text);
		backTv.setText(R.string.album_fragment_select_file_back);
		cutTv.setText(R.string.share_video_cut);
		contextImg.setText(R.string.share_travels_cover_title);
		ActionBar.LayoutParams RP = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		RP.gravity = Gravity.CENTER_HORIZONTAL;
		actionBar.setCustomView(v, RP);
		Object obj = v.getParent();
		if (obj instanceof Toolbar) {
			Toolbar parent = (Toolbar) v.getParent();
			parent.setPadding(0, 0, 0, 0);// 去掉默认的padding
			parent.setContentInsetsAbsolute(0, 0);
		}
		findViewById(R.id.share_video_back_ly).setOnClickListener(this);
		findViewById(R.id.share_video_save_ly).setOnClickListener(this);
		if(!isVidoeShare) findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
	}

	/**
	 * Reads all intent extras and applies the share-mode button visibility; the watermark support
	 * flag is then narrowed and the music tab forced before the tab view is drawn.
	 */
	private void initData() {
		sportsTrackMgr = AppLib.getInstance().sportsTrackMgr;

		srcVideoPath = getIntent().getStringExtra(SHARE_FILTER_VIDEOPATH);
        srcCropVideoPath = getIntent().getStringExtra(SHARE_FILTER_CROP_VIDEOPATH);
		cvideoDuration = getIntent().getLongExtra(EXTRA_VIDEO_DURATION, 0);
		videoResolution = getIntent().getStringExtra(EXTRA_VIDEO_RESOLUTION);
		videoCoverPath = getIntent().getStringExtra(EXTRA_VIDEO_COVER);
		isSupportWatermark = getIntent().getBooleanExtra(EXTRA_VIDEO_SUPPORT_WATERMARK, false);
		isKeepQuality = getIntent().getBooleanExtra(EXTRA_VIDEO_ISKEEPQUALITY, false);
        isFileCrop = getIntent().getBooleanExtra(EXTRA_VIDEO_ISCROP, false);
		isVidoeShare = getIntent().getBooleanExtra(EXTRA_VIDEO_SHARE, false);

		pulishBt.setVisibility(isVidoeShare ? View.VISIBLE : View.GONE);

		saveBt.setVisibility(isVidoeShare ? View.GONE : View.VISIBLE);

		videoMgr = AppLib.getInstance().videoMgr;
		initSupportWatermark();
		initOldWaterMarkView();
		updateTabView();
	}

	/**
	 * Support is turned off below API 16 and in share mode, whatever the intent asked for.
	 */
	private boolean initSupportWatermark() {
        if (Build.VERSION.SDK_INT < 16) {
            isSupportWatermark = false;
        }
        if(isVidoeShare) {
			isSupportWatermark = false;
		}
		return isSupportWatermark;
	}

	/**
	 * Share mode starts with the overlay off. The analysis callback turns the overlay on and shows
	 * the sport icon only when the analysis returns true and watermark support is on.
	 */
	private void initNewWaterView() {
		if (isVidoeShare) {
			isSROpen = false;
		}
		sportHandlerMgr = new SportHandlerMgr(sportHandlerView, sportHandlerViewWater, VideoOperateMgr.getInstance().getMediaPlayer());
		sportHandlerMgr.startAnlyData(getOptFile(), null, cvideoDuration, new VCallBack() {
			@Override
			public Object callBack(Object result) {
				if ((Boolean) result && isSupportWatermark) {
					srIconBtn.setVisibility(View.VISIBLE);
					isSROpen = true;
					isAddOverlay = isSROpen;
				}
				VLog.v(TAG, "initNewWaterView:" + isSROpen);
				return isSROpen;
			}
		});
	}

	/**
	 * Forces the music tab and hides the watermark tab title, the divider and the watermark select
	 * line.
	 */
	private void initOldWaterMarkView() {
		isSelectMusicTab = true;
		watermarkView.setVisibility(View.GONE);
		middleLine.setVisibility(View.GONE);
		watermarkSelectLine.setVisibility(View.GONE);
		SportsTrackService.ValueHodler vh = AppLib.getInstance().sportsTrackMgr.curveValue;
	}

	/**
	 * Must run before initData, which sets the visibility of the buttons found here.
	 */
	private void initView() {
		actionBar = getSupportActionBar();
        videoView = (VVideoView) findViewById(R.id.share_video_crop_view);
		videoView.setSupportSport(false);
        videoView.setCoverImage(R.drawable.background_share_video);
		pulishBt = (Button) findViewById(R.id.share_video_publish_bt);
		saveBt = (Button) findViewById(R.id.share_video_save_bt);
		pulishBt.setOnClickListener(this);
		saveBt.setOnClickListener(this);
		videoLy = (FrameLayout) findViewById(R.id.shareVideoLy);
        videoLp = videoView.getLayoutParams();
		muteIv = (ImageView) findViewById(R.id.share_video_mute_iv);
		muteIv.setOnClickListener(this);
		watermarkListView = (LinearLayoutForListView) findViewById(R.id.share_video_watermark_List);
		musicListView = (LinearLayoutForListView) findViewById(R.id.share_video_music_List);
		watermarkListLayout = findViewById(R.id.share_video_watermark_layout);
		musicListLayout = findViewById(R.id.share_video_music_layout);
		watermarkView = findViewById(R.id.share_video_watermark_title);
		musicView = findViewById(R.id.share_video_music_title);
		middleLine = findViewById(R.id.share_video_tilte_line);
		watermarkSelectLine = findViewById(R.id.share_video_watermark_title_select_line);
		musicSelectLine = findViewById(R.id.share_video_music_title_select_line);
		watermarkTabImg = (ImageView) findViewById(R.id.share_video_watermark_img);
		watermarkTabTv = (TextView) findViewById(R.id.share_video_watermark_text);
		musicTabImg = (ImageView) findViewById(R.id.share_video_music_img);
		musicTabTv = (TextView) findViewById(R.id.share_video_music_text);
		watemarkLayout = (RelativeLayout) findViewById(R.id.share_video_file_watermark_layout);
		watermarkView.setOnClickListener(this);
		musicView.setOnClickListener(this);
		srIconBtn = (ImageView) findViewById(R.id.share_video_sportview_iv);
		sportHandlerView = (SportHandlerView) findViewById(R.id.sport_view_lay);
		sportHandlerViewWater = (SportHandlerView) findViewById(R.id.sport_view_lay_water);
		srIconBtn.setOnClickListener(this);
	}

	/**
	 * Quality 6 is treated as 2K. The video is as wide as the display's short side with a 16:9
	 * height: a 1080 px side gives 1080 * 9 / 16 = 607 px. For 2K with kept quality the container
	 * grows to 1080 * 10 / 16 = 675 px, and the 68 px difference goes to the overlay view's title
	 * layout.
	 */
	private void initVideoLayout() {
		int videoQuality = VideoOperateService.getVideoQualityByRelution(videoResolution);
		boolean is2K = videoQuality == 6;

        DisplayMetrics dm = DisplayUtils.getDisplaySize(this);

		videoLanWidth = Math.max(dm.widthPixels, dm.heightPixels);
		videoLanHeight = Math.min(dm.widthPixels, dm.heightPixels);
		VLog.v(TAG, "videoLanWidth:" + videoLanWidth + " videoLanHeight:" + videoLanHeight);

		videoWidth = Math.min(dm.widthPixels, dm.heightPixels);
		videoHeight = videoWidth * 9 / 16;
		videoLp.width = videoWidth;
		videoLp.height = videoHeight;
		videoView.setLayoutParams(videoLp);

		ViewGroup.LayoutParams videoLyLp = videoLy.getLayoutParams();

		if(isKeepQuality && is2K) videoLyLp.height = videoWidth * 10 / 16;
		else videoLyLp.height = videoHeight;
		videoLyLp.width = videoWidth;
		videoLy.setLayoutParams(videoLyLp);

		sportHandlerView.setViewWidthAndHight(videoWidth,videoHeight);
		ViewGroup.LayoutParams frameLayoutWaterView = sportHandlerViewWater.getLayoutParams();
		frameLayoutWaterView.width = videoLyLp.width;
		frameLayoutWaterView.height = videoLyLp.height;
		sportHandlerViewWater.setLayoutParams(frameLayoutWaterView);
		if(isKeepQuality && is2K) sportHandlerViewWater.setTitleLayout(videoLyLp.height - videoHeight);

		VideoOperateMgr.getInstance().registerVideoView(this, videoView);
		VideoOperateMgr.getInstance().reInitVideoView(videoView, "file://" + getOptFile(), videoQuality, false, cvideoDuration, videoCoverPath, null, videoLp.width, videoLp.height);
		// 设置是否支持监控播放
		videoView.setSupportPause(true);
		videoView.setSupportFullPlay(false);
		videoView.setSurfaceViewEnable(true);
		videoView.setIsSupportSeekBar(false);
		videoView.setSupportShowOsd(false);
		ViewGroup.LayoutParams wateLoutLp = watemarkLayout.getLayoutParams();
		wateLoutLp.width = videoWidth;
		wateLoutLp.height = videoHeight;
		watemarkLayout.setLayoutParams(wateLoutLp);

	}

	private void initWatermarkListView() {
	}

	/**
	 * Builds eight music entries from the icon array and the two string arrays, which must hold at
	 * least eight items each; position 0 maps to no music in doMusicListItemClick.
	 */
	private void initMusicListView() {

		int[] icons = { R.drawable.music_pic_0, R.drawable.music_pic_1, R.drawable.music_pic_2, R.drawable.music_pic_3,
				R.drawable.music_pic_4, R.drawable.music_pic_5, R.drawable.music_pic_6, R.drawable.music_pic_7 };
		String[] names = getResources().getStringArray(R.array.music_names);
		String[] paths = getResources().getStringArray(R.array.music_paths);
		for (int i = 0; i < 8; i++) {
			musicDatas.add(new MusicInfo(names[i], icons[i],paths[i]));
		}
		musicAdapter = new MusicAdapter(this, musicDatas);
		musicListView.setAdapter(musicAdapter);
		musicListView.setOnItemClickListener(new LinearLayoutForListView.OnItemClickListener() {

			@Override
			public void onItemClicked(View v, Object obj, int position) {
				// When the source supports mixing, picking a track mutes the original sound, and
				// going back to position 0 unmutes it unless the mute came from the user.
				if (VideoOperateService.isSuportMcLib(getOptFile())) {
					if (position > 0 && !mute) {
						toggleMute(false);
					}
					if (position == 0 && (mute && !isMuteByUser)) {
						toggleMute(false);
					}
				}
				doMusicListItemClick(v, position);
			}
		});
		
		
		// Pause and stop halt watermark polling; play resets the step, hides the cover and
		// restarts polling. Only a fresh play, not a resume, applies pending audio or mute changes
		// and shows the sport view again when the overlay is on.
		VideoOperateMgr.getInstance().registerVideoOperateListener(this, new OnVideoOperateListener() {
			
			@Override
			public void onPause(Activity activity, VVideoView videoView, String optPath) {
				isPaused = true;
				stopUpdateWatermark();
			}
			
			@Override
			public void onPlay(Activity activity, VVideoView videoView, String optPath, boolean isResumePlay) {
				isPaused = false;
				curGpsRmcInfoIndex = 0;
				VideoOperateMgr.getInstance().getUiHandler().sendEmptyMessage(VideoOperateMgr.MSG_HIDE_COVER);
				startUpdateWatermark();

				if (isResumePlay) return;
				if (setAudioFaild) {
					VideoOperateBean curOper = VideoOperateMgr.getInstance().getCurOperate();
					if (curOper != null) {
						setAudioFaild = false;
						curOper.setAudioUrl(mixAudioPath);
					}
				}
				if (setMuteFaild) {
					VideoOperateBean curOper = VideoOperateMgr.getInstance().getCurOperate();
					if (curOper != null) {
						setMuteFaild = false;
						curOper.setMute(mute);
					}
				}
				if (srIconBtn.getVisibility() == View.VISIBLE && isSROpen) {
					if (sportHandlerView.getVisibility() == View.GONE)
						sportHandlerView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onStop(Activity activity, VVideoView videoView, String optPath) {
				isPaused = true;
				stopUpdateWatermark();
			}
			
			@Override
			public void onIntoFullPlay(Activity activity, VVideoView videoView, String optPath) {
				
			}
		});
	}

	/**
	 * Last watermark step shown; reset to 0 on play, on a music change and after watermark setup.
	 */
	private int curGpsRmcInfoIndex;

	/**
	 * Ignored during watermark setup or without a watermark manager. isAddOverlay is set before
	 * the same-position check, so reselecting still updates it; position 0 stops polling and
	 * replays plain, any other position stops playback, shows the loading view and schedules
	 * setup.
	 */
	final void doWatermarkItemClick(View v, int position) {
		if (isWateringWaterInit || sportsWaterMgr == null ) {
			return;
		}
		isAddOverlay = position != 0;
		if (curSeltWaterPos == position) {
			return;
		}

		if (lastClickWaterView != null) {
			ImageView lastImgView = lastClickWaterView.findViewById(R.id.img_watermark_item_select);
			lastImgView.setImageResource(0);
		}

		if (v != null) {
			ImageView currentImg = v.findViewById(R.id.img_watermark_item_select);
			currentImg.setImageResource(R.drawable.share_video_filter_water_select);
			lastClickWaterView = v;
		}

		curSeltWaterPos = position;
		isVideoFilter = false;
		sportsWaterMgr.stopCreateWaterView();
		watemarkLayout.removeAllViews();
		if (curSeltWaterPos == 0) {
			uiHandler.removeMessages(CMD_UPDATE_LOCAL_PROGRESS);
			VideoOperateMgr.getInstance().seekPlay(videoView, getOptFile(), 0, -1);
		} else {
			VideoOperateMgr.getInstance().forceStopVideoPlay(videoView, false);
			videoView.updatePlayCacheView(true, 1);
			uiHandler.sendEmptyMessageDelayed(INIT_DATA_MSG, 100);
		}

	}

	/**
	 * Reselecting the current position does nothing, so the mute handler's call with 0 has no
	 * effect when no music is already chosen. A change clears isVideoFilter, applies the audio
	 * path or marks it pending, moves the highlight, resets the watermark and replays from the
	 * start.
	 */
	private void doMusicListItemClick(View v, int position) {
		if (curSeltMusicPos == position) {
			return;
		}
		curSeltMusicPos = position;
		isVideoFilter = false;
		if (position == 0) {
			mixAudioPath = null;
		} else {
			mixAudioPath = StorageMgr.CACHE_PATH_MUSIC+((MusicInfo) musicAdapter.getItem(position)).path;
		}
		VideoOperateBean curOper = VideoOperateMgr.getInstance().getCurOperate();
		if (curOper != null) {
			setAudioFaild = false;
			curOper.setAudioUrl(mixAudioPath);
		} else {
			setAudioFaild = true;
			VLog.i(TAG, "set audiopath faild:" + mixAudioPath);
		}
		if (lastClickMusicView != null) {
			TextView nameTv = (TextView) lastClickMusicView.findViewById(R.id.txt_music_item);
			// The color depends on a build-config check, here and for the selected item below.
			nameTv.setTextColor(getResources().getColor(GlobalConfig.isVolvoPekSunnyVersion() ? R.color.comm_text_color_gray : R.color.gray_80));
			ImageView muisc = (ImageView) lastClickMusicView.findViewById(R.id.img_music_item);
			muisc.setImageBitmap(null);
		}
		if (v != null) {
			TextView nameTv = (TextView) v.findViewById(R.id.txt_music_item);
			nameTv.setTextColor(getResources().getColor(GlobalConfig.isVolvoPekSunnyVersion() ? R.color.comm_text_color_blue : R.color.white_full));
			ImageView muisc = (ImageView) v.findViewById(R.id.img_music_item);
			muisc.setImageResource(R.drawable.music_pic_pre);
			lastClickMusicView = v;
		}
		if (curSeltWaterPos != 0) {
			curGpsRmcInfoIndex = 0;
			updateWatermark();
		}
		VideoOperateMgr.getInstance().seekPlay(videoView, getOptFile(), 0, -1);
	}

	/**
	 * Alternative encode path using videoOperateListener; it needs the watermark manager and
	 * starts bitmap creation before the background encode when an overlay is requested.
	 */
	private void doCopyAndZip() {
		if (isWateringWaterInit) {
			return;
		}
		if(sportsWaterMgr == null) {
			return;
		}
		initZipData();
		progressDlg = WaitingDialog.createGeneralDialog(this, String.format(getString(R.string.share_video_compressing), ""));
		progressDlg.show(600);
		
		if(isAddOverlay) {
			sportsWaterMgr.statrCreatBitmap();
		}

		SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, Integer>() {
			@Override
			protected Integer doInBackground(Object... arg0) {
				videoMgr.setOperateResult(zipOutputFile, 1);
				VLog.v(TAG, "start to zipVideo:mute=" + mute + ",isKeepQuality=" + isKeepQuality + ",curSeltMusicPos="
						+ curSeltMusicPos + ":" + getOptFile());
				videoMgr.registOprListener(zipOutputFile, videoOperateListener);
				videoMgr.zipVideo(getOptFile(), zipOutputFile, isKeepQuality, isAddOverlay, mute, mixAudioPath, cvideoDuration, videoResolution, videoOperateListener);
				return 0;
			}
    	});
	}

    /**
     * Starts no encode directly: SportHandlerMgr receives the quality and overlay flags and calls
     * mCallBack, which runs zipVideo.
     */
    private void doCopyAndZipShare() {
        VLog.v(TAG, "doCopyAndZipShare");
        initZipData();
        progressDlg = WaitingDialog.createGeneralDialog(this, String.format(getString(R.string.share_video_compressing), ""));
        progressDlg.show(600);

		if (sportHandlerMgr != null) {
			sportHandlerMgr.setKeepQuality(isKeepQuality);
			sportHandlerMgr.setHasSprotData(isSROpen);
			sportHandlerMgr.joinWaterBitmap(mCallBack);
		}
	}

	/**
	 * The frame count is whole seconds plus one, times refreshCount: 61500 ms with refreshCount 1
	 * gives 62. curSeltWaterPos must be a valid index into watermarkDatas.
	 */
	private void initWaterMark() {
		WatermarkModel waterModel = watermarkDatas.get(curSeltWaterPos);
		sportsWaterMgr.setWaterMode(waterModel, (int) (cvideoDuration / 1000 + 1) * refreshCount);
		sportsWaterMgr.initView(videoWidth, videoHeight, false);
	}

	/**
	 * Stops playback before encoding. With kept quality, a music track and sound on, mute is
	 * forced true; with kept quality, no music and sound on, nothing changes. The output name
	 * depends on whether an overlay is requested.
	 */
	private void initZipData() {
		VideoOperateMgr.getInstance().forceStopVideoPlay(videoView, false);
		if(isKeepQuality && !mute && curSeltMusicPos == 0) {
		} else if(isKeepQuality && curSeltMusicPos != 0 && !mute) {
            mute = true;
            VLog.i(TAG, "force mute!");
        }
		zipOutputFile = VideoOperateService.getSrcVideoTargetName(getOptFile(),
				isAddOverlay);
	}

    /**
     * 保存和分享public
     *
     */
    final void startSaveAnSharePager() {
		final InfoSimpleDlg dlg = DialogUitls.createConfirmDlg(this, getString(R.string.tips_share_policy_dialog_contet));
		dlg.setConfirmListener( v -> {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            Intent intent = new Intent(this, SaveAndShareActivity.class);
            intent.putExtra("extra_video_flag", true);
            intent.putExtra(EXTRA_VIDEO_COVER, videoCoverPath);
            intent.putExtra("extra_src_video_path", getOptFile());
            intent.putExtra("extra_zip_video_path", zipOutputFile);
            intent.putExtra(EXTRA_VIDEO_DURATION, cvideoDuration);
            intent.putExtra(EXTRA_VIDEO_RESOLUTION, videoResolution);
            intent.putExtra("extra_video_filtered", true);
            intent.putExtra(EXTRA_VIDEO_OPEN_SPORT,isSROpen);
            // The mix settings are stored with the VideoOperateMgr before the next screen starts.
            VideoOperateMgr.getInstance().setAudioMixInfo("file://" + getOptFile(), mixAudioPath, mute, isKeepQuality, videoResolution);
            startActivity(intent);
        });
		dlg.show();
	}

    /**
     *  编辑和分享public
     */
    final void startShareEditePager() {
		Intent intent = new Intent(this, ShareEditActivity.class);
		intent.putExtra("extra_video_flag", true);
		intent.putExtra(EXTRA_VIDEO_COVER, videoCoverPath);
		intent.putExtra("extra_src_video_path", getOptFile());
		intent.putExtra("extra_zip_video_path", zipOutputFile);
		intent.putExtra(EXTRA_VIDEO_DURATION, cvideoDuration);
		intent.putExtra(ShareVideoFilterActivity.EXTRA_VIDEO_RESOLUTION, videoResolution);
		intent.putExtra("extra_video_filtered", true);
		intent.putExtra(EXTRA_VIDEO_SHARE, isVidoeShare);

        VideoOperateMgr.getInstance().setAudioMixInfo("file://" + getOptFile(), mixAudioPath, mute, isKeepQuality, videoResolution);
		startActivity(intent);
		finish();
	}

	/**
	 * Every playback, encode and mix call goes through this to use the cropped file when one was
	 * made.
	 */
	private String getOptFile() {
        return isFileCrop ? srcCropVideoPath : srcVideoPath;
	}

	/**
	 * Switches colors, icons, select lines and list layouts between the music and watermark tabs.
	 */
	private void updateTabView() {
		if (isSelectMusicTab) {
			musicTabTv.setTextColor(getResources().getColor(GlobalConfig.isVolvoPekSunnyVersion() ? R.color.comm_text_color_black : R.color.white));
			musicTabImg.setImageResource(R.drawable.share_video_filter_music_pre);
			watermarkTabTv.setTextColor(getResources().getColor(R.color.black));
			watermarkTabImg.setImageResource(R.drawable.share_video_filter_watermark_nor);
			watermarkSelectLine.setVisibility(View.GONE);
			musicSelectLine.setVisibility(View.VISIBLE);
			watermarkListLayout.setVisibility(View.GONE);
			musicListLayout.setVisibility(View.VISIBLE);
		} else {
			musicTabTv.setTextColor(getResources().getColor(GlobalConfig.isVolvoPekSunnyVersion() ? R.color.comm_text_color_gray : R.color.black));
			musicTabImg.setImageResource(R.drawable.share_video_filter_music_nor);
			watermarkTabTv.setTextColor(getResources().getColor(R.color.white));
			watermarkTabImg.setImageResource(R.drawable.share_video_filter_watermark_pre);
			watermarkListLayout.setVisibility(View.VISIBLE);
			musicListLayout.setVisibility(View.GONE);
			watermarkSelectLine.setVisibility(View.VISIBLE);
			musicSelectLine.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

	/**
	 * Records one usage event; both encode listeners call it when an overlay was part of the
	 * finished encode.
	 */
	final void statisticWaterMarkOverlay() {
		AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_DATA_OVERLAY));
	}

	final void statisticMusicOverlay() {
		AppLib.getInstance().statisticMgr.addStatisticEvent(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_MUSIC_OVERLAY));
	}

	/**
	 * Each call inflates a new row. The track icon is set as the background so the image slot
	 * stays free for the selection marker that doMusicListItemClick sets and clears.
	 */
	private static class MusicAdapter extends LinearLayoutBaseAdapter<MusicInfo> {

		public MusicAdapter(Context context, List<MusicInfo> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position) {
			View view = getLayoutInflater().inflate(R.layout.item_music_layout, null);
			ImageView musicPic = (ImageView) view.findViewById(R.id.img_music_item);
			TextView musicTitle = (TextView) view.findViewById(R.id.txt_music_item);
			MusicInfo item = (MusicInfo) getItem(position);
			musicPic.setBackgroundResource(item.imageId);
			musicTitle.setText(item.name);
			return view;
		}
	}

	/**
	 * Position 0 shows the no-watermark image; other rows decode the template icon from disk on
	 * each call, and a missing or undecodable file leaves the image empty.
	 */
	static class WatermarkAdapter extends LinearLayoutBaseAdapter<WatermarkModel> {

		public WatermarkAdapter(Context context, List<WatermarkModel> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position) {
			View view = getLayoutInflater().inflate(R.layout.item_watermark_template_layout, null);
			ImageView picImg = (ImageView) view.findViewById(R.id.img_watermark_item);

			WatermarkModel item = (WatermarkModel) getItem(position);
			if (position == 0) {
				picImg.setImageResource(R.drawable.share_video_filter_water_none);
			} else {
				Bitmap icon = null;
				if(item.getFilePath(item.iconName) != null)
					icon = BitmapFactory.decodeFile(item.getFilePath(item.iconName));
				if(icon != null) picImg.setImageBitmap(icon);
			}

			return view;
		}
	}

	/**
	 * Holds the display name, the drawable id and a path relative to CACHE_PATH_MUSIC.
	 */
	static class MusicInfo {
		private int imageId;
		private String name;
		private String path;

		public MusicInfo(String name, int imageId,String path) {
			this.imageId = imageId;
			this.name = name;
			this.path = path;
		}
	}

    /**
     * Acts only when the close-dialogs broadcast gives the reason "homekey" and an overlay is
     * requested: the progress dialog closes, encode results are marked for dropping, the overlay
     * flag is cleared, overlay bitmaps stop and the SportHandlerMgr is destroyed, to be rebuilt in
     * onResume.
     */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null && reason.equals("homekey")) {
                    VLog.v(TAG, "homeReceiver on down ok");
                    isHomeOnclick = true;
                    if(AppLib.getInstance().videoMgr != null) {
                        if(isAddOverlay) {
                            if (progressDlg != null && progressDlg.isShowing()) {
                                progressDlg.dismiss();
                            }
                            isNeedRecoverSoprt = true;
                            isAddOverlay = false;
                            AppLib.getInstance().videoMgr.stopAddOverlayBitmap();
							if (sportHandlerMgr != null) {
								sportHandlerMgr.onDestry();
							}
                        }
                    }
                }
            }
        }
    };

    /**
     * Pending polls are removed before sending, so only one polling loop runs at a time.
     */
    private void startUpdateWatermark() {
		if (curSeltWaterPos == 0) return;
		uiHandler.removeMessages(CMD_UPDATE_LOCAL_PROGRESS);
		uiHandler.sendEmptyMessage(CMD_UPDATE_LOCAL_PROGRESS);
	}


	private void stopUpdateWatermark() {
		if (curSeltWaterPos == 0) return;
		uiHandler.removeMessages(CMD_UPDATE_LOCAL_PROGRESS);
	}

    /**
     * Names the copy in the source folder as a prefix plus the current time to the second plus the
     * source extension, such as f_sport_ followed by fourteen digits and .mp4. Sources whose names
     * already contain "f_sport_" keep that prefix, and two saves in the same second get the same
     * name, so the DAO updates rather than inserts.
     */
    final String getSaveFileFilterPath() {
        SimpleDateFormat shareVideoFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowString = shareVideoFormat.format(System.currentTimeMillis());

        String prefix = isAddOverlay ? "f_sport_" : "f_video_";
        if(FileUtils.getFileName(srcVideoPath).contains("f_sport_")) prefix ="f_sport_";

        return FileUtils.getFileUrlNoName(srcVideoPath)+ "/" +
                prefix + nowString + "." + FileUtils.getFileExtension(srcVideoPath);
    }

    /**
     * Folder of the original source, used for cropped saves.
     */
    final String getSaveFileParetPath() {
        return FileUtils.getFileUrlNoName(srcVideoPath);
    }
}
