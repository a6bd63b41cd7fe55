/*
 * Saves tracks, their event points and a story through the local DAOs and reads them back. Two
 * tracks are inserted and the later one is rewritten by id, so queryAll still holds two rows with
 * the new statistics. Points for both tracks go in out of time order, and queryByTrackId returns
 * only the drive's, sorted by time. LocalStoryService then makes a story for the drive;
 * getLastResFrags returns it with the drive's start location and its track, even though a story
 * without a track was inserted after it. Once the story is marked deleted, getLastResFrags returns
 * null, although the track-less story is still there.
 */
package com.bririrex.app.sdk.bz.paiyouq.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.paiyouq.service.LocalStoryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Saved drives as TrackService and LocalStoryService keep them: the track (track) with its
 * statistics, its event points (trackpoint) in time order, and the local story (story) that
 * refers to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDaoTest {

    @Test
    public void savedTrackHasItsPointsAndStory() {
        StandInEnv.camera.getAddress();
        Application app = RuntimeEnvironment.getApplication();
        AppLib.getInstance().appContext = app;
        LocTrackDao trackDao = new LocTrackDao(app);
        TrackPointDao pointDao = new TrackPointDao(app);

        MotionTrack older = track("/t/20240101_080000.gps", 1704096000000L);
        trackDao.insert(older);
        MotionTrack drive = track("/t/20240102_090000.gps", 1704186000000L);
        drive.startLocation = "31.2,121.4";
        drive.endLocation = "31.3,121.5";
        trackDao.insert(drive);
        // Insert writes the new id back into the object, and the second insert gets the larger
        // one.
        assertTrue(drive.id > older.id);
        // The track file is saved again with new statistics: its row is rewritten by id.
        drive.totalTime = 1800;
        drive.totalMileage = 25000;
        drive.avgSpeed = 50;
        // update returns the number of rows changed; 1 means only the row with drive's id was
        // rewritten.
        assertEquals(1, trackDao.update(drive));
        List<MotionTrack> tracks = trackDao.queryAll();
        // Two rows, not three: the update replaced the drive's row instead of adding one.
        assertEquals(2, tracks.size());
        assertEquals(drive.gpsDataPath, tracks.get(0).gpsDataPath);
        assertEquals(25000, tracks.get(0).totalMileage);
        assertEquals(50, tracks.get(0).avgSpeed);

        // The times go in as 300, 100, 200, and one point belongs to the older track; the query
        // must filter by track and sort.
        pointDao.insert(point(drive.id, 300, 31.25));
        pointDao.insert(point(drive.id, 100, 31.21));
        pointDao.insert(point(older.id, 200, 30.0));
        pointDao.insert(point(drive.id, 200, 31.23));
        List<TrackPointData> points = pointDao.queryByTrackId(drive.id);
        assertEquals(3, points.size());
        assertEquals(100, points.get(0).time);
        assertEquals(200, points.get(1).time);
        assertEquals(300, points.get(2).time);
        // Index 1 is the point inserted with time 200 and latitude 31.23, so whole rows are
        // sorted, not only the times.
        assertEquals(31.23, points.get(1).latitude, 0);
        assertEquals("/t/snap.jpg", points.get(1).filePath);

        LocalStoryService stories = new LocalStoryService(app);
        stories.preInit();
        // The first argument is null; the story's location is later read as drive.startLocation.
        Resfrag story = stories.addTrackStory(null, drive);
        assertTrue(story.id > 0);
        Resfrag plain = new Resfrag();
        plain.title = "no track";
        plain.commitDate = drive.createTime + 1000;
        new LocResFragDao(app).insert(plain);

        Resfrag last = stories.getLastResFrags();
        assertEquals(story.id, last.id);
        assertEquals("31.2,121.4", last.location);
        assertEquals(drive.id, last.track.id);
        assertEquals(drive.gpsDataPath, last.track.gpsDataPath);
        // The track-less story loads with a null track.
        assertNull(new LocResFragDao(app).queryById(plain.id).track);

        // Deleted stories are passed over.
        last.isDeleted = true;
        // After this update no story is returned, though the track-less story is still stored and
        // not deleted.
        assertEquals(1, new LocResFragDao(app).update(last));
        assertNull(stories.getLastResFrags());
    }

    /**
     * Sets only the path and createTime; all statistics keep their defaults until the test sets
     * them.
     */
    private static MotionTrack track(String path, long createTime) {
        MotionTrack m = new MotionTrack();
        m.gpsDataPath = path;
        m.createTime = createTime;
        return m;
    }

    /**
     * Every point shares longitude 121.0, type 1 and the same file path, so only trackId, time and
     * latitude tell them apart.
     */
    private static TrackPointData point(int trackId, long time, double lat) {
        TrackPointData p = new TrackPointData();
        p.trackId = trackId;
        p.time = time;
        p.latitude = lat;
        p.longitude = 121.0;
        p.type = 1;
        p.filePath = "/t/snap.jpg";
        return p;
    }
}
