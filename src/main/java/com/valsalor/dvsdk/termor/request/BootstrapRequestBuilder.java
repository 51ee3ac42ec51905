/*
 * Builds the Volley GET request that fetches the slot's AdResponse from the init URL for the given
 * key. Volley calls parseNetworkResponse to turn the body into an AdResponse, then deliverResponse
 * hands it to the listener; network or parse failures go to the error listener, which logs and
 * forwards the message.
 */
package com.valsalor.dvsdk.termor.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.tracking2.UrlBuilder;
import com.valsalor.dvsdk.termor.managers.BootstrapListener;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapRequestBuilder extends BaseRequest {
  private final String key;
  private final BootstrapListener listener;

  public BootstrapRequestBuilder(Context context, Integer slotId, String key, Broadcaster logger, BootstrapListener listener, UrlBuilder urlBuilder) {
    super(context);
    this.urlBuilder = urlBuilder;
    this.logger = logger;
    this.listener = listener;
    this.key = key;
    this.slotId = slotId;
  }

  /**
   * Bootstrap produces no tracking event, so this returns null.
   */
  public TrackingEvent buildEvent() {
    return null;
  }

  public Request buildRequest() {
    String url = urlBuilder.buildInitUrl(key);
    return new Request<AdResponse>(Request.Method.GET, url,
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                logger.log("BOOTSTRAP FAILED", LogLevel.ERROR);
                if (listener != null) {
                  listener.onError(error.getMessage());
                }
              }
            }) {

      @Override
      protected void deliverResponse(AdResponse response) {
        handleResponse(response);
      }

      private void handleResponse(AdResponse response) {
        // With no listener the response is dropped without logging.
        if (listener != null) {
          logger.log("BOOTSTRAP SUCCEEDED", LogLevel.INFO);
          listener.onSuccess(response);
        }
      }

      @Override
      protected Response<AdResponse> parseNetworkResponse(NetworkResponse response) {
        String json = new String(response.data);
        try {
          // AdResponse catches missing-key errors itself, so only a body that is not valid JSON
          // text reaches the catch below and becomes a Volley error.
          AdResponse adResponse = new AdResponse(new JSONObject(json));
          setAdResponse(adResponse);
        } catch (JSONException e) {
          e.printStackTrace();
          return Response.error(new VolleyError(e.getMessage()));
        }
        // adResponse here is the builder's field just set by setAdResponse, because the local of
        // that name ends with the try block.
        return Response.success(adResponse, HttpHeaderParser.parseCacheHeaders(response));
      }

    };
  }
}
