/*
 * Checks Log's per-tag level map against LogI.isLoggable, and checks which of Log's d, w, i and e
 * calls reach logcat as ShadowLog captures it.
 */
package com.nortafen.m2m.internal.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void tearDown() {
        // tagLogLevel is static, so the test entry must be removed or it leaks into other tests.
        Log.tagLogLevel.remove("quiet");
    }

    @Test
    public void tagLevelDecidesWhatIsLoggable() {
        Log.tagLogLevel.put("quiet", Log.WARN);
        assertFalse(LogI.isLoggable("quiet", Log.DEBUG));
        assertTrue(LogI.isLoggable("quiet", Log.ERROR));
        assertTrue(LogI.isLoggable("inmarket.OkNetworkTask", Log.VERBOSE));
        assertTrue(LogI.isLoggable("unmapped", Log.VERBOSE));
    }

    @Test
    public void onlyErrorsAndTheM2mInfoTagReachLogcat() {
        Log.tagLogLevel.put("quiet", Log.WARN);
        // Of the inmarket.M2M lines only the error reaches logcat. Info gets through only under
        // the lower-case inmarket.m2m tag, and each kept line gains the prefix "[M2M] ". Info
        // under another tag is dropped, while an error under "quiet" passes its WARN floor.
        Log.d("inmarket.M2M", "debug");
        Log.w("inmarket.M2M", "warn");
        Log.i("inmarket.m2m", "scan done");
        Log.e("inmarket.M2M", "failed");
        Log.i("other", "info");
        Log.e("quiet", "kept");
        assertEquals(1, ShadowLog.getLogsForTag("inmarket.m2m").size());
        assertEquals("[M2M] scan done", ShadowLog.getLogsForTag("inmarket.m2m").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("inmarket.M2M").size());
        assertEquals("[M2M] failed", ShadowLog.getLogsForTag("inmarket.M2M").get(0).msg);
        assertEquals(0, ShadowLog.getLogsForTag("other").size());
        assertEquals(1, ShadowLog.getLogsForTag("quiet").size());
    }
}
