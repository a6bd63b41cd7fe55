/*
 * Drives the on-screen controls of a camera video player that moves between a live stream and
 * recorded playback along a time seek bar. A device must be set in mdev, for example through
 * updateStausWhenLive (which also registers the live listener and builds the PlaybackSwitcher),
 * before initControllerViewExt runs, because that method dereferences mdev. Seek-bar drags post
 * time-update messages. On release, onSeekFinished calls playbackLiveSwitch, which picks live at
 * maximum progress or else playback at the time for that progress, and updates curLiveMode.
 * Live-service callbacks become handler messages, and handleExtraMessage shows the seek-bar hint
 * popups, the crop bar and capture downloads.
 */
package com.bririrex.app.ui.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VFolder;
import com.bririrex.app.sdk.bz.ddsport.service.SportUtils;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.bz.gpsmgr.service.TrackService;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.bz.livemgr.service.ILiveStateListener;
import com.bririrex.app.sdk.bz.livemgr.service.LiveVideoService;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;
import com.bririrex.app.sdk.bz.phone.NetworkSwitchListener;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.phone.handler.WifiHandler;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity2New;
import com.bririrex.app.ui.handlerview.ddsport.SportHandHelper;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.PopupView;
import com.bririrex.app.ui.widget.TimeSeekbar;
import com.bririrex.app.ui.widget.dialog.CaptureProgressDlg;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.util.TimerTask;

import org.videolan.libvlc.EventHandler;

/**
 * 直播视频播放控制
 */
public abstract class LiveMediaCtrller extends VMediaController {
    private static final String TAG = "LiveMediaCtrller";

    //右菜单参数设置模式
    public static final int PARAMS_RECORD_SIZE = 1;
    public static final int LIVE_MODE = 1;
    public static final int PLAYBACK_MODE = 2;
    //模式对话框
    public static final int MODE_DISPLAY = 3;
    public static final int MODE_CAPTURE_SIZE = 4;
    public static final int MODE_TV = 6;
    public static final int MODE_RECORD_INTERVAL_TIME = 8;
    public static final int MODE_NVT_GSENSOR = 7;
    public static final int MODE_PIC_ON_VIDEO = 14;
    public static final int MODE_GRAPHIC_LIVE = 5;

    /**
     * Origin codes placed in arg2 of message 2; this class only sends UPDATE_TIME_FROM_BAR.
     */
    public static final int UPDATE_TIME_FROM_THUMB = 0;
    public static final int UPDATE_TIME_FROM_BAR = 1;
    public static final int UPDATE_TIME_FROM_SHOW = 2;
    /**
     * Codes posted by liveListener, with the listener's value carried unchanged in msg.obj.
     */
    public static final int CMD_PLAYBACK_LIST_CHANGED = 15;
    public static final int CMD_PLAYBACK_TIME_CHANGED = 16;
    public static final int CMD_PLAYBACK_STATUS_UPDATE = 17;

    //参数设置
    public static final int SWITCH_REC = 13;
    public static final int SWITCH_WDR = 12;
    public static final int SWITCH_DATE_IMPRINT = 11;
    public static final int SWITCH_MOTION_DET = 10;
    public static final int SWITCH_MIC = 9;
    /**
     * Navigation-bar height cached by onGpsStatusChange; showSeekBarPopWindows subtracts it so the
     * hint popups stay clear of the bar.
     */
    private int virtualBarHeigh;
    protected PopupWindow seekBarPopWindowMain;

    /**
     * Inflated at the end of initControllerViewExt; showSeekBarPopWindows reads their measured
     * sizes, so it must not run before that method.
     */
    private View infoPopView, imgPopView;
    private PopupWindow seekBarPopWindowImg, seekBarPopWindowInof;
    protected PlaybackMgr devPlaybackMgr;
    private TextView rxTextview;
    /**
     * Previous byte-count sample for the debug receive-rate timer; 0 means no sample yet, and
     * hidePre resets both values when it cancels the timer.
     */
    private long lastRxBytes = 0;
    private long lastTime = 0;
    private VTimer rxTimer;
    public Device mdev;
    public TrackService trackMgr;
    /**
     * Holds LIVE_MODE or PLAYBACK_MODE; -1 means not yet known and is filled once from the device
     * capacity in scheduleOsdRefresh.
     */
    public int curLiveMode = -1;
    public boolean isShowFullDate = false;
    /**
     * Player time in milliseconds that onPlaybackReset last used as its baseline; 0 means the next
     * call only records a new baseline.
     */
    private long lastPlayerChangePos = 0;//上一次播放器时间
    protected boolean isVirtualBarShown;
    protected RelativeLayout cropControlLayout;
    protected ImageView devResMenuView;
    protected LinearLayout controlBar2kPlaybackRight;
    protected PlaybackSwitcher playbackSwitcher;
    /**
     * Progress that replayMedia reuses; set to Integer.MAX_VALUE after a switch to live, so a
     * later replay also selects live.
     */
    protected int playbackSeekProgress = 0;
    protected LiveVideoService liveVideoService;
    protected DeviceService deviceService;
    protected DeviceParamInfo deviceParams;
    protected View controlBarLeft;
    private ImageView settingMenu;
    private TextView resNumText;
    protected RelativeLayout titleBarLayout;
    protected RelativeLayout currentTimeLayout;
    
    protected ImageView micMenuView;

