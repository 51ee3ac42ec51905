/*
 * Implements one logging channel whose instance methods check each call and then write to
 * android.util.Log, using the text built by Log._mod. The check combines the instance's
 * isEnabled() with the static isLoggable, which compares the call's level against the tag's
 * minimum in Log.tagLogLevel. Log holds the shared instances (M, NETWORK, BT, GEO and PUB_INFO),
 * and its static helpers call into M.
 */
package com.nortafen.m2m.internal.log;

/**
 * A wrapper around the Android SDK logging functionality.
 *
 */
public class LogI {
	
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
	
	protected LogI(boolean enabled) {
		this.enabled = enabled;
	}
	
	// Verbose logging.
	
	public void v(String tag, String message, Throwable throwable) {
		// v, d and w, and the three-argument i, return early unless both isEnabled() and
		// isLoggable pass.
		if (false == isEnabled() || false == isLoggable(tag, VERBOSE)) {
			return;
		}
		android.util.Log.v(tag, Log._mod(VERBOSE_STR, tag, message), throwable);
	}
	
	public void v(String tag, String message) {
		if (false == isEnabled() || false == isLoggable(tag, VERBOSE)) {
			return;
		}
		android.util.Log.v(tag, Log._mod(VERBOSE_STR, tag, message));
	}
	
	// Debug logging.
	
	public void d(String tag, String message, Throwable throwable) {
		if (false == isEnabled() || false == isLoggable(tag, DEBUG)) {
			return;
		}
		android.util.Log.d(tag, Log._mod(DEBUG_STR, tag, message), throwable);
	}
	
	public void d(String tag, String message) {
		if (false == isEnabled() || false == isLoggable(tag, DEBUG)) {
			return;
		}
		android.util.Log.d(tag, Log._mod(DEBUG_STR, tag, message));
	}
	
	// Error logging.
	
	public void e(String tag, String message, Throwable throwable) {
		// Error calls skip the isEnabled() check, so they depend only on the tag's minimum level.
		if (false == isLoggable(tag, ERROR)) {
			return;
		}
		android.util.Log.e(tag, Log._mod(ERROR_STR, tag, message), throwable);
	}
	
	public void e(String tag, String message) {
		if (false == isLoggable(tag, ERROR)) {
			return;
		}
		android.util.Log.e(tag, Log._mod(ERROR_STR, tag, message));
	}
	
	// Info logging.
	
	public void i(String tag, String message, Throwable throwable) {
		if (false == isEnabled() || false == isLoggable(tag, INFO)) {
			return;
		}
		android.util.Log.i(tag, Log._mod(INFO_STR, tag, message), throwable);
	}
	
	public void i(String tag, String message) {
		// Unlike the three-argument form, this one logs for the tag inmarket.M2M, in any letter
		// case, without checking isEnabled() or isLoggable; every other tag needs both to pass. A
		// null tag throws NullPointerException, because equalsIgnoreCase is called on it.
		if (tag.equalsIgnoreCase("inmarket.M2M") || (isEnabled() && isLoggable(tag, INFO))) {
			android.util.Log.i(tag, Log._mod(INFO_STR, tag, message));
		}
	}
	
	// Warning logging.
	public void w(String tag, String message, Throwable throwable) {
		if (false == isEnabled() || false == isLoggable(tag, WARN)) {
			return;
		}
		android.util.Log.w(tag, Log._mod(WARN_STR, tag, message), throwable);
	}
	
	public void w(String tag, String message) {
		if (false == isEnabled() || false == isLoggable(tag, WARN)) {
			return;
		}
		android.util.Log.w(tag, Log._mod(WARN_STR, tag, message));
	}
	
	/**
	 * A tag missing from the map defaults to VERBOSE, the lowest level, so it passes at every
	 * level. For example, if a tag were mapped to WARN, a DEBUG call (3 < 5) would be dropped and
	 * an ERROR call (6 >= 5) would pass.
	 */
	public static boolean isLoggable(String tag, int level) {
		Integer toLevel = Log.tagLogLevel.get(tag);
		toLevel = toLevel == null ? VERBOSE : toLevel;
		return level >= toLevel;
	}
	
	private boolean enabled = true;
	
	public boolean isEnabled() {
		return false;
	}
}
