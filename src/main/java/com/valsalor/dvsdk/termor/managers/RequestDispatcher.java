/*
 * Sends tracking events as HTTP GET requests through a Volley queue and hands their storage to
 * RequestService through intents. addRequest turns a BaseRequest into a TrackingEvent and passes
 * it to the service with the add_requests_to_que action, while sendRequest picks a URL builder by
 * request type and queues the request. A successful response leads to onRequestSent, which returns
 * the whole event to the service. A failure leads to onRequestFailed, which sends only the event
 * position. The dispatcher registers itself with RequestService.setDispatcher and exposes the
 * pending map, the database and the bootstrapped flag through the RequestStore methods, while
 * local broadcasts trigger refreshes and mark bootstrapping.
 */
package com.valsalor.dvsdk.termor.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.termor.SessionListener;
import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.model.ImpressionInfo;
import com.valsalor.dvsdk.termor.model.LogLevel;
import com.valsalor.dvsdk.termor.request.BaseRequest;
import com.valsalor.dvsdk.termor.request.BootstrapRequestBuilder;
import com.valsalor.dvsdk.termor.request.RequestType;
import com.valsalor.dvsdk.termor.request.TrackingEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the tracking request queue and hands requests to RequestService for storage.
 */

public class RequestDispatcher implements RequestSink, RequestStore {
    private final Broadcaster logger;
    private RequestQueue requestQueue;
    /**
     * Created empty and never written in this class. getPendingRequests hands out this same map,
     * whose insertion order LinkedHashMap keeps.
     */
    private LinkedHashMap<Integer, TrackingEvent> pendingRequests;
    private final UrlBuilder urlBuilder;
    private Context context;
    /**
     * Only ever set to true here, either by the bootstrap_received broadcast or by onBootstrapped;
     * isBootstrapped reports it.
     */
    private boolean bootstrapped = false;
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Set together with sessionListener by setSessionListener. Measure and viewed sends notify the
     * listener only when both are non-null, while a successful visit notifies it even with a null
     * id.
     */
    private String sessionId;
    private RequestListener requestListener;
    private SessionListener sessionListener;
    private final String userAgent;