    public static class MenuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /***
     * 是否直播与回放切换中
     */
    private boolean isSwitchLive;
    /** 是否第一次显示popupwindow */
    private boolean isFistShowPopWindow = true;
    /**
     * Registered per device id in updateStausWhenLive and removed in destroy or when the device
     * changes.
     */
    private ILiveStateListener liveListener = new ILiveStateListener() {

        @Override
        public void liveVideoStarted(int status, int cmd) {
        }

        @Override
        public void liveVideoEnd(int status, int cmd) {
        }

        @Override
        public void recFrameData(int id, CacheBitmap cacheBmp) {
        }

        @Override
        public void playbackListUpdate(int type, Object val) {
            VLog.v(TAG, "eventType:" + type + ",obj:" + val);
            // Type 1 moves the bar straight to the file's start time without going through the
            // handler.
            if (type == 1) {
                playProgressUpdate(((PlaybackFileInfo) val).startTime);
            } 
            else if (type == 0) {
                // Debounced: any pending list-change message is dropped before a new one is queued
                // 10 s later, so updates at 0 s, 4 s and 9 s yield a single message at 19 s with
                // the last value.
                handler.removeMessages(CMD_PLAYBACK_LIST_CHANGED);
                Message msg = Message.obtain();
                msg.what = CMD_PLAYBACK_LIST_CHANGED;
                msg.obj = val;
                handler.sendMessageDelayed(msg, 10000);
            } else if (type == 3) {
                Message msg = Message.obtain();
                msg.what = CMD_PLAYBACK_TIME_CHANGED;
                msg.obj = val;
                handler.sendMessage(msg);
            } else if (type == 2) {
                Message msg = Message.obtain();
                msg.what = CMD_PLAYBACK_STATUS_UPDATE;
                msg.obj = val;
                handler.sendMessage(msg);
            }
        }
    };
    /**
     * Registered in initControllerViewExt and removed in destroy; only a disconnect reported with
     * cutoff set stops playback.
     */
    private NetworkSwitchListener netSwitchListener = new NetworkSwitchListener() {
        
        @Override
        public void onInternetConnected(WifiHandler wifiHandler) {
        }
        
        @Override
        public void onCameraWifiDisconnected(boolean cutoff) {
              if(cutoff)
                  stopNetworkPlaying();
        }

        @Override
        public void onCameraWifiConnected(Device device) {
        }
    };

