/*
 * Wraps one Android MediaPlayer through the cycle init, setMediaPath (prepareAsync),
 * handlePrepared, then play, pause and seek, and finally stop or destory. The status field mirrors
 * the player's state, so calls made in the wrong state are skipped or deferred. The listeners set
 * in init feed handlePrepared, handleVideoSize, handleInfo, handleCompletion and handleError,
 * which post events; while playing, positionTick posts EVENT_POSITION_CHANGED every 500 ms on
 * uiHandler. A seek asked for before the file is prepared is held in pendingSeekMs and applied on
 * prepare. For http and https files, a background VRunnable copies the file; cacheTask is the
 * token that stopCaching clears to end the copy.
 */
package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Plays local and network video files with Android's own {@link MediaPlayer}. A network file
 * that plays is also copied into {@link VPlayerConfig#getTempCachePath()} under the md5 of its
 * url, and played from there next time.
 */
public class NativeMediaPlayerLib extends AbsMediaPlayerLib {
    private static final String TAG = "NativeMediaPlayerLib";
    /**
     * Interval in ms between EVENT_POSITION_CHANGED posts while playing.
     */
    private static final int POSITION_TICK_MS = 500;

    protected MediaPlayer mediaPlayer;
    private VCallBack videoSizeCallback;
    private SurfaceHolder surfaceHolder;
    /**
     * -1 means no pending seek; any value of 0 or more is applied once in handlePrepared, then
     * reset to -1.
     */
    private long pendingSeekMs = -1;
    /**
     * Set by seekToPause so that handlePrepared leaves the file paused at the pending seek instead
     * of starting it.
     */
    private boolean pauseWhenPrepared = false;
    /**
     * Keeps EVENT_VIDEO_OUT to one post per source; setMediaPath clears it.
     */
    private boolean videoOutReported = false;
    /** True while the player has been reset by stop() and holds no source. */
    private boolean playerReset = false;
    /** Copy network files into the cache folder while they play. */
    protected boolean cacheNetworkFile = true;
    /** Report sources Android's player cannot decode as {@link #EVENT_NATIVE_UNSUPPORTED}. */
    protected boolean reportUnsupported = true;
    /**
     * Written on the caller's thread and read on the copying thread; a copy goes on only while it
     * is still the task stored here.
     */
    private volatile VRunnable cacheTask;

    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while playing, so any status change ends the loop at
            // its next run; pause, stop and setMediaPath also remove it at once.
            if (status == PLAYER_STATUS.PLAYER_PLAYING) {
                postEvent(EVENT_POSITION_CHANGED, null);
                uiHandler.postDelayed(this, POSITION_TICK_MS);
            }
        }
    };

    public NativeMediaPlayerLib(Context context, SurfaceView surfaceView, boolean isLive) {
        super(context, surfaceView, isLive);
    }

    /**
     * Told true when the played file reports a usable video size, false when it has none.
     */
    public void setVideoSizeCallback(VCallBack callback) {
        this.videoSizeCallback = callback;
    }

    @Override
    public void init() {
        // An earlier player is released first, so calling init again does not leave the previous
        // MediaPlayer holding its resources.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                handlePrepared(mp);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                handleVideoSize(width, height);
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return handleInfo(what);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handleCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handleError(what, extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // A surface that arrived before init is attached to the new player here.
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        status = PLAYER_STATUS.PLAYER_IDLE;
    }

    @Override
    public void setMediaPath(String path, int type, boolean showBuffering) throws UnsupportPlayerException {
        if (mediaPlayer == null) {
            throw new UnsupportPlayerException("player is not initialised");
        }
        // Live paths and empty paths are refused with an exception, so the caller can choose
        // another player.
        if (type == PATH_TYPE_LIVE || StringUtils.isEmpty(path)) {
            throw new UnsupportPlayerException("no file to play: " + path);
        }
        // The previous source's copy and position ticks are stopped before the source changes.
        stopCaching();
        uiHandler.removeCallbacks(positionTick);
        mediaPath = path;
        pathType = type;
        videoOutReported = false;
        pendingSeekMs = -1;
        pauseWhenPrepared = false;
        playerReset = false;
        String source = path;
        File cached = getCacheFile(path);
        if (cached != null && cached.exists()) {
            source = cached.getAbsolutePath();
        } else if (path.startsWith("file://")) {
            source = path.substring("file://".length());
        }
        try {
            // reset returns MediaPlayer to its idle state, which it must be in before
            // setDataSource takes a new source.
            mediaPlayer.reset();
            // URLs go through a Uri with the context; anything else is taken as a file path.
            if (source.startsWith("http://") || source.startsWith("https://") || source.startsWith("rtsp://")) {
                mediaPlayer.setDataSource(context, Uri.parse(source));
            } else {
                mediaPlayer.setDataSource(source);
            }
            status = PLAYER_STATUS.PLAYER_PREPARING;
            if (showBuffering) {
                showCacheView(true);
                postEvent(EVENT_BUFFERING, null);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // On any failure to open, status becomes PLAYER_ERR, the exception is wrapped, and
            // caching never starts.
            status = PLAYER_STATUS.PLAYER_ERR;
            throw new UnsupportPlayerException("cannot open " + path, e);
        }
        // Caching starts only after prepareAsync has been accepted, and only when no cache copy
        // exists yet.
        if (cached != null && !cached.exists()) {
            startCaching(path, cached);
        }
    }

    @Override
    public void seekToPause(String path, int type, long ms) {
        try {
            setMediaPath(path, type, false);
            // setMediaPath clears both fields, so they must be set after it returns.
            pendingSeekMs = ms;
            pauseWhenPrepared = true;
        } catch (UnsupportPlayerException e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public void play() {
        if (mediaPlayer == null) {
            return;
        }
        // From PLAYER_STOP or PLAYER_END the file is reopened instead, because a stopped
        // MediaPlayer must be prepared again; playback then starts in handlePrepared. After
        // PLAYER_ERR, play does nothing.
        if (status == PLAYER_STATUS.PLAYER_PAUSE || status == PLAYER_STATUS.PLAYER_PREPARED) {
            mediaPlayer.start();
            setPlaying();
        } else if ((status == PLAYER_STATUS.PLAYER_STOP || status == PLAYER_STATUS.PLAYER_END) && mediaPath != null) {
            try {
                setMediaPath(mediaPath, pathType, true);
            } catch (UnsupportPlayerException e) {
                VLog.e(TAG, e);
            }
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && status == PLAYER_STATUS.PLAYER_PLAYING) {
            mediaPlayer.pause();
            status = PLAYER_STATUS.PLAYER_PAUSE;
            uiHandler.removeCallbacks(positionTick);
            postEvent(EVENT_PAUSED, null);
        }
    }

    @Override
    public void stop() {
        stopCaching();
        uiHandler.removeCallbacks(positionTick);
        if (mediaPlayer == null) {
            return;
        }
        // MediaPlayer.stop is called only in these prepared states. While preparing, the player is
        // reset instead and playerReset is set so the time getters stop querying it. Any other
        // state returns with no event.
        if (status == PLAYER_STATUS.PLAYER_PREPARED || status == PLAYER_STATUS.PLAYER_PLAYING
                || status == PLAYER_STATUS.PLAYER_PAUSE || status == PLAYER_STATUS.PLAYER_END) {
            mediaPlayer.stop();
        } else if (status == PLAYER_STATUS.PLAYER_PREPARING) {
            mediaPlayer.reset();
            playerReset = true;
        } else {
            return;
        }
        status = PLAYER_STATUS.PLAYER_STOP;
        postEvent(EVENT_STOPPED, null);
    }

    @Override
    public void seekTo(long ms) {
        // Live sources ignore seeks. Before the file is prepared the seek is kept: seekTo(5000)
        // while PLAYER_PREPARING sets pendingSeekMs to 5000, and handlePrepared seeks there.
        if (isLive || mediaPlayer == null) {
            return;
        }
        if (status == PLAYER_STATUS.PLAYER_PREPARED || status == PLAYER_STATUS.PLAYER_PLAYING
                || status == PLAYER_STATUS.PLAYER_PAUSE || status == PLAYER_STATUS.PLAYER_END) {
            // Values above Integer.MAX_VALUE wrap on the cast to int.
            mediaPlayer.seekTo((int) ms);
        } else {
            pendingSeekMs = ms;
        }
    }

    @Override
    public long getCurTime() {
        if (mediaPlayer == null || status == PLAYER_STATUS.PLAYER_IDLE || status == PLAYER_STATUS.PLAYER_PREPARING
                || status == PLAYER_STATUS.PLAYER_ERR || playerReset) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getTotalTime() {
        if (isLive || mediaPlayer == null || status == PLAYER_STATUS.PLAYER_IDLE
                || status == PLAYER_STATUS.PLAYER_PREPARING || status == PLAYER_STATUS.PLAYER_ERR || playerReset) {
            return 0;
        }
        // getDuration can return -1 when the length is unknown; this clamps it to 0.
        return Math.max(0, mediaPlayer.getDuration());
    }

    /**
     * Takes the picture at curTime (ms) from the file being played.
     */
    @Override
    public boolean snapshot(String imgPath, long curTime) {
        // The same source order as setMediaPath, except that plain absolute paths are read as
        // files and anything else as a network source with no extra headers.
        if (mediaPath == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File cached = getCacheFile(mediaPath);
            if (cached != null && cached.exists()) {
                retriever.setDataSource(cached.getAbsolutePath());
            } else if (mediaPath.startsWith("file://")) {
                retriever.setDataSource(mediaPath.substring("file://".length()));
            } else if (mediaPath.startsWith("/")) {
                retriever.setDataSource(mediaPath);
            } else {
                retriever.setDataSource(mediaPath, new HashMap<String, String>());
            }
            // curTime is converted from ms to µs (2500 becomes 2,500,000), and OPTION_CLOSEST_SYNC
            // takes the nearest key frame, so the picture can come from a moment near curTime.
            Bitmap frame = retriever.getFrameAtTime(curTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return saveJpeg(frame, imgPath);
        } catch (RuntimeException e) {
            VLog.e(TAG, "snapshot failed", e);
            return false;
        } finally {
            try {
                // Release sits in finally, so the retriever is freed on the success path and on
                // the failure path alike.
                retriever.release();
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }
    }

    @Override
    public void destory() {
        stopCaching();
        // After this, mediaPlayer is null, so init must be called again before setMediaPath will
        // accept a source.
        releasePlayer();
        status = PLAYER_STATUS.PLAYER_IDLE;
    }

    @Override
    protected void onSurfaceChanged(SurfaceHolder holder) {
        // The holder is kept so that a player created later by init can be attached to it.
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (IllegalStateException e) {
                VLog.e(TAG, e);
            }
        }
    }

    private void releasePlayer() {
        uiHandler.removeCallbacks(positionTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setPlaying() {
        status = PLAYER_STATUS.PLAYER_PLAYING;
        postEvent(EVENT_PLAYING, null);
        // Removing before posting keeps a single tick loop running, even when play is called
        // repeatedly.
        uiHandler.removeCallbacks(positionTick);
        uiHandler.postDelayed(positionTick, POSITION_TICK_MS);
    }

    protected void handlePrepared(MediaPlayer mp) {
        status = PLAYER_STATUS.PLAYER_PREPARED;
        showCacheView(false);
        // Example: seekToPause(path, type, 5000) reaches here with pendingSeekMs 5000 and
        // pauseWhenPrepared true, so the player seeks to 5000, posts EVENT_PAUSED and is not
        // started.
        if (pendingSeekMs >= 0) {
            mp.seekTo((int) pendingSeekMs);
            pendingSeekMs = -1;
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            status = PLAYER_STATUS.PLAYER_PAUSE;
            postEvent(EVENT_PAUSED, null);
            return;
        }
        mp.start();
        setPlaying();
    }

    protected void handleVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // A zero width or height means there is no video picture; the callback is told false, and
        // neither the zoom nor the events are touched.
        boolean valid = width > 0 && height > 0;
        if (videoSizeCallback != null) {
            videoSizeCallback.callBack(valid);
        }
        if (valid) {
            updateZoomMode();
            postEvent(EVENT_VOUT, null);
            // EVENT_VOUT is posted each time a valid size arrives, while EVENT_VIDEO_OUT is posted
            // only once, by whichever comes first: a valid size or rendering start.
            reportVideoOut();
        }
    }

    protected boolean handleInfo(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                reportVideoOut();
                return true;
            // Buffering start and end are posted as cache_value 0 and 100. Returning true marks
            // these infos as handled; any other info returns false.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                Bundle data = new Bundle();
                data.putInt("cache_value", 0);
                postEvent(EVENT_BUFFERING, data);
                return true;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                Bundle data = new Bundle();
                data.putInt("cache_value", 100);
                postEvent(EVENT_BUFFERING, data);
                return true;
            }
            default:
                return false;
        }
    }

    private void reportVideoOut() {
        if (!videoOutReported) {
            videoOutReported = true;
            showCacheView(false);
            postEvent(EVENT_VIDEO_OUT, null);
        }
    }

    protected void handleCompletion() {
        uiHandler.removeCallbacks(positionTick);
        // The end of a live source counts as a loss of the stream: it goes through postError, and
        // status is not set to PLAYER_END.
        if (isLive) {
            VLog.w(TAG, "live source ended: " + mediaPath);
            postError(mediaPath, 0);
            return;
        }
        status = PLAYER_STATUS.PLAYER_END;
        postEvent(EVENT_END_REACHED, null);
    }

    /**
     * A source Android's player cannot decode is reported as {@link #EVENT_NATIVE_UNSUPPORTED}, so
     * that the page can move to another player; anything else is an error.
     */
    private void handleError(int what, int extra) {
        VLog.w(TAG, "play error what=" + what + " extra=" + extra + " path=" + mediaPath);
        uiHandler.removeCallbacks(positionTick);
        showCacheView(false);
        // The choice is made on extra, not what. The IjkMediaPlayerLib subclass clears
        // reportUnsupported, so in that subclass every error goes to postError. Only the
        // unsupported branch sets PLAYER_ERR here.
        if (reportUnsupported && (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED)) {
            status = PLAYER_STATUS.PLAYER_ERR;
            postEvent(EVENT_NATIVE_UNSUPPORTED, null);
        } else {
            postError(mediaPath, 0);
        }
    }

    /** The cache copy of a network file, or null when it is not cached. */
    private File getCacheFile(String path) {
        String folder = VPlayerConfig.getTempCachePath();
        // Returns null unless caching is on, the source is a file, a cache folder is set and the
        // URL is http or https. The name is the md5 of the whole URL, so URLs that differ only in
        // their query get separate copies.
        if (!cacheNetworkFile || isLive || folder == null
                || !(path.startsWith("http://") || path.startsWith("https://"))) {
            return null;
        }
        return new File(folder, StringUtils.md5hash(path));
    }

    /**
     * Copies the network file into the cache folder beside playback, first under the temp folder,
     * then moved in place once complete.
     */
    private void startCaching(final String url, final File target) {
        // Falls back to the cache folder itself when no temp folder is set.
        final String tempFolder = VPlayerConfig.getTemPath() != null ? VPlayerConfig.getTemPath() : target.getParent();
        VRunnable task = new VRunnable("player_cache:" + target.getName()) {
            @Override
            public void vrun() {
                // The thread id in the .part name keeps two copies of the same URL from writing to
                // one temp file.
                File part = new File(tempFolder, target.getName() + "." + Thread.currentThread().getId() + ".part");
                HttpURLConnection conn = null;
                boolean complete = false;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    // A response other than 200 ends the task; the finally block still disconnects
                    // and deletes any part file.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buf = new byte[32 * 1024];
                        int n;
                        // The token is checked before each read of up to 32 KiB; once stopCaching
                        // or a newer task replaces it, the loop ends, complete stays false and the
                        // part file is deleted.
                        while (cacheTask == this && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        complete = cacheTask == this;
                    } finally {
                        out.close();
                        in.close();
                    }
                } catch (IOException e) {
                    VLog.w(TAG, "cache " + url + " failed: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // The file is moved into the cache only when it was fully read. If the rename
                    // fails, the part file is deleted so that no partial copy is left behind.
                    if (complete) {
                        FileUtils.createIfNoExists(target.getParent());
                        if (!part.renameTo(target)) {
                            part.delete();
                        }
                    } else {
                        part.delete();
                    }
                }
            }
        };
        cacheTask = task;
        task.start();
    }

    private void stopCaching() {
        // This only clears the token: the copying thread ends at its next check, after its current
        // read returns or times out after 30 s.
        cacheTask = null;
    }
}
