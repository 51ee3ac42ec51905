/*
 * Runs one video ad through ValsaLorTracker, IasTracker and MoatTracker against a local AdServer
 * and prints what each side saw. ValsaLorTracker is set up first, and the run waits until
 * ValsaLorSdk reports initialized before the other two trackers are built from one AdController
 * config. All three then get start, quartile and complete events on one View. After each ValsaLor
 * event the run waits for the server's running count of viewed event.gif requests, and it ends by
 * printing server requests and ShadowLog lines per tag.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.mibeza.sdk.android.videoad.AdController;
import com.mibeza.sdk.android.videoad.AdLogger;
import com.mibeza.sdk.android.videoad.AdResponse;
import com.mibeza.sdk.android.videoad.verification.IasTracker;
import com.mibeza.sdk.android.videoad.verification.MoatTracker;
import com.mibeza.sdk.android.videoad.verification.ValsaLorTracker;
import com.moat.analytics.mobile.trm.MoatAdEventType;
import com.nortafen.m2m.internal.webview.M2mURI;
import com.valsalor.dvsdk.termor.Driver;
import com.valsalor.dvsdk.termor.ValsaLorSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.AdServer;

/**
 * The example: an app that shows one video ad with the three SDKs, run by Robolectric, Android's
 * stand-in here, against the stand-in ad server. Run it with {@code mvn -B -q test -Dtest=Example};
 * -Dtag=..., -Dvast=path and -Dlink=... give your own tag, VAST document and m2m link.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Both URLs are on tps.adtrack.example, the host whose query strings VastTrackingParser keeps.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine>"
            + "<Impression><![CDATA[https://tps.adtrack.example/imp?ctx=818&cmp=21]]></Impression>"
            + "<Creatives><Creative><Linear><TrackingEvents>"
            + "<Tracking event=\"firstQuartile\"><![CDATA[https://tps.adtrack.example/q?q=1]]></Tracking>"
            + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private AdServer server;

    @Test
    public void run() throws Exception {
        // The finally block stops the server even when showAd throws, freeing port 443 for the
        // next run.
        server = AdServer.start();
        try {
            showAd();
        } finally {
            server.stop();
        }
    }

    private void showAd() throws Exception {
        // the host's part: an activity with one ad view laid out on screen
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.windowFocusChanged(true);
        Activity activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        View adView = new View(activity);
        root.addView(adView, new FrameLayout.LayoutParams(320, 180));
        activity.setContentView(root);

        // what an app does with the SDKs
        AdLogger.appContext = activity;
        AdLogger.valsaLorEnabled = true;
        AdLogger.valsaLorTag = System.getProperty("tag", "example-tag");
        AdLogger.iasEnabled = true;
        AdLogger.moatEnabled = true;
        AdLogger.moatAdMode = "video";
        String vast = System.getProperty("vast");
        // -Dvast names a file read as UTF-8; without it the built-in VAST above is used.
        ValsaLorTracker.globalTag = vast == null ? VAST : new String(Files.readAllBytes(Paths.get(vast)), StandardCharsets.UTF_8);

        AdController.Settings settings = new AdController.Settings();
        settings.iasTracking = true;
        settings.iasScript = "https://ias.example/video.js";
        settings.moatTracking = true;
        settings.moatAdIds = Collections.singletonMap("level1", "ad-1");
        settings.moatPartnerCode = "examplepartner";
        AdController.AdConfig config = new AdController.AdConfig(settings);

        ValsaLorTracker valsaLor = new ValsaLorTracker();
        valsaLor.init(new AdResponse("ad-1", AdResponse.Format.VAST));
        // Waits up to 10 s; on a timeout waitFor only prints a note and the run goes on.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ValsaLorSdk.isInitialized();
            }
        }, 10000);
        IasTracker ias = new IasTracker(activity, config);
        ias.initSession(false);
        MoatTracker moat = new MoatTracker(activity, config);
        moat.init();

        // one ad's lifecycle on the view
        valsaLor.fireEvent(ValsaLorTracker.AdEvent.adStarted, adView, null, null);
        ias.startTracking(adView);
        moat.startTracking(adView, 0, 30);
        moat.fireEvent(100, MoatAdEventType.AD_EVT_START);
        // The count is cumulative: 2 after start, then 3, 4 and 5 after each quartile in the loop
        // below.
        waitForEvents(2);
        ValsaLorTracker.AdEvent[] quartiles = {ValsaLorTracker.AdEvent.adVideoFirstQuartile,
                ValsaLorTracker.AdEvent.adVideoMidpoint, ValsaLorTracker.AdEvent.adVideoThirdQuartile};
        IasTracker.IasEvent[] iasQuartiles = {IasTracker.IasEvent.VideoFirstQuartile, IasTracker.IasEvent.VideoMidpoint,
                IasTracker.IasEvent.VideoThirdQuartile};
        for (int i = 0; i < quartiles.length; i++) {
            valsaLor.fireEvent(quartiles[i], adView, null, null);
            ias.fireEvent(iasQuartiles[i]);
            waitForEvents(3 + i);
        }
        valsaLor.fireEvent(ValsaLorTracker.AdEvent.adVideoComplete, adView, null, null);
        ias.fireEvent(IasTracker.IasEvent.Complete);
        moat.fireEvent(100, MoatAdEventType.AD_EVT_COMPLETE);
        valsaLor.fireEvent(ValsaLorTracker.AdEvent.adStopped, adView, null, null);
        // Gives the complete and stopped events time to be handled before the trackers are
        // released.
        Driver.runFor(500);
        valsaLor.release();
        ias.release();
        moat.release();

        M2mURI link = M2mURI.parse(System.getProperty("link", "m2m://interstitial/show?campaign=5063e289&social_share_url="));

        System.out.println("== requests the stand-in ad server received");
        for (String request : server.requests()) {
            System.out.println(request);
        }
        System.out.println("== SessionListener callbacks");
        // Only AdLogger lines with the callback prefix are printed; the empty prefix prints every
        // line of the other two tags.
        print("AdLogger", "ValsaLor: callback-");
        System.out.println("== IAS stand-in calls");
        print("IAS-standin", "");
        System.out.println("== Moat stand-in calls");
        print("Moat-standin", "");
        System.out.println("== m2m link");
        System.out.println(link + " -> type " + link.getType() + ", path " + link.getPath()
                + ", campaign " + link.getQueryValue("campaign"));
    }

    /** Waits until the ad server has received this many viewed requests (event.gif with isiabvms). */
    private void waitForEvents(final int viewed) throws Exception {
        // Counts every event.gif request received so far, not only new ones, so "viewed" is a
        // total across calls.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int count = 0;
                for (String request : server.requests("/event.gif")) {
                    if (request.contains("isiabvms")) {
                        count++;
                    }
                }
                // Using >= means extra requests cannot keep the wait from ending.
                return count >= viewed;
            }
        }, 5000);
    }

    private static void waitFor(Callable<Boolean> done, long timeoutMs) throws Exception {
        // A false result means the timeout passed; the caller carries on without failing.
        if (!Driver.runUntil(timeoutMs, done)) {
            System.out.println("(timed out waiting)");
        }
    }

    private static void print(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // An empty prefix matches every message, since any string starts with "".
            if (item.msg.startsWith(prefix)) {
                System.out.println(item.msg);
            }
        }
    }
}
