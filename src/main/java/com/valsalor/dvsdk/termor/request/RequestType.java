/*
 * Lists the tracking request kinds; fromIndex maps back by declaration order, so reordering the
 * constants changes its result.
 */
package com.valsalor.dvsdk.termor.request;

public enum RequestType {
  BootstrapRequest,
  VisitRequest,
  MeasureRequest,
  ViewedRequest,
  MuteRequest,
  PauseRequest,
  BucketsRequest,
  ErrorRequest,
  SyncOperation,
  BucketsVideoRequest,
  VideoRequest,
  ViewedQuartileRequest;

  /**
   * Only 1 to 7 are looked up: 2 gives MeasureRequest, while 0 or 8 give VisitRequest.
   */
  public static RequestType fromIndex(int i) {
    if(i > 0 && i <= 7) {
      for (RequestType requestType : RequestType.values()) {
        if (i == requestType.ordinal())
          return requestType;
      }
    }
    return VisitRequest;
  }
}
