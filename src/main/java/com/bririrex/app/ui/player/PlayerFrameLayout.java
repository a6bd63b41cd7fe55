package com.bririrex.app.ui.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.ui.handlerview.ddsport.SportHandlerView;

/**
 * Lays out the parts of the player page by orientation and frame mode: in landscape the video
 * fills the screen with the landscape overlay and sport data over it; in portrait the video takes
 * the upper half, the portrait controls sit below and, in frame mode 2 (camera with GPS), the
 * map. GPS state changes go on to the portrait controls and the controller.
 */
public class PlayerFrameLayout extends FrameLayout {

    public FrameSurfaceView frameSurface;
    public FrameVerticalShowView frameVerShow;
    public FrameHorizontalShowView frameHorShow;
    public SportHandlerView sportLayout;
    /** Set by the controller when the played file carries sport data. */
    public boolean hasSportData;
    private View mapView;
    private VMediaController mediaCtrl;
    private GpsStateInfo gpsInfo;
    /** The state last passed on: the engine hands the same GpsStateInfo again with a new state. */
    private int gpsState = -1;
    private int frameMode = 1;
    private boolean osdShow;

    public PlayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frameSurface = (FrameSurfaceView) findViewById(R.id.surface_view_lay);
        frameVerShow = (FrameVerticalShowView) findViewById(R.id.vertical_show_view);
        frameHorShow = (FrameHorizontalShowView) findViewById(R.id.horizontal_show_view);
        sportLayout = (SportHandlerView) findViewById(R.id.sport_view_lay);
        mapView = findViewById(R.id.map_view_lay);
        relayout();
    }

    public void setMediaCtrl(VMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
        mediaCtrl.setPlayerFrameLayout(this);
    }

    /** 1: video and controls only; 2: with the map as well. */
    public void setFrameMode(int frameMode) {
        this.frameMode = frameMode;
        relayout();
    }

    public void updateFrameView(GpsStateInfo info) {
        updateFrameView(info, false);
    }

    /** Passes a new GPS state on; an unchanged state is passed again only when forced. */
    public void updateFrameView(GpsStateInfo info, boolean force) {
        int state = info == null ? -1 : info.state;
        if (!force && info == gpsInfo && state == gpsState) return;
        gpsInfo = info;
        gpsState = state;
        boolean land = isLandscape();
        if (frameVerShow != null) frameVerShow.onGpsStatusChange(info, land);
        if (mediaCtrl != null) mediaCtrl.onGpsStatusChange(info, land);
        relayout();
    }

    /** The players take a turn of the phone themselves (their manifest entries): the parts follow it. */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        relayout();
    }

    public void updateByFigurationChanged(Configuration newConfig) {
        updateFrameView(gpsInfo, true);
    }

    /** The landscape overlay shows together with the controller. */
    public void updateFrameOsdShow(boolean show) {
        osdShow = show;
        relayout();
    }

    public void setCurOprDevice(Device dev) {
        frameSurface.updateBattery(dev);
    }

    private void relayout() {
        boolean land = isLandscape();
        int half = getResources().getDisplayMetrics().heightPixels / 2;
        ViewGroup.LayoutParams lp = frameSurface.getLayoutParams();
        lp.height = land ? LayoutParams.MATCH_PARENT : half;
        frameSurface.setLayoutParams(lp);
        if (mapView != null) {
            LayoutParams mapLp = (LayoutParams) mapView.getLayoutParams();
            mapLp.topMargin = half;
            mapView.setLayoutParams(mapLp);
            mapView.setVisibility(!land && frameMode == 2 ? VISIBLE : GONE);
        }
        if (frameHorShow != null) frameHorShow.setVisibility(land && osdShow ? VISIBLE : GONE);
        if (sportLayout != null && !(land && hasSportData)) sportLayout.setVisibility(GONE);
    }

    public void onResume() {
        updateFrameView(gpsInfo, true);
    }

    public void onPause() {
        frameSurface.dismissMenuPop();
    }

    public void onLowMemory() {
        if (frameSurface.videoCover.getVisibility() != VISIBLE) frameSurface.videoCover.setImageDrawable(null);
    }

    public void destroy() {
        frameSurface.dismissMenuPop();
        if (frameVerShow != null) frameVerShow.destroy();
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