    /**
     * Caches the live and device services from the application singleton; mdev is not set here.
     */
    public LiveMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib mediaPlayerLib, View osdRoot) {
        super(activity, mediaPlayerLib, osdRoot);
        this.liveVideoService = AppLib.getInstance().liveMgr;
        this.deviceService = AppLib.getInstance().devMgr;
    }

    private void handlerDownCapture(RspMsg msg) {
        showCaptureProgressDlg(msg);
    }
    /**
     * The right-hand 2K bar appears only in playback when the current device supports both 2K and
     * the small stream; the crop layout is updated only in that branch and keeps its state
     * otherwise.
     */
    private void hideOrShow2Kcontrol() {
        if (mdev.getCurOprDev().isSuport2K() && mdev.getCurOprDev().isSuportSmallStream() && curLiveMode == LiveMediaCtrller.PLAYBACK_MODE) {//回放的时候 并且小流
            controlBar2kPlaybackRight.setVisibility(View.VISIBLE);
            if(cropControlLayout!=null) cropControlLayout.setVisibility(GlobalConfig.isSupportVideoCrop()?View.VISIBLE:View.GONE);
        } else {
            controlBar2kPlaybackRight.setVisibility(View.GONE);
        }
    }
    
    /** 是否显示双镜切换 */
    private boolean mediaSwitchIsVisibility(){
    	// The landscape camera switch needs live mode, an associated device, and either child
    	// media hidden by config or no picture-in-picture support.
    	return curLiveMode == LIVE_MODE 
	                && mdev.isAssociated() 
	                && (!GlobalConfig.isShowChChildMedia || VerConstant.isNotSupportPictureInPicture(this.mdev));
    }
    
    /**双镜切换以及双镜时竖屏隐藏多功能*/
    private void setChangeBeforeAndAfter() {
    	// The portrait switch follows only the association flag, unlike the stricter landscape
    	// check below.
    	if(playerFrameLayout != null && playerFrameLayout.frameVerShow != null) {
    		playerFrameLayout.frameVerShow.mediaSwitch.setVisibility(mdev.isAssociated()? View.VISIBLE:View.GONE);
    	}
    	if(playerFrameLayout != null && playerFrameLayout.frameHorShow != null) {
    		VLog.v(TAG, "mdev.isAssociated():"+mdev.isAssociated()+"curLiveMode:"+curLiveMode);
    		playerFrameLayout.frameHorShow.mediaSwitch.setVisibility(mediaSwitchIsVisibility()? View.VISIBLE:View.GONE);
    	}
    	// Sport data is a playback feature, so its layout is hidden whenever the mode is live.
    	if(curLiveMode == LiveMediaCtrller.LIVE_MODE && playerFrameLayout != null) {
    		playerFrameLayout.sportLayout.setVisibility(View.GONE);
    	}
    }

    /**显示crop对话框*/
    protected void showResFolderDialog(final VFolder folder) {
       // On confirm the dialog closes and the album thumbnail screen opens for the album id
       // derived from mdev; uuid and bssid fall back to empty strings when mdev is null.
       final InfoSimpleDlg dlg =  DialogUitls.createConfirmDlg(activity, activity.getString(R.string.tips_crop_down_policy_dialog_contet));
       dlg.setConfirmListener(view -> {
           if(dlg.isShowing()) dlg.dismiss();
           Intent intent = new Intent();
           int id = VAlbum.getIdByDevice(mdev);
           intent.putExtra("title_key", AppLib.getInstance().localResMgr.getAlbumNameById(id));
           intent.putExtra("file_list_key", id);
           intent.putExtra("extra_uuid", mdev != null ? mdev.devUuid : "");
           intent.putExtra("extra_bssid", mdev != null ? mdev.bssid : "");
           intent.putExtra("is_from_camerasfragment", true);
           intent.setClass(activity, AlbumThumbActivity2New.class);
           activity.startActivity(intent);
       });
        dlg.show();
    }

    /**
     * Sizes the dialog from the screen: portrait 1080x1920 gives 1010x480 (93.6% by 25%),
     * landscape 1920x1080 gives 960x432 (50% by 40%). The activity must be an AbsPlayerActivity.
     */
    protected void showCaptureProgressDlg(RspMsg msg) {
        String msgTitle = VViewInflate.getString(R.string.down_capture_progress_ing);
        DisplayMetrics dm = DisplayUtils.getDisplaySize(activity);
        CaptureProgressDlg cropDlg = new CaptureProgressDlg(activity, 100, msgTitle);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width < height) {
            cropDlg.setViewLayoutParams((int) (width * 0.936), (int) (height * 0.25));
        } else {
            cropDlg.setViewLayoutParams((int) (width * 0.5), (int) (height * 0.4));
        }
       
        cropDlg.setWindowWrapCenter();
        cropDlg.setMaxScale(100);
        // The activity is checked again when the download finishes, because it may have been
        // hidden or finished in the meantime.
        cropDlg.downedListener = requestPath -> {
            if(!activity.isActivityShow() || activity.isFinishing())
               return;
            ((AbsPlayerActivity)activity).showCaptureThumb(requestPath);
        };
        // Nothing is downloaded when the activity is hidden or finishing; the dialog is built but
        // not started.
        if(!((AbsPlayerActivity)activity).isActivityShow() || activity.isFinishing())
              return;
        // The local file goes to the device's trunk path under the same file name as the remote
        // path in dataStr.
        String localPath = StorageMgr.getTrunkPath((Device)msg.device, 0) + FileUtils.getFileName(msg.dataStr);
        cropDlg.startDownload(msg.dataStr, localPath,false,(Device)msg.device);
    }

    protected void showSeekBarPopWindows() {
        // The Volvo variant never shows seek-bar hints.
        if (GlobalConfig.isVolvoPekSunnyVersion()) return;
        dismissPopView();
        // While popupWindowPolicy is nonzero each request is only counted; setAllowShowPopupWindow
        // later replays one when the count is above 1.
        if (popupWindowPolicy != 0) {
            popupWindowPolicy++;
            return;
        } else {
            if (!isShowing()) return;
        }
        int[] locationImg = new int[2];
        int[] locationInfo = new int[2];
        int scaled = 0;
        int totalWidth = 0;
        DisplayMetrics dm = DisplayUtils.getDisplaySize(activity);
        // 弹出框坐标
        int barHeight = (int) activity.getResources().getDimension(R.dimen.player_live_seekbar_popupview_info_height);
        int seekBarHeight = (int) activity.getResources().getDimension(R.dimen.player_live_seekbar_height); // 横屏底部bar的高度
        int gpsLayoutHeight = (int) activity.getResources().getDimension(R.dimen.player_live_vertical_gps_layout_height); //横排高度  包含 gps西南东北,速度 加速度
        // totalWidth starts as the long screen side and scaled as the short side, whatever the
        // current orientation.
        totalWidth = Math.max(dm.widthPixels, dm.heightPixels);
        scaled = Math.min(dm.widthPixels, dm.heightPixels);
        // 交换长边与短边
        if (isVirtualBarShown) {
            // Swaps without a temporary: with sides 1920 and 1080, sum is 3000, scaled becomes
            // 1920 and totalWidth becomes 1080.
            int sum = totalWidth + scaled;
            scaled = sum - scaled;
            totalWidth = sum - scaled;
        }

        float currentRatio = (float) seekBar.getProgress() / seekBar.getMax();

        // Popup centre follows the thumb: progress 50 of 100 on a 1080 px span gives x = 540, and
        // a 200 px image popup starts at 440.
        final int x = (int) (currentRatio * scaled);
        int y = totalWidth - seekBarHeight - imgPopView.getMeasuredHeight();
        if (!isVirtualBarShown) {
            // Without the navigation bar the popups sit above the midpoint of the long side, clear
            // of the GPS row and the seek bar.
            y = totalWidth / 2 - gpsLayoutHeight - seekBarHeight;
        }
        locationImg[0] = x - imgPopView.getMeasuredWidth() / 2;
        locationInfo[0] = x - infoPopView.getMeasuredWidth() / 2;
        // 回放模式x坐标调整
        if (curLiveMode == LiveMediaCtrller.PLAYBACK_MODE) {
            // In playback the usable track is shortened by seekBarHeight and then shifted right by
            // the same amount, so the popup follows the narrower bar.
            int liveModeX = (int) (currentRatio * (scaled - seekBarHeight));
            locationImg[0] = liveModeX - imgPopView.getMeasuredWidth() / 2 + seekBarHeight;
            locationInfo[0] = liveModeX - infoPopView.getMeasuredWidth() / 2 + seekBarHeight;
        }

        // The image popup snaps to the left edge as soon as it starts within one own width of it;
        // the info popup only within half its width.
        if (locationImg[0] < imgPopView.getMeasuredWidth()) locationImg[0] = 0;
        if (locationInfo[0] < infoPopView.getMeasuredWidth() / 2) locationInfo[0] = 0;

        if (isVirtualBarShown) {
            // With the navigation bar shown, the right limit is the short side minus the bar
            // height and a further 10 px margin.
            if (locationImg[0] + imgPopView.getMeasuredWidth() > scaled - virtualBarHeigh) {
                locationImg[0] = scaled - imgPopView.getMeasuredWidth() - virtualBarHeigh - 10;
            }
            if (locationInfo[0] + infoPopView.getMeasuredWidth() > scaled - virtualBarHeigh) {
                locationInfo[0] = scaled - infoPopView.getMeasuredWidth() - virtualBarHeigh - 10;
            }
        } else {
            if (locationImg[0] + imgPopView.getMeasuredWidth() > scaled) {
                locationImg[0] = scaled - imgPopView.getMeasuredWidth();
            }
            if (locationInfo[0] + infoPopView.getMeasuredWidth() > scaled) {
                locationInfo[0] = scaled - infoPopView.getMeasuredWidth();
            }
        }

        locationImg[1] = y;
        // Without the navigation bar the image popup is raised by half the bar height; the info
        // popup always sits barHeight above the image popup.
        if (!isVirtualBarShown) locationImg[1] = y - virtualBarHeigh / 2;
        locationInfo[1] = locationImg[1] - barHeight;
        VLog.v(TAG, "locationImg=" + barHeight + " " + locationInfo[0] + " " + locationInfo[1]);

        TextView infoView = (TextView) infoPopView.findViewById(R.id.text_info);
        // Failures while showing either popup are only logged; the hint text below is still set.
        try {
            seekBarPopWindowImg = new PopupView().showActionWindow(activity, seekBar, imgPopView, locationImg);
            seekBarPopWindowInof = new PopupView().showActionWindow(activity, seekBar, infoPopView, locationInfo);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        // The hint is chosen by mode: the live-play text while in playback, the back-play text
        // otherwise.
        if (curLiveMode == LiveMediaCtrller.PLAYBACK_MODE) {
            infoView.setText(R.string.play_live_seekbar_live_play_hint);
        } else {
            infoView.setText(R.string.play_live_seekbar_back_play_hint);
        }
    }

    /** 播放进度改变 */
    protected void onSeekFinished(int progress, long switchTime, boolean switchPlayback) {
        // Message 3 is removed before being resent, so at most one copy is pending; message 1
        // below is handled the same way.
        handler.removeMessages(3);
        handler.sendEmptyMessage(3);
        // The mode switch runs only while the controls are shown; a switchTime of -1 makes
        // playbackLiveSwitch derive the time from the progress.
        if (isShowing() && switchPlayback) {
            playbackLiveSwitch(progress, switchTime);
        }
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void destroy() {
        // Playback is stopped before the listeners are removed; the live listener is removed only
        // when a device was set.
        super.destroy();
        stopNetworkPlaying();
        if(mdev != null)
        	AppLib.getInstance().liveMgr.unRegisteLiveListener(mdev.id);
    	AppLib.getInstance().phoneMgr.netMgr.unRegisterNetworkSwitchListener(netSwitchListener);
    }

    /** Closes the menu popup, the seek bar hints and the bottom menu. */
    public void hidePopMenus(boolean animated) {
        if (seekBarPopWindowMain != null) {
            seekBarPopWindowMain.dismiss();
            seekBarPopWindowMain = null;
        }
        if (bottomDialog != null && bottomDialog.isShowing()) bottomDialog.dismiss();
        dismissPopView();
    }

    public void dismissPopView() {
        // Only the two hint popups are closed; their references are kept so showSeekBarPopWindows
        // can replace them.
        if (seekBarPopWindowInof != null && seekBarPopWindowInof.isShowing()) {
            seekBarPopWindowInof.dismiss();
        }
        if (seekBarPopWindowImg != null && seekBarPopWindowImg.isShowing()) {
            seekBarPopWindowImg.dismiss();
        }
    }

    @Override
    public void hidePre(boolean animated) {
        super.hidePre(animated);
        // The timer is copied to a local first because the timer thread may clear rxTimer
        // concurrently; samples are zeroed so the next showPre starts a fresh rate.
        VTimer timer = rxTimer;
        if (timer != null) {
            timer.cancel();
            rxTimer = null;
            lastRxBytes = 0;
            lastTime = 0;
        }
        if (seekBarPopWindowMain != null) {
            seekBarPopWindowMain.dismiss();
            seekBarPopWindowMain = null;
        }
        // On hide the crop bar is reset to its maximum and made invisible while its layout stays
        // visible, and the hint popups close with it.
        if (isShowTimeCropBar && null != timeCropSeekBar) {
            setTimeCropSeekBarMax();
            timeCropSeekBar.setVisibility(View.INVISIBLE);
            timeCropLayout.setVisibility(View.VISIBLE);
            dismissPopView();
        }
    }

    @Override
    protected boolean isPlayerReady() {
        // Always reports ready.
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initControllerViewExt() {
        // Parameters come from mdev itself when its current operating device is a post camera,
        // otherwise from that current device; the same choice recurs in scheduleOsdRefresh,
        // onClick and onPerformClick.
        if(mdev.getCurOprDev().isPostCamDev())
    		deviceParams = mdev.params;
        else
        	deviceParams = mdev.getCurOprDev().params;
        trackMgr = AppLib.getInstance().trackMgr;
        /**volvo版本不显示时间裁剪栏*/
        if (!GlobalConfig.isVolvoPekSunnyVersion()) {
            // Enabling the time crop bar also changes drag handling: onStartTrackingTouchExt then
            // ignores drags that start at maximum progress.
            isShowTimeCropBar = true;
            seekBar.setPadding(0, 0, 0, 0);
        }
        AppLib.getInstance().phoneMgr.netMgr.registerNetworkSwitchListener(netSwitchListener);
        // The bar starts at maximum, which this class treats as live.
        seekBar.setProgress(seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                // Programmatic changes and changes while hidden are ignored; a user drag also
                // resets hideCounter.
                if (!fromuser || !isShowing()) return;
                hideCounter = 0;
                Message msg = handler.obtainMessage();
                msg.what = 2;
                // Maximum progress is sent as Integer.MAX_VALUE to mean live; otherwise the date
                // for the progress is sent, and the current epoch second when that date is 0.
                if (progress >= seekBar.getMax()) {
                    msg.arg1 = Integer.MAX_VALUE;
                } else {
                    TimeSeekbar s = (TimeSeekbar) seekBar;
                    int cur = (int) s.getCurDateByProgress(progress);
                    msg.arg1 = cur == 0 ? (int) (System.currentTimeMillis() / 1000) : cur;
                }
                msg.arg2 = UPDATE_TIME_FROM_BAR;
                handler.sendMessage(msg);
            }

            public void onStartTrackingTouch(SeekBar bar) {
                onStartTrackingTouchExt(bar);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                onStopTrackingTouchExt(bar);
            }
        });
        seekBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowTimeCropBar && null != timeCropSeekBar) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // 收起popview
                        dismissPopView();
                        break;
                    default:
                        break;
                    }
                }
                // Returning false lets the seek bar still process the touch; this listener only
                // closes the popups when the finger lifts.
                return false;
            }
        });
        
        rxTextview = (TextView) mOsdRoot.findViewById(R.id.rx_text);
        // The receive-rate text is shown only in debug builds, matching the timer started in
        // showPre.
        if (GlobalConfig.IS_DEBUG_MODE) {
            rxTextview.setVisibility(View.VISIBLE);
        } else {
            rxTextview.setVisibility(View.GONE);
        }
        progressText = (TextView) mOsdRoot.findViewById(R.id.time_current);
        currentTimeLayout = (RelativeLayout) mOsdRoot.findViewById(R.id.time_current_layout);

        // Both the playback manager and the resource folder follow the post-camera rule above; the
        // folder is stored as the button tag that onClick reads.
        devPlaybackMgr = AppLib.getInstance().liveMgr.getDevPlaybackMgr(mdev.getCurOprDev());
        VFolder folder = AppLib.getInstance().localResMgr.photosModeHandler
                .getFolderByDevice(mdev.getCurOprDev().isPostCamDev() ? mdev : mdev.getCurOprDev());
        devResMenuView = (ImageView) mOsdRoot.findViewById(R.id.menu_dev_res);
        if(GlobalConfig.isSuporNewAlbum()){
        	devResMenuView.setBackgroundResource(0);
        	devResMenuView.setBackgroundResource(R.drawable.player_sel_dev_res_2new);
        } 
        resNumText = (TextView) mOsdRoot.findViewById(R.id.dev_res_num_text);
        devResMenuView.setOnClickListener(this);
        devResMenuView.setTag(folder);
        controlBar2kPlaybackRight = (LinearLayout) mOsdRoot.findViewById(R.id.control_bar_2k_playback_right);
        controlBarLeft = mOsdRoot.findViewById(R.id.controlbar_left);
        settingMenu = (ImageView) mOsdRoot.findViewById(R.id.menu_player_setting);
        // In the car variant the setting button gets no click listener.
        if (!GlobalConfig.isCarVersion()) {
        	settingMenu.setOnClickListener(this);
        }
        micMenuView = (ImageView) mOsdRoot.findViewById(R.id.menu_player_mic);
        micMenuView.setOnClickListener(this);
        
    	mOsdRoot.findViewById(R.id.menu_player_setting_volvo)
    	.setOnClickListener(this);
        
        titleBarLayout = (RelativeLayout) mOsdRoot.findViewById(R.id.title_bar);
        
        // Inflated without a parent; their sizes come from measurement in showSeekBarPopWindows.
        infoPopView = VViewInflate.inflate(activity, R.layout.video_seekbar_popuview_info_right_layout, null);
        imgPopView = VViewInflate.inflate(activity, R.layout.video_seekbar_popuview_img, null);
    }
    
    /**
     * Receives mdev itself or its current operating device, chosen by the post-camera rule in
     * onClick.
     */
    protected abstract void showPlayerSettingMenu(Device mdev);

    @Override
    public boolean isPreviewMode() {
        // Anything other than playback, including the unset value -1, counts as preview.
        return curLiveMode != PLAYBACK_MODE;
    }

    @Override
    protected void handleExtraMessage(Message msg) {
        switch (msg.what) {
        // Posted by sendMsgToShowPop and showPost with a delay, so rapid requests collapse into
        // one popup display.
        case 69633:
            // 显示进度条弹出框
            showSeekBarPopWindows();
            break;
        case 69634:
            if (isShowTimeCropBar && null != timeCropSeekBar) timeCropSeekBar.setVisibility(View.VISIBLE);
            break;
        case 8194:
            // 抓拍下载
            if (!activity.isActivityShow() || activity.isFinishing()) return;
            handlerDownCapture((RspMsg) msg.obj);
            break;
        }
    }

    @Override
    protected void scheduleOsdRefresh(boolean justShowOsd) {
        // While the user drags, the refresh is only rescheduled so the bar is not moved under the
        // finger.
        if (isTrackingTouch) {
            handler.sendEmptyMessageDelayed(3, refreshDelay);
            return;
        }
        Device cur = null;
        if(mdev.getCurOprDev().isPostCamDev())
        	cur = mdev;
        else
        	cur = mdev.getCurOprDev();
        // curLiveMode is read from the device capacity only while it is still -1, so later values
        // come from switches and status updates.
        if (cur != null && - 1 == curLiveMode) {
            curLiveMode = cur.capacity.curLiveMode;
        }
        if (curLiveMode == LIVE_MODE) {
            this.seekBar.setProgress(this.seekBar.getMax());
        } else {
            // In playback each refresh advances the bar by one step, capped at the maximum: 99 of
            // 100 becomes 100, and 100 stays 100.
            int inc = 1;
            {
                int t = inc;
                int p = Math.min(this.seekBar.getProgress() + t, this.seekBar.getMax());
                this.seekBar.setProgress(p);
            }
        }
        updateRecordPlayMenu();
        handler.sendEmptyMessageDelayed(3, refreshDelay);
    }

    @Override
    public void onClick(View v) {
        // 总控处理后再处理各回调
        super.onClick(v);

        switch (v.getId()) {
            case R.id.menu_player_setting:
            	Device cur = null;
            	if(mdev.getCurOprDev().isPostCamDev())
            		cur = mdev;
            	else
            		cur = mdev.getCurOprDev();
                showPlayerSettingMenu(cur);
                break;
            case R.id.menu_dev_res:
                Object obj = v.getTag();
                // The tag must be a VFolder; a missing or other tag does nothing.
                if (obj == null || !(obj instanceof VFolder)) break;
				showResFolderDialog((VFolder)obj);
                break;
            default:
                break;
        }
    }
    @Override
    public void onGpsStatusChange(GpsStateInfo gpsInfo,boolean isShowVirtualBar) {
        super.onGpsStatusChange(gpsInfo, isShowVirtualBar);
        // Cached for showSeekBarPopWindows, which uses both the height and the visibility flag for
        // placement.
        this.virtualBarHeigh = DisplayUtils.getVirtualBarHeight(activity, isShowVirtualBar);
        isVirtualBarShown = isShowVirtualBar;
    }

    @Override
    public void onPerformClick(View contantView, com.bririrex.app.sdk.common.VCallBack finishedCallback) {
        super.onPerformClick(contantView, finishedCallback);
        switch (contantView.getId()) {
        case R.id.menu_dev_res:
        	// The folder is looked up again before performClick, so onClick opens the folder for
        	// the current device rather than the one tagged at init.
        	VFolder folder = null;
        	if(mdev.getCurOprDev().isPostCamDev())
        		folder = AppLib.getInstance().localResMgr.photosModeHandler.getFolderByDevice(mdev);
        	else
        		folder = AppLib.getInstance().localResMgr.photosModeHandler.getFolderByDevice(mdev.getCurOprDev());
            devResMenuView.setTag(folder);
            devResMenuView.performClick();
            break;
        case R.id.media_switch_btn:
            // Toggles between the associated cameras on the current operating device.
            mdev.getCurOprDev().associatDevSwitchDev();
            break;
        default:
        	break;
        }
    }

    /** seekbar-start */
    public void onStartTrackingTouchExt(SeekBar bar) {
        int p = seekBar.getProgress();
        // With the crop bar enabled, a drag starting at maximum does not begin tracking, and
        // isTrackingTouch stays false.
        if (p == seekBar.getMax() && isShowTimeCropBar) { // 当播放到最右边时，不触发拖动
            return;
        }
        isTrackingTouch = true;
        hideCounter = 0;
        // Pending messages 3 and 2 are dropped so only the time for the start position is shown
        // while tracking.
        handler.removeMessages(3);
        handler.removeMessages(2);
        Message msg = handler.obtainMessage();
        msg.what = 2;
        TimeSeekbar s = (TimeSeekbar) seekBar;
        int cur = (int) s.getCurDateByProgress(p);
        msg.arg1 = cur == 0 ? (int) (System.currentTimeMillis() / 1000) : cur;
        msg.arg2 = UPDATE_TIME_FROM_BAR;
        handler.sendMessage(msg);
        dismissPopView();
    }

    /** seekbar-end */
    public void onStopTrackingTouchExt(SeekBar bar) {
        // A switchTime of -1 means the switch time comes from the released progress.
        this.onSeekFinished(bar.getProgress(), -1, true);
        VLog.v(TAG, "onStopTrackingTouchExt");
        showSeekBarPopWindows();
    }

    public void playProgressUpdate(long time) {
        TimeSeekbar seekbar = (TimeSeekbar) seekBar;
        int p = seekbar.getProgressByDate(time);
        // Clearing the baseline makes the next onPlaybackReset record a fresh player time instead
        // of adding a jump.
        lastPlayerChangePos = 0;
        seekBar.setProgress(p);
    }

    public void playbackLiveSwitch(final int seekProgress, final long switchTime) {
        // isSwitchLive blocks overlapping switches and is cleared only in doPost of the task
        // below.
        if (isSwitchLive) {
            VLog.v(TAG, "play back or live is switching.");
            return;
        }
        isSwitchLive = true;
        VLog.v(TAG, "play back or live switch.");
        new VTask<Object, Boolean>() {
            long curDate;
            long curTime;
            int maxProgress;

            @Override
            protected Boolean doBackground(Object params) {
                // maxProgress is taken in doPre; Integer.MAX_VALUE or the bar maximum selects
                // live, as turn2LivePlay and updatePlaybackStatus pass.
                if (seekProgress >= maxProgress) {
                	AppLib.getInstance().devMgr.getCameraPreview(mdev);
                	
                    if (playbackSwitcher.toLive(videoPath)) { // 切换到网络直播
                        // The mode and stored progress change only when toLive succeeds.
                        playbackSeekProgress = Integer.MAX_VALUE;
                        setPlaytime(Integer.MAX_VALUE,0);
                        curLiveMode = LIVE_MODE;
                    }
                } else {
                    long realTime = switchTime;
                    // A switchTime of -1 falls back to curDate, the date computed in doPre for
                    // seekProgress.
                    if (- 1 == switchTime) {
                        realTime = curDate;
                    }
                    // The playback callback that drives the sport overlay is attached only for
                    // models whose sport type is 1.
                    if(VerConstant.supportSportType(mdev.getCurOprDev().model) == 1) {
                    	playbackSwitcher.playBackAction(playbackCall);
                    }
                    
                    dismissPopView();
                    VLog.v(TAG, "switch playback ----seekProgress----:" + seekProgress + ",switch to data:" + realTime);
                    // curTime is the player position taken in doPre when already in playback; a
                    // null point leaves the mode and progress unchanged.
                    PlaybackSwitcher.SearchPlayPoint point = playbackSwitcher.toPlayback(curLiveMode, realTime, curTime);
                    if (point != null) {
                        playbackSeekProgress = seekProgress;
                        setPlaytime(realTime,point.offset);
                        curLiveMode = PLAYBACK_MODE;
                    }
                }
                return true;
            }

            @Override
            protected void doPost(Boolean result) {
                VLog.v(TAG, "playbackLiveSwitch dopost");
                seekBar.setEnabled(true);
                if (!result) {
                    VLog.e(TAG, "playSeekBar playbackLiveSwitch falied.");
                } else {
                    // 重新显示视频标题
                    updateVideoTitle(videoTitle);
                    // Listeners are told the resulting mode, which may still be the old one if the
                    // switch did not succeed.
                    liveVideoService.notifyMessage(851970,
                            curLiveMode == LiveMediaCtrller.PLAYBACK_MODE ? ILiveStateListener.PLAYBACK_STATUS.playback
                                    : ILiveStateListener.PLAYBACK_STATUS.live);
                    setChangeBeforeAndAfter();
                }
                isTrackingTouch = false;
                updateRecordPlayMenu();
                hideOrShow2Kcontrol();
                isSwitchLive = false;
            }

            @Override
            protected void doPre() {
                // Runs before the background step: freezes the bar and records the values
                // doBackground needs.
                seekBar.setEnabled(false);
                maxProgress = seekBar.getMax();
                TimeSeekbar s = (TimeSeekbar) seekBar;
                curDate = s.getCurDateByProgress(seekProgress);
                if (! isPreviewMode() && -1 == switchTime) {
                    curTime = mediaPlayerLib.getCurTime();
                }
            }
        };
    }
    /** 回放时按播放器时间推进进度条 */
    @Override
    protected void onPlaybackReset() {
        // Advances the bar by whole seconds of player time since the last baseline; the first call
        // only records the baseline.
        if (this.isTrackingTouch) return;
        long lastTime = mediaPlayerLib.getCurTime();
        if (this.curLiveMode == LiveMediaCtrller.PLAYBACK_MODE) {
            long diff;
            if (lastPlayerChangePos != 0) {
                diff = lastTime - lastPlayerChangePos;
                // A backwards jump or one over 30 s resets the baseline without moving the bar.
                if (diff < 0 || diff > 30000)// 播放器时间差 30s 或为负数
                {
                    diff = 0;
                    lastPlayerChangePos = lastTime;
                }
            } else {
                lastPlayerChangePos = lastTime;
                return;
            }
            // Example: baseline 10000 ms, now 12500 ms gives diff 2500 and offset 2, so the bar
            // moves 2 and the baseline becomes 12500; at 10800 ms the offset is 0 and the baseline
            // is kept, so time accumulates.
            long offset = diff / 1000;
            if (offset > 0) {
                lastPlayerChangePos = lastTime;
                int prg = (int) (seekBar.getProgress() + offset);
                seekBar.setProgress(prg);
                this.playbackSeekProgress = prg;
            }
        }
    }
    
    @Override
    protected void setProgressTime(TextView progressText, long streamTime, int curProgress) {
        VLog.v(TAG, "updateTextViewWithTimeFormat totalSecond :" + streamTime);
        // A time of 0 is ignored and leaves the text unchanged.
        if (streamTime == 0) {
            return;
        }
        currentTimeLayout.setVisibility(View.VISIBLE);
        // Integer.MAX_VALUE or a time equal to the bar maximum is shown as live and pins the bar;
        // otherwise the absolute seconds are formatted as a full date.
        if (streamTime != Integer.MAX_VALUE && streamTime != seekBar.getMax()) {
            String localtime = TimeUtils.formatFull(Math.abs(streamTime) * 1000, false);
            progressText.setText(localtime);
        } else {
            progressText.setText(VViewInflate.getString(R.string.play_mode_live));
            seekBar.setProgress(seekBar.getMax());
        }
    }

    @Override
    public void removePalyerEventHandler(EventHandler palyerHandler) {
        super.removePalyerEventHandler(palyerHandler);
        // The live flag kept by the playback switcher is cleared along with the player event
        // handler.
        if (playbackSwitcher != null) {
            playbackSwitcher.cleanLiveFlag();
        }
    }

    public void replayMedia(long switchTime) {
        // Replays from the last stored progress, which after a live switch is Integer.MAX_VALUE
        // and so selects live.
        if (!activity.isActivityShow()) return;
        playbackLiveSwitch(playbackSeekProgress, switchTime);
    }
    
    @Override
    protected void updatePlayButton(AbsMediaPlayerLib.PLAYER_STATUS currentPlayerStatus) {
    	super.updatePlayButton(currentPlayerStatus);
    	// Shows the latest rate written by the debug timer; it stays "0KB/S" outside debug builds.
    	rxTextview.setText(curRxpresec);
    }
    
    public void sendMsgToShowPop() {
        // Debounces popup display: each call cancels the pending request and waits another 500 ms.
        handler.removeMessages(69633);
        handler.sendEmptyMessageDelayed(69633, 500);
    }

    /**
     * Written by the timer thread in showPre and read on the UI thread in updatePlayButton.
     */
    private String curRxpresec = "0KB/S";
    protected long lastLiveSwitchTime = 0;

    @Override
    public void setAllowShowPopupWindow(boolean allow) {
        // popupWindowPolicy is read before the base call; showSeekBarPopWindows increments it each
        // time it defers a request, and a value above 1 here triggers one display once allowed.
        boolean showPopNow = allow && popupWindowPolicy > 1;
        super.setAllowShowPopupWindow(allow);
        if (showPopNow) {
            showSeekBarPopWindows();
        }
    }

    public void setTimeCropSeekBarMax() {
        // Only applies in live mode with the crop bar enabled; playback keeps its current
        // progress.
        if (curLiveMode == LIVE_MODE && isShowTimeCropBar) {
            timeCropSeekBar.setProgressMax(isVirtualBarShown);
            seekBar.setProgress(seekBar.getMax());
        }
    }

    @Override
    public void showPost() {
        super.showPost();
        // The first display waits 1000 ms for the hints; later displays show them at once.
        if (isFistShowPopWindow) {
            isFistShowPopWindow = false;
            handler.removeMessages(69633);
            handler.sendEmptyMessageDelayed(69633, 1000);
        } else {
            showSeekBarPopWindows();
        }
    }
    
    @Override
    public void showPre() {
    	super.showPre();
    	// Debug only: samples total received bytes every 2 s after a 500 ms delay. Example: 400000
    	// bytes in 2000 ms gives 200000 bytes per second, and an interval of 0 or less is treated
    	// as 2000 ms.
    	if (GlobalConfig.IS_DEBUG_MODE) {
            lastRxBytes = TrafficStats.getTotalRxBytes();
            lastTime = System.currentTimeMillis();
            rxTimer = new VTimer("rx_timer");
            rxTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    long cur = TrafficStats.getTotalRxBytes();
                    long temp = System.currentTimeMillis();
                    if (0 != lastRxBytes) {
                        long interval = temp - lastTime;
                        if (interval <= 0) {
                            interval = 2 * 1000;
                        }
                        long rate = ((cur - lastRxBytes) * 1000) / interval;
                        String rxpresec = FileUtils.showFileSize(rate) + "/S";
                        curRxpresec = rxpresec;
                    }
                    lastRxBytes = cur;
                    lastTime = temp;
                    // The timer cancels itself once the controls are hidden, in addition to
                    // hidePre cancelling it.
                    if (!isShowing()) {
                        VTimer timer = rxTimer;
                        if (timer != null) {
                            timer.cancel();
                            rxTimer = null;
                        }
                    }
                }
            }, 500, 2 * 1000);
        } 
    	// Refreshes the title with an empty argument; the displayed name comes from the stored
    	// videoTitle.
    	updateVideoTitle("");
    }

    /**
     * 网络断开时主动停止播放，避免直播画面静止不动
     */
    public void stopNetworkPlaying() {
        // Stops only a paused or playing player and records the stopped status explicitly.
        if (this.mediaPlayerLib != null) {
            if (this.mediaPlayerLib.isPause() || this.mediaPlayerLib.isPlaying()) {
                this.mediaPlayerLib.stop();
                this.mediaPlayerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_STOP);
            }
        }
    }

    /**
     * 由回放切成直播
     */
    public boolean turn2LivePlay() {
        // Returns true only when a switch to live was requested from playback.
        if (this.curLiveMode == PLAYBACK_MODE) {
            playbackLiveSwitch(seekBar.getMax(), -1);
            return true;
        } else {
            return false;
        }
    }

    public void updatePlaybackStatus(ILiveStateListener.PLAYBACK_STATUS status, boolean isSwitch) {
        // The bar is moved only when the mode actually changes; playback maps status.playtime to a
        // progress.
        switch (status) {
        case live:
            if (curLiveMode != LIVE_MODE) {
                seekBar.setProgress(seekBar.getMax());
            }
            curLiveMode = LIVE_MODE;
            break;
        case playback:
            if (curLiveMode != PLAYBACK_MODE) {
                int p = ((TimeSeekbar) seekBar).getProgressByDate(status.playtime);

                seekBar.setProgress(p);
            }
            curLiveMode = PLAYBACK_MODE;
            break;
        default:
            break;
        }
         updateVideoTitle("");
        hideOrShow2Kcontrol();
        // When switching is requested and the mode is live, a switch with Integer.MAX_VALUE and -1
        // is started.
        if (isSwitch) {
            if (curLiveMode == LIVE_MODE) {
                playbackLiveSwitch(Integer.MAX_VALUE, -1);
            }
        }
        updateRecordPlayMenu();
        setChangeBeforeAndAfter();
    }

    public void updateStausWhenLive(Device mdev) {
    	// The previous device's listener is removed first so it does not stay registered; a null
    	// device stops here and leaves the old playback switcher in place.
    	if(this.mdev != null)
    		AppLib.getInstance().liveMgr.unRegisteLiveListener(this.mdev.id);
        this.mdev = mdev;
        if(mdev == null)
        	return;
        // A new switcher is built for each device, using the global proxy setting for playback.
        this.playbackSwitcher = new PlaybackSwitcher(this.mediaPlayerLib ,this.mdev, GlobalConfig.isPlaybackUseProxy);
        AppLib.getInstance().liveMgr.registeLiveListener(this.mdev.id, liveListener); // 注册录像信息回调
    }

    @Override
    public void updateVideoTitle(String videoTitle) {
        super.updateVideoTitle(videoTitle);
        String title = "";
        // The car variant uses the short live and playback labels; the play/pause button is shown
        // only in playback.
        if (GlobalConfig.isCarVersion()) {
            title = VViewInflate.getString(curLiveMode == PLAYBACK_MODE ? R.string.playback : R.string.player_live);
        } else if (curLiveMode == PLAYBACK_MODE) title = VViewInflate.getString(R.string.play_live_video_play_backing);
        
        else {
            title = VViewInflate.getString(R.string.play_live_video_play_live);
        }
        // Combines the stored videoTitle with the mode label; the portrait frame gets the same
        // text.
        titleText.setText(this.videoTitle + " " + title);
        
    	//竖屏模式文件名
        if(playerFrameLayout!=null && playerFrameLayout.frameVerShow!=null){
        	playerFrameLayout.frameVerShow.updateVideoTitle(this.videoTitle + " " + title);
        }
        
        playPauseButton.setVisibility(curLiveMode == LiveMediaCtrller.PLAYBACK_MODE?View.VISIBLE:View.GONE);

    }
    
    
    /**
     * Active only when the player dial is enabled in config and the frame layout exists; it then
     * posts work to the handler and returns true, otherwise false. The parameter must be a
     * SearchPlayPoint.
     */
    private VCallBack playbackCall = new VCallBack() {
        @Override
        public Object callBack(Object param) {
            if(AppLib.getInstance().configMgr.config.isShwoPlayerDial && playerFrameLayout != null) {
            	handler.post(new Runnable(){

            		@Override
            		public void run() {
            			PlaybackSwitcher.SearchPlayPoint point = (PlaybackSwitcher.SearchPlayPoint)param;
            			int sportType = -1;
            			// Sport data is looked for only in files whose compress ratio, taken from
            			// the name, is 1; otherwise sportType stays -1.
            			if(PlaybackFileInfo.getCompressRaitoByName(FileUtils.getFileName(point.url)) == 1)
            				sportType = SportHandHelper.isHasPictureVideoData(mdev, point.url);
            			
						// The overlay time is the creation time parsed from the file name plus the
						// point's offset.
						long time = SportUtils.getVideoCreateTimeByName(SportUtils.getVideoNameNoExByPath(point.url))+ point.offset;
						if(sportHandlerMgr == null) {
							sportHandlerMgr = new SportHandlerMgr(playerFrameLayout.sportLayout, null, mediaPlayerLib);
						}
						sportHandlerMgr.clearData(time);
	        			// Type 7 starts analysis; the result callback hides the layout on failure
	        			// and returns true only outside preview with the navigation bar shown.
	        			if(sportType == 7) {
	        				playerFrameLayout.hasSportData = true;
	        				sportHandlerMgr.setNeedShowTotal(false);
	        				sportHandlerMgr.setSportType(1);
	        				sportHandlerMgr.setRefreshCount(10);
	        				sportHandlerMgr.AnalysisSrDataPreview(mdev, point.url, time,false,new VCallBack(){
	
	        					@Override
	        					public Object callBack(Object pragram) {
	        						Boolean result = (Boolean)pragram;
	        						if(!result)
	        							playerFrameLayout.sportLayout.setVisibility(View.GONE);
	        						playerFrameLayout.hasSportData = result;

	        						return !isPreviewMode() & isVirtualBarShown;
	        					}
	        					
	        				});
	        			}else {
	        				// For any other type, an existing sport handler is cleared and the
	        				// layout hidden; without a handler nothing changes.
	        				if(sportHandlerMgr != null) {
	        					sportHandlerMgr.setHasSprotData(false);
	        					playerFrameLayout.hasSportData = false;
	        					playerFrameLayout.sportLayout.setVisibility(View.GONE);
	        				}
	        			}
            		}
            		
            	});
            	return	true;
            }
            return false;
        }
    };
}
