/*
 * Tests VParams, a key-value store reached by static putParam and getParam calls once
 * GlobalConfig.init has given it the Robolectric application. The suffix of a key (taglong,
 * tagset, or none) decides what type is stored and returned. The tests cover type conversion,
 * defaults, removal by null, and the fact that a set read back is not the stored one.
 */
package com.bririrex.app.sdk.sharedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririrex.app.sdk.GlobalConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VParamsTest {

    @Before
    public void setUp() {
        // Runs before each test so VParams has an application context to store into.
        GlobalConfig.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void keySuffixDecidesStoredType() {
        // Callers cast what they read to the type the key names, whatever number they stored.
        VParams.putParam("mobile_level_taglong", 3);
        // The int 3 goes in under a taglong key and comes back as the long 3L.
        assertEquals(3L, VParams.getParam("mobile_level_taglong", 0L));
        // Unset keys give the default; a null value removes the key.
        assertEquals(-1L, VParams.getParam("daily_login_taglong", -1L));
        // Putting null removes the key, so the next read gives the default, 0L.
        VParams.putParam("mobile_level_taglong", null);
        assertEquals(0L, VParams.getParam("mobile_level_taglong", 0L));
        // A key without a suffix holding another type gives the default.
        VParams.putParam("phone_id", "abc");
        // "phone_id" holds a String, so asking with an int default gives that default, 0.
        assertEquals(0, VParams.getParam("phone_id", 0));
        // With a null default, the stored String comes back as is.
        assertEquals("abc", VParams.getParam("phone_id", null));
        assertNull(VParams.getParam("associated_device_front_tagset", null));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void storedSetChangesOnlyWhenPut() {
        VParams.putParam("associated_device_main_tagset", new HashSet<String>(Arrays.asList("a")));
        // The default is an empty set; the key was just put, so the stored set is what comes back.
        Set<String> read = (Set<String>) VParams.getParam("associated_device_main_tagset", new HashSet<String>());
        // Adding to the returned set leaves the stored set unchanged; only the putParam below
        // stores the change.
        read.add("b");
        assertEquals(new HashSet<String>(Arrays.asList("a")), VParams.getParam("associated_device_main_tagset", null));
        VParams.putParam("associated_device_main_tagset", read);
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), VParams.getParam("associated_device_main_tagset", null));
    }
}
