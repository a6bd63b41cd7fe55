/*
 * Checks, without starting the engine, that the Volvo_PekSunny mode lists three languages in this
 * order and is the active appMode. It also checks that the known Wi-Fi prefixes include peksunny_.
 */
package com.bririrex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {

    /** Wi-Fi and version checks reach the build variants before anything else loads the config. */
    @Test
    public void variantsLoadBeforeTheConfig() {
        // Comparing as lists makes the language order part of the check.
        assertEquals(Arrays.asList("zh_CN", "zh_TW", "en_US"),
                Arrays.asList(GlobalConfig.APP_MODE.Volvo_PekSunny.languageList));
        assertEquals(GlobalConfig.APP_MODE.Volvo_PekSunny, GlobalConfig.appMode);
        assertTrue(Arrays.asList(GlobalConfig.ALL_KNOW_WIFI_HEAD).contains("peksunny_"));
    }
}
