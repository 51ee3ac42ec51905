/*
 * Coordinates measurement of one ad: lifecycle, injection and request callbacks arrive here and
 * decide when two periodic jobs run, a WebViewInjector on tagExecutor and the ViewabilityTracker
 * on viewabilityExecutor. Which job starts depends on config.getMode(). onAdViewFound starts tag
 * injection only in publisher mode and only when webView is set. onTagInfoReceived starts
 * viewability only in agency mode, and onBootstrapReceived hands the web view to eventSink and
 * starts viewability only in advertiser mode. Reports go to eventSink keyed by adHash, and
 * onAdStopped cancels both jobs and reports null tag and script results.
 */
package com.valsalor.dvsdk.termor.managers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.termor.tracking.InjectionCallback;
import com.valsalor.dvsdk.termor.tracking.ViewabilityCallback;
import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;
import com.valsalor.dvsdk.termor.tracking.WebViewInjector;
import com.valsalor.dvsdk.termor.tracking2.AdState;
import com.valsalor.dvsdk.termor.tracking2.BucketMapper;
import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.util.InspectionConfig;
import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.ImpressionInfo;
import com.valsalor.dvsdk.termor.model.LogLevel;
import com.valsalor.dvsdk.termor.model.Mode;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/* Running inspection for each ad, maintaining two ScheduledExecutorServices
 *  1. viewability inspection
 *  2. AdSource inspection
 */

class AdInspector implements InjectionCallback, ViewabilityCallback, InspectionHook, RequestListener {
    final EventReporter eventSink;
    protected final Broadcaster logger;
    protected final WeakReference<Activity> activityRef;
    protected final String adId;
    final int adHash;
    protected final AdResponse config;

    // ViewabilityCallback
    ViewabilityChecker dataProvider;
    ViewabilityTracker viewabilityTask;
    final ScheduledExecutorService viewabilityExecutor;
    /**
     * Null means viewability polling is not running. startViewabilityInspection schedules only
     * while it is null, and stopInspections resets it, so a stop followed by a new start schedules
     * once again instead of doubling the job.
     */
    ScheduledFuture viewabilityFuture;

    // webView inspected by the tag inspection
    protected WeakReference<WebView> webView;

    // InjectionCallback
    private final ScheduledExecutorService tagExecutor;
    /**
     * Set by startTagInspection and never cleared in this class, so onAdViewFound starts tag
     * injection at most once per inspector, even after onAdStopped.
     */
    private WebViewInjector tagInspectionTask;
    private ScheduledFuture tagInspectionFuture;
    private final InspectionConfig inspectionConfig;

    private final ExceptionHandler exceptionHandler;
    private final ScheduledExecutorService scheduler;
    protected final WeakReference<View> adView;

    protected final Context context;
    protected final LocationHelper locationHelper;
    protected final int maxRetries;
    /**
     * Starts as stopped. In this class only onAdStarted, onAdResumed, onAdPaused and onAdStopped
     * change it.
     */
    protected AdState adState = AdState.adStoppedDef;

    private final String identifier;

    AdInspector(Context context, LocationHelper locationHelper, EventReporter eventSink, ViewabilityTracker viewabilityTask, ViewabilityChecker dataProvider, String adId, AdResponse config, ScheduledExecutorService viewabilityExecutor,
                ScheduledExecutorService tagExecutor, ScheduledExecutorService scheduler, long startTime, WeakReference<View> adView, WeakReference<Activity> activityRef, UrlBuilder urlBuilder,
                BucketMapper bucketMapper, JsInspector jsInspector, Broadcaster logger, InspectionConfig inspectionConfig, ExceptionHandler exceptionHandler, int maxRetries, String identifier) {

        this.adId = adId;
        this.config = config;
        this.adView = adView;
        this.activityRef = activityRef;
        this.eventSink = eventSink;

        this.dataProvider = dataProvider;

        this.identifier = identifier;
        // hash of the identifier, or of the ad view when there is no identifier
        this.adHash = (this.identifier == null) ? adView.get().hashCode() : this.identifier.hashCode();

        this.viewabilityTask = viewabilityTask;
        if (this.viewabilityTask != null) {
            // Registers this inspector as the tracker's callback so the tracker reports back
            // through the ViewabilityCallback methods; setViewabilityTracker repeats this for a
            // tracker supplied later.
            this.viewabilityTask.setCallback(this);
        }

        this.maxRetries = maxRetries;
        this.viewabilityExecutor = viewabilityExecutor;
        this.tagExecutor = tagExecutor;
        this.inspectionConfig = inspectionConfig;
        this.logger = logger;
        this.exceptionHandler = exceptionHandler;
        this.scheduler = scheduler;

        this.context = context;
        this.locationHelper = locationHelper;
    }

