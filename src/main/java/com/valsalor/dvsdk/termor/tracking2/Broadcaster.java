/*
 * Outlet for viewability updates of one ad view, keyed by its int id, plus level-tagged log lines,
 * which carry no id.
 */
package com.valsalor.dvsdk.termor.tracking2;

import com.valsalor.dvsdk.termor.model.LogLevel;

public interface Broadcaster {
    void sendPercentChanged(float percent, int adviewId);

    void sendStateChanged(long milliseconds, int adviewId);

    void log(String message, LogLevel logLevel);

    void sendBucketsChanged(long[] buckets, int adviewId);
}
