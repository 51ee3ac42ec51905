/*
 * Lifecycle calls an ad's inspector takes from the SDK facade, plus access to its viewability
 * tracker and checker; ValsaLorSdk passes null for each position argument.
 */
package com.valsalor.dvsdk.termor.managers;

import android.view.View;

import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;

/**
 * The ad's lifecycle as its inspector hears it.
 */
public interface InspectionHook {
    void onAdClicked();

    void onAdStopped();

    void onAdMuted();

    void onAdUnmuted();

    void onAdClosed();

    void onAdResumed();

    void onAdPaused(String pos);

    void onFirstQuartile(String pos);

    void onMidpoint(String pos);

    void onThirdQuartile(String pos);

    void onAdCompleted(String pos);

    void onAdSkipped(String pos);

    /**
     * The target is the VAST "start" value EventReporter keeps for the ad.
     */
    void onAdStarted(View view, String target);

    void setViewabilityTracker(ViewabilityTracker viewabilityTask);

    void setViewabilityChecker(ViewabilityChecker dataProvider);

    void onAdError(String msg);

    ViewabilityChecker getViewabilityChecker();
}