    AdInspector(Context context, LocationHelper locationHelper, EventReporter eventSink, String adId, AdResponse config, ScheduledExecutorService viewabilityExecutor, long startTime, WeakReference<View> adView,
                WeakReference<Activity> activityRef, UrlBuilder urlBuilder, BucketMapper bucketMapper, JsInspector jsInspector,
                Broadcaster logger, InspectionConfig inspectionConfig, ExceptionHandler exceptionHandler, int maxRetries, String identifier) {
        // Leaves the tracker, the checker, tagExecutor and scheduler null, so the tracker and
        // checker must be given through setViewabilityTracker and setViewabilityChecker before the
        // quartile callbacks or onAdStarted dereference them.
        this(context, locationHelper, eventSink, null, null, adId, config, viewabilityExecutor, null,
                null, startTime, adView, activityRef, urlBuilder,
                bucketMapper, jsInspector, logger, inspectionConfig, exceptionHandler, maxRetries, identifier);
    }

    /* ad lifecycle callbacks */
    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdStopped() {
        adState = AdState.adStoppedDef;
        stopInspections();
    }

    @Override
    public void onAdMuted() {
    }

    @Override
    public void onAdUnmuted() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdResumed() {
        adState = AdState.adStartedDef;
    }

    @Override
    public void onAdPaused(String pos) {
        adState = AdState.adPausedDef;
    }

    @Override
    public void onFirstQuartile(String pos) {
        // The quartile callbacks dereference viewabilityTask without a null check, so a tracker
        // must be set before playback reaches the first quartile.
        viewabilityTask.advanceQuartile(ViewabilityTracker.Quartile.FirstQuartile);
    }

    @Override
    public void onMidpoint(String pos) {
        viewabilityTask.advanceQuartile(ViewabilityTracker.Quartile.SecondQuartile);
    }

    @Override
    public void onThirdQuartile(String pos) {
        viewabilityTask.advanceQuartile(ViewabilityTracker.Quartile.ThirdQuartile);
    }

    @Override
    public void onAdCompleted(String pos) {
        viewabilityTask.advanceQuartile(ViewabilityTracker.Quartile.ForthQuartile);
    }

    @Override
    public void onAdSkipped(String pos) {
    }

    /**
     * event reporting
     */

    @Override
    public void onAdStarted(View view, String target) {
        // Pixel sizes are divided by the float density to give density-independent units: a 600 px
        // wide view at density 2.0 reports 300.0. dataProvider must be non-null for the position
        // and screen values.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        adState = AdState.adStartedDef;

        // report the size in density-independent pixels, preferring the tracked ad view
        if (adView != null && adView.get() != null) {
            // The tracked adView wins over the view passed in. If both are missing, the start is
            // not reported at all, though adState has already changed.
            this.eventSink.reportAdStarted(adHash, (adView.get().getWidth() / metrics.density), (adView.get().getHeight() / metrics.density), target,
                    dataProvider.getPositionX(), dataProvider.getPositionY(), dataProvider.getScreenWidth(), dataProvider.getScreenHeight());
        } else if (view != null) {
            this.eventSink.reportAdStarted(adHash, (view.getWidth() / metrics.density), (view.getHeight() / metrics.density), target,
                    dataProvider.getPositionX(), dataProvider.getPositionY(), dataProvider.getScreenWidth(), dataProvider.getScreenHeight());
        }
    }

    /**
     * visit response data for this ad
     */
    @Override
    public void onImpressionReceived(ImpressionInfo impressionInfo) {
        this.eventSink.reportImpression(adHash, impressionInfo);
        // The impression reaches the tag injector only after tag inspection has been started;
        // before that, only eventSink sees it.
        if (this.tagInspectionTask != null) {
            this.tagInspectionTask.setImpression(impressionInfo);
        }
    }

