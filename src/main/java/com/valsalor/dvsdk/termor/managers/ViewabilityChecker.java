package com.valsalor.dvsdk.termor.managers;

import android.util.DisplayMetrics;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The video viewability rule for one ad view, and the figures measured while applying it. Each
 * check counts one check interval.
 */
public class ViewabilityChecker {
    private final WeakReference<View> viewRef;
    private final long checkIntervalMs;
    private long highestPercent;
    private long inViewMs;
    private long audibleInViewMs;
    private long measuredMs;

    public ViewabilityChecker(WeakReference<View> viewRef, long checkIntervalMs) {
        this.viewRef = viewRef;
        this.checkIntervalMs = checkIntervalMs;
    }

    /**
     * Viewable when at least half of the view is in view.
     */
    public synchronized boolean isViewable(float percent, boolean soundOn, int adViewId) {
        boolean viewable = percent >= 50f;
        measuredMs += checkIntervalMs;
        highestPercent = Math.max(highestPercent, (long) percent);
        if (viewable) {
            inViewMs += checkIntervalMs;
            if (soundOn) {
                audibleInViewMs += checkIntervalMs;
            }
        }
        return viewable;
    }

    /** The highest percent of the view seen in view. */
    public synchronized long getViewabilityStats() {
        return highestPercent;
    }

    /** Ms in view. */
    public synchronized long getExposureStats() {
        return inViewMs;
    }

    /** Ms in view with the sound on. */
    public synchronized long getAudioStats() {
        return audibleInViewMs;
    }

    /** Ms measured. */
    public synchronized long getDurationStats() {
        return measuredMs;
    }

    public int getPositionX() {
        return locationOnScreen()[0];
    }

    public int getPositionY() {
        return locationOnScreen()[1];
    }

    public int getScreenWidth() {
        return displayMetrics() == null ? 0 : displayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return displayMetrics() == null ? 0 : displayMetrics().heightPixels;
    }

    private int[] locationOnScreen() {
        int[] location = new int[2];
        View view = viewRef.get();
        if (view != null) {
            view.getLocationOnScreen(location);
        }
        return location;
    }

    private DisplayMetrics displayMetrics() {
        View view = viewRef.get();
        return view == null ? null : view.getResources().getDisplayMetrics();
    }
}
