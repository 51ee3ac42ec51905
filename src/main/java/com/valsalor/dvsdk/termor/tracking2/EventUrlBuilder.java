/*
 * Builds the HTTPS GET URLs an ad-tracking client sends: one init call to a fixed host, then
 * event, visit, companion and timing calls to the host named by the current session. setSession
 * must be given a non-null response before any builder other than buildInitUrl runs, because those
 * builders read the ad host and session id from it. loadAdvertisingId fills the cached id that
 * most builders add as idfa when it is non-empty. Every builder adds a random cbust value and
 * strips all spaces from the finished string instead of URL-encoding its values, and all but
 * buildInitUrl attach location through appendLocation.
 */
package com.valsalor.dvsdk.termor.tracking2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.tracking.advertising.AdRegistry;
import com.valsalor.dvsdk.termor.tracking.advertising.AdvertisingIdProvider;
import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;

import java.net.URLEncoder;
import java.util.Random;

public class EventUrlBuilder implements AdRegistry.AdRegistryListener, UrlBuilder {
	/**
	 * Supplies the ad host and session id for every builder except buildInitUrl; it stays null
	 * until setSession runs, so those builders throw NullPointerException if called before it.
	 */
	private AdResponse session;
	/**
	 * Cached advertising identifier; it is null until loadAdvertisingId runs, and while it is null
	 * or empty the idfa parameter is left out.
	 */
	private String advertisingId;
	private Context context;

	public EventUrlBuilder(Context ctx) {
		context = ctx;
	}

	/**
	 * Appends lo and la only when both coordinates are non-zero, so a fix exactly on the equator
	 * or the prime meridian sends no location at all; for example, longitude 0 with latitude 51.5
	 * adds nothing. These two values go through URLEncoder, unlike every other field in this
	 * class.
	 */
	private void appendLocation(double longitude, double latitude,
			StringBuilder sb) {
		if (longitude != 0 && latitude != 0) {
			try {
				sb.append("&lo=");
				sb.append(URLEncoder.encode(String.valueOf(longitude), "utf-8"));
				sb.append("&la=");
				sb.append(URLEncoder.encode(String.valueOf(latitude), "utf-8"));
			} catch (Exception e) {
				// an encoding failure leaves the location out
			}
		}
	}

	@Override
	public String buildInitUrl(String installationKey) {
		// The app name comes from the application's label resource, and the package name fills
		// both naid and abc.
		ApplicationInfo info = context.getApplicationInfo();
		int stringId = info.labelRes;
		String appName = context.getString(stringId);
		String appBehaviorCode = context.getPackageName();
		StringBuilder url = new StringBuilder();
		// The host here is fixed rather than taken from session, so this is the one builder that
		// can run before setSession.
		url.append("https://tps.adtrack.example")
				.append("/mobinit.json").append("?")
				.append("apikey")
				.append("=").append(installationKey)
				.append("&").append("naid")
				.append("=").append(appBehaviorCode)
				.append("&").append("nan")
				.append("=").append(appName)
				.append("&").append("abc")
				.append("=").append(appBehaviorCode)
				.append("&").append("dsv")
				.append("=").append("1.58");
		// idfa is added only when loadAdvertisingId has produced a non-empty id.
		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		// cbust is a fresh Random int on each call and may be negative, such as -1843, so two
		// otherwise identical URLs almost always differ.
		url.append("&").append("cbust")
				.append("=").append(new Random().nextInt());
		// Removing spaces is the only cleanup applied, so an app label such as "My App" is sent as
		// MyApp, and any other reserved character passes through unescaped.
		return url.toString().replace(" ", "");
	}

	/**
	 * Reports the viewport and ad size together with the init-view time, idfa, location, the four
	 * viewability threshold fields, vit and any extra ad code.
	 */
	@Override
	public String buildAdSizeEventUrl(String impressionId, float adWidth,
			float adHeight, String adCode, long timeInMsForInitView,
			double longitude, double latitude, long viewableMsPercent,
			long viewableMsLimit, long generalMsPercent, long generalMsLimit) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58");

		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		// Screen size is converted to density-independent units by dividing pixels by density; for
		// example, 1080 px at density 3.0 gives 360.0, and StringBuilder writes the float with its
		// decimal part.
		float screenWidthInDp = displayMetrics.widthPixels
				/ displayMetrics.density;
		float screenHeightInDp = displayMetrics.heightPixels
				/ displayMetrics.density;
		url.append("&").append("vpwdth").append("=")
				.append(screenWidthInDp).append("&")
				.append("vphgt").append("=")
				.append(screenHeightInDp);

