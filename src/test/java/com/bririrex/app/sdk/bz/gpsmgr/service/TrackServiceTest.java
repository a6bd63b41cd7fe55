/*
 * Checks that GPS fixes from a camera, whether pushed as MSG_GpsData events over a live connection
 * or handed straight to the engine's mail handler, build a live track in lib.trackMgr that is
 * closed and stored through LocTrackDao with a matching LocResFragDao story. Tracks close when the
 * camera powers down, when the gap between fixes passes the saved split time, or when another
 * camera reports GPS. A camera's own track file, announced by MSG_AddGpxFile, is also checked to
 * be copied byte for byte and stored. The rmc helper builds NMEA RMC sentences with checksums, and
 * every test starts a fresh engine that tearDown stops.
 */
package com.bririrex.app.sdk.bz.gpsmgr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsRmcInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsStateInfo;
import com.bririrex.app.sdk.bz.gpsmgr.model.GpsTrack;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocResFragDao;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocTrackDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.framework.DevApiTypeMgr;
import com.bririrex.app.sdk.transport.constant.NetworkContast;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Tracks built from the camera's GPS messages (MSG_GpsData pushed over the long connection, or
 * routed as the engine routes it) and from the camera's track files, kept in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
    /** 2024-05-01 08:00:00 UTC. */
    private static final long T0 = 1714550400000L;
    /**
     * Limit used by waitFor, which polls every 50 ms, for work the engine does on its own threads.
     */
    private static final long TIMEOUT_MS = 20000;

    @After
    public void tearDown() {
        // Runs after each test so the next startEngine begins from a stopped engine.
        StandInEnv.stopEngine();
    }

    @Test
    public void liveGpsFromCameraBecomesStoredTrack() throws Exception {
        final AppLib lib = StandInEnv.startEngine();
        // Returns only once the camera counts a new mail connection, so pushed events have a path
        // to the engine.
        Device dev = connectCamera(lib);

        // Ten valid fixes, one second apart, each 0.0001 degree further east.
        for (int i = 0; i < 10; i++) {
            StandInEnv.camera.pushEvent("MSG_GpsData", gpsData(rmc(T0 + i * 1000L, 39.9087, 116.3972 + i * 0.0001, true)));
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // pushEvent reaches the engine asynchronously, so the test waits until all ten
                // points are in the live cache.
                return lib.trackMgr.getLiveCacheTrack().size() == 10;
            }
        });
        assertEquals(GpsStateInfo.STATE_LOCATED, lib.trackMgr.gpsStateInfo.state);
        // Integer.MAX_VALUE * 1000L is computed as a long (2147483647000 ms) and is later than
        // every point, so the track found there is the open one, which must be live.
        assertTrue(lib.trackMgr.findTrackByTime(Integer.MAX_VALUE * 1000L).isLive());
        assertTrue(dev.currentRate > 0);

        // The camera powers off: the live track closes and is kept.
        StandInEnv.camera.pushEvent("MSG_PowerDown", "{}");
        final LocTrackDao dao = new LocTrackDao(lib.appContext);
        final LocResFragDao storyDao = new LocResFragDao(lib.appContext);
        // The story is written right after the track row.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dao.queryAll().isEmpty() && !storyDao.queryAll().isEmpty();
            }
        });
        List<MotionTrack> rows = dao.queryAll();
        assertEquals(1, rows.size());
        MotionTrack track = rows.get(0);
        assertEquals(T0, track.createTime);
        // First fix at T0 and last at T0 + 9000, so 9 seconds.
        assertEquals(9, track.totalTime);
        // 9 steps of 0.0001 degree east at 39.9 N, about 8.5 m each.
        assertEquals(77, track.totalMileage, 3);
        assertEquals(31, track.avgSpeed, 1);
        // Degrees, minutes and seconds are truncated, not rounded: 0.9087 × 60 = 54.522′ and 0.522
        // × 60 = 31.3″ give 54′31″. For the longitude, 0.3972 × 60 = 23.832′ and 0.832 × 60 =
        // 49.92″ give 23′49″.
        assertEquals("39°54′31″ N  116°23′49″ E", track.startLocation);
        // The last longitude is 116.3981: 0.3981 × 60 = 23.886′ and 0.886 × 60 = 53.16″, so
        // 23′53″.
        assertEquals("39°54′31″ N  116°23′53″ E", track.endLocation);
        File file = new File(track.gpsDataPath);
        // The stored file's name must be the one GpsTrack.buildName makes from these values.
        assertEquals(GpsTrack.buildName(T0, 10000, 1, GpsStateInfo.STATE_LOCATED), file.getName());
        assertEquals(10, MapUtils.getLatlngs(file).size());

        // The track also became a local story, kept in the database.
        List<Resfrag> stories = storyDao.queryAll();
        assertEquals(1, stories.size());
        assertEquals(track.id, stories.get(0).track.id);

        // Playback finds a stored point by time from the saved track's file.
        GpsRmcInfo point = lib.trackMgr.findPointByTime(T0 + 3500);
        // T0 + 3500 lies halfway between the fixes at T0 + 3000 and T0 + 4000, and the earlier one
        // is expected.
        assertEquals(T0 + 3000, point.time);
        // 51 s after the last point, no point is found.
        assertNull(lib.trackMgr.findPointByTime(T0 + 60000));
    }

    @Test
    public void gapLongerThanSavedSplitTimeStartsNewTrack() throws Exception {
        AppLib lib = StandInEnv.startEngine();
        lib.trackMgr.setTrackSplitTime(10);
        // The engine is restarted so the 10 s split time below must come from saved settings.
        StandInEnv.stopEngine();
        lib = StandInEnv.startEngine();

        // The device is never connected: deliver calls the mail handler directly, and the checks
        // after each call do not wait.
        Device dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        dev.bssid = "02:00:00:12:34:56";
        for (int i = 0; i < 3; i++) {
            deliver(dev, gpsData(rmc(T0 + i * 1000L, 22.54, 113.93 + i * 0.0001, true)));
        }
        // A fix without position leaves the track as it is.
        deliver(dev, gpsData(rmc(T0 + 3000, 22.54, 113.9303, false)));
        // A fix marked V (invalid) moves the state to searching, adds no point and stores nothing.
        assertEquals(GpsStateInfo.STATE_SEARCHING, lib.trackMgr.gpsStateInfo.state);
        assertEquals(3, lib.trackMgr.getLiveCacheTrack().size());
        LocTrackDao dao = new LocTrackDao(lib.appContext);
        assertTrue(dao.queryAll().isEmpty());

        // 18 s later, past the 10 s split time kept from before the restart.
        deliver(dev, gpsData(rmc(T0 + 20000, 22.54, 113.9310, true) + "\r\n"
                + rmc(T0 + 21000, 22.54, 113.9311, true)));
        // The first new sentence closes the old track (T0 to T0 + 2000, totalTime 2), and both
        // sentences start a new live track beginning at T0 + 20000.
        List<MotionTrack> rows = dao.queryAll();
        assertEquals(1, rows.size());
        assertEquals(T0, rows.get(0).createTime);
        assertEquals(2, rows.get(0).totalTime);
        assertEquals(2, lib.trackMgr.getLiveCacheTrack().size());
        assertEquals(T0 + 20000, lib.trackMgr.findTrackByTime(Integer.MAX_VALUE * 1000L).start);
    }

    @Test
    public void gpsStateOfAnotherCameraClosesTheLiveTrack() throws Exception {
        AppLib lib = StandInEnv.startEngine();
        // Both devices share the fixed address and differ only in bssid.
        Device front = new Device(NetworkContast.VYOU_DFT_IPADDR);
        front.bssid = "02:00:00:12:34:56";
        Device rear = new Device(NetworkContast.VYOU_DFT_IPADDR);
        rear.bssid = "02:00:00:65:43:21";
        for (int i = 0; i < 3; i++) {
            deliver(front, gpsData(rmc(T0 + i * 1000L, 22.54, 113.93 + i * 0.0001, true)));
        }
        // The other camera reports its GPS state, then its first point.
        DevApiTypeMgr.getInstance().getMsgHandler(0, DevApiTypeMgr.MAIL_MODULE).handleMailMsg(rear, "MSG_GpsState",
                new JSONObject().put("state", GpsStateInfo.STATE_LOCATED).put("satellites", 8));
        deliver(rear, gpsData(rmc(T0 + 3000, 22.54, 113.9303, true)));

        // The front camera's three points (T0 to T0 + 2000) are stored as one track, and only the
        // rear camera's single point stays live.
        List<MotionTrack> rows = new LocTrackDao(lib.appContext).queryAll();
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).totalTime);
        assertEquals(1, lib.trackMgr.getLiveCacheTrack().size());
    }

    @Test
    public void cameraTrackFileIsDownloadedAndStored() throws Exception {
        AppLib lib = StandInEnv.startEngine();
        connectCamera(lib);
        File cameraTrack = null;
        // Keeps the last matching name in listFiles order, which is not sorted.
        for (File f : StandInEnv.camera.getFolder().listFiles()) {
            if (GpsTrack.NAME_PATTERN.matcher(f.getName()).matches()) {
                cameraTrack = f;
            }
        }
        assertNotNull(cameraTrack);

        // Announces the file with its name and byte size, as the camera does when it adds a track
        // file.
        StandInEnv.camera.pushEvent("MSG_AddGpxFile", new JSONObject().put("name", cameraTrack.getName())
                .put("size", cameraTrack.length()).toString());
        final LocTrackDao dao = new LocTrackDao(lib.appContext);
        final LocResFragDao storyDao = new LocResFragDao(lib.appContext);
        // The story is written right after the track row.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dao.queryAll().isEmpty() && !storyDao.queryAll().isEmpty();
            }
        });
        MotionTrack track = dao.queryAll().get(0);
        File local = new File(track.gpsDataPath);
        assertEquals(cameraTrack.getName(), local.getName());
        // The downloaded copy must match the camera's file byte for byte.
        assertEquals(new String(Files.readAllBytes(cameraTrack.toPath()), StandardCharsets.US_ASCII),
                new String(Files.readAllBytes(local.toPath()), StandardCharsets.US_ASCII));
        // One point a second for 180 s.
        assertEquals(179, track.totalTime);
        assertEquals(180, MapUtils.getLatlngs(local).size());
    }

    @Test
    public void trackNamesUseCameraDigitsWhateverPhoneLanguage() {
        Locale phone = Locale.getDefault();
        try {
            // A default locale whose number formatting may use non-ASCII digits; track names must
            // still match NAME_PATTERN and parse back to T0.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            String name = GpsTrack.buildName(T0, 10000, 1, GpsStateInfo.STATE_LOCATED);
            assertTrue(name, GpsTrack.NAME_PATTERN.matcher(name).matches());
            assertEquals(T0, new GpsTrack("/", name).start);
        } finally {
            // Restored in finally so later tests run under the original locale.
            Locale.setDefault(phone);
        }
    }

    private static Device connectCamera(AppLib lib) throws Exception {
        // The count is read before connecting, so the wait below sees only a connection opened by
        // this call.
        final int mails = StandInEnv.camera.getMailConnectionCount();
        Device dev = new Device(NetworkContast.VYOU_DFT_IPADDR);
        // connectToDev must return 0.
        assertEquals(0, lib.devMgr.connectToDev(dev, 1, false));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandInEnv.camera.getMailConnectionCount() > mails;
            }
        });
        return dev;
    }

    /** Hands a mail message to the engine's mail handler, as the long connection does. */
    private static void deliver(Device dev, String info) throws Exception {
        // Sends an MSG_GpsData mail with the given JSON body to the handler that getMsgHandler
        // returns.
        DevApiTypeMgr.getInstance().getMsgHandler(0, DevApiTypeMgr.MAIL_MODULE)
                .handleMailMsg(dev, "MSG_GpsData", new JSONObject(info));
    }

    private static String gpsData(String rmc) throws Exception {
        // Wraps one sentence, or several joined by CRLF, as {"rmc": ...}.
        return new JSONObject().put("rmc", rmc).toString();
    }

    /** An RMC sentence as the camera's GPS gives it. */
    private static String rmc(long utcMs, double lat, double lng, boolean valid) {
        // Time and date are formatted in UTC with Locale.US, so the digits are ASCII whatever the
        // default locale.
        SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Positions use the NMEA ddmm.mmmm form, for example 39.9087 becomes 39 and 54.5220
        // minutes, "3954.5220", and 116.3972 becomes "11623.8320". Speed 16.5 and course 90.0 are
        // fixed, and A or V marks the fix as valid or invalid.
        String body = String.format(Locale.US, "GPRMC,%s.00,%s,%02d%07.4f,N,%03d%07.4f,E,16.5,90.0,%s,,,A",
                time.format(utcMs), valid ? "A" : "V", (int) lat, (lat - (int) lat) * 60, (int) lng,
                (lng - (int) lng) * 60, date.format(utcMs));
        // NMEA checksum: XOR of every character between '$' and '*'.
        int cs = 0;
        for (char c : body.toCharArray()) {
            cs ^= c;
        }
        // Written as two uppercase hex digits after '*'.
        return "$" + body + "*" + String.format("%02X", cs);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked before the deadline, so a condition that is already true passes
        // even with no time left.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
