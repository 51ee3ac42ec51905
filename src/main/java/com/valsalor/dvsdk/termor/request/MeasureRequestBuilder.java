/*
 * Builds the measure TrackingEvent for an ad slot from the impression info and a dictionary of
 * size and timing numbers, adding the last known location. Nothing is sent here; the event starts
 * as NotSent.
 */
package com.valsalor.dvsdk.termor.request;

import android.content.Context;

import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.ImpressionInfo;

import java.util.Dictionary;

public class MeasureRequestBuilder extends BaseRequest {
  private final Dictionary extraParams;

  public MeasureRequestBuilder(Context context, Integer slotId, AdResponse adResponse, ImpressionInfo impressionInfo, Dictionary extraParams, UrlBuilder urlBuilder, Broadcaster logger) {
    super(context);
    this.extraParams = extraParams;
    this.slotId = slotId;
    this.adResponse = adResponse;
    this.impressionInfo = impressionInfo;
    this.urlBuilder = urlBuilder;
    this.logger = logger;
  }

  @Override
  public TrackingEvent buildEvent() {
    TrackingEvent event = new TrackingEvent();
    fillLocation(event);
    // viewId and slotId are unboxed into int setters, so setViewId must have been called with a
    // non-null value before this, or a NullPointerException is thrown.
    event.setRetryCount(viewId);
    event.setPosition(slotId);
    event.setSendStatus(TrackingEvent.SendStatus.NotSent);
    event.setRequestType(RequestType.MeasureRequest);
    if (impressionInfo != null) {
      event.setEventName(impressionInfo.getImpressionId());
    }
    // The params are keyed by the ad-size URL's fields: adwdth, adhgt, adcode, ismms, vmsp, vmsl,
    // tmsp and tmsl. A missing number counts as 0.
    if (extraParams != null) {
      // The event's volume and playback-rate fields carry the ad width and height; the timings go
      // into the start, end, last and duration fields.
      event.setVolume(number(extraParams, "adwdth").floatValue());
      event.setPlaybackRate(number(extraParams, "adhgt").floatValue());
      // Cast directly: a non-String adcode throws ClassCastException, while an absent one yields
      // null, which setReferrer ignores.
      event.setReferrer((String) extraParams.get("adcode"));
      event.setStartTimestamp(number(extraParams, "ismms").longValue());
      event.setStartTime(number(extraParams, "vmsp").longValue());
      event.setEndTime(number(extraParams, "vmsl").longValue());
      event.setLastTime(number(extraParams, "tmsp").longValue());
      event.setDuration(number(extraParams, "tmsl").longValue());
    }
    return event;
  }

  /**
   * Returns the value if it is a Number, else 0; for example a Double 300.5 gives 300.5 as a
   * float, while a String "300" gives 0.
   */
  private static Number number(Dictionary params, String key) {
    Object value = params.get(key);
    return value instanceof Number ? (Number) value : Integer.valueOf(0);
  }
}
