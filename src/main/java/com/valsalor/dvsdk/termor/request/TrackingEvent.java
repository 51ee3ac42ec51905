/*
 * Serializable record of one tracking request: the builders fill its fields and mark it NotSent,
 * and getters expose them, so every field type must stay serializable. Several fields carry values
 * other than their names suggest, as noted on them. setReferrer and setQuartile are the only
 * setters with logic; the rest store the argument as given.
 */
package com.valsalor.dvsdk.termor.request;

import com.valsalor.dvsdk.termor.managers.BucketsManager;
import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;

import java.io.Serializable;

public class TrackingEvent implements Serializable {

  /**
   * Visit events store the builder's pageUrl argument here.
   */
  private String adId;
  /**
   * Visit events store the built visit URL here.
   */
  private String placementId;
  private String pageUrl;
  /**
   * Visit events store the activity's local class name here, or null.
   */
  private String deviceId;
  /**
   * Visit events store the ad type here.
   */
  private int viewabilityPercent;
  /**
   * Set only through setReferrer: the adcode for measure events, the campaign id for visit events.
   */
  private String referrer;
  private double longitude;
  private double latitude;
  private int position;
  private long startTimestamp;
  private long endTimestamp;
  private long duration;
  /**
   * Visit events store whether the WebView has JavaScript enabled.
   */
  private boolean fullscreen;
  private RequestType requestType;
  private String cacheBuster;
  private String previousUrl;
  private ViewabilityTracker.Quartile adMeasurement;
  private long startTime;
  private long endTime;
  /**
   * Builders store the view id here.
   */
  private int retryCount;
  /**
   * Measure events store the ad width here and the ad height in playbackRate.
   */
  private float volume;
  private float playbackRate;
  /**
   * Stored and returned by reference, so changes to the array after setBucketTimes show in the
   * event.
   */
  private long[] bucketTimes;
  private long lastTime;
  private SendStatus sendStatus;
  private long sentAt;
  private String mediaUrl;
  private boolean audible;
  /**
   * Holds "visit" for visit events and the impression id for measure events.
   */
  private String eventName;
  private int index;
  /**
   * Holds 1 to 4, set only through setQuartile.
   */
  private int quartile;

  /**
   * Builders create events as NotSent; the other states mark send progress.
   */
  public enum SendStatus{
    NotSent,
    Sending,
    Sent
  }

  public boolean getAudible() {
    return audible;
  }

  public ViewabilityTracker.Quartile getAdMeasurement() {
    return adMeasurement;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setLatitude(double latitude){
    this.latitude = latitude;
  }

  public void setVolume(float volume){
    this.volume = volume;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setStartTime(long startTime){
    this.startTime = startTime;
  }

  public void setRequestType(RequestType requestType) {
    this.requestType = requestType;
  }

  public void setAdMeasurement(ViewabilityTracker.Quartile adMeasurement){
    this.adMeasurement = adMeasurement;
  }

  public void setBucketTimes(long[] bucketTimes) {
    this.bucketTimes = bucketTimes;
  }

  public void setFullscreen(boolean fullscreen) {
    this.fullscreen = fullscreen;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setPlaybackRate(float playbackRate) {
    this.playbackRate = playbackRate;
  }
  public void setRetryCount(int retryCount){
    this.retryCount = retryCount;
  }


  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void setMediaUrl(String uri) {
    mediaUrl = uri;
  }

  public void setAudible(boolean audible) {
    this.audible = audible;
  }

  public long getLastTime() {
    return lastTime;
  }

  public void setViewabilityPercent(int viewabilityPercent) {
    this.viewabilityPercent = viewabilityPercent;
  }

  public void setLastTime(long lastTime) {
    this.lastTime = lastTime;
  }

  public long getDuration() {
    return duration;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setPlacementId(String placementId) {
    this.placementId = placementId;
  }

  public int getQuartile() {
    return quartile;
  }

  public void setSentAt(long sentAt) {
    this.sentAt = sentAt;
  }

  public void setPageUrl(String pageUrl) {
    this.pageUrl = pageUrl;
  }

  public String getReferrer() {
    return referrer;
  }

  public void setStartTimestamp(long startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public long getSentAt() {
    return sentAt;
  }

  public void setCacheBuster(String cacheBuster) {
    this.cacheBuster = cacheBuster;
  }

  public void setEndTimestamp(long endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public double getLongitude() {
    return longitude;
  }

  public int getRetryCount(){
    return retryCount;
  }

  public SendStatus getSendStatus(){
    return sendStatus;
  }

  public String getMediaUrl(){
    return mediaUrl;
  }

  public void setAdId(String adId) {
    this.adId = adId;
  }

  public String getAdId() {
    return adId;
  }

  public String getPlacementId() {
    return placementId;
  }

  public String getPageUrl() {
    return pageUrl;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public int getViewabilityPercent() {
    return viewabilityPercent;
  }

  /**
   * A null argument keeps the current referrer, and so does one equal to previousUrl ignoring
   * case; equalsIgnoreCase(null) is false, so while previousUrl is null every non-null value is
   * stored.
   */
  public void setReferrer(String referrer) {
    if(referrer == null) return;
    if (referrer.equalsIgnoreCase(previousUrl)) return;
    this.referrer = referrer;
  }

  public void setSendStatus(SendStatus sendStatus) {
    this.sendStatus = sendStatus;
  }

  /**
   * MidQuartile maps to 2, ThirdQuartile to 3, Complete to 4 and every other type to 1; a null
   * type throws NullPointerException from the switch.
   */
  public void setQuartile(BucketsManager.BucketType type) {
    switch (type) {
      case MidQuartileVideoBuckets: {
        quartile = 2;
      }
      break;
      case ThirdQuartileVideoBuckets: {
        quartile = 3;
      }
      break;
      case CompleteVideoBuckets: {
        quartile = 4;
      }
      break;
      default: {
        quartile = 1;
      }
      break;
    }
  }

  public boolean getFullscreen() {
    return fullscreen;
  }

  public int getPosition() {
    return position;
  }

  public float getVolume() {
    return volume;
  }

  public float getPlaybackRate() {
    return playbackRate;
  }

  public long getStartTimestamp() {
    return startTimestamp;
  }

  public long getEndTimestamp(){
    return endTimestamp;
  }

  public RequestType getRequestType() {
    return requestType;
  }

  public String getCacheBuster() {
    return cacheBuster;
  }

  public long[] getBucketTimes() {
    return bucketTimes;
  }

  public String getEventName() {
    return eventName;
  }

}