    RequestDispatcher(Context context, Broadcaster logger, UrlBuilder urlBuilder, String userAgent) {
        this.logger = logger;
        requestQueue = Volley.newRequestQueue(context);

        pendingRequests = new LinkedHashMap<Integer, TrackingEvent>();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connectivity_status_changed");
        intentFilter.addAction("bootstrap_received");

        // The dispatcher is registered with the service before the startService call at the end of
        // the constructor.
        RequestService.setDispatcher(this);
        BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("connectivity_status_changed".equals(action)) {
                    // A connectivity broadcast without the connectivity_status extra counts as
                    // false and triggers nothing; only true starts a refresh of pending requests.
                    if (intent.getBooleanExtra("connectivity_status", false)) {
                        Intent serviceIntent = new Intent(context, RequestService.class);
                        serviceIntent.setAction("refresh_pending_requests");
                        context.startService(serviceIntent);
                    }
                } else if ("bootstrap_received".equals(action)) {
                    bootstrapped = true;
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // within this process reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusBroadcastReceiver, intentFilter);
        this.context = context;
        dbHelper = new DbHelper(context);
        // The writable database is opened once, here, and shared through getDatabase.
        database = dbHelper.getWritableDatabase();

        this.urlBuilder = urlBuilder;

        Intent serviceIntent = new Intent(context, RequestService.class);
        serviceIntent.setAction("refresh_pending_requests");

        // Each construction asks the service to refresh pending requests right away, without
        // waiting for a connectivity change.
        context.startService(serviceIntent);

        this.userAgent = userAgent;

    }

    @Override
    public void onBootstrapped() {
        bootstrapped = true;
    }

    // add bootstrapping request to the queue
    @Override
    public void addBootstrapRequest(final BootstrapRequestBuilder baseRequest) {
        // Bootstrap requests go straight onto the queue without the service. sendRequest returns
        // without sending for the BootstrapRequest type, so this is the only path in this class
        // that queues one.
        requestQueue.add(baseRequest.buildRequest());
    }

    // sending a request
    @Override
    public void sendRequest(TrackingEvent trackingEvent) {

        logger.log("SENDING REQUEST " + trackingEvent.getRequestType(), LogLevel.INFO);

        // Each type has its own URL builder. A type with no case here is logged as sending but is
        // never queued.
        switch (trackingEvent.getRequestType()) {
            case BootstrapRequest:
                return;
            case VisitRequest:
                requestQueue.add(buildVisitRequest(trackingEvent));
                break;
            case MeasureRequest:
                // The session listener hears about measure and viewed events when the request is
                // queued, before any response, so it is told even if the request later fails.
                if (sessionListener != null && sessionId != null) {
                    sessionListener.onMeasured(sessionId);
                }
                requestQueue.add(buildMeasuredRequest(trackingEvent));
                break;
            case ViewedRequest:
                if (sessionListener != null && sessionId != null) {
                    sessionListener.onViewed(sessionId);
                }
                requestQueue.add(buildViewedRequest(trackingEvent));
                break;
            case MuteRequest:
                requestQueue.add(buildMuteRequest(trackingEvent));
                break;
            case PauseRequest:
                requestQueue.add(buildPauseRequest(trackingEvent));
                break;
            case BucketsRequest:
                requestQueue.add(buildBucketsRequest(trackingEvent));
                break;
            case ErrorRequest:
                requestQueue.add(buildErrorRequest(trackingEvent));
                break;
            case SyncOperation:
                requestQueue.add(buildSyncRequest(trackingEvent));
                break;
            case BucketsVideoRequest:
                requestQueue.add(buildVideoBucketsRequest(trackingEvent));
                break;
            case ViewedQuartileRequest:
                requestQueue.add(buildViewedQuartileRequest(trackingEvent));
                break;
        }
    }

    public void onRequestSent(TrackingEvent trackingEvent, String impressionId) {
        RequestType requestType = trackingEvent.getRequestType();
        logger.log("REQUEST " + requestType + " SENT SUCCESSFULLY ", LogLevel.INFO);

        // A successful visit is the only type that notifies the session listener on success.
        if (sessionListener != null) {
            switch (requestType) {
                case VisitRequest:
                    sessionListener.onVisitSent(sessionId);
                    break;
            }
        }

        // tell the service that the request was sent
        Intent deleteIntent = new Intent(context, RequestService.class);
        deleteIntent.setAction("request_sent_successfully");
        // The whole event goes back to the service under the same extra key that addRequest uses;
        // putExtra accepts it only because TrackingEvent is Serializable or Parcelable.
        deleteIntent.putExtra("get_saved_requests_count", trackingEvent);
        context.startService(deleteIntent);
    }

    // initialize requestListener
    @Override
    public void setRequestListener(RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void onRequestFailed(Integer requestId, VolleyError volleyError) {

        // tell the service that the request failed
        Intent deleteIntent = new Intent(context, RequestService.class);
        deleteIntent.setAction("request_sent_failed");
        // On failure only the event position is sent, under a different extra key than the success
        // path uses.
        deleteIntent.putExtra("extra_request_id", requestId);
        context.startService(deleteIntent);
    }

    @Override
    public void onVisitReceived(Integer requestId, String response) {
        logger.log("VISIT RECEIVED " + requestId + " " + response, LogLevel.DEBUG);
    }

    @Override
    public void setSessionListener(String sessionId, SessionListener sessionListener) {
        this.sessionListener = sessionListener;
        this.sessionId = sessionId;
    }

    @Override
    public boolean addRequest(BaseRequest request) {

        // build the event
        TrackingEvent event = request.buildEvent();

        // hand the event to the service to be queued
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction("add_requests_to_que");
        // The return value is true whatever the service later does with the event.
        intent.putExtra("get_saved_requests_count", event);
        context.startService(intent);

        logger.log("ADDING REQUEST TYPE " + event.getRequestType(), LogLevel.DEBUG);
        return true;
    }

    /**
     * Builders for a network request
     */
    private Request buildVisitRequest(final TrackingEvent impressionEvent) {

        // if the event got loaded from the database the url is already set
        String trackingUrl;
        // A non-null placementId holds a URL built on an earlier send. On a resend with a
        // referrer, the referrer is joined with an ampersand for this request only: stored URL P
        // and referrer R give P&R.
        if (impressionEvent.getPlacementId() != null) {
            String pageUrl = impressionEvent.getReferrer();
            if (pageUrl != null) {
                trackingUrl = impressionEvent.getPlacementId() + "&" + pageUrl;
            } else {
                trackingUrl = impressionEvent.getPlacementId();
            }
        } else {
            trackingUrl = urlBuilder.buildVisitUrl(impressionEvent.getAdId(),
                    impressionEvent.getPageUrl(),
                    impressionEvent.getDeviceId(),
                    impressionEvent.getViewabilityPercent(),
                    impressionEvent.getFullscreen(),
                    impressionEvent.getLongitude(),
                    impressionEvent.getLatitude(),
                    impressionEvent.getReferrer());
            // The URL is stored in the event, so a later send of the same event reuses it instead
            // of rebuilding it. A stored URL stays as it is, so the referrer is appended only once.
            impressionEvent.setPlacementId(trackingUrl);
        }

        // Unlike the other types, a visit response is parsed into an ImpressionInfo so the
        // impression id can be recorded and passed on.
        return (new Request<ImpressionInfo>(Request.Method.GET, trackingUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                logger.log("VISIT FAILED", LogLevel.ERROR);
                // The event position serves as the request id the service gets on failure. The
                // response body is logged only when a network response exists.
                onRequestFailed(impressionEvent.getPosition(), volleyError);
                try {
                    if (volleyError.networkResponse != null) {
                        String data = new String(volleyError.networkResponse.data, "UTF-8");
                        logger.log("VISIT LOG:" + data, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {

            @Override
            protected void deliverResponse(ImpressionInfo response) {
                handleResponse(response);
            }

            protected Response<ImpressionInfo> parseNetworkResponse(NetworkResponse response) {
                ImpressionInfo responseObj = null;
                // The body is decoded with the platform default charset, while the error path
                // decodes as UTF-8.
                String responseStr = new String(response.data);
                try {
                    responseObj = new ImpressionInfo(new JSONObject(responseStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Invalid JSON is a failed visit, handed to the error listener.
                    return Response.error(new VolleyError(e.getMessage()));
                }
                return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Every visit carries the user agent given to the constructor under the User-agent
                // header; the generic request below does the same.
                params.put("User-agent", userAgent);
                return params;
            }

            protected void handleResponse(ImpressionInfo response) {
                if (response == null) {
                    return;
                }
                // The impression id is stored in the event's name field before the event is handed
                // back to the service.
                impressionEvent.setEventName(response.getImpressionId());

                onRequestSent(impressionEvent, response.getImpressionId());
                logger.log("VISIT SUCCEEDED " + impressionEvent.getRetryCount(), LogLevel.INFO);
                logger.log("(ID: " + response.getImpressionId() + ")", LogLevel.DEBUG);

                if (requestListener != null) {
                    // requestListener is optional. An implementation such as AdInspector receives
                    // the parsed impression and forwards it to its event sink and tag injector.
                    requestListener.onImpressionReceived(response);
                }
            }
        });

    }

    /**
     * Like every builder below, this reuses a URL stored in placementId as it is or builds one
     * from the event fields. The URL is then stored back, so a resend of the same event skips
     * rebuilding.
     */
    private Request buildMuteRequest(final TrackingEvent muteEvent) {
        String trackingUrl;
        if (muteEvent.getPlacementId() != null) {
            trackingUrl = muteEvent.getPlacementId();
        } else {
            trackingUrl = urlBuilder.buildTimingUrl(muteEvent.getEventName(),
                    muteEvent.getReferrer(),
                    muteEvent.getLongitude(),
                    muteEvent.getLatitude(),
                    muteEvent.getStartTime(),
                    muteEvent.getEndTime(),
                    muteEvent.getLastTime(),
                    muteEvent.getDuration());
        }
        muteEvent.setPlacementId(trackingUrl);
        return createVolleyRequest("MUTE", muteEvent, trackingUrl);
    }

    private Request buildPauseRequest(final TrackingEvent pauseEvent) {
        String trackingUrl;
        if (pauseEvent.getPlacementId() != null) {
            trackingUrl = pauseEvent.getPlacementId();
        } else {
            // Pause events use the playback URL builder with the same timing and location fields
            // as mute events.
            trackingUrl = urlBuilder.buildPlaybackUrl(pauseEvent.getEventName(),
                    pauseEvent.getReferrer(),
                    pauseEvent.getLongitude(),
                    pauseEvent.getLatitude(),
                    pauseEvent.getStartTime(),
                    pauseEvent.getEndTime(),
                    pauseEvent.getLastTime(),
                    pauseEvent.getDuration());
        }
        pauseEvent.setPlacementId(trackingUrl);
        return createVolleyRequest("PAUSE", pauseEvent, trackingUrl);
    }

    private Request buildBucketsRequest(final TrackingEvent bucketsEvent) {
        String trackingUrl;
        if (bucketsEvent.getPlacementId() != null) {
            trackingUrl = bucketsEvent.getPlacementId();
        } else {
            // Plain bucket events carry the start timestamp and bucket times but, unlike the video
            // variant, no referrer.
            trackingUrl = urlBuilder.buildBucketEventUrl(bucketsEvent.getEventName(),
                    bucketsEvent.getStartTimestamp(),
                    bucketsEvent.getBucketTimes(),
                    bucketsEvent.getLongitude(),
                    bucketsEvent.getLatitude(),
                    bucketsEvent.getStartTime(),
                    bucketsEvent.getEndTime(),
                    bucketsEvent.getLastTime(),
                    bucketsEvent.getDuration());
        }
        bucketsEvent.setPlacementId(trackingUrl);

        return createVolleyRequest("BUCKETS", bucketsEvent, trackingUrl);
    }

    private Request buildVideoBucketsRequest(final TrackingEvent bucketsEvent) {
        String trackingUrl;
        if (bucketsEvent.getPlacementId() != null) {
            trackingUrl = bucketsEvent.getPlacementId();
        } else {
            // The video variant adds the quartile and the sent-at time to the bucket data.
            trackingUrl = urlBuilder.buildQuartileEventUrl(bucketsEvent.getEventName(),
                    bucketsEvent.getQuartile(),
                    bucketsEvent.getStartTimestamp(),
                    bucketsEvent.getBucketTimes(),
                    bucketsEvent.getSentAt(),
                    bucketsEvent.getReferrer(),
                    bucketsEvent.getLongitude(),
                    bucketsEvent.getLatitude(),
                    bucketsEvent.getStartTime(),
                    bucketsEvent.getEndTime(),
                    bucketsEvent.getLastTime(),
                    bucketsEvent.getDuration());
        }
        bucketsEvent.setPlacementId(trackingUrl);

        // Logs under the same BUCKETS label as plain bucket events, so the two cannot be told
        // apart in the log.
        return createVolleyRequest("BUCKETS", bucketsEvent, trackingUrl);
    }

    private Request buildErrorRequest(final TrackingEvent errorEvent) {
        String trackingUrl;
        if (errorEvent.getPlacementId() != null) {
            trackingUrl = errorEvent.getPlacementId();
        } else {
            // Error events use only the name, start timestamp, cache buster and location, and none
            // of the timing fields.
            trackingUrl = urlBuilder.buildNapUrl(errorEvent.getEventName(),
                    errorEvent.getStartTimestamp(),
                    errorEvent.getCacheBuster(),
                    errorEvent.getLongitude(),
                    errorEvent.getLatitude());
        }
        errorEvent.setPlacementId(trackingUrl);

        return createVolleyRequest("ERROR", errorEvent, trackingUrl);
    }

    private Request buildMeasuredRequest(final TrackingEvent measuredEvent) {
        String trackingUrl;
        if (measuredEvent.getPlacementId() != null) {
            trackingUrl = measuredEvent.getPlacementId();
        } else {
            trackingUrl = urlBuilder.buildAdSizeEventUrl(measuredEvent.getEventName(),
                    measuredEvent.getVolume(),
                    measuredEvent.getPlaybackRate(),
                    measuredEvent.getReferrer(),
                    measuredEvent.getStartTimestamp(),
                    measuredEvent.getLongitude(),
                    measuredEvent.getLatitude(),
                    measuredEvent.getStartTime(),
                    measuredEvent.getEndTime(),
                    measuredEvent.getLastTime(),
                    measuredEvent.getDuration());
        }
        measuredEvent.setPlacementId(trackingUrl);
        return createVolleyRequest("MEASURED", measuredEvent, trackingUrl);
    }

    private Request buildViewedRequest(final TrackingEvent viewedEvent) {
        String trackingUrl;
        if (viewedEvent.getPlacementId() != null) {
            trackingUrl = viewedEvent.getPlacementId();
        } else {
            // Viewed events add the end timestamp and the audible flag to the usual timing and
            // location fields.
            trackingUrl = urlBuilder.buildVisibilityUrl(viewedEvent.getEventName(),
                    viewedEvent.getEndTimestamp(),
                    viewedEvent.getStartTimestamp(),
                    viewedEvent.getLongitude(),
                    viewedEvent.getLatitude(),
                    viewedEvent.getStartTime(),
                    viewedEvent.getEndTime(),
                    viewedEvent.getLastTime(),
                    viewedEvent.getDuration(),
                    viewedEvent.getAudible());
        }
        viewedEvent.setPlacementId(trackingUrl);

        return createVolleyRequest("VIEWED", viewedEvent, trackingUrl);
    }

    private Request buildViewedQuartileRequest(final TrackingEvent viewedEvent) {
        String trackingUrl;
        if (viewedEvent.getPlacementId() != null) {
            trackingUrl = viewedEvent.getPlacementId();
        } else {
            // The URL is the same as for a viewed event, plus the ad measurement value.
            trackingUrl = urlBuilder.buildQuartileVisibilityUrl(viewedEvent.getEventName(),
                    viewedEvent.getEndTimestamp(),
                    viewedEvent.getStartTimestamp(),
                    viewedEvent.getLongitude(),
                    viewedEvent.getLatitude(),
                    viewedEvent.getStartTime(),
                    viewedEvent.getEndTime(),
                    viewedEvent.getLastTime(),
                    viewedEvent.getDuration(),
                    viewedEvent.getAudible(),
                    viewedEvent.getAdMeasurement());
        }
        viewedEvent.setPlacementId(trackingUrl);

        return createVolleyRequest("VIEWED QUARTILE", viewedEvent, trackingUrl);
    }

    private Request buildSyncRequest(final TrackingEvent syncEvent) {
        logger.log("STARTING SYNC REQUEST", LogLevel.INFO);
        String trackingUrl;
        if (syncEvent.getPlacementId() != null) {
            trackingUrl = syncEvent.getPlacementId();
        } else {
            // Sync requests need only the event name, media URL and location.
            trackingUrl = urlBuilder.buildCompanionUrl(syncEvent.getEventName(),
                    syncEvent.getMediaUrl(),
                    syncEvent.getLongitude(),
                    syncEvent.getLatitude());
        }
        syncEvent.setPlacementId(trackingUrl);
        return createVolleyRequest("SYNC", syncEvent, trackingUrl);
    }

    @NonNull
    private Request createVolleyRequest(final String eventType, final TrackingEvent event, String trackingUrl) {
        // A generic request shared by all non-visit types. The body is never inspected,
        // parseNetworkResponse wraps the raw NetworkResponse, and any delivered response counts as
        // success.
        return new Request(Request.Method.GET, trackingUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                logger.log(eventType + " FAILED", LogLevel.ERROR);
                onRequestFailed(event.getPosition(), volleyError);
                try {
                    if (volleyError.networkResponse != null) {
                        String data = new String(volleyError.networkResponse.data, "UTF-8");
                        logger.log(eventType + " LOG:" + data, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }) {
            @Override
            protected void deliverResponse(Object response) {
                // These types have no impression id, so null is passed.
                onRequestSent(event, null);
            }

            protected Response parseNetworkResponse(NetworkResponse response) {
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", userAgent);
                return params;
            }
        };
    }

    // request store
    @Override
    public LinkedHashMap<Integer, TrackingEvent> getPendingRequests() {
        // Returns the live map, not a copy, so changes made through it are visible to this
        // dispatcher.
        return pendingRequests;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public boolean isBootstrapped() {
        return bootstrapped;
    }
}
