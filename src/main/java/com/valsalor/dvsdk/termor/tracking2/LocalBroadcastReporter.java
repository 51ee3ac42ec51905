/*
 * Sends viewability percentages, accumulated in-view time, bucket arrays and log entries as local
 * broadcasts, each tagged with the ad view id. Each intent action names its kind of update. The
 * log mode is static, so one setting applies to every instance.
 */
package com.valsalor.dvsdk.termor.tracking2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valsalor.dvsdk.termor.LogMode;
import com.valsalor.dvsdk.termor.model.LogEntry;
import com.valsalor.dvsdk.termor.model.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalBroadcastReporter implements Broadcaster {

    private Context context;
    /**
     * Static and shared, so setLogMode affects every reporter. Console output stays off unless it
     * equals DEBUG.
     */
    private static LogMode logMode;

    public static LogMode getLogMode() {
        return logMode;
    }

    public static void setLogMode(LogMode mode) {
        logMode = mode;
    }

    public LocalBroadcastReporter(Context context) {
        this.context = context;
    }

    @Override
    public void sendPercentChanged(float percent, int adviewId) {

        Intent intent = new Intent("VIEWABILITY_PCT_CHANGED_NOTIFICATION");
        intent.putExtra("pct", percent);
        intent.putExtra("adview", adviewId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void sendStateChanged(long milliseconds, int adviewId) {

        Intent intent = new Intent("VIEWABILITY_STATE_CHANGED_NOTIFICATION");
        intent.putExtra("milliseconds", milliseconds);
        intent.putExtra("adview", adviewId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void log(final String message, LogLevel logLevel) {

        if(LocalBroadcastReporter.logMode == LogMode.DEBUG) {
            // Levels at or below DEBUG by ordinal go to Log.d and the rest to Log.v, both posted
            // to the main thread.
            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DVLOG", message);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("DVLOG", message);
                    }
                });
            }
        }

        // This is independent of log mode. Only levels whose ordinal is below DEBUG are broadcast
        // as a LogEntry, stamped with minutes, seconds and milliseconds in "mm-ss_SSS" form.
        if(logLevel.ordinal() < LogLevel.DEBUG.ordinal()) {
            String time = new SimpleDateFormat("mm-ss_SSS", Locale.US).format(new Date());
            Intent intent = new Intent("MESSAGE_SENT_NOTIFICATION");
            intent.putExtra("log", new LogEntry(message, logLevel, time));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void sendBucketsChanged(long[] buckets, int adviewId) {
        Intent intent = new Intent("BUCKETS_ARRAY_CHANGED_NOTIFICATION");
        intent.putExtra("buckets", buckets);
        intent.putExtra("adview", adviewId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
