/*
 * Session object behind the SDK facade: its constructor wires the logger, URL builder and
 * dispatcher and queues the bootstrap request, and onSuccess stores the answer and has
 * RequestService send what was stored. Each loaded ad gets an Ad record holding its inspector,
 * load and viewability times and its impression. Measure and viewed events are built from what the
 * inspectors and trackers report and are queued with the ad's impression id; events made before
 * the impression arrives wait in the record until reportImpression flushes them. One two-thread
 * executor serves every inspector and every web-view injection.
 */
package com.valsalor.dvsdk.termor.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valsalor.dvsdk.termor.SessionListener;
import com.valsalor.dvsdk.termor.InitListener;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.AdViewSource;
import com.valsalor.dvsdk.termor.model.ImpressionInfo;
import com.valsalor.dvsdk.termor.model.LogLevel;
import com.valsalor.dvsdk.termor.request.BaseRequest;
import com.valsalor.dvsdk.termor.request.BootstrapRequestBuilder;
import com.valsalor.dvsdk.termor.request.MeasureRequestBuilder;
import com.valsalor.dvsdk.termor.request.RequestType;
import com.valsalor.dvsdk.termor.request.TrackingEvent;
import com.valsalor.dvsdk.termor.request.VisitRequestBuilder;
import com.valsalor.dvsdk.termor.tracking.InjectionCallback;
import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;
import com.valsalor.dvsdk.termor.tracking.WebViewInjector;
import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.tracking2.EventUrlBuilder;
import com.valsalor.dvsdk.termor.tracking2.LocalBroadcastReporter;
import com.valsalor.dvsdk.termor.tracking2.PercentBucketMapper;
import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.tracking2.VastTrackingParser;
import com.valsalor.dvsdk.termor.tracking2.ViewVisibility;
import com.valsalor.dvsdk.termor.util.InspectionConfig;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's session: bootstraps against the ad server, keeps an AdInspector for each loaded ad,
 * and turns what the inspectors and trackers report into tracking requests for the dispatcher.
 */
public class EventReporter implements ExceptionHandler, BootstrapListener {
    // two seconds in view: the video viewability rule
    private static final int VIEWABILITY_THRESHOLD_MS = 2000;

    private final Context context;
    private final String tag;
    private final InitListener initListener;
    private final Broadcaster logger;
    private final UrlBuilder urlBuilder;
    private final RequestDispatcher dispatcher;
    private final LocationHelper locationHelper;
    /**
     * Two threads shared by every ad's inspector and each web-view injection task.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    /**
     * Keyed by the inspector's hash on put and by the ad id's hashCode on lookup.
     */
    private final Map<Integer, Ad> ads = new ConcurrentHashMap<Integer, Ad>();
    /**
     * Null until bootstrap succeeds; volatile so the value set in onSuccess is seen by ad calls on
     * any thread.
     */
    private volatile AdResponse session;

    /**
     * Per-ad state: the VAST start target, its load time and viewability start in ms, the
     * impression once the visit is answered, events held until then, and the running web-view
     * injection.
     */
    private static class Ad {
        AdInspector inspector;
        String target;
        long loadedAt;
        long viewabilityStart;
        ImpressionInfo impression;
        final List<TrackingEvent> waitingForImpression = new ArrayList<TrackingEvent>();
        ScheduledFuture webViewInjection;
    }

