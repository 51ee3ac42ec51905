/*
 * Holds the strings from the "jse" object that AdResponse passes in. Keys are read in the order
 * infq, gimp, comp, inf, fipx, and the first missing one throws, ending the parse with that field
 * and the ones after it left null.
 */
package com.valsalor.dvsdk.termor.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class JsExtraInfo {
  @SerializedName("infq")
  private String tagInfoScript;
  @SerializedName("gimp")
  private String bootstrapScript;
  @SerializedName("comp")
  private String companionIdScript;
  @SerializedName("inf")
  private String infoValue;
  @SerializedName("fipx")
  private String renderedScript;

  public JsExtraInfo(JSONObject json) {
    if (json == null) return;
    try {
      tagInfoScript = json.getString("infq");
      bootstrapScript = json.getString("gimp");
      companionIdScript = json.getString("comp");
      infoValue = json.getString("inf");
      renderedScript = json.getString("fipx");
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String getTagInfoScript() {
    return tagInfoScript;
  }

  public String getRenderedScript() {
    return renderedScript;
  }

  public String getCompanionIdScript() {
    return companionIdScript;
  }

  public String getBootstrapScript() {
    return bootstrapScript;
  }
}
