/*
 * Shared base for the request builders: holds the slot, context, logger, URL builder, view id, ad
 * response and impression info that subclasses set in their constructors and read when building a
 * TrackingEvent.
 */
package com.valsalor.dvsdk.termor.request;

import android.content.Context;
import android.location.Location;

import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.managers.LocationHelper;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.ImpressionInfo;

abstract public class BaseRequest {
  protected Integer slotId;
  protected Context context;
  protected Broadcaster logger;
  protected UrlBuilder urlBuilder;
  protected Integer viewId;
  protected AdResponse adResponse;
  protected ImpressionInfo impressionInfo;

  public BaseRequest(Context context) {
    this.context = context;
  }

  /**
   * Each subclass returns the event describing its request; the bootstrap builder returns null.
   */
  abstract public TrackingEvent buildEvent();

  public void setAdResponse(AdResponse adResponse) {
    this.adResponse = adResponse;
  }

  /**
   * With no last known location both coordinates are written as 0.0, so the event always gets a
   * value.
   */
  protected void fillLocation(TrackingEvent event) {
    Location location = LocationHelper.getLastLocation();
    double longitude = 0.0;
    double latitude = 0.0;
    if (location != null) {
      longitude = location.getLongitude();
      latitude = location.getLatitude();
    }
    event.setLongitude(longitude);
    event.setLatitude(latitude);
  }

  public void setViewId(Integer viewId) {
    this.viewId = viewId;
  }

}
