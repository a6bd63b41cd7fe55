package com.bririrex.app.sdk.bz.map.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Coordinate types: 0 WGS84 (the camera's GPS), 1 Baidu (BD09), 2 GCJ02 (maps inside China).
 */
@RunWith(RobolectricTestRunner.class)
public class PositionUtilTest {
    /** Degrees; 1e-5 is about a metre. */
    private static final double METRE = 1e-5;

    private final boolean googleMap = GlobalConfig.IS_GOOGLE_MAP;

    @After
    public void tearDown() {
        GlobalConfig.IS_GOOGLE_MAP = googleMap;
    }

    @Test
    public void conversionsMatchReferencePoints() {
        // The published reference values of these datums for the point 39.915 N, 116.404 E.
        assertArrayEquals(new double[] {39.91640428150164, 116.41024449916938},
                PositionUtil.transfrom(39.915, 116.404, 0, 2), 1e-9);
        assertArrayEquals(new double[] {39.90865673957631, 116.39762729119315},
                PositionUtil.transfrom(39.915, 116.404, 1, 2), 1e-9);
        // The app's two default points are one place: Tiananmen on a Baidu map and on a GCJ02 map.
        VLatLng baidu = new VLatLng(39.915091, 116.403943, 1);
        assertArrayEquals(new double[] {39.9087397478, 116.3975580499},
                PositionUtil.transfrom(baidu.latitude, baidu.longitude, 1, 2), 2 * METRE);
    }

    @Test
    public void conversionsRoundTrip() {
        double[] wgs = {31.2304, 121.4737};
        double[] gcj = PositionUtil.transfrom(wgs[0], wgs[1], 0, 2);
        // Inside China the offset is a few hundred metres; the way back (a one-step inverse)
        // restores the point within a few metres.
        assertTrue(Math.abs(gcj[1] - wgs[1]) > 300 * METRE);
        assertArrayEquals(wgs, PositionUtil.transfrom(gcj[0], gcj[1], 2, 0), 3 * METRE);

        double[] bd = {39.915, 116.404};
        double[] viaGcj = PositionUtil.transfrom(bd[0], bd[1], 1, 2);
        viaGcj = PositionUtil.transfrom(viaGcj[0], viaGcj[1], 2, 0);
        assertArrayEquals(viaGcj, PositionUtil.transfrom(bd[0], bd[1], 1, 0), 1e-12);
        // The WGS84 point found from Baidu gives that Baidu point's GCJ02 position again.
        assertArrayEquals(PositionUtil.transfrom(bd[0], bd[1], 1, 2),
                PositionUtil.transfrom(viaGcj[0], viaGcj[1], 0, 2), METRE);

        // No conversion asked for: the point stays as it is.
        assertArrayEquals(wgs, PositionUtil.transfrom(wgs[0], wgs[1], 0, 0), 0);
        assertArrayEquals(gcj, PositionUtil.transfrom(gcj[0], gcj[1], 2, 2), 0);
    }

    @Test
    public void outOfChinaRule() {
        GlobalConfig.IS_GOOGLE_MAP = true;
        assertFalse(PositionUtil.outOfChina(39.9087, 116.3975, 0)); // Beijing
        assertFalse(PositionUtil.outOfChina(43.8171, 125.3235, 0)); // Changchun
        assertFalse(PositionUtil.outOfChina(20.0440, 110.1999, 0)); // Haikou
        assertTrue(PositionUtil.outOfChina(48.8566, 2.3522, 0)); // Paris
        assertTrue(PositionUtil.outOfChina(35.6762, 139.6503, 0)); // Tokyo
        assertTrue(PositionUtil.outOfChina(37.5665, 126.9780, 0)); // Seoul
        // Hong Kong and Taipei use WGS84 on Google maps, and count as in China on Baidu maps.
        assertTrue(PositionUtil.outOfChina(22.3193, 114.1694, 0));
        assertTrue(PositionUtil.outOfChina(25.0330, 121.5654, 0));
        GlobalConfig.IS_GOOGLE_MAP = false;
        assertFalse(PositionUtil.outOfChina(22.3193, 114.1694, 0));
        assertFalse(PositionUtil.outOfChina(25.0330, 121.5654, 0));
        // A Baidu point is judged where it really is.
        assertFalse(PositionUtil.outOfChina(39.915, 116.404, 1));

        // A Google map gets GCJ02 inside China and the point unchanged outside.
        GlobalConfig.IS_GOOGLE_MAP = true;
        LatLng beijing = new VLatLng(39.9087, 116.3975, 0).getGoogle();
        assertArrayEquals(PositionUtil.transfrom(39.9087, 116.3975, 0, 2),
                new double[] {beijing.latitude, beijing.longitude}, 0);
        LatLng paris = new VLatLng(48.8566, 2.3522, 0).getGoogle();
        assertArrayEquals(new double[] {48.8566, 2.3522}, new double[] {paris.latitude, paris.longitude}, 0);
    }

    @Test
    public void degreeMinuteTexts() {
        // NMEA degree-minute fields as the camera's RMC sentences carry them.
        assertArrayEquals(new double[] {39.90874, 116.397558},
                PositionUtil.format(new String[] {"3954.5244", "11623.8535"}, null), 1e-6);
        assertArrayEquals(new double[] {-33.8688, -70.6693},
                PositionUtil.format(new String[] {"-3352.1280", "-07040.1580"}, null), 1e-6);
        // And back: the text read again gives the same point.
        String[] text = PositionUtil.format(new double[] {-33.8688, 151.2093}, (String[]) null);
        assertArrayEquals(new double[] {-33.8688, 151.2093}, PositionUtil.format(text, null), 1e-6);

        assertEquals("39°54′31″ N  116°23′49″ E", PositionUtil.format(new VLatLng(39.9087, 116.3972, 0)));
        assertEquals("33°52′7″ S  70°40′9″ W", PositionUtil.format(new VLatLng(-33.8688, -70.6693, 0)));
        // Seconds stay below 60 also for points on a whole minute.
        for (int minute = 0; minute < 60; minute++) {
            String lat = String.format("39%02d.0000", minute);
            String shown = PositionUtil.format(new VLatLng(lat, "11600.0000", 0));
            assertFalse(lat + " -> " + shown, shown.contains("60″"));
        }
    }
}
