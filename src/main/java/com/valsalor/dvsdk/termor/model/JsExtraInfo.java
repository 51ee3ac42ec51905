package com.valsalor.dvsdk.termor.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class JsExtraInfo {
  @SerializedName("infq")
  private String infQuery;
  @SerializedName("gimp")
  private String gimpKey;
  @SerializedName("comp")
  private String compId;
  @SerializedName("inf")
  private String infoValue;
  @SerializedName("fipx")
  private String fipxId;

  /**
   * All five keys are required. The first missing one throws, so it and every later field stay
   * null. A null object leaves all fields null.
   */
  public JsExtraInfo(JSONObject json) {
    if (json == null) return;
    try {
      infQuery = json.getString("infq");
      gimpKey = json.getString("gimp");
      compId = json.getString("comp");
      infoValue = json.getString("inf");
      fipxId = json.getString("fipx");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getInfQuery() {
    return infQuery;
  }

  public String getFipxId() {
    return fipxId;
  }

  public String getCompId() {
    return compId;
  }

  public String getGimpKey() {
    return gimpKey;
  }
}
