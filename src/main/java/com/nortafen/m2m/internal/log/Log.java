/*
 * Provides static logging helpers (v, d, i, w and e) that forward to the shared LogI channel M,
 * and holds the shared state that LogI reads. LogI's isLoggable looks up tagLogLevel to decide,
 * per tag, whether a level passes. LogI calls _mod to build each message before handing it to
 * android.util.Log. The level constants reuse android.util.Log's values, so LogI's numeric
 * comparisons follow the platform order, from VERBOSE (lowest) to ERROR (highest).
 */
package com.nortafen.m2m.internal.log;

import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.HashMap;

/**
 * A wrapper around the Android SDK logging functionality. 
 *
 */
public class Log {
	
	public static final String ERROR_STR = "ERROR";
	public static final String WARN_STR = "WARN";
	public static final String INFO_STR = "INFO";
	public static final String DEBUG_STR = "DEBUG";
	public static final String VERBOSE_STR = "VERBOSE";
	
	// The levels below are encoded such that they match the constant values in android.util.Log
	//
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	
	private static long pendingLogEntriesSize = 32*1024;
	private static boolean skipPendingLogEntries = true;
	
	/**
	 * Minimum level for each tag, read by LogI.isLoggable; a call logs only when its level is at
	 * least the mapped value. Every tag listed here maps to VERBOSE, so these tags pass at any
	 * level, the same as tags that are absent from the map.
	 */
	public static final HashMap<String, Integer> tagLogLevel = new HashMap<String, Integer>() {{
		put("inmarket.BLESTATE", VERBOSE);
		put("inmarket.M2M", VERBOSE);
		put("SOWRITEST", VERBOSE);
		put("M2M-Network", VERBOSE);
		put("inmarket."+OkNetworkTask.class.getSimpleName(), VERBOSE);
		put("inmarket.MONITORING", VERBOSE);
		put("inmarket.RANGING", VERBOSE);
		put("inmarket.FERALBEACON", VERBOSE);
	}};
	public static final HashMap<String, Boolean> deviceEntryLogTags = new HashMap<String, Boolean>();
	
	private static StringBuilder pendingLogEntries = new StringBuilder();
	
	/**
	 * The static helpers in this class all go through M; PUB_INFO is the only one of these
	 * instances built with enabled set to true.
	 */
	public static final LogI M = new LogI(false);
	public static final LogI NETWORK = new LogI(false);
	public static final LogI BT = new LogI(false);
	public static final LogI GEO = new LogI(false);
	public static final LogI PUB_INFO = new LogI(true);
	
	protected Log(boolean enabled) {
		this.enabled = enabled;
	}
	
	// Verbose logging.
	
	public static void v(String tag, String message, Throwable throwable) { M.v(tag, message, throwable); }
	/**
	 * Each static helper forwards unchanged to the matching method on M, so whether anything is
	 * written depends on that method's checks in LogI.
	 */
	public static void v(String tag, String message) { M.v(tag, message); }
	
	// Debug logging.
	
	public static void d(String tag, String message, Throwable throwable) { M.d(tag, message, throwable); }
	public static void d(String tag, String message) { M.d(tag, message); }
	
	// Error logging.
	
	public static void e(String tag, String message, Throwable throwable) { M.e(tag, message, throwable); }
	public static void e(String tag, String message) { M.e(tag, message); }
	
	// Info logging.
	
	public static void i(String tag, String message, Throwable throwable) { M.i(tag, message, throwable); }
	public static void i(String tag, String message) { M.i(tag, message); }
	
	// Warning logging.
	public static void w(String tag, String message, Throwable throwable) { M.w(tag, message, throwable); }
	public static void w(String tag, String message) { M.w(tag, message); }
	
	/**
	 * Builds the text that LogI passes to android.util.Log: "hello" becomes "[M2M] hello",
	 * whatever level and tag are passed in.
	 */
	protected static String _mod(final String level, final String tag, final String message) {
		return "[M2M] " + message;
	}
	
	private boolean enabled = true;
	
	private boolean isEnabled() {
		return false;
	}
}
