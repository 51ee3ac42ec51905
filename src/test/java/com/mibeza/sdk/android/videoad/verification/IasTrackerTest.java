/*
 * Robolectric tests of IasTracker's event gating, read back from the lines it logs under the tag
 * "IAS-standin". Each test gets a fresh tracker with IAS tracking and logging on, the script set
 * and a session already started.
 */
package com.mibeza.sdk.android.videoad.verification;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.mibeza.sdk.android.videoad.AdController;
import com.mibeza.sdk.android.videoad.AdLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IasTrackerTest {
    private Activity activity;
    private IasTracker tracker;

    /**
     * Turns a tag's ShadowLog entries into their messages. It is static and package-visible, so
     * MoatTrackerTest reads its own tag the same way.
     */
    static List<String> calls(String tag) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdLogger.iasEnabled = true;
        AdController.Settings settings = new AdController.Settings();
        settings.iasTracking = true;
        settings.iasScript = "ias.js";
        tracker = new IasTracker(activity, new AdController.AdConfig(settings));
        tracker.initSession(false);
    }

    @Test
    public void eventsBeforeStartAreDropped() {
        // This event is fired before startTracking, so it must leave no line. startTracking itself
        // logs loaded, start and impression, and midpoint follows them.
        tracker.fireEvent(IasTracker.IasEvent.VideoFirstQuartile);
        tracker.startTracking(new View(activity));
        tracker.fireEvent(IasTracker.IasEvent.VideoMidpoint);
        List<String> events = calls("IAS-standin");
        assertEquals(-1, events.indexOf("event firstQuartile"));
        // Only the tail is compared, so earlier lines, such as any from setUp, do not matter.
        assertEquals(events.subList(events.size() - 4, events.size()).toString(),
                "[event loaded, event start, event impression, event midpoint]");
    }

    @Test
    public void completeEndsTrackingAndPausesAreThrottled() {
        tracker.startTracking(new View(activity));
        // Only one of the two pauses is logged. Started then adds nothing, Complete logs both
        // complete and stop, and Playing after that is dropped.
        tracker.fireEvent(IasTracker.IasEvent.Paused);
        tracker.fireEvent(IasTracker.IasEvent.Paused);
        tracker.fireEvent(IasTracker.IasEvent.Started);
        tracker.fireEvent(IasTracker.IasEvent.Complete);
        tracker.fireEvent(IasTracker.IasEvent.Playing);
        List<String> events = calls("IAS-standin");
        assertEquals(events.subList(events.size() - 6, events.size()).toString(),
                "[event loaded, event start, event impression, event pause, event complete, event stop]");
    }
}
