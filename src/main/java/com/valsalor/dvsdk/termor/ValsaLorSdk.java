/*
 * Static entry point that holds one EventReporter session and forwards the app's ad calls to it.
 * Load, start, impression, stop and measure calls go to the session by ad id, while playback calls
 * look up the ad's InspectionHook and call it directly. Each ad method does nothing before init
 * has run, and an ad only takes calls if it was loaded after bootstrap, since the session records
 * no ad before then.
 */
package com.valsalor.dvsdk.termor;

import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.termor.managers.EventReporter;
import com.valsalor.dvsdk.termor.managers.InspectionHook;
import com.valsalor.dvsdk.termor.tracking2.LocalBroadcastReporter;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * The SDK's public entry: a static facade over one session. Ad calls name the ad by its id; an
 * id that no loaded ad has does nothing.
 */
public class ValsaLorSdk {
    /**
     * Replaced on each init call, so a second init starts a new session and later calls reach only
     * that one.
     */
    private static EventReporter session;

    /** Whether the SDK has bootstrapped. */
    public static boolean isInitialized() {
        // False both before init and after init until the bootstrap answer has arrived.
        return session != null && session.isInitialized();
    }

    /** The SDK's version, as the URLs send it. */
    public static String getVersion() {
        return "1.58";
    }

    /** Initialises the SDK for the tag; the listener hears when it has bootstrapped. */
    public static void init(Context context, String tag, InitListener listener) {
        session = new EventReporter(context, tag, listener);
    }

    /** Initialises the SDK with debug logging. */
    public static void initDebug(Context context, String tag, InitListener listener) {
        // Set before init so that the logging done while the session is built already follows the
        // debug mode.
        setLogMode(LogMode.DEBUG);
        init(context, tag, listener);
    }

    public static void setLogMode(LogMode mode) {
        LocalBroadcastReporter.setLogMode(mode);
    }

    public static void adLoaded(SessionListener listener, View view, InputStream vast, String adId) {
        if (session != null) {
            session.onAdLoaded(listener, view, vast, adId);
        }
    }

    public static void adStarted(View view, String adId) {
        if (session != null) {
            session.onAdStarted(view, adId);
        }
    }

    public static void adImpression(String adId) {
        if (session != null) {
            session.onImpression(adId);
        }
    }

    public static void adStopped(String adId) {
        if (session != null) {
            session.onAdStopped(adId);
        }
    }

    public static void adResumed(View view, String adId) {
        // Looked up through the session; an unknown id or an absent session gives null and the
        // call is skipped.
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdResumed();
        }
    }

    public static void adPaused(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdPaused(null);
        }
    }

    public static void adPlaying(String adId) {
        // Reports the same inspector call as adResumed.
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdResumed();
        }
    }

    public static void adVideoFirstQuartile(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onFirstQuartile(null);
        }
    }

    public static void adVideoMidpoint(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onMidpoint(null);
        }
    }

    public static void adVideoThirdQuartile(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onThirdQuartile(null);
        }
    }

    public static void adVideoComplete(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdCompleted(null);
        }
    }

    /** A video event with its data. */
    public static void adVideoEvent(String eventType, Dictionary data, String adId) {
        if (session != null) {
            // The data goes into a measure request for the ad; the linear, volume and duration
            // change methods below pass null data.
            session.addMeasure(adId, data);
        }
    }

    public static void adLinearChange(String adId) {
        adVideoEvent(null, null, adId);
    }

    public static void adVolumeChange(String adId) {
        adVideoEvent(null, null, adId);
    }

    public static void adDurationChange(String adId) {
        adVideoEvent(null, null, adId);
    }

    public static void adMute(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdMuted();
        }
    }

    private static InspectionHook ad(String adId) {
        // Null while no session exists, otherwise whatever the session holds for the id.
        return session == null ? null : session.getAd(adId);
    }
}
