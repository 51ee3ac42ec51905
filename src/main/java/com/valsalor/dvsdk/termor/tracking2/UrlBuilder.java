/*
 * Declares one String-returning builder per request kind, plus register and setSession, which
 * build nothing. Every builder except buildInitUrl takes longitude and latitude. Nine builders
 * take an impression id, and seven of those also take the four viewable and general millisecond
 * percent and limit values.
 */
package com.valsalor.dvsdk.termor.tracking2;

import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;

/**
 * Builds the URLs of the ad server's requests: the bootstrap, the visit and the events.
 */
public interface UrlBuilder {
	String buildInitUrl(String installationKey);

	String buildAdSizeEventUrl(String impressionId, float adWidth, float adHeight, String adCode,
			long timeInMsForInitView, double longitude, double latitude, long viewableMsPercent,
			long viewableMsLimit, long generalMsPercent, long generalMsLimit);

	/**
	 * quartileIndex is a plain int here, while buildQuartileVisibilityUrl takes a
	 * ViewabilityTracker.Quartile instead; the interval array comes with the time up to now and
	 * the time to the next quartile.
	 */
	String buildQuartileEventUrl(String impressionId, int quartileIndex, long qUpToNowInMs,
			long[] quartileIntervalsMilliseconds, long qFromNowToNextInMilliSeconds, String adCode,
			double longitude, double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit);

	String buildVisibilityUrl(String impressionId, long viewabilityStart, long qUpToNowInMs,
			double longitude, double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit, boolean isPlayerVisible);

	String buildQuartileVisibilityUrl(String impressionId, long viewabilityStart, long qUpToNowInMs,
			double longitude, double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit, boolean isPlayerVisible,
			ViewabilityTracker.Quartile quartileIndex);

	String buildNapUrl(String impressionId, long qFromNowToNextInMilliSeconds, String adCode,
			double longitude, double latitude);

	String buildBucketEventUrl(String impressionId, long qUpToNowInMs, long[] buckets,
			double longitude, double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit);

	String buildCompanionUrl(String impressionId, String companionImpId, double longitude,
			double latitude);

	String buildTimingUrl(String impressionId, String adCode, double longitude, double latitude,
			long viewableMsPercent, long viewableMsLimit, long generalMsPercent, long generalMsLimit);

	/**
	 * The visit is keyed by the installation key, not an impression id. In SessionTest its awvu
	 * parameter holds the WebView's page URL, and jse=false is absent when JavaScript is on.
	 */
	String buildVisitUrl(String installationKey, String awvuParam, String winname, int widthInPixels,
			boolean jsEnabled, double longitude, double latitude, String adCode);

	String buildPlaybackUrl(String impressionId, String adCode, double longitude, double latitude,
			long viewableMsPercent, long viewableMsLimit, long generalMsPercent, long generalMsLimit);

	/**
	 * RequestServiceTest calls setSession right after construction, before any request is
	 * dispatched.
	 */
	void register();

	void setSession(AdResponse newSession);
}
