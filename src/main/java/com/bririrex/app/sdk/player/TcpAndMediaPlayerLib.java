package com.bririrex.app.sdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's player: the live stream (source type 0, path = the camera's ip) is shown by a
 * {@link TcpDirectMediaPlayer} from the camera's AV data port, and the camera's recording files
 * (http urls) are played one after another by Android's {@link android.media.MediaPlayer}.
 */
public class TcpAndMediaPlayerLib extends LiveAndFilePlayerLib implements PlayerSpecialOprateInterface {
    private static final String TAG = "TcpAndMediaPlayerLib";

    private List<DevFileInfo> devVideoFiles = new ArrayList<DevFileInfo>();
    private String curDevIp;

    public TcpAndMediaPlayerLib(Context context, SurfaceView surfaceView) {
        super(context, surfaceView, new TcpDirectMediaPlayer(context, surfaceView, true));
    }

    public TcpDirectMediaPlayer getLivePlayer() {
        return (TcpDirectMediaPlayer) livePlayer;
    }

    @Override
    protected boolean isLiveSource(String path, int type) {
        return type == PATH_TYPE_LIVE;
    }

    @Override
    public void setDevVideoFiles(List<DevFileInfo> files) {
        devVideoFiles = new ArrayList<DevFileInfo>(files);
    }

    @Override
    public void setCurDevIp(String ip) {
        this.curDevIp = ip;
    }

    /**
     * Reports the end of the camera file just played (event 4098, Bundle "url" = its name). A
     * small-stream copy from the camera ("name_S.ext") is reported under the listed file's name.
     */
    @Override
    public void singleFilePlayEnd() {
        status = PLAYER_STATUS.PLAYER_END;
        if (liveMode || mediaPath == null) {
            return;
        }
        Uri uri = Uri.parse(mediaPath);
        String name = uri.getLastPathSegment();
        if (name != null && curDevIp != null && curDevIp.equals(uri.getHost())) {
            String fullName = name.replaceFirst("_S(\\.[^.]+)$", "$1");
            for (DevFileInfo info : devVideoFiles) {
                if (info.name != null && info.name.equalsIgnoreCase(fullName)) {
                    name = info.name;
                    break;
                }
            }
        }
        VLog.v(TAG, "file play end:" + name);
        Bundle data = new Bundle();
        data.putString("url", name);
        postEvent(EVENT_FILE_END, data);
    }
}
