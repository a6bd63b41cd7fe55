package com.bririrex.app.sdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bririrex.app.sdk.contast.VideoContast;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;
import com.bririrex.app.sdk.utils.decoder.DecodeInfo;

import org.videolan.libvlc.EventHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the player libraries: the play state, the surface the picture goes to and how it is
 * laid out, and the player events, which go to the registered handlers through
 * {@link EventHandler} (Message.what = event, Message.obj = an optional Bundle).
 */
public abstract class AbsMediaPlayerLib {
    private static final String TAG = "AbsMediaPlayerLib";

    public enum PLAYER_STATUS {
        PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED, PLAYER_PLAYING, PLAYER_PAUSE, PLAYER_STOP, PLAYER_END, PLAYER_ERR
    }

    /** First picture shown. */
    public static final int EVENT_VIDEO_OUT = 0;
    /** Buffering; Bundle "cache_value" = percent, or no Bundle while waiting for the first picture. */
    public static final int EVENT_BUFFERING = 259;
    public static final int EVENT_PLAYING = 260;
    public static final int EVENT_PAUSED = 261;
    public static final int EVENT_STOPPED = 262;
    public static final int EVENT_END_REACHED = 265;
    /** Bundle "playingurl", "playingport": the source that failed. */
    public static final int EVENT_ERROR = 266;
    public static final int EVENT_POSITION_CHANGED = 268;
    /** Video size known; the picture is laid out again. */
    public static final int EVENT_VOUT = 274;
    /** Live decoding keeps falling behind: the camera should send less. */
    public static final int EVENT_NEED_LOW_CODERATE = 277;
    /** Android's player cannot play this source. */
    public static final int EVENT_NATIVE_UNSUPPORTED = 4097;
    /** One of the camera's files ended; Bundle "url" = its name. */
    public static final int EVENT_FILE_END = 4098;

    /** Source types of setMediaPath. */
    public static final int PATH_TYPE_LIVE = 0;
    public static final int PATH_TYPE_NETWORK = 1;
    public static final int PATH_TYPE_LOCAL = 2;

    /** Aspect modes of setCurAspectRatio. */
    public static final int ASPECT_FIT = 0;
    public static final int ASPECT_FILL = 1;
    public static final int ASPECT_16_9 = 2;
    public static final int ASPECT_4_3 = 3;

    protected final Context context;
    public SurfaceView mSurfaceView;
    /** A live source has no length: nothing to seek, and its end is a loss of the stream. */
    protected final boolean isLive;
    protected volatile PLAYER_STATUS status = PLAYER_STATUS.PLAYER_IDLE;
    protected String mediaPath;
    protected int pathType = -1;

    protected int avDataPort = VideoContast.avDataPort;
    protected boolean hwDecode = false;
    protected int streamEncType = 0;
    protected int preViewFrameRate = 30;
    protected int dropFrameType = 0;
    protected boolean needLowCoderate = false;
    protected int cacheBitmapNum = 2;
    protected int preBufferFrameNum = 0;
    /**
     * A failing live stream is reported at once (event 266 with its address); otherwise it is
     * reconnected once first.
     */
    protected boolean reportStreamError = false;

    protected int videoWidth;
    protected int videoHeight;
    private View cacheView;
    private int aspectRatio = ASPECT_FIT;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private int surfaceParentWidth = -1;
    private int surfaceParentHeight = -1;

