/*
 * Checks that MoatTracker forwards events only between startTracking and complete and logs a
 * repeated start or play once, reading its calls under the tag "Moat-standin".
 */
package com.mibeza.sdk.android.videoad.verification;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.mibeza.sdk.android.videoad.AdController;
import com.mibeza.sdk.android.videoad.AdLogger;
import com.moat.analytics.mobile.trm.MoatAdEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoatTrackerTest {

    @Test
    public void firesOnlyBetweenStartAndCompleteWithThrottledPlays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdLogger.moatEnabled = true;
        AdController.Settings settings = new AdController.Settings();
        settings.moatTracking = true;
        // This single level1 id is what startTracking later logs as the tracked ids.
        settings.moatAdIds = Collections.singletonMap("level1", "ad-7");
        MoatTracker tracker = new MoatTracker(activity, new AdController.AdConfig(settings));
        tracker.init();

        // Fired before startTracking, so it gives no line.
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_START);
        // The complete line carries 3, this second argument, even though the event is fired with
        // 10.
        tracker.startTracking(new View(activity), 3, 30);
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_START);
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_START);
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_PLAYING);
        // The second PLAYING adds nothing, and PAUSED after COMPLETE is dropped too.
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_PLAYING);
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_COMPLETE);
        tracker.fireEvent(10, MoatAdEventType.AD_EVT_PAUSED);

        List<String> calls = IasTrackerTest.calls("Moat-standin");
        // The expected list is the whole log, not a tail, so only init's two creation lines come
        // before tracking.
        assertEquals("[create factory, create tracker for partner null, track {level1=ad-7} from 3, "
                + "event AD_EVT_START 10, event AD_EVT_PLAYING 10, event AD_EVT_COMPLETE 3]", calls.toString());
    }
}
