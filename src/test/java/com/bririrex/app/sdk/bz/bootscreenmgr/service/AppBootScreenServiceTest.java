/*
 * Checks that AppBootScreenService.queryBootScreen fetches the pictures StandInEnv.server offers
 * and stores only the one whose showing period still runs. Running the query twice must still
 * leave a single row. The stored row is checked for its end time, showing seconds, link and the
 * downloaded file's bytes.
 */
package com.bririrex.app.sdk.bz.bootscreenmgr.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.bootscreenmgr.db.AppBootScreenDao;
import com.bririrex.app.sdk.bz.bootscreenmgr.model.AppBootScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Boot screen: the pictures the stand-in server offers are downloaded and kept with their
 * showing period, once per picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBootScreenServiceTest {
    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void offeredPictureIsDownloadedAndKeptOnce() throws Exception {
        AppLib lib = StandInEnv.startEngine();
        long now = System.currentTimeMillis();
        byte[] image = new byte[4096];
        // Each byte is i * 31 cut to 8 bits, so the picture has a varied pattern that a cut-off or
        // shifted download would not reproduce. For example, i = 9 gives 279, which is stored as
        // 23.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        StandInEnv.server.addBootScreen("spring.jpg", image, now - 1000, now + 3600000, "http://example.invalid/spring", 3);
        // This picture's period ran from two hours ago to one hour ago, so it must not be among
        // the stored rows.
        StandInEnv.server.addBootScreen("old.jpg", new byte[16], now - 7200000, now - 3600000, "", 3);

        assertEquals(0, lib.appBootScreenService.queryBootScreen());
        // The second query must not add another row for the same picture; the single-row check
        // below depends on it.
        assertEquals(0, lib.appBootScreenService.queryBootScreen());

        List<AppBootScreen> rows = new AppBootScreenDao(lib.appContext).queryAll();
        assertEquals(1, rows.size());
        AppBootScreen screen = rows.get(0);
        assertEquals(now + 3600000, screen.endTime);
        assertEquals(3, screen.showSeconds);
        assertEquals("http://example.invalid/spring", screen.linkUrl);
        assertArrayEquals(image, Files.readAllBytes(new File(screen.localPath).toPath()));
    }
}