    protected final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            onSurfaceChanged(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            onSurfaceChanged(null);
        }
    };

    public AbsMediaPlayerLib(Context context, SurfaceView surfaceView, boolean isLive) {
        this.context = context;
        this.isLive = isLive;
        updateSurfaceView(surfaceView);
    }

    /** Makes the underlying player ready; called again after an {@link UnsupportPlayerException}. */
    public abstract void init();

    /**
     * @param type {@link #PATH_TYPE_LIVE}, {@link #PATH_TYPE_NETWORK} or {@link #PATH_TYPE_LOCAL}
     * @param showBuffering report buffering until the first picture (a new play); false when
     *            playback simply goes on with another file
     */
    public abstract void setMediaPath(String path, int type, boolean showBuffering) throws UnsupportPlayerException;

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    /** ms into the source. */
    public abstract void seekTo(long ms);

    /** ms into the source (live: since the stream started). */
    public abstract long getCurTime();

    /** ms; 0 for a live source. */
    public abstract long getTotalTime();

    /** Writes the picture at curTime (ms) as a JPEG to imgPath. */
    public abstract boolean snapshot(String imgPath, long curTime);

    public abstract void destory();

    /** Called with the holder when the surface appears, with null when it goes. */
    protected abstract void onSurfaceChanged(SurfaceHolder holder);

    public void setMediaPath(String path, int type) throws UnsupportPlayerException {
        setMediaPath(path, type, true);
    }

    /**
     * @param playbackMode 1 live mode (buffering is shown), 2 playback mode (plays straight on)
     */
    public void setMediaPath(String path, int type, int playbackMode) throws UnsupportPlayerException {
        setMediaPath(path, type, playbackMode != 2);
    }

    /**
     * Opens the source and stops on the picture at ms; a source that cannot be played is only
     * logged.
     */
    public abstract void seekToPause(String path, int type, long ms);

    public PLAYER_STATUS getStatus() {
        return status;
    }

    public void setStatus(PLAYER_STATUS status) {
        this.status = status;
    }

    public boolean isPlaying() {
        return status == PLAYER_STATUS.PLAYER_PLAYING;
    }

    public boolean isPause() {
        return status == PLAYER_STATUS.PLAYER_PAUSE;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void updateSurfaceView(SurfaceView surfaceView) {
        if (mSurfaceView == surfaceView) {
            return;
        }
        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(surfaceCallback);
        }
        mSurfaceView = surfaceView;
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(surfaceCallback);
            onSurfaceChanged(surfaceView.getHolder().getSurface().isValid() ? surfaceView.getHolder() : null);
            updateZoomMode();
        } else {
            onSurfaceChanged(null);
        }
    }

    public void setAvDataPort(int port) {
        this.avDataPort = port;
    }

    public void setHwDecodeMode(boolean hwDecode) {
        this.hwDecode = hwDecode;
    }

    public void setStreamEncType(int encType) {
        this.streamEncType = encType;
    }

    public void setPreViewFrameRate(int frameRate) {
        if (frameRate > 0) {
            this.preViewFrameRate = frameRate;
        }
    }

    /** 0: when live decoding falls behind, late frames are not drawn. */
    public void setDropFrameType(int type) {
        this.dropFrameType = type;
    }

    /** Report {@link #EVENT_NEED_LOW_CODERATE} when live frames keep being dropped. */
    public void setNeedLowCoderate(boolean need) {
        this.needLowCoderate = need;
    }

    /**
     * @param cacheNum decoded live pictures kept
     * @param preBufferNum live pictures decoded before the first is shown
     */
    public void setCachaBtimapFrame(int cacheNum, int preBufferNum) {
        this.cacheBitmapNum = Math.max(1, cacheNum);
        this.preBufferFrameNum = Math.max(0, preBufferNum);
    }

    public void setPreviewCodeStreamExToCallBack(boolean report) {
        this.reportStreamError = report;
    }

    /** A view shown while the player buffers. */
    public void setCacheView(View view) {
        this.cacheView = view;
    }

    public void setCurAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        updateZoomMode();
    }

    /** true: the picture lies below the other views of the window. */
    public void setShowSurfaceViewBottom(boolean bottom) {
        if (mSurfaceView != null) {
            mSurfaceView.setZOrderOnTop(!bottom);
            mSurfaceView.setZOrderMediaOverlay(!bottom);
        }
    }

    public void setMargin(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setSurfaceParentWidth(int width) {
        surfaceParentWidth = width;
    }

    public void setSurfaceParentHeight(int height) {
        surfaceParentHeight = height;
    }

    /**
     * Sizes the surface inside its parent (or the size set with setSurfaceParentWidth/Height)
     * after the aspect mode and the video size, centred, with the margins set.
     */
    public void updateZoomMode() {
        final SurfaceView sv = mSurfaceView;
        if (sv == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = sv.getLayoutParams();
                View parent = sv.getParent() instanceof View ? (View) sv.getParent() : null;
                int pw = surfaceParentWidth > 0 ? surfaceParentWidth : parent != null ? parent.getWidth() : 0;
                int ph = surfaceParentHeight > 0 ? surfaceParentHeight : parent != null ? parent.getHeight() : 0;
                if (lp == null || pw <= 0 || ph <= 0) {
                    return;
                }
                float ratio;
                switch (aspectRatio) {
                    case ASPECT_16_9:
                        ratio = 16f / 9f;
                        break;
                    case ASPECT_4_3:
                        ratio = 4f / 3f;
                        break;
                    case ASPECT_FILL:
                        ratio = 0;
                        break;
                    default:
                        ratio = videoWidth > 0 && videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
                        break;
                }
                int w = pw;
                int h = ph;
                if (ratio > 0) {
                    if (pw / ratio <= ph) {
                        h = (int) (pw / ratio);
                    } else {
                        w = (int) (ph * ratio);
                    }
                }
                lp.width = w;
                lp.height = h;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(marginLeft + (pw - w) / 2, marginTop + (ph - h) / 2,
                            marginRight + (pw - w) / 2, marginBottom + (ph - h) / 2);
                }
                sv.setLayoutParams(lp);
            }
        });
    }

    private long liveFirstPts = -1;
    private long liveFirstWall;
    private long lastDrawWall;
    private int livePictureNum;
    private int lastLowRateDropNum;
    /** ms of the live stream shown so far. */
    protected volatile long livePlayMs;

    /** Called when a new live stream starts. */
    protected void resetLivePictures() {
        liveFirstPts = -1;
        lastDrawWall = 0;
        livePictureNum = 0;
        lastLowRateDropNum = 0;
        livePlayMs = 0;
    }

    /**
     * Shows a decoded live picture: waits until the pre-buffer is decoded, skips pictures while
     * paused, drops pictures that come more than a second behind the stream's clock (reporting
     * {@link #EVENT_NEED_LOW_CODERATE} each time another second of pictures is dropped, when asked
     * to), draws no faster than the preview frame rate, and reports the first picture.
     */
    protected void showLivePicture(CacheBitmap cb, DecodeInfo info) {
        if (cb == null || cb.bitmap == null) {
            return;
        }
        long now = System.currentTimeMillis();
        livePictureNum++;
        if (liveFirstPts < 0) {
            liveFirstPts = cb.pts;
            liveFirstWall = now;
        }
        livePlayMs = cb.pts - liveFirstPts;
        if (livePictureNum <= preBufferFrameNum || status == PLAYER_STATUS.PLAYER_PAUSE) {
            return;
        }
        boolean first = lastDrawWall == 0;
        if (!first && dropFrameType == 0 && (now - liveFirstWall) - livePlayMs > 1000) {
            info.dropNum++;
            if (VPlayerConfig.isShowDropFrameNum) {
                VLog.v(TAG, "live frames dropped:" + info.dropNum);
            }
            if (needLowCoderate && info.dropNum - lastLowRateDropNum >= preViewFrameRate) {
                lastLowRateDropNum = info.dropNum;
                postEvent(EVENT_NEED_LOW_CODERATE, null);
            }
            return;
        }
        long wait = lastDrawWall + 1000 / preViewFrameRate - now;
        if (!first && wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        drawPicture(cb.bitmap);
        lastDrawWall = System.currentTimeMillis();
        if (first) {
            videoWidth = cb.bitmap.getWidth();
            videoHeight = cb.bitmap.getHeight();
            status = PLAYER_STATUS.PLAYER_PLAYING;
            showCacheView(false);
            updateZoomMode();
            postEvent(EVENT_PLAYING, null);
            postEvent(EVENT_VOUT, null);
            postEvent(EVENT_VIDEO_OUT, null);
        }
    }

    /** Sends a player event to the handlers registered with EventHandler. */
    protected void postEvent(int event, Bundle data) {
        VLog.v(TAG, getClass().getSimpleName() + " event:" + event);
        EventHandler.getInstance().callback(event, data);
    }

    protected void postError(String url, int port) {
        status = PLAYER_STATUS.PLAYER_ERR;
        Bundle data = new Bundle();
        data.putString("playingurl", url == null ? "" : url);
        data.putInt("playingport", port);
        postEvent(EVENT_ERROR, data);
    }

    protected void showCacheView(final boolean show) {
        final View view = cacheView;
        if (view == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Draws a decoded picture on the surface, scaled to it. */
    protected void drawPicture(Bitmap bitmap) {
        SurfaceView sv = mSurfaceView;
        if (sv == null || bitmap == null || !sv.getHolder().getSurface().isValid()) {
            return;
        }
        SurfaceHolder holder = sv.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** Writes a picture as a JPEG, making the folder first. */
    protected static boolean saveJpeg(Bitmap bitmap, String imgPath) {
        if (bitmap == null || imgPath == null) {
            return false;
        }
        File file = new File(imgPath);
        if (file.getParent() != null) {
            FileUtils.createIfNoExists(file.getParent());
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            VLog.e(TAG, "snapshot " + imgPath, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    VLog.e(TAG, e);
                }
            }
        }
    }
}
