package com.bririrex.app.sdk.bz.paiyouq.dao;

import static org.junit.Assert.assertEquals;

import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.paiyouq.model.ImgSubtitles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The photo captions the subtitle screen pages through, fetched from the (stand-in) server once
 * the engine has set the server addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesNaoTest {

    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void captionsComePageByPage() {
        StandInEnv.server.addSubtitle("一路向西", "Westward");
        StandInEnv.server.addSubtitle("夜色", "Night drive");
        StandInEnv.server.addSubtitle("雨天", "Rainy day");
        StandInEnv.startEngine();
        SubtitlesNao nao = new SubtitlesNao();

        List<ImgSubtitles> first = nao.queryEnshireFrag(1, 2);
        assertEquals(2, first.size());
        assertEquals("一路向西", first.get(0).cn);
        assertEquals("Westward", first.get(0).en);
        List<ImgSubtitles> second = nao.queryEnshireFrag(2, 2);
        assertEquals(1, second.size());
        assertEquals("Rainy day", second.get(0).en);
        // After the last page: an empty list, not a failure.
        assertEquals(0, nao.queryEnshireFrag(3, 2).size());
    }
}
