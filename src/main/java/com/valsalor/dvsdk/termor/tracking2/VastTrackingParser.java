/*
 * Reads a VAST XML stream with an XmlPullParser and collects, per event name, the query strings of
 * Impression and Tracking URLs whose host contains the tracking domain checked in the code. parse
 * seeds the result map, and parseDocument walks the parser events, handing each Tracking or
 * Impression start tag to a read helper that consumes the element's text. DV_TAG becomes yes once
 * a matching start URL is seen. Parser errors are printed, and whatever has been gathered so far
 * is returned.
 */
package com.valsalor.dvsdk.termor.tracking2;

import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastTrackingParser {

	public static Map<String, String> parse(InputStream vastStream) {
		// Seeding matters: readTrackingEvent records only event names that are already keys, so a
		// Tracking element for resume or close is ignored, and keys with no match stay as empty
		// strings.
		Map<String, String> registry = new HashMap<String, String>();
		registry.put("DV_TAG", "");
		registry.put("start", "");
		registry.put("complete", "");
		registry.put("firstQuartile", "");
		registry.put("midpoint", "");
		registry.put("thirdQuartile", "");
		registry.put("mute", "");
		registry.put("pause", "");

		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = pullParserFactory.newPullParser();

			// With namespace processing off, getName returns the tag exactly as written, including
			// any prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the charset from the stream.
			parser.setInput(vastStream, null);
			parseDocument(parser, registry);

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return registry;
	}

	/**
	 * An Impression URL always overwrites start, whereas a Tracking start keeps the first value;
	 * either one sets DV_TAG.
	 */
	private static void readImpression(XmlPullParser p,
			Map<String, String> registry) {
		try {
			// On a start tag getText returns null, so the nextText branch is the normal path.
			String impressionURL = p.getText();
			if (null == impressionURL) {
				Log.d("VastFileReader", "text is null ");
				{
					// the element's text, plain or in a CDATA section, is the URL
					impressionURL = p.nextText().trim();
					if (impressionURL != null && !impressionURL.isEmpty()) {
						if (registry.containsKey("start")) {
							impressionURL = impressionURL.replace("\r", "");
							impressionURL = impressionURL.replace("\n", "");
							// Only the query part is stored, and the host test is a
							// case-insensitive substring match, so subdomains qualify; a malformed
							// URI throws and the catch skips the entry.
							URI uri = new URI(impressionURL);
							String domain = uri.getHost();
							String request = uri.getQuery();
							if (domain != null && request != null) {
								domain = domain.toLowerCase(Locale.ENGLISH);
								if (domain.contains("adtrack.example")) {
									registry.put("start",
											request);
									registry.put("DV_TAG", "yes");
									Log.d("VastFileReader", "url "
											+ registry
													.get("start"));
								}
							}
						}

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void readTrackingEvent(XmlPullParser p,
			Map<String, String> registry, String eventName) {
		try {

			String eventURL = p.getText();
			if (null == eventURL) {
				Log.d("VastFileReader", "text is null ");
				{
					// the element's text, plain or in a CDATA section, is the URL
					eventURL = p.nextText().trim();
					if (eventURL != null && !eventURL.isEmpty()) {
						if (registry.containsKey(eventName)) {
							eventURL = eventURL.replace("\r", "");
							eventURL = eventURL.replace("\n", "");
							URI uri = new URI(eventURL);
							String domain = uri.getHost();
							String request = uri.getQuery();

							if (domain != null && request != null) {
								domain = domain.toLowerCase(Locale.ENGLISH);
								if (domain.contains("adtrack.example")) {
									// A second URL for any event other than start is joined with
									// &, so queries a=1 and then b=2 give a=1&b=2.
									String trackingUrl = registry.get(eventName);

										if(trackingUrl.isEmpty())
										{
											registry.put(eventName, request);
										}
										else
										{
											// only the first "start" query is kept
											if(!"start".equalsIgnoreCase(eventName))
											{
												trackingUrl += "&"+request;
												registry.put(eventName,
														trackingUrl);
											}
										}
										if("start".equalsIgnoreCase(eventName))
										{
											registry.put("DV_TAG", "yes");
										}
										Log.d("VastFileReader", "url "
												+ registry
														.get(eventName));

								}
							}
						}

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void parseDocument(XmlPullParser p,
			Map<String, String> registry) {

		try {
			// The name persists between elements, so a Tracking tag without an event attribute
			// reuses the previous name; before any is seen the name is empty, which is not a key
			// and is ignored.
			String trackingEventName = "";
			int eventType = p.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String eltName = p.getName();
				if (null != eltName)
					Log.d("VastFileReader", eltName);
				switch (eventType) {
				case XmlPullParser.START_TAG:
					Log.d("VastFileReader", "START_TAG");
					if (null != eltName
							&& eltName.equalsIgnoreCase("Tracking")) {

						// Only the first attribute named event is taken.
						for (int i = 0; i < p.getAttributeCount(); i++) {
							String attributeName = p.getAttributeName(i);
							if (attributeName.equals("event")) {
								trackingEventName = p.getAttributeValue(i);
								Log.d("VastFileReader", "event "
										+ trackingEventName);
								break;
							}
						}
						// The read helpers advance the parser to the element's end tag, so the
						// p.next() below continues from there.
						readTrackingEvent(p, registry, trackingEventName);
					} else {
						if (null != eltName
								&& eltName.equalsIgnoreCase("Impression")) {
							readImpression(p, registry);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					Log.d("VastFileReader", "END_TAG");
					break;
				case XmlPullParser.TEXT:
					Log.d("VastFileReader", "text " + p.getText());
					break;
				case XmlPullParser.CDSECT:
					Log.d("VastFileReader", "CDSECT");
					break;

				default:
					break;
				}

				eventType = p.next();

			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
