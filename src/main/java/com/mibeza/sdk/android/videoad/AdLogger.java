package com.mibeza.sdk.android.videoad;

import android.content.Context;
import android.util.Log;

import com.velrinia.tv.BuildConfig;

/**
 * The video ad SDK's preconfiguration, set by the app, and its log.
 */
public class AdLogger {
    private static final String TAG = "AdLogger";

    public static boolean iasEnabled;
    public static boolean moatEnabled;
    public static boolean valsaLorEnabled;
    public static String valsaLorTag;
    public static String moatAdMode;
    /** The app's activity: ValsaLorTracker runs its init on its UI thread. */
    public static Context appContext;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    /** The context the IAS SDK is given. */
    public static Context getIasContext() {
        return appContext;
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}
