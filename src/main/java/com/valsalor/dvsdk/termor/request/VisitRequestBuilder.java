/*
 * Builds the visit TrackingEvent for an ad slot: it reads the WebView's current URL and JavaScript
 * setting on the main thread, adds location and the activity's class name, then builds the visit
 * URL from these and stores it in the event. The WebView and activity are held weakly, so either
 * may be gone, in which case empty or null values are used.
 */
package com.valsalor.dvsdk.termor.request;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.model.AdResponse;

import java.lang.ref.WeakReference;
import java.util.concurrent.FutureTask;

public class VisitRequestBuilder extends BaseRequest {
  private final String pageUrl;
  private final WeakReference<Activity> activityRef;
  private final WeakReference<WebView> webViewRef;
  private final String campaignId;
  private final int adType;

  public VisitRequestBuilder(Context context, Integer slotId, AdResponse adResponse, String pageUrl, WeakReference<WebView> webViewRef, WeakReference<Activity> activityRef, UrlBuilder urlBuilder, int adType, String campaignId) {
    super(context);
    this.slotId = slotId;
    this.activityRef = activityRef;
    this.adResponse = adResponse;
    this.pageUrl = pageUrl;
    this.webViewRef = webViewRef;
    this.urlBuilder = urlBuilder;
    this.adType  = adType;
    this.campaignId = campaignId;
  }

  @Override
  public TrackingEvent buildEvent() {
    final TrackingEvent event = new TrackingEvent();
    // One-element arrays let the runnable write results that the enclosing method reads; they stay
    // "" and false if the WebView is gone or the read fails.
    final String[] currentUrl = {""};
    final boolean[] javaScriptEnabled = new boolean[1];
    final WebView webView = webViewRef != null ? webViewRef.get() : null;
    if(webView != null) {
      // WebView methods must be called on the main thread: the read runs there, and from another
      // thread it is posted to the main looper and waited for.
      Handler handler = new Handler(context.getMainLooper());
      FutureTask<Void> read = new FutureTask<Void>(new Runnable() {
        @Override
        public void run() {
          currentUrl[0] = webView.getUrl();
          javaScriptEnabled[0] = webView.getSettings().getJavaScriptEnabled();
        }
      }, null);
      // On the main thread the task runs inline, since posting it and then blocking in get on the
      // same thread would never return.
      if (Looper.myLooper() == handler.getLooper()) read.run(); else handler.post(read);
      try {
        // Blocks until the task has run; an exception is printed and the defaults are kept.
        read.get();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    fillLocation(event);
    String deviceId = activityRef != null && activityRef.get() != null? activityRef.get().getLocalClassName(): null;
    event.setAdId(pageUrl);
    event.setPageUrl(currentUrl[0]);
    event.setDeviceId(deviceId);
    event.setViewabilityPercent(adType);
    event.setFullscreen(javaScriptEnabled[0]);
    event.setRetryCount(viewId);
    event.setPosition(slotId);
    event.setSendStatus(TrackingEvent.SendStatus.NotSent);
    event.setRequestType(RequestType.VisitRequest);
    event.setEventName("visit");
    // Takes the coordinates from the event, so fillLocation must run before this line.
    String visitUrl = urlBuilder.buildVisitUrl(pageUrl, currentUrl[0], deviceId, adType, javaScriptEnabled[0], event.getLongitude(), event.getLatitude(), event.getReferrer());
    event.setPlacementId(visitUrl);
    event.setReferrer(campaignId);
    return event;
  }




}
