package com.bririrex.app.sdk.bz.map.modle;

import static org.junit.Assert.assertEquals;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Bounds and zoom of a track as the track list draws it (Google map builds): the points of the
 * track file (MapUtils.getLatlngs), each put in a VLatLngBounds, then zoomLevel for the map view.
 */
@RunWith(RobolectricTestRunner.class)
public class VLatLngBoundsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final boolean googleMap = GlobalConfig.IS_GOOGLE_MAP;

    @Before
    public void setUp() {
        GlobalConfig.IS_GOOGLE_MAP = true;
    }

    @After
    public void tearDown() {
        GlobalConfig.IS_GOOGLE_MAP = googleMap;
    }

    @Test
    public void boundsHoldEveryValidPointOfTrackFile() throws IOException {
        File file = trackFile("$GPRMC,080000.00,A,3954.0000,N,11624.0000,E,16.5,90.0,010524,,,A*54",
                "$GPGGA,080000.00,3954.0000,N,11624.0000,E,1,08,0.9,50.0,M,,M,,*45",
                "$GPRMC,080001.00,A,3955.2000,N,11623.4000,E,16.5,90.0,010524,,,A*55",
                // No fix: its position, far to the north, is not part of the track.
                "$GPRMC,080002.00,V,4100.0000,N,11624.0000,E,0.0,0.0,010524,,,N*4B",
                "$GPRMC,080003.00,A,3953.4000,N,11625.2000,E,16.5,90.0,010524,,,A*57");
        List<VLatLng> points = MapUtils.getLatlngs(file);
        assertEquals(3, points.size());
        VLatLngBounds bounds = new VLatLngBounds();
        for (VLatLng p : points) {
            bounds.putLagLng(p);
        }

        // Corners and centre are in the map's coordinates (GCJ02 inside China).
        LatLng north = new VLatLng(39.92, 116.39, 0).getGoogle();
        LatLng south = new VLatLng(39.89, 116.42, 0).getGoogle();
        assertEquals(north.latitude, bounds.getNorthEast().latitude, 1e-9);
        assertEquals(south.longitude, bounds.getNorthEast().longitude, 1e-9);
        assertEquals(south.latitude, bounds.getSouthWest().latitude, 1e-9);
        assertEquals(north.longitude, bounds.getSouthWest().longitude, 1e-9);
        assertEquals((north.latitude + south.latitude) / 2, bounds.getCenter().latitude, 1e-9);
        assertEquals((north.longitude + south.longitude) / 2, bounds.getCenter().longitude, 1e-9);
        assertEquals(north.latitude - south.latitude, bounds.getLatitudeSpan(), 1e-9);
        // 0.03 degree of longitude at 39.9 N is about 2.56 km, 0.03 of latitude about 3.33 km.
        assertEquals(2560, bounds.getXDistance(), 30);
        assertEquals(3330, bounds.getYDistance(), 30);
    }

    @Test
    public void zoomShowsWholeTrack() {
        // A level spans 2^(18 - zoom) km across 1000 px. The widest level that still holds the
        // track is taken, less half a level of margin, less 1.8 on Google maps.
        assertEquals(17 - 0.5f - 1.8f, eastward(0.015).zoomLevel(1000, 1000, eastward(0.015)), 1e-4); // 1.28 km
        assertEquals(15 - 0.5f - 1.8f, eastward(0.07).zoomLevel(1000, 1000, eastward(0.07)), 1e-4); // 5.97 km
        // Half as many pixels show half as far.
        assertEquals(16 - 0.5f - 1.8f, eastward(0.015).zoomLevel(500, 1000, eastward(0.015)), 1e-4);

        // A single point gets the default street level; a view not laid out yet gets 15.
        VLatLngBounds one = new VLatLngBounds();
        one.putLagLng(new VLatLng(39.9, 116.4, 0));
        assertEquals(15 - 1.8f, one.zoomLevel(1000, 1000, one), 1e-4);
        assertEquals(15f, one.zoomLevel(0, 0, one), 0);
    }

    /** Bounds of a track going east from 39.9 N 116.4 E over lngSpan degrees. */
    private static VLatLngBounds eastward(double lngSpan) {
        VLatLngBounds bounds = new VLatLngBounds();
        for (int i = 0; i <= 10; i++) {
            bounds.putLagLng(new VLatLng(39.9, 116.4 + lngSpan * i / 10, 0));
        }
        return bounds;
    }

    private File trackFile(String... lines) throws IOException {
        File file = folder.newFile("GPS_20240501160000_4.txt");
        FileWriter writer = new FileWriter(file);
        for (String line : lines) {
            writer.write(line + "\r\n");
        }
        writer.close();
        return file;
    }
}
