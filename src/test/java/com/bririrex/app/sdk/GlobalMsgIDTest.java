package com.bririrex.app.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class GlobalMsgIDTest {

    /**
     * The splash's dev-mode check (SplashActivity.checkMsgId, a screen outside this build) reads
     * every public field of GlobalMsgID with getInt(null) and stops at the first duplicate value;
     * a field that is not a static int would end its scan early.
     */
    @Test
    public void messageIdsAreDistinct() throws Exception {
        Field[] fields = GlobalMsgID.class.getFields();
        assertTrue(fields.length > 100);
        Map<Integer, String> seen = new HashMap<Integer, String>();
        for (Field field : fields) {
            int id = field.getInt(null);
            String other = seen.put(id, field.getName());
            assertNull("GlobalMsgID." + field.getName() + " = 0x" + Integer.toHexString(id) + " as " + other, other);
        }
    }
}
