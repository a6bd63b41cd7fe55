/*
 * Drives live view, photos, the playback list and video locks against the camera that
 * LiveTestSupport connects before each test. Players come from MediaPlayerFactory and are made as
 * the live page makes them. Their events are copied by a handler on a private HandlerThread into
 * the events queue, where awaitEvent waits for a given event type. Camera files are fetched
 * through the device's file transport by download, which blocks on a latch until a listener
 * callback fires. tearDown destroys any player, unhooks and ends the event thread, then logs out
 * and stops the engine, in that order.
 */
package com.bririrex.app.sdk.bz.livemgr.service;

import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.WAIT_S;
import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.assertPicture;
import static com.bririrex.app.sdk.bz.livemgr.LiveTestSupport.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.LiveTestSupport;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.player.AbsMediaPlayerLib;
import com.bririrex.app.sdk.player.MediaPlayerFactory;
import com.bririrex.app.sdk.player.RtspDecodAndIjkPlayerLib;
import com.bririrex.app.sdk.player.TcpAndMediaPlayerLib;
import com.bririrex.app.sdk.transport.constant.NetworkContast;
import com.bririrex.app.sdk.transport.exception.TransportException;
import com.bririrex.app.sdk.transport.exception.TransportUnInitiallizedException;
import com.bririrex.app.sdk.transport.listener.DownloadProgressListener;
import com.bririrex.app.sdk.transport.model.RspMsg;
import com.bririrex.app.sdk.utils.decoder.CacheBitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.EventHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Live view of the stand-in camera, connected as the app connects it: the live stream through a
 * player from MediaPlayerFactory, photos taken while live, and the list of recordings for
 * playback.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoServiceTest {
    /**
     * Both lib and dev are reassigned when a test restarts the engine, so tearDown acts on the
     * current connection.
     */
    private AppLib lib;
    private Device dev;
    private AbsMediaPlayerLib player;
    private HandlerThread eventThread;
    private Handler eventHandler;
    /**
     * Filled on eventThread and drained by awaitEvent on the test thread.
     */
    private final BlockingQueue<Message> events = new LinkedBlockingQueue<Message>();

    @Before
    public void setUp() {
        // Each test starts its own engine with the camera already connected.
        dev = LiveTestSupport.startAndConnect();
        lib = AppLib.getInstance();
    }

    @After
    public void tearDown() {
        // Null checks cover tests that never make a player.
        if (player != null) {
            player.destory();
        }
        if (eventHandler != null) {
            // Unhooked before the engine stops, so no later events reach a handler whose thread
            // has ended.
            EventHandler.getInstance().removeHandler(eventHandler);
            eventThread.quit();
        }
        LiveTestSupport.disconnectAndStop(dev);
    }

    /** A player made as LivePlayerActivity makes it, its events heard as the page hears them. */
    private AbsMediaPlayerLib livePlayer(int type) {
        eventThread = new HandlerThread("player_events");
        eventThread.start();
        eventHandler = new Handler(eventThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles the message after handleMessage returns, so a copy is
                // queued.
                events.add(Message.obtain(msg));
            }
        };
        // Registered before the player exists, so events from its start are not missed.
        EventHandler.getInstance().addHandler(eventHandler);
        player = MediaPlayerFactory.getMediaPlayerLib(null, RuntimeEnvironment.getApplication(), type, true);
        player.init();
        // Defaults to the device's port; tests may set another port afterwards.
        player.setAvDataPort(dev.avDataPort);
        player.setCachaBtimapFrame(2, 2);
        return player;
    }

    /**
     * Messages of other types are discarded as it waits, so an event that arrives before the
     * awaited one cannot be awaited later.
     */
    private Message awaitEvent(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_S * 1000L;
        while (System.currentTimeMillis() < end) {
            // Waits at most for the remaining time, so the loop never runs past the limit.
            Message m = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (m != null && m.what == what) {
                return m;
            }
        }
        throw new AssertionError("no player event " + what);
    }

    /** Fetches a camera file as the capture dialog does, through the device's file transport. */
    private File download(Device from, String url, String name) throws InterruptedException, TransportUnInitiallizedException {
        // Any of finish, stop or error releases the latch, but only onFinish records a path, so a
        // null path after the wait means failure.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> finished = new AtomicReference<String>();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        from.getTransportLayer(Device.FILE_TP).download(url, file, new DownloadProgressListener() {
            public void onStart(long fileSize) {
            }

            public void onDownloadSize(long size) {
            }

            public void onFinish(String path) {
                finished.set(path);
                done.countDown();
            }

            public void onStopped(String path) {
                done.countDown();
            }

            // Returning false lets the transfer run to its end.
            public boolean isInterrupt() {
                return false;
            }

            public void onDownError(TransportException e) {
                done.countDown();
            }
        }, false);
        // Fails if no callback fires within WAIT_S seconds.
        assertTrue(done.await(WAIT_S, TimeUnit.SECONDS));
        assertNotNull("download of " + url + " failed", finished.get());
        return file;
    }

    // ------------------------------------------------------------------ live stream

    @Test
    public void liveStreamStartsShowsFramesAndStops() throws Exception {
        // As LivePlayerActivity: the camera is switched to live, then its live url is played.
        assertTrue(lib.liveMgr.playbaclLiveSwitch(dev, LiveVideoService.LIVE_SWITCH_TYPE, ""));
        // A successful switch sets the manager's mode to live and the camera's playmode to "live".
        assertEquals(LiveVideoService.PLAY_MODE_LIVE, lib.liveMgr.getPlayMode());
        assertEquals("live", StandInEnv.camera.getInfo("playmode"));
        livePlayer(MediaPlayerFactory.TYPE_LIVE_TCP).setMediaPath(dev.getLiveUrl(), AbsMediaPlayerLib.PATH_TYPE_LIVE);

        awaitEvent(AbsMediaPlayerLib.EVENT_PLAYING);
        assertTrue(player.isPlaying());
        final TcpAndMediaPlayerLib tcp = (TcpAndMediaPlayerLib) player;
        // The size is read only after ten decoded frames, so it comes from the stream itself.
        awaitTrue("frames", () -> tcp.getLivePlayer().decoder.getDecodeInfo().decodedNum >= 10);
        assertEquals(320, player.getVideoWidth());
        assertEquals(180, player.getVideoHeight());
        assertTrue(player.getCurTime() > 0);
        // The snapshot the page takes of the live picture.
        File shot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "live/A_snap.jpg");
        // Snapshot of the current frame, which must decode as a 320x180 picture.
        assertTrue(player.snapshot(shot.getPath(), player.getCurTime()));
        assertPicture(shot, 320, 180);

        player.stop();
        // Stopping is asynchronous: the status is checked only after EVENT_STOPPED arrives.
        awaitEvent(AbsMediaPlayerLib.EVENT_STOPPED);
        assertEquals(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_STOP, player.getStatus());
        // The camera's live client count falling to 0 shows the player closed its connection.
        awaitTrue("camera stream closed", () -> StandInEnv.camera.getLiveClientCount() == 0);
    }

    @Test
    public void lostLiveStreamIsReportedWithTheAddressThePageMatches() throws Exception {
        livePlayer(MediaPlayerFactory.TYPE_LIVE_TCP);
        // LivePlayerActivity asks for stream faults at once and matches them to its device.
        player.setPreviewCodeStreamExToCallBack(true);
        // Binding port 0 gets a port that is free; closing the socket leaves nothing listening
        // there.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int deadPort = closed.getLocalPort();
        closed.close();
        player.setAvDataPort(deadPort);
        player.setMediaPath(dev.getLiveUrl(), AbsMediaPlayerLib.PATH_TYPE_LIVE);

        Bundle data = (Bundle) awaitEvent(AbsMediaPlayerLib.EVENT_ERROR).obj;
        // For the TCP player, playingurl carries the device address and playingport the port that
        // failed.
        assertEquals(dev.ipAddrStr, data.getString("playingurl"));
        assertEquals(deadPort, data.getInt("playingport"));
        assertEquals(AbsMediaPlayerLib.PLAYER_STATUS.PLAYER_ERR, player.getStatus());
    }

    @Test
    public void rtspLiveStreamShowsFramesAndAMissingLensIsReported() throws Exception {
        String front = "rtsp://" + NetworkContast.VYOU_DFT_IPADDR + "/liveRTSP/av4";
        livePlayer(MediaPlayerFactory.TYPE_LIVE_RTSP).setPreviewCodeStreamExToCallBack(true);
        player.setMediaPath(front, AbsMediaPlayerLib.PATH_TYPE_LIVE);
        awaitEvent(AbsMediaPlayerLib.EVENT_PLAYING);
        final RtspDecodAndIjkPlayerLib rtsp = (RtspDecodAndIjkPlayerLib) player;
        // Waits for five decoded frames before stopping.
        awaitTrue("frames", () -> rtsp.getLivePlayer().decoder.getDecodeInfo().decodedNum >= 5);
        player.stop();
        // The same player is reused below, so the first stream must be closed on the camera first.
        awaitTrue("camera stream closed", () -> StandInEnv.camera.getLiveClientCount() == 0);

        // This camera has no rear lens (av5): its stream is refused and the page hears of it.
        String rear = "rtsp://" + NetworkContast.VYOU_DFT_IPADDR + "/liveRTSP/av5";
        player.setMediaPath(rear, AbsMediaPlayerLib.PATH_TYPE_LIVE);
        Bundle data = (Bundle) awaitEvent(AbsMediaPlayerLib.EVENT_ERROR).obj;
        // For RTSP, playingurl is the full refused URL rather than an address.
        assertEquals(rear, data.getString("playingurl"));
    }

    @Test
    public void anAttachedRearCameraStreamsItsOwnPicture() throws Exception {
        StandInEnv.camera.attachRearCamera();
        try {
            // As LivePlayerActivity plays the rear device: the camera's address, the rear's port.
            livePlayer(MediaPlayerFactory.TYPE_LIVE_TCP).setAvDataPort(StandInEnv.camera.getRearLivePort());
            player.setMediaPath(dev.getLiveUrl(), AbsMediaPlayerLib.PATH_TYPE_LIVE);
            awaitEvent(AbsMediaPlayerLib.EVENT_PLAYING);
            final TcpAndMediaPlayerLib tcp = (TcpAndMediaPlayerLib) player;
            awaitTrue("frames", () -> tcp.getLivePlayer().decoder.getDecodeInfo().decodedNum >= 5);
            assertEquals(320, player.getVideoWidth());
        } finally {
            // The camera is set back to a single lens even when an assertion fails.
            StandInEnv.camera.detachRearCamera();
        }
    }

    @Test
    public void startLiveVideoTellsTheDevicesListener() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        // Listeners are keyed by device id; only liveVideoStarted is watched here.
        lib.liveMgr.registeLiveListener(dev.id, new Listener() {
            @Override
            public void liveVideoStarted(int status, int cmd) {
                started.countDown();
            }
        });
        lib.liveMgr.startLiveVideo(dev, null);
        assertTrue(started.await(WAIT_S, TimeUnit.SECONDS));
        // Once the live video has started, the device's capacity holds the camera's frame rate and
        // resolution.
        assertEquals(30, dev.capacity.frameRate);
        assertEquals("1920x1080", dev.capacity.resolutionRatio);
    }

    // ------------------------------------------------------------------ photos while live

    /** A photo taken on the camera as the live screen takes it: the reply its callback got. */
    private RspMsg capture(Device d) {
        // The callback's reply is returned rather than captureImg's own, and it is read right
        // after the call without waiting.
        final AtomicReference<RspMsg> taken = new AtomicReference<RspMsg>();
        RspMsg rsp = lib.liveMgr.captureImg(d, obj -> {
            taken.set((RspMsg) obj);
            return obj;
        });
        assertEquals(0, rsp.faultNo);
        // The reply must carry the device the photo was taken on.
        assertEquals(d, taken.get().device);
        return taken.get();
    }

    @Test
    public void photoTakenWhileLiveReachesThePhone() throws Exception {
        assertTrue(lib.liveMgr.playbaclLiveSwitch(dev, LiveVideoService.LIVE_SWITCH_TYPE, ""));
        String url = capture(dev).dataStr;
        // The file name is the text after the last '/', for example A_ with 14 digits and .jpg.
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertTrue(name, name.matches("A_[0-9]{14}\\.jpg"));
        // Photos are 640x360, larger than the 320x180 live stream.
        assertPicture(download(dev, url, name), 640, 360);
        // The photo must also stay on the camera.
        assertTrue(new File(StandInEnv.camera.getFolder(), name).isFile());
    }

    @Test
    public void photoOfANovatekCameraIsTakenInCaptureModeWhichIsThenLeft() throws Exception {
        // The same camera on the "/?" protocol.
        Device nvt = StandInEnv.addNovatek(lib);
        // devApiType 1 marks the device added for the "/?" protocol.
        assertEquals(1, nvt.devApiType);

        String url = capture(nvt).dataStr;
        assertTrue(url, url.matches("http://" + NetworkContast.VYOU_DFT_IPADDR + "/CARDV/PHOTO/A_[0-9]{14}\\.JPG"));
        // Back in movie (live) mode once the photo is taken.
        assertEquals(String.valueOf(LiveVideoService.NTK_MODE_MOVIE), StandInEnv.camera.getNvtSetting(3001));
        assertPicture(download(nvt, url, url.substring(url.lastIndexOf('/') + 1)), 640, 360);
    }

    @Test
    public void photoTheCameraTakesItselfIsAnnouncedAndFetched() throws Exception {
        final BlockingQueue<RspMsg> done = new LinkedBlockingQueue<RspMsg>();
        // Records each message and returns false.
        IMsgObserver observer = (msgId, obj) -> {
            done.add((RspMsg) obj);
            return false;
        };
        lib.liveMgr.register(264450, observer);
        // Waits for the event connection, or the camera's announcement could not reach the app.
        awaitTrue("event connection", () -> StandInEnv.camera.getMailConnectionCount() > 0);
        String name = StandInEnv.camera.capturePhoto();
        RspMsg msg = done.poll(WAIT_S, TimeUnit.SECONDS);
        // Removed before the assertions, so a failure does not leave the observer registered.
        lib.liveMgr.unRegister(264450, observer);
        assertNotNull(msg);
        assertEquals(dev, msg.device);
        // The announced URL is the device address followed by the name the camera returned.
        assertEquals("http://" + dev.ipAddrStr + "/" + name, msg.dataStr);
        assertPicture(download(dev, msg.dataStr, name), 640, 360);
    }

    // ------------------------------------------------------------------ playback list

    @Test
    public void playbackListReachesListenersGroupedByContinuity() throws Exception {
        final CountDownLatch got = new CountDownLatch(1);
        final AtomicReference<Object> list = new AtomicReference<Object>();
        lib.liveMgr.registeLiveListener(dev.id, new Listener() {
            @Override
            public void playbackListUpdate(int type, Object val) {
                // Only type 0 with a non-null value is taken as the list update.
                if (type == 0 && val != null) {
                    list.set(val);
                    got.countDown();
                }
            }
        });
        // The manager must be in playback mode, with the camera's playmode set to "playback",
        // before the list is queried.
        assertTrue(lib.liveMgr.playbaclLiveSwitch(dev, LiveVideoService.PLAYBACK_SWITCH_TYPE, "0"));
        assertTrue(lib.liveMgr.isPlaybackMode());
        assertEquals("playback", StandInEnv.camera.getInfo("playmode"));
        lib.liveMgr.queryPlaybackList(dev);
        assertTrue(got.await(WAIT_S, TimeUnit.SECONDS));

        // The camera holds three recordings back to back, a gap, then two more.
        List<DevFileInfo> files = lib.liveMgr.getDevVideoFiles(dev);
        assertEquals(5, files.size());
        @SuppressWarnings("unchecked")
        List<PlaybackFileInfo> groups = (List<PlaybackFileInfo>) list.get();
        // Five files form two groups: files 0 to 2 back to back, then files 3 and 4.
        assertEquals(2, groups.size());
        assertEquals(files.get(0).startTime, groups.get(0).startTime);
        assertEquals(files.get(2).endTime, groups.get(0).endTime);
        // Three joined files give two split points in the first group.
        assertEquals(2, groups.get(0).splitTimeList.size());
        assertEquals(files.get(3).startTime, groups.get(1).startTime);
        assertEquals(files.get(4).endTime, groups.get(1).endTime);
        // The manager keeps the same grouped list it sent to listeners.
        assertEquals(groups, lib.liveMgr.getDevPlaybackList(dev));
        assertEquals(files.get(0).startTime, lib.liveMgr.getPlaybackStartTime(dev));
        assertEquals(files.get(4).endTime, lib.liveMgr.getPlaybackEndTime(dev));
        assertEquals(300, lib.liveMgr.getPlaybackAllTime(dev));
    }

    // ------------------------------------------------------------------ video locks

    @Test
    public void aVideoLockedInAnEarlierRunIsUnlocked() throws Exception {
        String[] names = StandInEnv.camera.getFolder().list();
        // Sorted so the choice of file is fixed.
        Arrays.sort(names);
        String name = null;
        // Walking down from the end overwrites name at each .MP4, so it ends as the first .MP4 in
        // sort order. For example [a.MP4, b.MP4, c.txt] gives a.MP4, and with no .MP4 it stays
        // null.
        for (int i = names.length - 1; i >= 0; i--) {
            name = names[i].endsWith(".MP4") ? names[i] : name;
        }
        assertTrue(lib.liveMgr.setVideoLock(dev, new VVideo(name, dev)));
        // The next run has not queried the camera's lock list yet.
        LiveTestSupport.disconnectAndStop(dev);
        dev = LiveTestSupport.startAndConnect();
        lib = AppLib.getInstance();
        VVideo shown = new VVideo(name, dev);
        // Marked locked locally, as the list would show it, so setVideoLock below unlocks it.
        shown.isLocked = true;
        assertTrue(lib.liveMgr.setVideoLock(dev, shown));
        // A successful unlock clears the flag on the object passed in.
        assertFalse(shown.isLocked);
        // The camera's lock list no longer holds the file.
        for (VVideo v : lib.liveMgr.queryVideoLock(dev)) {
            assertNotEquals(name, v.name);
        }
    }

    /** A listener that ignores what a test does not look at. */
    private static class Listener implements ILiveStateListener {
        public void liveVideoStarted(int status, int cmd) {
        }

        public void liveVideoEnd(int status, int cmd) {
        }

        public void recFrameData(int id, CacheBitmap cacheBmp) {
        }

        public void playbackListUpdate(int type, Object val) {
        }
    }
}