		// Ad dimensions are floats as well, so a width of 320 is sent as adwdth=320.0.
		url.append("&").append("adwdth").append("=")
				.append(adWidth).append("&")
				.append("adhgt").append("=").append(adHeight);
		url.append("&")
				.append("ismms")
				.append("=").append(timeInMsForInitView);

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		// The viewable and total millisecond percent and limit values are passed through
		// unchanged, and the same four fields close most of the event URLs.
		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);

		url.append("&").append("vit")
				.append("=").append("4");

		// adCode is appended as-is with no key of its own, so its own text supplies any parameter
		// names; null or empty adds nothing.
		if (adCode != null && !adCode.isEmpty())
			url.append("&").append(adCode);

		return url.toString().replace(" ", "");
	}

	/**
	 * Reports one quartile: the elapsed time (sent as both ismms and isavmms), that quartile's
	 * per-bucket durations, the time to the next point, their total and the trailing napt entry.
	 * quartileIntervalsMilliseconds must hold at least one entry, because its last element is read
	 * unconditionally.
	 */
	@Override
	public String buildQuartileEventUrl(String impressionId,
			int quartileIndex, long qUpToNowInMs,
			long[] quartileIntervalsMilliseconds,
			long qFromNowToNextInMilliSeconds, String adCode,
			double longitude, double latitude, long viewableMsPercent,
			long viewableMsLimit, long generalMsPercent, long generalMsLimit) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58")
				.append("&").append("ismms")
				.append("=").append(qUpToNowInMs).append("&")
				.append("isavmms").append("=")
				.append(qUpToNowInMs);

		url.append("&").append("vit").append("=")
				.append("4");

		if (adCode != null && !adCode.isEmpty())
			url.append("&").append(adCode);

		// Bucket keys carry the quartile number as a prefix, so index 2 gives q2b0, q2b1 and q2ad.
		String qPrefix = "q" + (quartileIndex);
		long sum = 0;
		// the last entry is reported separately as "napt"
		for (int i = 1; i < quartileIntervalsMilliseconds.length; i++) {
			// Zero entries are skipped, but the others keep their original index: {100, 0, 250,
			// 40} yields q2b0=100 and q2b2=250, then isbxdms=350 and napt=40.
			if (quartileIntervalsMilliseconds[i - 1] != 0) {
				url.append("&").append(qPrefix).append("b").append(i - 1)
						.append("=")
						.append(quartileIntervalsMilliseconds[i - 1]);
				sum += quartileIntervalsMilliseconds[i - 1];
			}

		}

		url.append("&").append(qPrefix).append("ad=")
				.append(qFromNowToNextInMilliSeconds);
		url.append("&").append("isbxdms")
				.append("=").append(sum);
		url.append("&")
				.append("napt")
				.append("=")
				.append(quartileIntervalsMilliseconds[quartileIntervalsMilliseconds.length - 1]);

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);

		return url.toString().replace(" ", "");
	}

	/**
	 * Reports how long the player has been viewable: isiabvms is the gap between now and
	 * viewabilityStart, and ispvms carries the flag as true or false.
	 */
	@Override
	public String buildVisibilityUrl(String impressionId,
			long viewabilityStart, long qUpToNowInMs, double longitude,
			double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit, boolean isPlayerVisible) {
		// Math.abs keeps the interval positive even if viewabilityStart lies ahead of the clock; a
		// start 1500 ms ago gives 1500.
		long interval = Math
				.abs(System.currentTimeMillis() - viewabilityStart);
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58");

		url.append("&").append("ispvms").append("=")
				.append(isPlayerVisible);

		url.append("&").append("vit").append("=")
				.append("4");

		url.append("&").append("isiabvms")
				.append("=").append(interval);

		url.append("&").append("ismms")
				.append("=").append(qUpToNowInMs);

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);

		return url.toString().replace(" ", "");
	}

	/**
	 * Sends the same fields as buildVisibilityUrl, plus one quartile-specific copy of the interval
	 * chosen by quartileIndex.
	 */
	@Override
	public String buildQuartileVisibilityUrl(String impressionId,
			long viewabilityStart, long qUpToNowInMs, double longitude,
			double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit,
			boolean isPlayerVisible, ViewabilityTracker.Quartile quartileIndex) {
		long interval = Math
				.abs(System.currentTimeMillis() - viewabilityStart);
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58");

		url.append("&").append("ispvms").append("=")
				.append(isPlayerVisible);

		url.append("&").append("vit").append("=")
				.append("4");

		url.append("&").append("isiabvms")
				.append("=").append(interval);

		url.append("&").append("ismms")
				.append("=").append(qUpToNowInMs);

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);

		// Each quartile constant writes the same interval under its own key; for example,
		// SecondQuartile adds q2iabvms. Any other constant adds nothing, and a null quartileIndex
		// throws NullPointerException at the switch.
		switch (quartileIndex) {
			case FirstQuartile:
				url.append("&").append("q1iabvms").append("=")
						.append(interval);
				break;
			case SecondQuartile:
				url.append("&").append("q2iabvms").append("=")
						.append(interval);
				break;
			case ThirdQuartile:
				url.append("&").append("q3iabvms").append("=")
						.append(interval);
				break;
			case ForthQuartile:
				url.append("&").append("q4iabvms").append("=")
						.append(interval);
				break;
			default:
				break;
		}

		return url.toString().replace(" ", "");
	}

	/**
	 * Builds a lighter URL that puts sessid first, makes impid optional, and sends the time until
	 * the next point as ishems with the ad code as napr; it adds no vit and no viewability
	 * thresholds.
	 */
	@Override
	public String buildNapUrl(String impressionId,
			long qFromNowToNextInMilliSeconds, String adCode,
			double longitude, double latitude) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("sessid")
				.append("=").append(session.getSessionId());

		// A null impressionId leaves impid out.
		if (impressionId != null)
			url.append("&")
					.append("impid")
					.append("=").append(impressionId);

		url.append("&").append("dsv")
				.append("=").append("1.58");

		url.append("&").append("ishems").append("=")
				.append(qFromNowToNextInMilliSeconds);

		// Here adCode is the value of napr rather than raw query text as in the other builders.
		url.append("&").append("napr")
				.append("=").append(adCode);

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		appendLocation(longitude, latitude, url);
		return url.toString().replace(" ", "");
	}

	/**
	 * Reports raw bucket durations as b0, b1 and so on for every entry but the last, their sum as
	 * isbxdms, and the last entry as napt; buckets must hold at least one element.
	 */
	@Override
	public String buildBucketEventUrl(String impressionId,
			long qUpToNowInMs, long[] buckets, double longitude,
			double latitude, long viewableMsPercent, long viewableMsLimit,
			long generalMsPercent, long generalMsLimit) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58")
				.append("&").append("ismms")
				.append("=").append(qUpToNowInMs);
		url.append("&").append("vit").append("=")
				.append("4");

		long sum = 0;
		// the last bucket is reported separately as "napt"
		for (int i = 1; i < buckets.length; i++) {
			// Zero buckets are kept here, unlike in the quartile builder: {5, 0, 7} gives b0=5,
			// b1=0, isbxdms=5 and napt=7.
			url.append("&").append("b").append(i - 1).append("=")
					.append(buckets[i - 1]);
			sum += buckets[i - 1];
		}

		url.append("&").append("isbxdms")
				.append("=").append(sum);
		url.append("&")
				.append("napt")
				.append("=").append(buckets[buckets.length - 1]);

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);

		return url.toString().replace(" ", "");
	}

	/**
	 * Reports a companion ad shown with the impression; compImpId is added only when non-empty,
	 * and no timing or threshold fields are sent.
	 */
	@Override
	public String buildCompanionUrl(String impressionId,
			String companionImpId, double longitude, double latitude) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58");
		url.append("&").append("vit").append("=")
				.append("4");
		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);
		if (companionImpId != null && !companionImpId.isEmpty())
			url.append("&").append("compImpId")
					.append("=").append(companionImpId);
		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());
		return url.toString().replace(" ", "");
	}

	/**
	 * Carries no timing values of its own, only identity, location, ad code, cbust, the four
	 * threshold fields and vit, and it omits idfa.
	 */
	@Override
	public String buildTimingUrl(String impressionId, String adCode,
			double longitude, double latitude, long viewableMsPercent,
			long viewableMsLimit, long generalMsPercent, long generalMsLimit) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58");

		appendLocation(longitude, latitude, url);
		if (adCode != null && !adCode.isEmpty())
			url.append("&").append(adCode);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());
		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);
		url.append("&").append("vit")
				.append("=").append("4");
		return url.toString().replace(" ", "");
	}

	/**
	 * Builds the visit request to the session host's mobVisit.json, mixing the app identity fields
	 * of buildInitUrl with the session id, the awvu value and the width in pixels as dwvs.
	 */
	@Override
	public String buildVisitUrl(String installationKey, String awvuParam,
			String winname, int widthInPixels, boolean jsEnabled,
			double longitude, double latitude, String adCode) {
		// Uses the same label and package lookup as buildInitUrl.
		ApplicationInfo info = context.getApplicationInfo();
		int stringId = info.labelRes;
		String appName = context.getString(stringId);
		String appBehaviorCode = context.getPackageName();
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/mobVisit.json")
				.append("?")
				.append("apikey")
				.append("=").append(installationKey)
				.append("&").append("nan")
				.append("=").append(appName)
				.append("&").append("naid")
				.append("=").append(appBehaviorCode)
				.append("&").append("abc")
				.append("=").append(appBehaviorCode)
				.append("&").append("dsv")
				.append("=").append("1.58")
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("awvu")
				.append("=").append(awvuParam)
				.append("&").append("dwvs")
				.append("=").append(widthInPixels)
				.append("&").append("vit")
				.append("=").append("4");

		// winname is skipped only when null; an empty string still yields winname=.
		if (winname != null)
			url.append("&").append("winname")
					.append("=").append(winname);
		// jse is only ever sent as false, so its absence means JavaScript is enabled.
		if (!jsEnabled)
			url.append("&").append("jse")
					.append("=").append("false");

		if (advertisingId != null && !advertisingId.isEmpty())
			url.append("&").append("idfa")
					.append("=").append(advertisingId);

		appendLocation(longitude, latitude, url);

		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		if (adCode != null && !adCode.isEmpty())
			url.append("&").append(adCode);

		// origin is always 2 for this builder.
		String origin = "2";
		url.append("&").append("origin")
				.append("=").append(origin);

		return url.toString().replace(" ", "");
	}

	/**
	 * Registers this object with AdRegistry only when AdRegistry.isRegistered reports false for
	 * the context.
	 */
	@Override
	public void register() {
		if (!AdRegistry.isRegistered(context))
			AdRegistry.register(context, this);
	}

	/**
	 * Replaces the response that every later event URL reads its host and session id from; passing
	 * null makes those builders throw.
	 */
	@Override
	public void setSession(AdResponse newSession) {
		session = newSession;
	}

	/**
	 * Sends the same fields as buildTimingUrl but places vit and adCode before cbust; it also
	 * omits idfa.
	 */
	@Override
	public String buildPlaybackUrl(String impressionId, String adCode,
			double longitude, double latitude, long viewableMsPercent,
			long viewableMsLimit, long generalMsPercent, long generalMsLimit) {
		StringBuilder url = new StringBuilder();
		url.append("https://")
				.append(session.getAdUrl())
				.append("/event.gif")
				.append("?")
				.append("impid")
				.append("=").append(impressionId)
				.append("&").append("sessid")
				.append("=").append(session.getSessionId())
				.append("&").append("dsv")
				.append("=").append("1.58");

		appendLocation(longitude, latitude, url);
		url.append("&").append("vit")
				.append("=").append("4");
		if (adCode != null && !adCode.isEmpty())
			url.append("&").append(adCode);
		url.append("&").append("cbust").append("=")
				.append(new Random().nextInt());

		url.append("&").append("vmsp")
				.append("=").append(viewableMsPercent).append("&")
				.append("vmsl")
				.append("=").append(viewableMsLimit).append("&")
				.append("tmsp")
				.append("=").append(generalMsPercent).append("&")
				.append("tmsl").append("=")
				.append(generalMsLimit);

		return url.toString().replace(" ", "");
	}

	/**
	 * Fetches the id from the AdvertisingIdProvider instance and caches it; URLs built before this
	 * call carry no idfa.
	 */
	@Override
	public void loadAdvertisingId() {
		advertisingId = AdvertisingIdProvider.getInstance(context).getAdvertisingId();
	}
}
