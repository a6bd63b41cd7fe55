package com.bririrex.app.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine as the app runs it: started as VApplication and SplashActivity start it and pointed
 * at the stand-in camera by the setting, it adds the camera found on the phone's Wi-Fi, reads its
 * info, lists its recordings and downloads one into the local album.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    private AppLib lib;
    private Device dev;

    @After
    public void tearDown() {
        if (dev != null) {
            lib.devMgr.logOutDev(dev);
        }
        StandInEnv.stopEngine();
    }

    @Test
    public void engineConnectsListsAndDownloadsIntoTheAlbum() throws Exception {
        lib = StandInEnv.startEngine();
        assertTrue(lib.isInit());

        // The phone is on the camera's Wi-Fi; the camera is added as the device search adds it.
        dev = StandInEnv.connectCamera(lib);
        assertTrue(dev.isConnected);

        // Its info.
        assertEquals(StandInEnv.camera.getInfo("model"), dev.model);
        assertEquals(StandInEnv.camera.getInfo("version"), dev.version);

        // Its recordings, listed into the album, and one downloaded there.
        int albumId = VAlbum.getIdByDevice(dev);
        List<VVideo> recordings = new ArrayList<VVideo>();
        long end = System.currentTimeMillis() + 20000;
        while (recordings.isEmpty() && System.currentTimeMillis() < end) {
            recordings.addAll(lib.localResMgr.videoDao.queryUndownAndDelByAlbumId(albumId));
            Thread.sleep(50);
        }
        assertTrue(recordings.size() > 0);
        VVideo clip = recordings.get(0);
        List<VBaseFile> one = new ArrayList<VBaseFile>();
        one.add(clip);
        lib.localResMgr.downMgr.download(one);
        end = System.currentTimeMillis() + 20000;
        VVideo row = null;
        while (System.currentTimeMillis() < end) {
            row = lib.localResMgr.videoDao.queryByFilePath(clip.localUrl);
            if (row != null && row.isDownFinish) {
                break;
            }
            Thread.sleep(50);
        }
        assertTrue(row.isDownFinish);
        assertArrayEquals(Files.readAllBytes(new File(StandInEnv.camera.getFolder(), clip.name).toPath()),
                Files.readAllBytes(new File(clip.localUrl).toPath()));
    }
}
