/*
 * Wraps the impression id read from the "impid" key; a null object or a missing key leaves the id
 * null and only prints the exception.
 */
package com.valsalor.dvsdk.termor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionInfo {

  private String impressionId;

  public ImpressionInfo(JSONObject json) {
    if (json == null) return;
    try {
      impressionId = json.getString("impid");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getImpressionId() {
    return impressionId;
  }
}
