/*
 * Runs ValsaLorSdk end to end under Robolectric against the local AdServer. It covers the
 * bootstrap, the VAST tracker's visit and event requests and callbacks, location parameters, the
 * script given to a WebView ad, and the refresh on regained connectivity. Each test starts from a
 * focused activity holding one ad view, uses init() to bootstrap and Driver to pump the looper and
 * started services, and reads the server's recorded request paths through waitFor and matching.
 */
package com.valsalor.dvsdk.termor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mibeza.sdk.android.videoad.AdLogger;
import com.mibeza.sdk.android.videoad.AdResponse;
import com.mibeza.sdk.android.videoad.verification.ValsaLorTracker;
import com.valsalor.dvsdk.termor.Driver;
import com.valsalor.dvsdk.termor.ValsaLorSdk;
import com.valsalor.dvsdk.termor.InitListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private AdServer server;
    private Activity activity;
    private View adView;
    /**
     * Set by the InitListener that init() passes, and read by initBootstrapsAndCallsBack.
     */
    private final boolean[] initFinished = new boolean[1];

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        adView = new View(activity);
        // The 300 by 250 size is what the ad-size request reports as adwdth=300.0&adhgt=250.0.
        root.addView(adView, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void init() throws Exception {
        ValsaLorSdk.init(activity, "tag-1", new InitListener() {
            @Override
            public void onInitFinished() {
                initFinished[0] = true;
            }
        });
        // Fails the test unless the SDK reports itself initialized within ten seconds.
        assertTrue(Driver.runUntil(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ValsaLorSdk.isInitialized();
            }
        }));
    }

    private List<String> waitFor(final String path, final String part, final int count) throws Exception {
        // Waits up to 15 s but returns whatever matches, so callers that assert an exact count
        // also catch duplicates.
        Driver.runUntil(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return matching(path, part).size() >= count;
            }
        });
        return matching(path, part);
    }

    private List<String> matching(String path, String part) {
        List<String> found = server.requests(path);
        // Walks from the end so that removing an entry never shifts one not yet checked.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (!found.get(i).contains(part)) {
                found.remove(i);
            }
        }
        return found;
    }

    private ValsaLorTracker startVastAd() throws Exception {
        init();
        AdLogger.appContext = activity;
        AdLogger.valsaLorEnabled = true;
        AdLogger.valsaLorTag = "tag-1";
        // The cmp=7 query of the impression URL is what the visit and event URLs below end with.
        ValsaLorTracker.globalTag = "<VAST><Ad><InLine><Impression><![CDATA[https://tps.adtrack.example/i?cmp=7]]>"
                + "</Impression></InLine></Ad></VAST>";
        ValsaLorTracker tracker = new ValsaLorTracker();
        tracker.init(new AdResponse("ad-7", AdResponse.Format.VAST));
        tracker.fireEvent(ValsaLorTracker.AdEvent.adStarted, adView, null, null);
        return tracker;
    }

    /** LocationHelper keeps its last read in static fields, shared by every test class. */
    private static void forgetLocation() throws Exception {
        Field location = LocationHelper.class.getDeclaredField("lastLocation");
        location.setAccessible(true);
        location.set(null, null);
        // Clearing both fields leaves no read from an earlier test in place.
        Field readAt = LocationHelper.class.getDeclaredField("lastLocationTime");
        readAt.setAccessible(true);
        readAt.setLong(null, 0L);
    }

    @Test
    public void initBootstrapsAndCallsBack() throws Exception {
        init();
        assertTrue(initFinished[0]);
        // The bootstrap to /mobinit.json is the first request the server sees, with the tag as
        // apikey and the app's package values after it.
        assertTrue(server.requests().get(0).startsWith("/mobinit.json?apikey=tag-1&naid=com.velrinia.tv&nan=VelriniaTV"));
    }

    @Test
    public void badBootstrapAnswerLeavesSdkUninitialised() throws Exception {
        // The answer is a 200 but not JSON. Within 1.5 s there is still only the one bootstrap
        // request and the SDK stays uninitialized; a null listener is accepted.
        server.failNext(200, "{not json");
        ValsaLorSdk.init(activity, "tag-1", null);
        Driver.runFor(1500);
        assertEquals(1, server.requests("/mobinit.json").size());
        assertFalse(ValsaLorSdk.isInitialized());
    }

    @Test
    public void adLifecycleSendsVisitMeasureAndViewedRequests() throws Exception {
        ValsaLorTracker tracker = startVastAd();

        List<String> visits = waitFor("/mobVisit.json", "apikey=tag-1", 1);
        assertEquals(1, visits.size());
        assertTrue(visits.get(0), visits.get(0).endsWith("&cmp=7"));
        List<String> measures = waitFor("/event.gif", "adwdth=300.0&adhgt=250.0", 1);
        assertEquals(1, measures.size());
        assertTrue(measures.get(0), measures.get(0).matches("/event.gif\\?impid=imp-.*&cmp=7$"));

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("vmsp", 5L);
        // A volume change carrying vmsp 5 yields an event with &vmsp=5& in its URL.
        tracker.fireEvent(ValsaLorTracker.AdEvent.adVideoEvent, adView, "AdVolumeChange", data);
        assertEquals(1, waitFor("/event.gif", "&vmsp=5&", 1).size());

        // By the time the first q1iabvms event arrives, exactly two isiabvms events exist.
        List<String> viewed = waitFor("/event.gif", "q1iabvms", 1);
        assertEquals(1, viewed.size());
        assertEquals(2, matching("/event.gif", "isiabvms").size());

        // The first-quartile event then produces a q2iabvms event.
        tracker.fireEvent(ValsaLorTracker.AdEvent.adVideoFirstQuartile, adView, null, null);
        assertEquals(1, waitFor("/event.gif", "q2iabvms", 1).size());

        List<String> callbacks = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdLogger")) {
            if (item.msg.startsWith("ValsaLor: callback-")) {
                // The prefix "ValsaLor: callback-" is 19 characters long, so for "ValsaLor:
                // callback-onAdVideoViewed: …" the substring up to the next ':' is
                // "onAdVideoViewed".
                callbacks.add(item.msg.substring(19, item.msg.indexOf(':', 19)));
            }
        }
        assertEquals("[onAdVideoImpression, onAdVideoMeasured, onAdVideoMeasured, onAdVideoViewed]",
                callbacks.toString());

        final int[] checks = new int[1];
        // Counts viewability-percentage broadcasts; some must arrive within 500 ms while the ad
        // plays.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checks[0]++;
            }
        }, new IntentFilter("VIEWABILITY_PCT_CHANGED_NOTIFICATION"));
        Driver.runFor(500);
        assertTrue(checks[0] > 0);
        tracker.fireEvent(ValsaLorTracker.AdEvent.adStopped, adView, null, null);
        // 300 ms lets in-flight checks finish, and after adStopped the count must then stay
        // unchanged for a full second.
        Driver.runFor(300);
        int before = checks[0];
        Driver.runFor(1000);
        assertEquals(before, checks[0]);
    }

    @Test
    public void visitAndAdSizeRequestsCarryTheDeviceLocation() throws Exception {
        // Grants location permission, enables GPS and sets its last known fix, then clears
        // LocationHelper's fields so the SDK reads this fix. The finally block clears them again
        // for later tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(2.35);
        location.setLatitude(48.85);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        forgetLocation();
        try {
            startVastAd();
            assertEquals(1, waitFor("/mobVisit.json", "&lo=2.35&la=48.85", 1).size());
            assertEquals(1, waitFor("/event.gif", "adwdth=300.0&adhgt=250.0", 1).size());
            // By this point only one event.gif request carries the location.
            assertEquals(1, matching("/event.gif", "&lo=2.35&la=48.85").size());
        } finally {
            forgetLocation();
        }
    }

    @Test
    public void webViewAdGetsTheBootstrapScriptInPublisherMode() throws Exception {
        init();
        final WebView webAd = new WebView(activity);
        ((FrameLayout) adView.getParent()).addView(webAd, new FrameLayout.LayoutParams(300, 250));
        webAd.getSettings().setJavaScriptEnabled(true);
        webAd.loadUrl("https://pub.example/page");
        // adLoaded gets only the WebView and the name "web-ad", which adImpression and adStopped
        // reuse. The visit's awvu carries the page URL and no jse=false, since JavaScript is on.
        ValsaLorSdk.adLoaded(null, webAd, null, "web-ad");
        List<String> visits = waitFor("/mobVisit.json", "&awvu=https://pub.example/page&", 1);
        assertEquals(1, visits.size());
        assertFalse(visits.get(0), visits.get(0).contains("jse=false"));
        ValsaLorSdk.adImpression("web-ad");
        // Waits until the SDK evaluates its first script in the WebView.
        assertTrue(Driver.runUntil(5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webAd).getLastEvaluatedJavascript() != null;
            }
        }));
        // a "-1" reply is no tag: the next passes ask for the bootstrap again, not for tag info
        shadowOf(webAd).getLastEvaluatedJavascriptCallback().onReceiveValue("\"-1\"");
        // 1.2 s gives room for later passes. After adStopped, the last script is still the one
        // that sets the session's server value and reads window.tpsImpId.
        Driver.runFor(1200);
        ValsaLorSdk.adStopped("web-ad");
        assertEquals("javascript:var tpsServer='127.0.0.1:443'; window.tpsImpId || '-1';",
                shadowOf(webAd).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyARegainedConnectionRefreshesStoredRequests() throws Exception {
        init();
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast flagged no-connectivity must start nothing, and idling the main looper
        // delivers it. init's Driver passes already ran the services started earlier, so the queue
        // holds only what this broadcast starts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Without the extra, the broadcast reads as connected and starts the
        // refresh_pending_requests service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("refresh_pending_requests", shadowOf(app).getNextStartedService().getAction());
    }
}
