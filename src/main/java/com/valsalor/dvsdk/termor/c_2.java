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
public class c_2 {
    private static EventReporter session;

    /** Whether the SDK has bootstrapped. */
    public static boolean a() {
        return session != null && session.isInitialized();
    }

    /** The SDK's version, as the URLs send it. */
    public static String b() {
        return "1.58";
    }

    /** Initialises the SDK for the tag; the listener hears when it has bootstrapped. */
    public static void a(Context context, String tag, d_2 listener) {
        session = new EventReporter(context, tag, listener);
    }

    /** Initialises the SDK with debug logging. */
    public static void b(Context context, String tag, d_2 listener) {
        a(LogMode.DEBUG);
        a(context, tag, listener);
    }

    public static void a(LogMode mode) {
        LocalBroadcastReporter.setLogMode(mode);
    }

    /** Ad loaded. */
    public static void a(SessionListener listener, View view, InputStream vast, String adId) {
        if (session != null) {
            session.onAdLoaded(listener, view, vast, adId);
        }
    }

    /** Ad started. */
    public static void a(View view, String adId) {
        if (session != null) {
            session.onAdStarted(view, adId);
        }
    }

    /** Impression. */
    public static void b(String adId) {
        if (session != null) {
            session.onImpression(adId);
        }
    }

    /** Stop. */
    public static void a(String adId) {
        if (session != null) {
            session.onAdStopped(adId);
        }
    }

    /** Resumed. */
    public static void b(View view, String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdResumed();
        }
    }

    /** Paused. */
    public static void d(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdPaused(null);
        }
    }

    /** Playing. */
    public static void e(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdResumed();
        }
    }

    /** First quartile. */
    public static void f(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onFirstQuartile(null);
        }
    }

    /** Midpoint. */
    public static void g(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onMidpoint(null);
        }
    }

    /** Third quartile. */
    public static void h(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onThirdQuartile(null);
        }
    }

    /** Complete. */
    public static void i(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdCompleted(null);
        }
    }

    /** A video event with its data. */
    public static void a(String eventType, Dictionary data, String adId) {
        if (session != null) {
            session.addMeasure(adId, data);
        }
    }

    /** Linear change. */
    public static void c(String adId) {
        a(null, null, adId);
    }

    /** Volume change. */
    public static void j(String adId) {
        a(null, null, adId);
    }

    /** Duration change. */
    public static void k(String adId) {
        a(null, null, adId);
    }

    /** Mute. */
    public static void l(String adId) {
        InspectionHook ad = ad(adId);
        if (ad != null) {
            ad.onAdMuted();
        }
    }

    private static InspectionHook ad(String adId) {
        return session == null ? null : session.getAd(adId);
    }
}
