package com.valsalor.dvsdk.termor;

/**
 * Console log mode of the SDK: in DEBUG, LocalBroadcastReporter also writes its log lines to logcat.
 */
public enum LogMode {
    DEBUG
}
