package com.bririrex.app.ui.player;

import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.ui.activity.AbsActionbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the player controllers: holds the page, the player and the OSD root view, shows and
 * hides the OSD (showPre/showPost and hidePre run around the visibility change) and tells the
 * OSD listeners about it. init() builds the OSD views once the subclass is ready.
 */
public abstract class MediaController {

    /** Told each time the OSD is shown (true) or hidden (false). */
    public interface OsdShowListener {
        void osdShowSwitch(boolean status);
    }

    protected AbsActionbarActivity activity;
    /** The player; subclasses read it under these names. */
    protected AbsMediaPlayerLib playerLib, mpLib, player, mediaPlayerLib;
    protected View mOsdRoot;
    protected DeviceService devMgr = AppLib.getInstance().devMgr;
    protected TextView curTimeTextView;
    /** True while a seek is running; the progress refresh leaves the bar alone then. */
    protected boolean isSeeking;
    private boolean showing = true;
    private final List<OsdShowListener> osdListeners = new ArrayList<>();

    public MediaController(AbsActionbarActivity activity, AbsMediaPlayerLib playerLib, View showHideView) {
        this.activity = activity;
        this.mOsdRoot = showHideView;
        updateMediaPlayerLib(playerLib);
    }

    /** Builds the OSD views; called by the page after the controller is set up. */
    public void init() {
        initOsdView(mOsdRoot);
    }

    protected abstract void initOsdView(View rootView);

    public void updateMediaPlayerLib(AbsMediaPlayerLib lib) {
        playerLib = mpLib = player = mediaPlayerLib = lib;
    }

    public void addOsdListener(OsdShowListener listener) {
        osdListeners.add(listener);
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isSupportHide() {
        return true;
    }

    public void show() {
        showPre();
        showing = true;
        mOsdRoot.setVisibility(View.VISIBLE);
        showPost();
        for (OsdShowListener l : osdListeners) l.osdShowSwitch(true);
    }

    public void hide(boolean needCallback) {
        hidePre(needCallback);
        showing = false;
        mOsdRoot.setVisibility(View.INVISIBLE);
        if (needCallback) {
            for (OsdShowListener l : osdListeners) l.osdShowSwitch(false);
        }
    }

    public void showPre() {
    }

    public void showPost() {
    }

    public void hidePre(boolean needCallback) {
    }

    /**
     * Back action on the OSD: true lets the page close at once; otherwise the callback is told
     * later whether it may close.
     */
    public boolean exitOsd(boolean immediate, VCallBack call) {
        return true;
    }

    public void destroy() {
        osdListeners.clear();
    }
}
