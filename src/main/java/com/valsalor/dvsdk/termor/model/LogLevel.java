package com.valsalor.dvsdk.termor.model;

/**
 * Ordinals matter: LocalBroadcastReporter broadcasts the levels below DEBUG.
 */
public enum LogLevel {
    ERROR,
    INFO,
    DEBUG,
    VERBOSE
}