    @Override
    public void setViewabilityTracker(ViewabilityTracker viewabilityTask) {
        this.viewabilityTask = viewabilityTask;
        if (this.viewabilityTask != null) {
            this.viewabilityTask.setCallback(this);
        }
    }

    @Override
    public void setViewabilityChecker(ViewabilityChecker dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void onAdError(String msg) {
    }

    @Override
    public void onInjectionCompleted(WeakReference<WebView> webView) {
        if (tagInspectionFuture != null) {
            // Cancels with interruption but keeps the future, so a later stopInspections cancels
            // it again, which has no further effect on an already cancelled future.
            tagInspectionFuture.cancel(true);
        }
    }

    // Tag Inspection: result of the tag inspection script
    @Override
    public void onTagInfoReceived(WeakReference<WebView> webView, String content) {
        // Strips every single and double quote from the script result, so a value wrapped in
        // quotes such as 'ok' becomes ok; content must be non-null.
        String result = content.replace("\'", "").replace("\"", "");
        eventSink.reportTagResult(adHash, result);

        // In this class, agency mode starts viewability polling only here, after a tag result has
        // arrived.
        if (config.getMode() == Mode.AgencyMode) {
            startViewabilityInspection();
        }
    }

    @Override
    public void onInjectionAborted(WeakReference<WebView> webView) {
        if (tagInspectionFuture != null) {
            tagInspectionFuture.cancel(true);
        }
    }

    // 2. Launches viewability inspection in advertiser mode
    @Override
    public void onBootstrapReceived(WeakReference<WebView> webView, String content) {

        this.eventSink.reportScriptResult(adHash, content);

        if (config.getMode() == Mode.AdvertiserMode) {
            // Passes the webView field rather than the parameter, together with maxRetries and the
            // script content.
            this.eventSink.inspectWebView(adId, this.webView, adHash, activityRef, this, maxRetries, content);
            startViewabilityInspection();
        }

    }

    @Override
    public ViewabilityChecker getViewabilityChecker() {
        return this.dataProvider;
    }

    // 1. start Tag Inspection in publisher mode once the webView is known
    @Override
    public void onAdViewFound(WeakReference<View> adView) {
        // tagInspectionTask doubles as a started flag, so repeated ad-view callbacks do not
        // schedule a second injector.
        if ((config.getMode() == Mode.PublisherMode) && this.webView != null && tagInspectionTask == null) {
            startTagInspection();
        }
    }

    void startViewabilityInspection() {
        logger.log("startViewabilityInspection ", LogLevel.VERBOSE);
        if (viewabilityFuture == null && viewabilityTask != null) {
            // Runs the tracker immediately and then every config.getTimeInView() milliseconds; a
            // period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
            viewabilityFuture = viewabilityExecutor.scheduleAtFixedRate(viewabilityTask, 0, config.getTimeInView(), TimeUnit.MILLISECONDS);
        }
    }

    private void startTagInspection() {
        logger.log("startTagInspection ", LogLevel.VERBOSE);
        // The injector is built around the current webView reference and reports back to this
        // inspector through InjectionCallback.
        tagInspectionTask = new WebViewInjector(config,
                webView, this, logger, exceptionHandler);
        // This repeats every getHiddenTime milliseconds until onInjectionCompleted or
        // onInjectionAborted cancels it.
        tagInspectionFuture = this.tagExecutor.scheduleAtFixedRate(tagInspectionTask, 0, config.getHiddenTime(), TimeUnit.MILLISECONDS);
    }

    private void stopInspections() {
        if (viewabilityFuture != null) {
            // Both futures are cancelled with interruption and then cleared, so
            // startViewabilityInspection can schedule again later.
            viewabilityFuture.cancel(true);
            viewabilityFuture = null;
        }
        if (tagInspectionFuture != null) {
            tagInspectionFuture.cancel(true);
            tagInspectionFuture = null;
        }
        this.eventSink.reportTagResult(null, null);
        this.eventSink.reportScriptResult(null, null);
    }
}
