/*
 * Provides the base on-screen control layer for a video player screen, tying the play/pause
 * button, seek bar, snapshot and back buttons, title, and battery/clock views to an
 * AbsMediaPlayerLib. Player events, seek feedback, OSD refresh ticks, hint timeouts and a
 * play-time heartbeat all run as messages on one WeakHandler. After its own switch, that handler
 * passes each message to the subclass hook handleExtraMessage. The OSD refresh loop (message 3)
 * repaints the play button and hides the OSD once more than 10 ticks pass without interaction. A
 * separate heartbeat turns the player's current time into sub-second play-time reports for
 * onPlayTimeChange. Brightness and volume gestures work on a 0–100 scale and show a short-lived
 * hint. initOsdView must run before the listeners and the message handling touch any view.
 */
package com.bririrex.app.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.contast.VerConstant;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.PlayerSpecialOprateInterface;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AbsPlayerActivity;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerMgr;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;

import org.videolan.libvlc.EventHandler;

public abstract class VMediaController extends MediaController implements
        View.OnClickListener {

    private final static String TAG = "VMediaController";
    /**
     * Message that only repaints the play/pause button from the player's current status.
     */
    private final static int PLAY_STATUS_CHANGED = 0;
    /**
     * Heartbeat message: each time it is handled it reschedules itself after REFRESH_TIME ms,
     * until stopHeartbeatTimer removes it.
     */
    private static final int CMD_UPDATE_PLAY_TIME = 0x1112;

    private View batteryTimeLayout;
    protected ImageView playPauseButton;
    private ImageView batteryChangeingImg;
    private ImageView batteryLevelImg;
    private TextView   batteryLevelText;
    private TextView   TimeText;
    protected ImageView recordButton;
    protected SeekBar seekBar;
    protected ImageView snapshotButton;
    protected TextView  progressText;
    protected BottomDialog bottomDialog;
    protected PlayerFrameLayout playerFrameLayout;
    public ImageView fullAdaterImg;

    /**
     * When true, onPerformClick ignores play_pause requests.
     */
    public boolean isAddSportOverlay;
	public SportHandlerMgr sportHandlerMgr;
	private TextView optInfo;
    protected TextView titleText;
    private View backButton;

    /**
     * 0 when popup windows are allowed and 1 when they are not, as set by setAllowShowPopupWindow.
     */
    protected int popupWindowPolicy;

    /**
     * Counts OSD refresh ticks since the last user interaction. Clicks, seek-bar touches and
     * showPre reset it to 0. The refresh tick hides the OSD once it exceeds 10, which is about 11
     * ticks of refreshDelay (500 ms) after the last reset.
     */
    protected int hideCounter = 0;

    /**
     * CMD_CLEAR_CONTROLHINT_DELAY posts CMD_CLEAR_CONTROLHINT 3000 ms later, so each hint stays
     * visible for about three seconds.
     */
    private static final int CMD_CLEAR_CONTROLHINT = 0x04;
    private static final int CMD_CLEAR_CONTROLHINT_DELAY = 0x05;

    private static final int MAX_LIGHT = 100;
    /**
     * Brightness and volume are both -1 until the first adjustment. setLightness and setVolume add
     * their argument to these values and clamp the result to 0–100.
     */
    private int lightness = -1;
    private static final int MAX_VOLUME = 100;
    private int mVolume = -1;

    protected View timeCropLayout;
    protected TimeCropSeekBar timeCropSeekBar;
    private int startVolume;
    private int startLightness;

    protected VCallBack switchDevCallback;

    /**
     * True while the user drags the seek bar. scheduleOsdRefresh does nothing while it is set, and
     * onStopTrackingTouch restarts the refresh by sending message 3 directly.
     */
    protected boolean isTrackingTouch = false;
    protected String videoTitle = "";

    //记录当前是否为暂停状态
    public boolean isPauseManually = false;

    /**
     * Last seek target taken from the seek bar when the user releases it.
     */
    private long playPostion = 0;
    public String videoPath;
    public int playType = -1;   //当播放暂停播放结束后要采取的播放方式

    //刷新OSD的频率
    protected int refreshDelay = 500;
    /**
     * Heartbeat play time in whole seconds. It is multiplied by 1000 when reported and advances by
     * one after refreshCount reported sub-ticks. Integer.MAX_VALUE marks a stopped heartbeat.
     */
    private long playTime = 0;
    /**
     * Start time in seconds. Every progress report adds its elapsed sub-ticks to this base.
     */
    private long playBackTime;
    /**
     * Subtracted from playerLib.getCurTime() to get the time elapsed since the heartbeat started.
     */
    private long offestPlayTime;
    /**
     * Sub-ticks reported since playTime last advanced by a second.
     */
    private int refreshBackCount;
    public boolean isShowTimeCropBar = false;       //是否显示了扩展图层
    /**
     * Index of the last sub-tick reported. 0 means no report yet since the heartbeat started.
     */
    private int curProssIndex = 0;
    /**
     * Number of sub-ticks per second, taken from the device's GPS or G-sensor refresh time (at
     * least 1).
     */
    private int refreshCount = 1;
    /**
     * Heartbeat polling interval in ms: 300 when refreshCount is 1, otherwise 30.
     */
    private int REFRESH_TIME = 30;
    /**
     * Width-to-height ratio of the video, captured on EVENT_PLAYING. setFullScreenAdapter falls
     * back to 16/9 when it is not positive.
     */
    private float videoScale;

    /**
     * Single message loop for the controller. It receives player events (once registered through
     * registPalyerEventHandler) as well as its own seek, refresh, heartbeat and hint messages,
     * then forwards every message to handleExtraMessage.
     */
    @SuppressLint("HandlerLeak")
    protected WeakHandler<VMediaController> handler = new WeakHandler<VMediaController>(this){
        @Override
        public void handleMessage(Message msg) {
            if (VMediaController.this.handler == null) return;

            switch (msg.what) {
                case CMD_UPDATE_PLAY_TIME:
                    updatePlayTime();
                    handler.sendEmptyMessageDelayed(CMD_UPDATE_PLAY_TIME, REFRESH_TIME);
                    break;
                // arg1 carries the seek-bar progress, which setProgressTime treats as
                // milliseconds. arg2 is not set by either sender, so it is 0.
                case 2://seek - onProgressChanged:fromUser,isShowing
                    if (progressText != null) setProgressTime(progressText, msg.arg1,msg.arg2);
                    break;
                case 3://刷新OSD
                    // Drops any queued refresh first, so only one refresh loop runs even when
                    // message 3 is sent from several places.
                    handler.removeMessages(3);
                    hideCounter ++;
                    if (isShowing()) {
                        updatePlayButton(playerLib.getStatus());
                        // Auto-hide fires only when the subclass allows hiding, the counter has
                        // passed 10, and no frame menu or bottom dialog is open.
                        if (isSupportHide() && hideCounter > 10 && !isMenuShowing()) {
                            VLog.v(TAG, "mRefreshCount hide OSD.");
                            hideCounter = 0;
                            hide(true);
                        }

                        //更新进度
                        if (playerLib.getStatus() != AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
                            //更新定时器
                            handler.sendEmptyMessageDelayed(3, refreshDelay);
                        } else{
                            scheduleOsdRefresh(true);
                        }
                    }
                    break;
                case PLAY_STATUS_CHANGED:
                    updatePlayButton(playerLib.getStatus());
                    break;
                // Delegates to the onPlaybackReset hook, which is empty here.
                case AbsMediaPlayerLib.EVENT_POSITION_CHANGED:
                    onPlaybackReset();
                    break;
                case AbsMediaPlayerLib.EVENT_ERROR://播放出错
                    playerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_ERR);
                    playPauseButton.setImageResource(getPlayIconRes());
                    playPauseButton.setEnabled(true);
                    break;
                // Buffering has finished. This marks the player as playing, shows the pause icon,
                // restarts the OSD refresh, and in full-screen mode applies the saved fill or
                // letterbox choice.
                case AbsMediaPlayerLib.EVENT_PLAYING:
                    //播放缓冲完毕
                    playerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING);
                    playPauseButton.setImageResource(getPauseIconRes());
                    scheduleOsdRefresh(true);
                    playPauseButton.setEnabled(true);
                    // The time-crop layout is shown while its seek bar stays invisible.
                    if (isShowTimeCropBar && timeCropSeekBar != null && timeCropLayout != null) {
                        timeCropSeekBar.setVisibility(View.INVISIBLE);
                        timeCropLayout.setVisibility(View.VISIBLE);
                    }
                    if (PhoneMgr.IS_FULL_SCREEN && fullAdaterImg != null){
                        videoScale = (float) playerLib.getVideoWidth()/playerLib.getVideoHeight();
                        fullAdaterImg.setVisibility(View.VISIBLE);

                        // The same persisted flag that the full_srceen_adater_img click toggles.
                        // true selects the fill layout, false the letterboxed one.
                        boolean flag = (boolean) VParams.getParam("app_is_flow_control_first_tagboolean", false);

                        fullAdaterImg.setImageResource(flag ? R.drawable.full_screen_close : R.drawable.full_screen_open);

                        setFullScreenAdapter(flag);
                    }
                    break;
                case AbsMediaPlayerLib.EVENT_PAUSED://暂停
                    playerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE);
                    playPauseButton.setImageResource(getPlayIconRes());
                    playPauseButton.setEnabled(true);
                    break;
                case AbsMediaPlayerLib.EVENT_STOPPED://停止
                    playerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_STOP);
                    playPauseButton.setImageResource(getPlayIconRes());
                    playPauseButton.setEnabled(true);
                    break;
                // Players implementing PlayerSpecialOprateInterface handle the end of a file
                // themselves. Any other player is marked ended, stopped and reported through
                // playEnd. That cast requires the activity to be an AbsPlayerActivity.
                case AbsMediaPlayerLib.EVENT_END_REACHED:
                    //播放完结
                    if (playerLib instanceof PlayerSpecialOprateInterface){
                        ((PlayerSpecialOprateInterface) playerLib).singleFilePlayEnd();
                    }
                    else {
                        playerLib.setStatus(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END);
                        playPauseButton.setImageResource(getPlayIconRes());
                        VLog.v(TAG, "play ended ,stop it again.");
                        playerLib.stop();
                        playPauseButton.setEnabled(true);
                        ((AbsPlayerActivity)activity).playEnd(0, null);
                    }

                    break;
				case CMD_CLEAR_CONTROLHINT_DELAY:
					handler.sendEmptyMessageDelayed(CMD_CLEAR_CONTROLHINT, 3*1000);
					break;
				case CMD_CLEAR_CONTROLHINT:
					if (optInfo != null)optInfo.setVisibility(View.INVISIBLE);
					// The car layout also has a wrapper view around the hint, which must be hidden
					// as well.
					if (GlobalConfig.isCarVersion()){
						mOsdRoot.findViewById(R.id.control_hint_ly).setVisibility(View.INVISIBLE);
					}
					break;
                default:
                    break;
            }
            // Called for every message, including those already handled by the switch above.
            handleExtraMessage(msg);
        }
    };

    /**
     * Installs the seek-bar listener. seekBar must already be looked up, which initOsdView does
     * just before this call.
     */
    private void initListener() {
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags made by the user while the OSD is visible update the time text and
                // keep the OSD from auto-hiding.
                if (fromUser && isShowing()) {
                    //隐藏菜单
                    hideCounter = 0;

                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);

                    if (sportHandlerMgr != null) sportHandlerMgr.setStopPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTrackingTouch = true;
                hideCounter = 0;
                // Clears queued time-text updates so the position at touch-down is shown next.
                handler.removeMessages(2);
                Message tempMsg = handler.obtainMessage();
                tempMsg.what = 2;
                tempMsg.arg1 = VMediaController.this.seekBar.getProgress();
                handler.sendMessage(tempMsg);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the OSD refreshes at once, then the player seeks to the released
                // position. The seek-bar progress is passed to seekTo unchanged.
                int progress = seekBar.getProgress();
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
                playerLib.seekTo(progress);
                playPostion = progress;
                isTrackingTouch = false;

                if (sportHandlerMgr != null) sportHandlerMgr.reSetPlayProgress();
            }
        });
    }

    public VMediaController(AbsActionbarActivity activity, AbsMediaPlayerLib playerLib,
                            View showHideView) {
        super(activity, playerLib, showHideView);
        int avDataPort = NetworkContast.avDataPort;
    }

    /**
     * Resets the sub-tick counters and derives the heartbeat rate from the connected device. For
     * example, a GPS time of 5 and a G-sensor time of 10 give refreshCount 10, so there are 10
     * sub-ticks of 100 ms and polling runs every 30 ms. When both times are 0, refreshCount
     * becomes 1 and polling runs every 300 ms. This requires a connected device.
     */
    private void startHeartbeatTimer(long playTime, long offestPlayTime) {
        curProssIndex =0;
        this.playTime = playTime;
        this.playBackTime = playTime;
        this.offestPlayTime = offestPlayTime;
        refreshBackCount = 0;
        VLog.v(TAG, "startHeartbeatTimer " + this.playTime + " " + TimeUtils.formatFull(this.playTime * 1000, false));
        Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        int refreshTime = Math.max(dev.getCurOprDev().gpsRefreshTime, dev.getCurOprDev().gsensorRefreshTime);
        refreshTime = refreshTime == 0 ? 1 : refreshTime;

        // For devices whose sport type is 1, the counters are reset but no update loop is started
        // and no start report is sent.
        if (VerConstant.supportSportType(dev.model) ==1){
            VLog.v(TAG, "startHeartbeatTimer is sr data,ruturn");
            return;
        }

        refreshCount = refreshTime;
        REFRESH_TIME = refreshTime == 1 ? 300 : 30;
        VLog.v(TAG, "refreshCount:" + refreshCount);
        // Type 0 reports the start time in milliseconds.
        onPlayTimeChange(0, this.playTime * 1000);
        if (this.handler != null) this.handler.sendEmptyMessageDelayed(CMD_UPDATE_PLAY_TIME, REFRESH_TIME);
    }

    /**
     * Stops the polling loop, marks playTime as stopped with Integer.MAX_VALUE, and reports type
     * 2. Because playTime is a long, MAX_VALUE * 1000 does not overflow.
     */
    private void stopHeartbeatTimer() {
        if (handler != null) handler.removeMessages(CMD_UPDATE_PLAY_TIME);
        this.playTime = Integer.MAX_VALUE;
        onPlayTimeChange(2, this.playTime * 1000);
    }

    /**
     * Converts player time into sub-tick steps. With refreshCount 10, entryTime is 100 ms, so an
     * elapsed 350 gives index 3, which reports playBackTime*1000 + 300. Steps that go backward or
     * stay equal are ignored. Once a first step exists, a jump of more than 5 steps is dropped.
     */
    private void updatePlayTime() {
        //播放器已经被外部释放时
        if (playerLib ==null)return;

        //计算相对实际时间
        long offestTime = playerLib.getCurTime() - offestPlayTime;
        long entryTime = 1000/refreshCount;
        long addTime = offestTime / entryTime;
        int tempIndex = (int) addTime;

        //跳动过大时忽略本次刷新
        if (curProssIndex != 0) {
            if (tempIndex -curProssIndex > 5) return;
        }
        if (tempIndex > curProssIndex){
            VLog.v(TAG, "onPlayTimeChange:" + tempIndex + " " + curProssIndex + " " + offestPlayTime + " " + offestTime);
            curProssIndex = tempIndex;
            // The counter grows by one per report, not per step skipped, so playTime gains one
            // second after refreshCount reports.
            refreshBackCount++;
            onPlayTimeChange(1, playBackTime * 1000 + addTime * entryTime);
            if (refreshBackCount == refreshCount) {
                playTime = playTime + 1;
                refreshBackCount=0;
            }
        }
    }

    /**
     * Views are looked up in mOsdRoot rather than in rootView. The subclass hook runs last so it
     * can use every base view.
     */
    @Override
    protected void initOsdView(View rootView) {
		optInfo = (TextView) mOsdRoot.findViewById(R.id.control_hint);
        titleText = (TextView) mOsdRoot.findViewById(R.id.player_video_title);
        String filePath = activity.getIntent().getDataString();
        if(!StringUtils.isEmpty(filePath)){
            updateVideoTitle(filePath);
        }
        backButton = mOsdRoot.findViewById(R.id.title_back);
        backButton.setOnClickListener(this);
        snapshotButton = (ImageView) mOsdRoot.findViewById(R.id.menu_snapshot);
        snapshotButton.setOnClickListener(this);
        seekBar = (SeekBar) mOsdRoot.findViewById(R.id.timeseek_bar);
        playPauseButton = (ImageView) mOsdRoot.findViewById(R.id.pause);
        playPauseButton.setOnClickListener(this);
        recordButton = (ImageView) mOsdRoot.findViewById(R.id.player_menu_rec);
        recordButton.setOnClickListener(this);
        // The record button starts with a Boolean tag of false.
        recordButton.setTag(false);

        batteryTimeLayout = mOsdRoot.findViewById(R.id.time_battery_layout);
        batteryChangeingImg  = (ImageView) mOsdRoot.findViewById(R.id.battery_charging_image);
        batteryLevelImg = (ImageView) mOsdRoot.findViewById(R.id.battery_level_image);
        batteryLevelText = (TextView) mOsdRoot.findViewById(R.id.battery_level_text);
        TimeText = (TextView) mOsdRoot.findViewById(R.id.time_text);

        initListener();
        initControllerViewExt();
    }

    //调整音量
    public void adjustVolume(int iTouched){
        setVolume(iTouched + startVolume);
    }

    /**
     * Called at the end of initOsdView to set up subclass-specific views.
     */
    protected abstract void initControllerViewExt();
    /**
     * Receives every handler message after the base handling.
     */
    protected abstract void handleExtraMessage(Message msg);

    /**
     * Subclasses may override the play and pause icons. Every icon update in this class goes
     * through these two methods.
     */
    protected int getPlayIconRes() {
        return R.drawable.player_sel_play;
    }

    protected int getPauseIconRes() {
        return R.drawable.player_sel_pause;
    }

    /**
     * Releases the superclass first, then the handler, then stops the heartbeat, which also sends
     * the type 2 report.
     */
    @Override
    public void destroy(){
        super.destroy();
        handler.destroy();

        stopHeartbeatTimer();
    }

    /**
     * If exitOsd returns true, the activity finishes at once with result 102. Otherwise the
     * callback finishes it when the exit succeeds.
     */
    public void exitPlayer(){
        boolean result = exitOsd(true, new VCallBack(){
            @Override
            public Object callBack(Object callbackParam) {
                boolean exitSuccess = (Boolean)callbackParam;
                if (exitSuccess){
                    hide(true);
                    activity.setResult(102);
                    activity.finish();
                }
                return null;
            }
        });

        if (result){
            activity.setResult(102);
            activity.finish();
        }
    }

    /**
     * Maps the music stream volume onto 0–100. For example, max 15 and current 6 give 40. A max of
     * 0 gives 0.
     */
    public int getCurVolume(){
        AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        int volume = maxVolume != 0 ? currentVolume * MAX_VOLUME / maxVolume : 0;

        return volume;
    }

    /**
     * Maps system brightness from 0–255 onto 0–100, defaulting to 255 when unset. For example, 128
     * gives 128*100/255 = 50.
     */
    public int getLightness(){
        int value = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);// 获得当前屏幕亮度的值 0--255
        return value * MAX_LIGHT / 255;
    }

    /**
     * In preview mode this returns the same value that marks a stopped heartbeat. isPreviewMode
     * returns true in this class.
     */
    public long getPlayTime(){
        if (this.isPreviewMode()){
            return Integer.MAX_VALUE;
        }
        return playTime;
    }


    /**
     * Cancels the pending refresh so the refresh loop stops while the OSD is hidden.
     */
    @Override
    public void hide(boolean needCallback){
        if (handler != null) {
            handler.removeMessages(3);
        }

        super.hide(needCallback);
    }

    public boolean isPortrait(){
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reports an open menu only while the time-crop bar is shown. It clamps hideCounter to 11 so
     * the counter stops growing, and the OSD hides on the first tick after the menu closes.
     */
    protected boolean isMenuShowing(){
        if (!isShowTimeCropBar) return false;

        //查看帧图层popupwindow是否显示
        if (playerFrameLayout != null && playerFrameLayout.frameSurface !=null){
            if (playerFrameLayout.frameSurface.isShowingMenuPop()){
                if (hideCounter > 10) hideCounter = 11;
                return true;
            }
        }

        //查看 BottomDialog 是否显示
        if (bottomDialog != null){
            if (bottomDialog.isShowing()){
                if (hideCounter > 10) hideCounter = 11;
                return true;
            }
        }
        return false;
    }


    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onGpsStatusChange(GpsStateInfo info, boolean isChanged) {
    }

    /**
     * Heartbeat report hook: type 0 is start, 1 is progress and 2 is stop. time is in
     * milliseconds.
     */
    public void onPlayTimeChange(int type, long time) {
    }

    /**
     * Queues message 3 without removing earlier ones. The handler for message 3 drops duplicates.
     * This does nothing during a seek drag or when the flag is false.
     */
    protected void scheduleOsdRefresh(boolean bOsdRefresh) {
        if (this.isTrackingTouch) return;

        if (bOsdRefresh) {
            //按refreshDelay间隔刷新进度表
            handler.sendEmptyMessageDelayed(3, refreshDelay);
        }
    }

    /**
     * Full mode removes all margins, uses the whole screen width and enables gestures. Otherwise
     * the video is letterboxed. For example, a 2160x1080 screen with a 120 px navigation bar and a
     * 16/9 ratio gives a width of 1920 and margins of (2160-120-1920)/2 = 60. The height is always
     * the screen height. fullAdaterImg and frameSurface must not be null.
     */
    protected void setFullScreenAdapter(boolean isFull){
        if (playerFrameLayout == null) {
            VLog.i(TAG,"setFullScreenAdater playerFrameLayout==null");
            return;
        }
        int navigationBarHeight = DisplayUtils.getVirtualBarHeight(activity, true);
        DisplayMetrics metric = DisplayUtils.getDisplaySize(activity);
        videoScale = videoScale > 0 ? videoScale : 16f/9f;

        VLog.v(TAG,"setFullScreenAdater isfull:" + isFull + " " + videoScale + " " +  playerLib.getVideoWidth() + " " + playerLib.getVideoHeight());
        if (isFull) {
            fullAdaterImg.setImageResource(R.drawable.full_screen_close);
            playerFrameLayout.frameSurface.gestureEnable = true;
            playerLib.setMargin(0, 0, 0, 0);
            playerLib.setSurfaceParentWidth(metric.widthPixels);
        } else {
            fullAdaterImg.setImageResource(R.drawable.full_screen_open);
            playerFrameLayout.frameSurface.gestureEnable = false;

            float leftMargin = (metric.widthPixels - navigationBarHeight  - metric.heightPixels*videoScale)/2;
            playerLib.setMargin((int) leftMargin, 0, (int) leftMargin, 0);
            playerLib.setSurfaceParentWidth((int) (metric.heightPixels*videoScale));
        }
        playerLib.setSurfaceParentHeight(metric.heightPixels);
        playerLib.updateZoomMode();
    }

    /**
     * Shows the hint and queues its removal about three seconds later. optInfo must already be
     * looked up.
     */
    protected void showHint(String hint){
		optInfo.setText(hint);
        optInfo.setVisibility(View.VISIBLE);

        handler.sendEmptyMessage(CMD_CLEAR_CONTROLHINT_DELAY);
    }

    @Override
    public void onClick(View v) {
        // Any click counts as interaction and delays auto-hide.
        hideCounter = 0;
        switch (v.getId()) {
            case R.id.menu_snapshot:
                snapshot();
                break;
            case R.id.full_srceen_adater_img:
                // Flips the persisted fill flag and applies the new mode right away.
                boolean isflag = (boolean) VParams.getParam("app_is_flow_control_first_tagboolean", false);
                VParams.putParam("app_is_flow_control_first_tagboolean",!isflag);

                setFullScreenAdapter(!isflag);
                break;
            case R.id.pause:
                playPause();
                break;
            case R.id.title_back:
                // Locks the screen to portrait, then restores automatic rotation after three
                // seconds.
                setLandspaceOrVertical(false);
                resetAutoGrivate();
                break;
            default:
                break;

        }
    }

    public void onOprDevSwitch(){
        VLog.v(TAG,"switchDev");
    }

    public void snapshot(){

    }

    /**
     * Lets other code trigger controls. play_pause is ignored while a sport overlay is added. The
     * snapshot button is clicked through performClick so that onClick runs.
     */
    public void onPerformClick(View v,VCallBack callback){
        switch (v.getId()) {
            case R.id.play_pause:
                if (!isAddSportOverlay){
                    playPause();
                }
                break;
            case R.id.menu_snapshot:
                snapshotButton.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Car-layout variant of showHint, which also shows the unit label and its wrapper view.
     */
    protected void showControlHint(String hint,String unit){
        optInfo.setText(hint);
        optInfo.setVisibility(View.VISIBLE);
        mOsdRoot.findViewById(R.id.control_hint_ly).setVisibility(View.VISIBLE);
        ((TextView) mOsdRoot.findViewById(R.id.control_hint_unit)).setText(unit);
        handler.sendEmptyMessage(CMD_CLEAR_CONTROLHINT_DELAY);
    }

    /*
     *暂停
     */
    public void playPause(){
        // isPlayerReady returns true here. A subclass that overrides it to return false makes this
        // show the buffering toast and do nothing else.
        if(!isPlayerReady()){
            VToast.makeShort(R.string.play_buffering);
            return;
        }
        // The button stays disabled until a player event or updatePlayButton enables it again. In
        // states other than playing, paused or ended, nothing else happens.
        playPauseButton.setEnabled(false);
        if(playerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING){
            playerLib.pause();
            isPauseManually = true;
        }
        else if (playerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE){
            playerLib.play();
            isPauseManually = false;
        }
        else if(playerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END){
            // After the end of playback, the last path is replayed with the last play type, unless
            // that type is 0.
            if(playType != 0)
                setMediaPath(videoPath, playType);
        }
    }

    /*
     * 更新时间标记
     */
    protected void setProgressTime(TextView proogressTimeView, long time, int duration){
        long timeMinutes = Math.abs(time) / 1000;

        int s = (int) (timeMinutes % 60);
        timeMinutes /= 60;
        int m = (int) (timeMinutes % 60);
        timeMinutes /= 60;
        int h = (int) (timeMinutes);

        if (h < 10)
            proogressTimeView.setText(String.format("%02d:%02d", m, s));
        else
            proogressTimeView.setText(String.format("%02d:%02d", m, s));
    }

    protected void onPlaybackReset(){

    }

    protected boolean isPlayerReady(){
        return true;
    }

    /**
     * Prepared and playing show the pause icon. Idle, paused, ended and error show the play icon.
     * Any other status leaves the button unchanged.
     */
    protected void updatePlayButton(AbsMediaPlayerLib.PLAYER_STATUS status){
        if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_IDLE){
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayIconRes());
        }
        else if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PREPARED){
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPauseIconRes());
        }
        else if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING){
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPauseIconRes());
        }
        else if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PAUSE){
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayIconRes());
        }
        else if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_END){
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayIconRes());
        }
        else if (status == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_ERR){
            playPauseButton.setEnabled(true);
            playPauseButton.setImageResource(getPlayIconRes());
        }
    }

    public void createShareCameraDlg(){

    }


    /**
     * Adds this controller's handler to the VLC event handler so player events arrive as messages.
     * The parameter shadows the field.
     */
    public void registPalyerEventHandler(EventHandler handler){
        handler.addHandler(this.handler);
    }

    public void removePalyerEventHandler(EventHandler handler){
        handler.removeHandler(this.handler);
    }

    /**
     * Posts to the app-wide UI handler. The orientation is read when the task runs, not when it is
     * posted.
     */
    public void resetAutoGrivate(){
        //3秒后恢复视频页面默认屏幕方向
        VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null){
                    activity.enableAutoGrivate(true, !isPortrait());
                }
            }
        }, 3000);
    }


    @Override
    public void hidePre(boolean isUnlockEvent) {
    }

    @Override
    public void showPre() {
        // Showing the OSD resets auto-hide. The refresh loop restarts only while playing.
        hideCounter = 0;
        if (playerLib.getStatus() == AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_PLAYING) {
            //更新定时器
            scheduleOsdRefresh(true);
        }
        //更新时间电池信息
        updatePatteryTime();
    }

    /**
     * Picks the battery icon by percent: above 95 is level 5, above 70 is 4, above 50 is 3, above
     * 25 is 2, above 5 is 1, and otherwise 0. While charging, 5 or less and 25 or less switch to
     * the charging icons, so 20% while charging shows battery_charging_1.
     */
    public void updatePatteryTime(){
        PhoneMgr phoneMgr = AppLib.getInstance().phoneMgr;
        int batteryCount = phoneMgr.statusMgr.getPatteryInfo().getPercent();
        int batteryImgRid = batteryCount > 95 ? R.drawable.battery_level_5 : batteryCount > 70 ? R.drawable.battery_level_4:
                batteryCount > 50 ? R.drawable.battery_level_3 : batteryCount > 25 ? R.drawable.battery_level_2 :
                        batteryCount > 5 ? R.drawable.battery_level_1 : R.drawable.battery_level_0;
        if (phoneMgr.statusMgr.getPatteryInfo().isCharging()) {
            batteryChangeingImg.setVisibility(View.VISIBLE);
            if (batteryCount <= 5) {
                batteryImgRid = R.drawable.battery_charging_0;
            } else if (batteryCount <= 25) {
                batteryImgRid = R.drawable.battery_charging_1;
            }
        } else {
            batteryChangeingImg.setVisibility(View.GONE);
        }
        batteryLevelImg.setImageResource(batteryImgRid);
        batteryLevelText.setText(batteryCount+"%");
        TimeText.setText(TimeUtils.formatTimeShort(System.currentTimeMillis(),true));
    }

    /**
     * Shows only the text after the last '/', so "/videos/clip.mp4" becomes "clip.mp4". null shows
     * an empty title.
     */
    public void updateVideoTitle(String title){
        if (title == null) {
            videoTitle = "";
        } else {
            int lastIndex = title.lastIndexOf('/');
            if (lastIndex != -1) {
                videoTitle = title.substring(lastIndex + 1);
            } else {
                videoTitle = title;
            }
        }
        titleText.setText(videoTitle);
    }

    public void setBtnSwitchDevCallback(VCallBack callback){
        this.switchDevCallback = callback;
    }

    public void setAllowShowPopupWindow(boolean allowShowPopupWindow) {
        if (allowShowPopupWindow)this.popupWindowPolicy = 0;
        else popupWindowPolicy =1;
    }

    public void setDisplayPatteryTime(boolean isDisplay) {
        if (isDisplay) {
            batteryTimeLayout.setVisibility(View.VISIBLE);
        } else {
            batteryTimeLayout.setVisibility(View.GONE);
        }
    }

    public void setPlayerFrameLayout(PlayerFrameLayout playerFrameLayout) {
        this.playerFrameLayout = playerFrameLayout;
    }

    /**
     * Fixes the orientation and turns off automatic rotation.
     */
    public void setLandspaceOrVertical(boolean isLandscape){
        activity.enableAutoGrivate(false, isLandscape);
    }

    /**
     * Adds light to the current brightness and clamps the result to 0–100. An unchanged value only
     * shows the hint. The window brightness is written only for values in (0, 1], so 0 keeps the
     * previous window brightness. For example, 40 plus 70 becomes 100, which sets 1.0.
     */
    public void setLightness(int light) {
        int lightnessAfter = lightness + light;
        lightnessAfter = lightnessAfter > 100 ? 100 : lightnessAfter;
        lightnessAfter =  lightnessAfter < 0 ? 0 : lightnessAfter;

        if (lightnessAfter == lightness) {
            if (GlobalConfig.isCarVersion()){
				showControlHint(""+lightnessAfter, activity.getString(R.string.player_brightness_car));
			}else showHint(activity.getString(R.string.player_brightness) + lightnessAfter);
			return;
		}
		lightness = lightnessAfter;
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        float lightF = lightnessAfter / (float) 100;
        if (lightF > 0.0 && lightF <= 1.0){
        	attributes.screenBrightness = lightF;
		}
		activity.getWindow().setAttributes(attributes);

        if (GlobalConfig.isCarVersion()){
			showControlHint(""+lightnessAfter, activity.getString(R.string.player_brightness_car));
		}else showHint(activity.getString(R.string.player_brightness) + lightnessAfter);
    }

    /**
     * videoPath is stored before the attempt, but playType changes only on success. After an
     * UnsupportPlayerException the player is re-initialised and tried once more. A second failure
     * is only logged.
     */
    public void setMediaPath(String path, int type) {
    	if (playerLib == null) return;
    	
        videoPath = path;
        try {
            playerLib.setMediaPath(path, type);
            playType = type;
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
            try {
                playerLib.init();
                playerLib.setMediaPath(path, type);
                playType = type;
            } catch (UnsupportPlayerException e1) {
                VLog.e(TAG, e1);
            }
        }
    }

    /**
     * Same retry rule as the two-argument form, with the playback mode passed through.
     */
    public void setMediaPath(String path, int type,int playbackMode) {
        if (playerLib == null) return;
        videoPath = path;
        try {
            playerLib.setMediaPath(path, type,playbackMode);
            playType = type;
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
            try {
                playerLib.init();
                playerLib.setMediaPath(path, type,playbackMode);
                playType = type;
            } catch (UnsupportPlayerException e1) {
                VLog.e(TAG, e1);
            }
        }
    }

    public void setAvDataPort(int port){

    }

    /**
     * A play time of Integer.MAX_VALUE or more stops the heartbeat. Any other value restarts it
     * from this time and offset.
     */
    public void setPlaytime(long playTime,long offestTime) {
        this.playTime = playTime;
        this.playBackTime = playTime;

        if (playTime >= Integer.MAX_VALUE){
            stopHeartbeatTimer();
        }else startHeartbeatTimer(playTime,offestTime);
    }

    /**
     * Clamps the new volume to 0–100 and scales it to the stream range. For example, 50 plus 10
     * becomes 60, and with a max of 15 that sets 60*15/100 = 9. Flags of 0 mean no system volume
     * UI is shown.
     */
    public void setVolume(int inc) {
        int volumeAfter = mVolume + inc;
        volumeAfter = volumeAfter > 100 ? 100 : volumeAfter;
        volumeAfter =  volumeAfter < 0 ? 0 : volumeAfter;

        if (volumeAfter == mVolume) {
            if (GlobalConfig.isCarVersion()){
				showControlHint(""+volumeAfter, activity.getString(R.string.volume_hint_car));
			}else showHint(activity.getString(R.string.volume_hint) + volumeAfter);
			return;
		}

        mVolume = volumeAfter;
        AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        //设置系统音量
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume * max/100,
                0);

        if (GlobalConfig.isCarVersion()){
            showControlHint(""+volumeAfter, activity.getString(R.string.volume_hint_car));
        }else showHint(activity.getString(R.string.volume_hint) + volumeAfter);
    }

    //行车记录仪停止回放状态
    public void stopDeviceVodSate(){}
    /**
     * Returns true here. getPlayTime relies on this, so subclasses override it.
     */
    public boolean isPreviewMode(){return true;};
    public int getPlayback(){
        return 2;
    }
    /**
     * Empty hooks for subclasses to update the record menu.
     */
    public void updateRecordMenuStatus(boolean isRecording) {

    }
    public void updateRecordPlayMenu() {}

}
