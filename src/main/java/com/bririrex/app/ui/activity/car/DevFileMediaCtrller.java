/*
 * Holds its own list of files and an index into it. setData fills both, and playCurrent shows the
 * file at the index. A video's remote URL goes through the local HTTP proxy to the player; for a
 * picture the player is stopped and the image view loads it. Previous, next, the end of a video
 * and delete all move the index and call playCurrent again. OSD refreshes push the player's times
 * to the seek bar and the two time labels. The owning activity must be a DevFilePlayerForActivity,
 * since playCurrent and delete cast to it.
 */
package com.bririrex.app.ui.activity.car;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.player.VMediaController;
import com.bririrex.app.ui.widget.VNetworkImageView;
import com.midevel.network.proxy.HttpProxyServer;
import com.midevel.network.proxy.ProxyTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Car build: goes through the camera's files one by one (previous/next, and on to the next video
 * when one ends). Videos play through the local HTTP proxy, which stopProxy ends; pictures show in
 * place of the video. With editing allowed the shown file can be deleted from the camera.
 */
public class DevFileMediaCtrller extends VMediaController {

    /**
     * A separate list from the caller's, so removals on delete do not change the list that was
     * passed in.
     */
    private final List<VBaseFile> files = new ArrayList<>();
    private int position;
    private VNetworkImageView imageView;
    private View delButton;
    private TextView curTimeText, totalTimeText;

    public DevFileMediaCtrller(AbsActionbarActivity activity, AbsMediaPlayerLib playerLib, View osdRoot) {
        super(activity, playerLib, osdRoot);
    }

    @Override
    protected void initControllerViewExt() {
        imageView = (VNetworkImageView) mOsdRoot.findViewById(R.id.dev_file_image);
        delButton = mOsdRoot.findViewById(R.id.dev_file_delete);
        curTimeText = (TextView) mOsdRoot.findViewById(R.id.time_current);
        totalTimeText = (TextView) mOsdRoot.findViewById(R.id.time_total);
        delButton.setOnClickListener(this);
        mOsdRoot.findViewById(R.id.rew).setOnClickListener(this);
        mOsdRoot.findViewById(R.id.ffwd).setOnClickListener(this);
    }

    public void setData(List<VBaseFile> fileList, int pagerPosition, boolean isSuportEdit) {
        files.clear();
        files.addAll(fileList);
        delButton.setVisibility(isSuportEdit ? View.VISIBLE : View.GONE);
        // With no files nothing plays, and position keeps its previous value.
        if (files.isEmpty()) return;
        // The pager position is clamped into range: with 3 files, 5 becomes 2 and -1 becomes 0.
        position = Math.max(0, Math.min(pagerPosition, files.size() - 1));
        playCurrent();
    }

    private void playCurrent() {
        VBaseFile file = files.get(position);
        DevFilePlayerForActivity aty = (DevFilePlayerForActivity) activity;
        aty.setCurBaseFile(file);
        updateVideoTitle(file.name);
        if (file.isVideoFile()) {
            imageView.setVisibility(View.GONE);
            aty.getFrameSurfaceView().setVisibility(View.VISIBLE);
            // The proxy is started for each video shown. When no proxy task comes back, the remote
            // URL is played directly.
            HttpProxyServer.startProxy(StorageMgr.CACHE_PATH_TEMP_PLAYBACK, 5);
            ProxyTask task = HttpProxyServer.obtainProxyTask(file.remoteUrl);
            String url = task == null ? file.remoteUrl : task.proxyUrl;
            aty.setStrVideoPath(url);
            setMediaPath(url, AbsMediaPlayerLib.PATH_TYPE_NETWORK);
        } else {
            // Stopping the player keeps a previous video from playing on behind the picture.
            playerLib.stop();
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageUrl(file.remoteUrl);
        }
    }

    private void move(int step) {
        int next = position + step;
        // Steps past either end are ignored, so next on the last file, or the end of the last
        // video, leaves that file shown.
        if (next < 0 || next >= files.size()) return;
        position = next;
        playCurrent();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rew:
                move(-1);
                break;
            case R.id.ffwd:
                move(1);
                break;
            case R.id.dev_file_delete:
                VBaseFile file = files.remove(position);
                AppLib.getInstance().localResMgr.downMgr.getDeviceDownloadMgr(AppLib.getInstance().devMgr.getCurConnectDev())
                        .delete(Collections.singletonList(file));
                ((DevFilePlayerForActivity) activity).setHasDelFiles(true);
                if (files.isEmpty()) {
                    activity.finish();
                    return;
                }
                // Deleting the last entry moves back one: with 4 files at index 3, 3 remain and
                // the index becomes 2. Otherwise the following file slides into the same index.
                position = Math.min(position, files.size() - 1);
                playCurrent();
                break;
            default:
                break;
        }
    }

    @Override
    protected void scheduleOsdRefresh(boolean bOsdRefresh) {
        super.scheduleOsdRefresh(bOsdRefresh);
        // While the user drags the bar, the thumb and labels are left alone so the drag is not
        // overwritten.
        if (isTrackingTouch) return;
        long total = playerLib.getTotalTime();
        // The current time is capped at the total, so progress never passes the bar's max.
        long cur = Math.min(playerLib.getCurTime(), total);
        // The max is reset only when the total differs, for example after a different video
        // starts.
        if (total != seekBar.getMax()) seekBar.setMax((int) total);
        seekBar.setProgress((int) cur);
        setProgressTime(curTimeText, cur, 1);
        setProgressTime(totalTimeText, total, 1);
    }

    /** When a video ends the next file is shown. */
    @Override
    protected void handleExtraMessage(Message msg) {
        if (msg.what == AbsMediaPlayerLib.EVENT_END_REACHED) move(1);
    }

    public void stopProxy() {
        HttpProxyServer.stopProxy();
    }
}
