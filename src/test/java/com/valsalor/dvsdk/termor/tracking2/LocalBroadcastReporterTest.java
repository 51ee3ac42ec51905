/*
 * Checks that LocalBroadcastReporter turns log calls into local broadcasts with action
 * "MESSAGE_SENT_NOTIFICATION", each carrying a serializable LogEntry under the "log" extra. Of the
 * four levels logged, only ERROR and INFO must arrive, and in call order.
 */
package com.valsalor.dvsdk.termor.tracking2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valsalor.dvsdk.termor.model.LogEntry;
import com.valsalor.dvsdk.termor.model.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastReporterTest {

    @Test
    public void broadcastsLevelsBelowDebugAsLogEntries() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> messages = new ArrayList<String>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(((LogEntry) intent.getSerializableExtra("log")).getMessage());
            }
        }, new IntentFilter("MESSAGE_SENT_NOTIFICATION"));

        Broadcaster reporter = new LocalBroadcastReporter(context);
        reporter.log("failed", LogLevel.ERROR);
        reporter.log("sent", LogLevel.INFO);
        reporter.log("details", LogLevel.DEBUG);
        reporter.log("more details", LogLevel.VERBOSE);
        // LocalBroadcastManager delivers through a main-looper handler, so without idling the
        // looper the list would still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // Two messages means the DEBUG and VERBOSE calls sent nothing.
        assertEquals(2, messages.size());
        assertEquals("failed", messages.get(0));
        assertEquals("sent", messages.get(1));
    }
}
