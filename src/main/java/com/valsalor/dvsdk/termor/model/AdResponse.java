/*
 * Holds the server's reply to the bootstrap request, read by the constructor from an org.json
 * object in a fixed key order; the Gson annotations name the same keys. The first missing required
 * key throws, which ends parsing there and leaves that field and every later one at its default,
 * while earlier fields keep what was read.
 */
package com.valsalor.dvsdk.termor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse {

  @SerializedName("js")
  private String jsUrl;
  @SerializedName("a")
  private String adUrl;
  @SerializedName("sessid")
  private String sessionId;
  @SerializedName("vi")
  private long timeInView;
  @SerializedName("hi")
  private long hiddenTime;
  @SerializedName("hir")
  private int hiddenRatio;
  @SerializedName("lmrm")
  private int maxRetries;
  @SerializedName("fb")
  private ArrayList<String> fallbackTags;
  @SerializedName("err")
  private int errorCode;
  @SerializedName("mod")
  private Mode mode;
  @SerializedName("cd")
  private ArrayList<String> categories;
  @SerializedName("set")
  private long setTime;
  @SerializedName("jse")
  private JsExtraInfo jsInfo;

  public AdResponse(JSONObject json) {
    if (json == null) return;
    // Created before parsing, so for any non-null input categories is a list, empty when "cd" is
    // absent or parsing stopped early.
    categories = new ArrayList<>();
    try {
      jsUrl = json.getString("js");
      adUrl = json.getString("a");
      sessionId = json.getString("sessid");
      timeInView = json.getLong("vi");
      hiddenTime = json.getLong("hi");
      hiddenRatio = json.getInt("hir");
      // lmrm and set use opt reads, so a missing key gives 0 instead of ending the parse.
      maxRetries = json.optInt("lmrm");
      JSONArray jsonArray = json.getJSONArray("fb");
      if (jsonArray != null && jsonArray.length() > 0) {
        // Left null for an empty array, which is why containsFallback checks for null.
        fallbackTags = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          fallbackTags.add(jsonArray.getString(i));
        }
      }
      errorCode = json.getInt("err");
      mode = Mode.fromValue(json.getString("mod"));
      setTime = json.optLong("set");
      JSONObject jsonObject = json.getJSONObject("jse");
      // The jse key must be present here; missing keys inside it are handled by JsExtraInfo
      // itself.
      jsInfo = new JsExtraInfo(jsonObject);
      JSONArray jsonArrayCats = json.optJSONArray("cd");
      if (jsonArrayCats != null) {
        for (int i = 0; i < jsonArrayCats.length(); i++) {
          categories.add(jsonArrayCats.getString(i));
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public Mode getMode() {
    return mode;
  }

  public boolean containsFallback(String adTag) {
    return fallbackTags != null && fallbackTags.contains(adTag);
  }

  public int getHiddenRatio() {
    return hiddenRatio;
  }

  public long getHiddenTime() {
    return hiddenTime;
  }

  public long getTimeInView() {
    return timeInView;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getAdUrl() {
    return adUrl;
  }

  public String getJsUrl() {
    return jsUrl;
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public JsExtraInfo getJsInfo() {
    return jsInfo;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