    public EventReporter(Context context, String tag, InitListener initListener) {
        // The application context is kept so the session does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.tag = tag;
        this.initListener = initListener;
        logger = new LocalBroadcastReporter(this.context);
        urlBuilder = new EventUrlBuilder(this.context);
        urlBuilder.register();
        dispatcher = new RequestDispatcher(this.context, logger, urlBuilder, WebSettings.getDefaultUserAgent(this.context));
        // the dispatcher hears of a regained connection through this relay
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent status = new Intent("connectivity_status_changed");
                // The platform extra says there is no connectivity, so it is negated: true means
                // connected, and a missing extra counts as connected.
                status.putExtra("connectivity_status", !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                LocalBroadcastManager.getInstance(context).sendBroadcast(status);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        locationHelper = new LocationHelper(logger);
        locationHelper.updateLocation(this.context, 5);
        // Queued last, after every part it uses exists; its answer comes back through onSuccess or
        // onError on this object.
        dispatcher.addBootstrapRequest(new BootstrapRequestBuilder(this.context, 0, tag, logger, this, urlBuilder));
    }

    public boolean isInitialized() {
        return session != null;
    }

    @Override
    public void onSuccess(AdResponse response) {
        session = response;
        urlBuilder.setSession(response);
        // Sent synchronously, so local receivers have run before the refresh below is started.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("bootstrap_received"));
        // Asks RequestService to send the events stored while bootstrap was pending, now that the
        // session exists.
        Intent refresh = new Intent(context, RequestService.class);
        refresh.setAction("refresh_pending_requests");
        context.startService(refresh);
        if (initListener != null) {
            initListener.onInitFinished();
        }
    }

    @Override
    public void onError(String message) {
        logger.log("bootstrap error: " + message, LogLevel.ERROR);
    }

    @Override
    public void handleException(Exception e) {
        logger.log(e.toString(), LogLevel.ERROR);
    }

    /**
     * An ad was loaded into the view: its inspector and viewability tracker are made, and a visit
     * is sent for it. The VAST document's "start" query goes with the visit and the ad-size event.
     */
    public void onAdLoaded(SessionListener listener, View view, InputStream vast, String adId) {
        // Read once so the whole load uses the same session; before bootstrap the ad is not
        // recorded and later calls for its id do nothing.
        AdResponse config = session;
        if (config == null) {
            return;
        }
        Ad ad = new Ad();
        // Only the VAST document's "start" value is kept; without VAST the target is null.
        ad.target = vast == null ? null : VastTrackingParser.parse(vast).get("start");
        ad.loadedAt = System.currentTimeMillis();
        WeakReference<View> viewRef = new WeakReference<View>(view);
        WeakReference<Activity> activityRef = new WeakReference<Activity>(
                view.getContext() instanceof Activity ? (Activity) view.getContext() : null);
        // Only a WebView gets a reference here; any other view leaves it null, and inspectWebView
        // then returns without injecting.
        WeakReference<WebView> webViewRef = view instanceof WebView ? new WeakReference<WebView>((WebView) view) : null;
        // One checker and one JsInspector are shared by the tracker and the inspector, so both
        // work from the same figures.
        ViewabilityChecker checker = new ViewabilityChecker(viewRef, config.getTimeInView());
        JsInspector jsInspector = new JsInspector(new ViewVisibility());
        ViewabilityTracker tracker = new ViewabilityTracker(config, activityRef, new AdViewSource(viewRef, adId), this,
                checker, jsInspector, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE), logger, this,
                VIEWABILITY_THRESHOLD_MS, adId);
        ad.inspector = new AdInspector(context, locationHelper, this, tracker, checker, adId, config, executor, executor,
                executor, ad.loadedAt, viewRef, activityRef, urlBuilder, new PercentBucketMapper(), jsInspector, logger,
                new InspectionConfig(), this, config.getMaxRetries(), adId);
        ad.inspector.webView = webViewRef;
        // Recorded before the visit is queued, so reports about this ad that follow find its
        // record.
        ads.put(ad.inspector.adHash, ad);

        // The app's listener is tied to the bootstrap's session id, which every SessionListener
        // call carries.
        dispatcher.setSessionListener(config.getSessionId(), listener);
        // This ad's inspector becomes the dispatcher's listener for impression info.
        dispatcher.setRequestListener(ad.inspector);
        VisitRequestBuilder visit = new VisitRequestBuilder(context, 0, config, tag, webViewRef, activityRef, urlBuilder,
                view.getWidth(), ad.target);
        visit.setViewId(0);
        dispatcher.addRequest(visit);
    }

    /** The ad's inspector, or null for an ad that is not loaded. */
    public InspectionHook getAd(String adId) {
        // Looks up by the id's hashCode, the same key the other id-based calls use.
        Ad ad = ads.get(adId.hashCode());
        return ad == null ? null : ad.inspector;
    }

    public void onAdStarted(View view, String adId) {
        Ad ad = ads.get(adId.hashCode());
        if (ad != null) {
            ad.inspector.onAdStarted(view, ad.target);
        }
    }

    /** The ad's impression: its viewability inspection starts. */
    public void onImpression(String adId) {
        Ad ad = ads.get(adId.hashCode());
        if (ad != null) {
            // Stored for the viewed events, which send it with their figures.
            ad.viewabilityStart = System.currentTimeMillis();
            ad.inspector.startViewabilityInspection();
        }
    }

    /** The ad stopped: its inspections end and it is forgotten. */
    public void onAdStopped(String adId) {
        // Removed first, so reports and calls after the stop no longer find the ad; cancel(true)
        // also interrupts an injection that is running.
        Ad ad = ads.remove(adId.hashCode());
        if (ad != null) {
            ad.inspector.onAdStopped();
            if (ad.webViewInjection != null) {
                ad.webViewInjection.cancel(true);
            }
        }
    }

    /** Adds a measure request for the ad, with the data (if any) keyed as MeasureRequestBuilder reads it. */
    public void addMeasure(String adId, Dictionary data) {
        Ad ad = ads.get(adId.hashCode());
        if (ad != null) {
            addMeasure(ad, data);
        }
    }

    private void addMeasure(Ad ad, Dictionary data) {
        // Built with the ad's current impression, which is null before the visit's answer.
        MeasureRequestBuilder measure = new MeasureRequestBuilder(context, 0, session, ad.impression, data, urlBuilder, logger);
        measure.setViewId(0);
        add(ad, measure.buildEvent());
    }

    /**
     * Events carry the ad's impression id: those made before the visit's answer wait for it.
     */
    private void add(Ad ad, TrackingEvent event) {
        // Locked on the ad so an event is either parked before reportImpression drains the list or
        // sees the impression it set; none is lost between the check and the drain.
        synchronized (ad) {
            if (ad.impression == null) {
                ad.waitingForImpression.add(event);
                return;
            }
        }
        // Sent outside the lock, so the dispatcher is not called while holding it.
        queue(ad.impression, event);
    }

