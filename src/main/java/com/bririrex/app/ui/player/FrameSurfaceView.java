package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.UnsupportPlayerException;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MSimpleListAdapter;
import com.bririrex.app.ui.widget.VNetworkImageView;

/**
 * The video frame of the player page: the player's surface, the cover shown before the first
 * frame, the small picture of the paired camera, a line of device status (SD card, battery,
 * speed, time, share time) and the full-screen menus (display mode, picture quality, more).
 */
public class FrameSurfaceView extends FrameLayout implements GestureDetector.OnGestureListener {

    private static final String TAG = "FrameSurfaceView";
    /** Volume and lightness follow vertical swipes while this is on. */
    public boolean gestureEnable;
    public VNetworkImageView videoCover;
    private final SurfaceView contentView;
    private final SurfaceView childSurface;
    /** The small picture's size from its layout, which its player keeps. */
    private final int childWidth, childHeight;
    private final TextView statusText, infoText, vodTimeText;
    private final GestureDetector detector;
    private OnClickListener singleClickListener;
    private VMediaController mediaCtrl;
    private AbsMediaPlayerLib childPlayer;
    private Device device, childDev;
    private PopupWindow menuPop;

    public FrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        VViewInflate.inflate(context, R.layout.frame_surface_view_lay, this);
        contentView = (SurfaceView) findViewById(R.id.content_surface);
        childSurface = (SurfaceView) findViewById(R.id.child_surface);
        childWidth = childSurface.getLayoutParams().width;
        childHeight = childSurface.getLayoutParams().height;
        videoCover = (VNetworkImageView) findViewById(R.id.video_cover);
        statusText = (TextView) findViewById(R.id.frame_status_text);
        infoText = (TextView) findViewById(R.id.frame_info_text);
        vodTimeText = (TextView) findViewById(R.id.frame_vod_time_text);
        detector = new GestureDetector(context, this);
    }

    public SurfaceView getContentView() {
        return contentView;
    }

    public void setOnSingleClickListener(OnClickListener listener) {
        this.singleClickListener = listener;
    }

    public void setMediaCtrl(VMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setMediaPlayerLib(AbsMediaPlayerLib lib) {
        if (lib != null) lib.updateSurfaceView(contentView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (clickedChildMedia(e)) return true;
        if (singleClickListener != null) singleClickListener.onClick(this);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Same split as the OSD layer: left part lightness, right part volume.
        if (!gestureEnable || mediaCtrl == null || e1 == null || !TouchUtils.isVertical(e1, e2, 30)) return false;
        if (TouchUtils.isTouchOnViewLeft(this, e1)) mediaCtrl.setLightness((int) (distanceY / 4));
        else mediaCtrl.setVolume((int) (distanceY / 4));
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * A tap on the small picture switches the operated camera of the pair. Returns whether the
     * tap was on it.
     */
    public boolean clickedChildMedia(MotionEvent e) {
        if (childDev == null || childSurface.getVisibility() != VISIBLE || !TouchUtils.isTouchOnView(childSurface, e)) {
            return false;
        }
        Device main = AppLib.getInstance().devMgr.getCurConnectDev();
        if (main != null) main.getCurOprDev().associatDevSwitchDev();
        return true;
    }

    /**
     * Plays the live picture of dev in the small picture; null stops it.
     */
    public void updateChildMediaPlayer(Device dev) {
        if (childPlayer != null) {
            childPlayer.stop();
            childPlayer.destory();
            childPlayer = null;
        }
        childDev = dev;
        childSurface.setVisibility(dev != null && isLandscape() ? VISIBLE : GONE);
        if (dev == null) return;
        childPlayer = MediaPlayerFactory.getMediaPlayerLib(childSurface, getContext(), MediaPlayerFactory.TYPE_LIVE_TCP, true);
        // Sized within its own box, not the whole frame (its parent).
        childPlayer.setSurfaceParentWidth(childWidth);
        childPlayer.setSurfaceParentHeight(childHeight);
        childPlayer.init();
        childPlayer.setAvDataPort(dev.avDataPort);
        try {
            childPlayer.setMediaPath(dev.getLiveUrl(), AbsMediaPlayerLib.PATH_TYPE_LIVE);
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
        }
    }

    /** The small picture shows only in landscape, and only while a paired camera plays in it. */
    public void updateChildSurfaceShow(boolean show, Configuration config) {
        childSurface.setVisibility(show && childDev != null ? VISIBLE : GONE);
    }

    public void updateSdCardStatus(Device dev) {
        this.device = dev;
        refreshStatus();
    }

    public void updateBattery(Device dev) {
        this.device = dev;
        refreshStatus();
    }

    private void refreshStatus() {
        String sd = getContext().getString(device.isSdcardStatsOK() ? R.string.frame_sdcard_ok : R.string.frame_sdcard_err);
        statusText.setText(sd + "  " + getContext().getString(R.string.frame_battery_status, device.batteryStatus));
    }

    public void updateGpsRmcInfo(GpsRmcInfo info) {
        infoText.setText(getContext().getString(R.string.frame_speed_info, info.getSpeedRate() / 1000,
                TimeUtils.formatFull(info.time, false)));
    }

    public void setPlayTime(long time) {
        infoText.setText(TimeUtils.formatFull(time, false));
    }

    public void updateGpsTrack(GpsTrack track) {
        if (track != null) infoText.setText(TimeUtils.formatFull(track.start, false));
    }

    /** Shows how long the camera has been shared to the cloud. */
    public void refreshVodTime() {
        if (device == null) return;
        vodTimeText.setVisibility(VISIBLE);
        vodTimeText.setText(device.vodRelativeDev.shareInfo.getShareDurationStr());
    }

    public boolean isShowingMenuPop() {
        return menuPop != null && menuPop.isShowing();
    }

    public void dismissMenuPop() {
        if (menuPop != null) menuPop.dismiss();
        menuPop = null;
    }

    /** Display mode menu; a pick is saved to the camera by the live controller. */
    public void showDisplayMode(int checked) {
        showListMenu(new MSimpleListAdapter(getContext(), R.array.display_modes, R.layout.player_sub_menu_line, checked), 3, checked);
    }

    /** Picture quality menu, with the levels of the camera's resolution class. */
    public void showGraphicView(int checked) {
        Device main = AppLib.getInstance().devMgr.getCurConnectDev();
        Device dev = main.getCurOprDev().isPostCamDev() ? main : main.getCurOprDev();
        int levels = dev.isSuport2K() ? R.array.graphic_level_2k : dev.isSuport1296P() ? R.array.graphic_level_1296p : R.array.graphic_level_hd;
        showListMenu(new MSimpleListAdapter(getContext(), levels, R.layout.player_sub_menu_line, checked), 5, checked);
    }

    private void showListMenu(final MSimpleListAdapter adapter, final int action, final int checked) {
        dismissMenuPop();
        ListView list = (ListView) VViewInflate.inflate(getContext(), R.layout.comm_listview_layout, null);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissMenuPop();
                if (position != checked && mediaCtrl instanceof VyLiveMediaCtrller) {
                    ((VyLiveMediaCtrller) mediaCtrl).asynMenuAction(action, position, null);
                }
            }
        });
        showMenu(list);
    }

    /**
     * The more menu of a local video: report (only when reportable), delete, save and filter. A
     * pick goes to the controller as a click on that entry.
     */
    public void showMoreMenuView(boolean show, boolean isShowReport) {
        dismissMenuPop();
        if (!show) return;
        View menu = VViewInflate.inflate(getContext(), R.layout.frame_more_menu_lay, null);
        menu.findViewById(R.id.more_menu_report_layout).setVisibility(isShowReport ? VISIBLE : GONE);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenuPop();
                if (mediaCtrl != null) mediaCtrl.onPerformClick(v, null);
            }
        };
        for (int id : new int[]{R.id.more_menu_report_layout, R.id.more_menu_delete_layout,
                R.id.more_menu_save_layout, R.id.more_menu_filter_layout}) {
            menu.findViewById(id).setOnClickListener(listener);
        }
        showMenu(menu);
    }

    private void showMenu(View content) {
        menuPop = new PopupWindow(content, getWidth() / 2, LayoutParams.MATCH_PARENT, true);
        menuPop.setOutsideTouchable(true);
        menuPop.showAtLocation(this, android.view.Gravity.END, 0, 0);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
