/*
 * Measures how long an ad view stays viewable and reports a viewable impression and per-quartile
 * impressions through the event reporter once enough in-view time has built up. Running the thread
 * starts the JavaScript inspector on the ad view, with this object as its listener. Each
 * viewability callback then feeds a percentage into updateViewability, which updates the in-view
 * and quartile counters, fires the one-shot reports and broadcasts the percentage and accumulated
 * time. advanceQuartile, called from outside, moves to the next quartile and re-arms its report.
 * The counters are plain fields with no locking.
 */
package com.valsalor.dvsdk.termor.tracking;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.managers.EventReporter;
import com.valsalor.dvsdk.termor.managers.ExceptionHandler;
import com.valsalor.dvsdk.termor.managers.JsInspector;
import com.valsalor.dvsdk.termor.managers.ViewabilityChecker;
import com.valsalor.dvsdk.termor.managers.ViewabilityListener;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.AdViewSource;
import com.valsalor.dvsdk.termor.model.LogLevel;

import java.lang.ref.WeakReference;

public class ViewabilityTracker extends Thread implements ViewabilityListener {

    private final AdResponse config;
    private final EventReporter eventReporter;

    private final AdViewSource viewSource;

    private final ViewabilityChecker viewabilityChecker;
    private final JsInspector jsInspector;
    private boolean impressionSent;
    private final int thresholdMs;
    private long inViewMs;
    private final AudioManager audioManager;
    private final int adViewId;
    private final String tagId;
    private boolean soundOn;
    private final Broadcaster broadcaster;
    private final ExceptionHandler errorHandler;
    private WeakReference<Activity> activityRef;
    public enum Quartile {
        FirstQuartile, SecondQuartile, ThirdQuartile, ForthQuartile
    }
    private Quartile quartile;
    private ViewabilityCallback callback;

    private long quartileElapsedMs;
    private boolean quartileSent;

    public ViewabilityTracker(AdResponse config,
                              WeakReference<Activity> activityRef,
                              AdViewSource viewSource,
                              EventReporter eventReporter,
                              ViewabilityChecker viewabilityChecker,
                              JsInspector jsInspector,
                              AudioManager audioManager,
                              Broadcaster broadcaster,
                              ExceptionHandler errorHandler,
                              int thresholdMs,
                              String tagId) {

        this.config = config;
        this.activityRef = activityRef;
        this.viewSource = viewSource;
        this.eventReporter = eventReporter;
        this.viewabilityChecker = viewabilityChecker;
        this.jsInspector = jsInspector;
        this.audioManager = audioManager;
        this.thresholdMs = thresholdMs;
        inViewMs = 0;
        impressionSent = false;
        this.broadcaster = broadcaster;
        this.errorHandler = errorHandler;
        this.tagId = tagId;
        // With no tagId the view reference must still hold its view here, since its hashCode
        // becomes the id; otherwise the tag's hash is used. The id tags every report and
        // broadcast.
        this.adViewId = this.tagId == null ? viewSource.getViewRef().get().hashCode() : tagId.hashCode();
        soundOn = false;
        quartile = Quartile.FirstQuartile;
        quartileElapsedMs = 0;
        quartileSent = false;
    }

    private void updateViewability(float percent) {
        // soundOn latches: once music-stream volume is seen above zero it stays true for the
        // tracker's lifetime.
        if(audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            soundOn = true;
        }

        // Both the checker's verdict and a floor of 50 percent are required before time counts.
        if(viewabilityChecker.isViewable(percent, soundOn, adViewId) && percent >= 50f) {
            // The threshold is checked before this update's time is added. Example: with
            // thresholdMs 2000 and getTimeInView 1000, updates one and two raise inViewMs to 1000
            // and 2000, and the report fires on update three. impressionSent makes it fire at most
            // once.
            if(inViewMs >= thresholdMs && !impressionSent) {
                eventReporter.reportViewableImpression(adViewId,
                        viewabilityChecker.getViewabilityStats(),
                viewabilityChecker.getExposureStats(), viewabilityChecker.getAudioStats(),
                viewabilityChecker.getDurationStats(),
                viewSource.getAdInfo());
                impressionSent = true;
            }
            inViewMs = inViewMs + config.getTimeInView();

            if(quartileElapsedMs >= thresholdMs && !quartileSent) {
                eventReporter.reportQuartileImpression(adViewId,
                        viewabilityChecker.getViewabilityStats(),
                        viewabilityChecker.getExposureStats(), viewabilityChecker.getAudioStats(),
                        viewabilityChecker.getDurationStats(),
                        viewSource.getAdInfo(),
                        quartile);
                quartileSent = true;
            }

            quartileElapsedMs = quartileElapsedMs + config.getTimeInView();
        } else if(percent <= 50f) {
            inViewMs = 0;
            quartileElapsedMs = 0;
        }
        broadcaster.sendPercentChanged(percent, adViewId);
        broadcaster.sendStateChanged(inViewMs, adViewId);

    }

    @Override
    public void onViewabilityChanged(View view, float fraction) {

        this.updateViewability(fraction * 100);

        if(callback != null) {
            callback.onAdViewFound(viewSource.getViewRef());
        }

    }

    /**
     * The next quartile is taken from the argument, not the current field. The fourth quartile
     * only marks its report as sent, so nothing more is reported after it.
     */
    public void advanceQuartile(Quartile q) {
        quartileElapsedMs = 0;
        if(q == Quartile.FirstQuartile) {
            quartile = Quartile.SecondQuartile;
            quartileSent = false;
        } else if (q == Quartile.SecondQuartile) {
            quartile = Quartile.ThirdQuartile;
            quartileSent = false;
        } else if(q == Quartile.ThirdQuartile) {
            quartile = Quartile.ForthQuartile;
            quartileSent = false;
        } else if (q == Quartile.ForthQuartile) {
            quartileSent = true;
        }
    }

    public void setCallback(ViewabilityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        try {

            // The inspector needs a live view, so a collected reference ends the run with an error
            // log.
            if (viewSource.getViewRef().get() == null) {
                broadcaster.log("inspectedView == null, aborting js inspection", LogLevel.ERROR);
                return;
            }

            boolean hasFocus = false;
            if (activityRef != null && activityRef.get() != null) {
                hasFocus = activityRef.get().hasWindowFocus();
            }
            // Window focus is read once here, and false is passed when the activity is gone.
            jsInspector.inspect(viewSource.getViewRef(), hasFocus, this);

        } catch (Exception e) {
            errorHandler.handleException(e);
        }
    }

}
