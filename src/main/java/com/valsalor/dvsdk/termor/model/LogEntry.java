/*
 * Immutable value of one log line, holding its message, level and time in final fields;
 * Serializable so a broadcast can carry it whole, but only the message is readable.
 */
package com.valsalor.dvsdk.termor.model;

import java.io.Serializable;

/**
 * One log line as LocalBroadcastReporter broadcasts it under "log".
 */
public class LogEntry implements Serializable {
    private final String message;
    private final LogLevel logLevel;
    private final String time;

    public LogEntry(String message, LogLevel logLevel, String time) {
        this.message = message;
        this.logLevel = logLevel;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }
}