    private void queue(ImpressionInfo impression, final TrackingEvent event) {
        // The event's name is set to the impression id, which is how each event carries it.
        event.setEventName(impression.getImpressionId());
        // Wrapped in a request whose build just returns the finished event, so the dispatcher
        // takes it like any other request.
        dispatcher.addRequest(new BaseRequest(context) {
            @Override
            public TrackingEvent buildEvent() {
                return event;
            }
        });
    }

    void reportImpression(int adHash, ImpressionInfo impressionInfo) {
        Ad ad = ads.get(adHash);
        if (ad == null) {
            return;
        }
        List<TrackingEvent> waiting;
        synchronized (ad) {
            ad.impression = impressionInfo;
            // The list is copied and cleared under the lock, then queued outside it in the order
            // the events were made.
            waiting = new ArrayList<TrackingEvent>(ad.waitingForImpression);
            ad.waitingForImpression.clear();
        }
        for (TrackingEvent event : waiting) {
            queue(impressionInfo, event);
        }
    }

    void reportAdStarted(int adHash, float width, float height, String target, int positionX, int positionY,
                         int screenWidth, int screenHeight) {
        Ad ad = ads.get(adHash);
        if (ad == null) {
            return;
        }
        logger.log("ad started at " + positionX + "," + positionY + " on " + screenWidth + "x" + screenHeight, LogLevel.DEBUG);
        Hashtable<String, Object> size = new Hashtable<String, Object>();
        size.put("adwdth", width);
        size.put("adhgt", height);
        // Hashtable takes no null values, so adcode is left out when there is no target.
        if (target != null) {
            size.put("adcode", target);
        }
        // Ms from load to start: loaded at 1000 and started at 1450 gives 450.
        size.put("ismms", System.currentTimeMillis() - ad.loadedAt);
        addMeasure(ad, size);
    }

    public void reportViewableImpression(int adViewId, long viewability, long exposure, long audio, long duration,
                                         String adInfo) {
        // Same event as a quartile report, with no quartile.
        reportViewed(adViewId, RequestType.ViewedRequest, viewability, exposure, audio, duration, null);
    }

    public void reportQuartileImpression(int adViewId, long viewability, long exposure, long audio, long duration,
                                         String adInfo, ViewabilityTracker.Quartile quartile) {
        reportViewed(adViewId, RequestType.ViewedQuartileRequest, viewability, exposure, audio, duration, quartile);
    }

    /**
     * The event holds what the visibility URLs read: the viewability start, the ms in view, the
     * four stats and the player's visibility.
     */
    private void reportViewed(int adViewId, final RequestType type, final long viewability, final long exposure,
                              final long audio, final long duration, final ViewabilityTracker.Quartile quartile) {
        // Reports for an ad already stopped are dropped.
        final Ad ad = ads.get(adViewId);
        if (ad == null) {
            return;
        }
        BaseRequest viewed = new BaseRequest(context) {
            @Override
            public TrackingEvent buildEvent() {
                TrackingEvent event = new TrackingEvent();
                fillLocation(event);
                event.setRequestType(type);
                event.setSendStatus(TrackingEvent.SendStatus.NotSent);
                event.setEndTimestamp(ad.viewabilityStart);
                event.setStartTimestamp(exposure);
                event.setStartTime(viewability);
                event.setEndTime(exposure);
                event.setLastTime(audio);
                event.setDuration(duration);
                // Audible is always set true here, whatever the audio figure.
                event.setAudible(true);
                event.setAdMeasurement(quartile);
                return event;
            }
        };
        // Built at once, so the event holds the figures as of this report; it then waits for the
        // impression like any other event.
        add(ad, viewed.buildEvent());
    }

    void reportTagResult(Integer adHash, String result) {
        logger.log("tag result " + adHash + ": " + result, LogLevel.INFO);
    }

    void reportScriptResult(Integer adHash, String result) {
        logger.log("script result " + adHash + ": " + result, LogLevel.INFO);
    }

    /**
     * Starts tag injection into the ad's web view, repeated every hidden time until the ad stops.
     */
    void inspectWebView(String adId, WeakReference<WebView> webView, int adHash, WeakReference<Activity> activityRef,
                        InjectionCallback callback, int maxRetries, String content) {
        Ad ad = ads.get(adHash);
        // Also returns for a view that is not a WebView, since onAdLoaded leaves the reference
        // null then.
        if (ad == null || webView == null) {
            return;
        }
        WebViewInjector injector = new WebViewInjector(session, webView, callback, logger, this);
        // The impression may still be null if the visit has not been answered yet.
        injector.setImpression(ad.impression);
        // The first run is immediate; the hidden time must be positive, as scheduleAtFixedRate
        // rejects a period of zero or less.
        ad.webViewInjection = executor.scheduleAtFixedRate(injector, 0, session.getHiddenTime(), TimeUnit.MILLISECONDS);
    }
}
