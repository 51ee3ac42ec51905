/*
 * Forwards one ad's playback events to session objects from the imported library, using either a
 * native view or a WebView. Callers run initSession first, which records the mode and builds the
 * session objects, then startTracking to attach a view, then fireEvent for each playback event;
 * release drops the session and the activity. fireEvent and fireEventOnUi post to the activity's
 * UI thread, where dispatchEvent checks that tracking is enabled, that an event object exists,
 * that tracking has started and that it has not finished. The trackingStarted, trackingFinished
 * and startFired flags are shared by these methods and never reset, so one instance covers a
 * single playback.
 */
package com.mibeza.sdk.android.videoad.verification;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.a.a.a.a.f.c;
import com.a.a.a.a.f.d;
import com.a.a.a.a.f.e;
import com.a.a.a.a.f.f;
import com.mibeza.sdk.android.videoad.AdController;
import com.mibeza.sdk.android.videoad.AdLogger;

public class IasTracker {
	protected Activity activity;
	protected AdController.AdConfig adConfig;
	
	/**
	 * Only the native branch of initSession sets this; while it is null, dispatchEvent and
	 * fireVolumeChange drop every event.
	 */
	protected com.a.a.a.a.h.a adEvents;
	protected d adSession;
	protected e webViewSession;
	
	/**
	 * Set by the first native startTracking; later calls take the view-switch branch, and
	 * dispatchEvent drops events until this is true.
	 */
	protected boolean trackingStarted = false;
	/**
	 * Set by Complete, Stopped or Skipped; after that, dispatchEvent ignores every event.
	 */
	protected boolean trackingFinished = false;
	/**
	 * Limits Started to one call per instance; VideoStart makes the same call without this guard.
	 */
	protected boolean startFired = false;
	protected boolean webViewMode = false;
	
	/**
	 * Millisecond timestamps of the last Paused and the last Playing actually sent, used for the
	 * 500 ms throttle in dispatchEvent.
	 */
	private long lastPauseTime = 0;
	private long lastPlayTime = 0;
	
	/**
	 * VolumeChanged is routed to fireVolumeChange by fireEventOnUi; dispatchEvent's switch has no
	 * case for it. fireEvent passes -1 as the value, so a real volume level must go through
	 * fireEventOnUi.
	 */
	public static enum IasEvent {
		Impression,
		Started,
		Loaded,
		VideoStart,
		Stopped,
		Complete,
		ClickThru,
		VideoFirstQuartile,
		VideoMidpoint,
		VideoThirdQuartile,
		Paused,
		Playing,
		Skipped,
		VolumeChanged
	}
	
	public IasTracker(Activity activity, AdController.AdConfig config){
		this.activity = activity;
		adConfig = config;
		trackingStarted = false;
	}
	
	/**
	 * Clears the event objects only when a native session exists; webViewSession is left as it is.
	 * Calls after this that read activity or adConfig would throw NullPointerException, so call it
	 * last.
	 */
	public void release(){
		if(adSession != null){
			adSession.b();
			adSession = null;
			adEvents = null;
		}
		
		activity = null;
		adConfig = null;
	}
	
	/**
	 * Runs on the calling thread and skips the started and finished checks of dispatchEvent, so a
	 * volume change is forwarded even before startTracking or after Stopped.
	 */
	public void fireVolumeChange(int value){
		if(!AdLogger.iasEnabled || !adConfig.getSettings().iasTracking || adEvents == null){
			AdLogger.log("IAS: disabled, skip event: VolumeChange");
			return;
		}

		AdLogger.log("IAS: Fire IAS Event - VolumeChange("+value+")");
		adEvents.a(value);
	}
	
	public void startTracking(View contentView){
		if(!AdLogger.iasEnabled || !adConfig.getSettings().iasTracking){
			AdLogger.log("IAS: disabled, skipping Start/Playing");
			return;
		}
		
		// Webview mode only attaches the view; it neither sets trackingStarted nor fires events.
		if(webViewMode){
			if(webViewSession != null){
				AdLogger.log("IAS: start tracking webview");
				startSession(contentView, true);
			}
		} else {
			if(adSession != null){
				// trackingStarted is set before the events are queued, so dispatchEvent accepts
				// them. The attach task and then Loaded, Started and Impression go through
				// runOnUiThread in that order, so they also run in that order.
				if(trackingStarted == false){
					AdLogger.log("IAS: start tracking");
					trackingStarted = true;
					startSession(contentView, false);
					
					fireEvent(IasEvent.Loaded);
					fireEvent(IasEvent.Started);
					fireEvent(IasEvent.Impression);
				} else {
					AdLogger.log("IAS: switching target view");
					startSession(contentView, false);
					
					fireEvent(IasEvent.Playing);
				}				
			} else {
				AdLogger.log("IAS: Tracking object is null, skipping start");
			}
		}
	}
	
	/**
	 * runOnUiThread runs the task at once when it is called on the UI thread and posts it
	 * otherwise. In webview mode the view must be a WebView, because run casts it.
	 */
	public void startSession(View contentView, boolean isWebview){ 
		activity.runOnUiThread(new Runnable() {
			View view;
			Boolean webView;
			
			public Runnable setArgs(View contentView, boolean isWebview) {
				this.view = contentView;
				this.webView = isWebview;
				return this;
			}

			@Override
			public void run(){
				if(webView){
					webViewSession.a((WebView)view, activity);
				} else {
					adSession.a(view, activity);
				}
			}
		}.setArgs(contentView, isWebview));
	}
	
	public void fireEvent(IasEvent event){	
		fireEventOnUi(event, -1);
	}
	
	/**
	 * value is only read for VolumeChanged.
	 */
	public void fireEventOnUi(IasEvent event, int value){
		activity.runOnUiThread(new Runnable() {
			IasEvent event;
			int volume;

			public Runnable setArgs(IasEvent event, int value) {
				this.event = event;
				this.volume = value;
				return this;
			}

			@Override
			public void run(){
				if(event == IasEvent.VolumeChanged){
					fireVolumeChange(volume);
				} else {
					dispatchEvent(event);
				}
			}
		}.setArgs(event, value));
	}
	
	/**
	 * webViewMode is recorded before the enabled check, so updateView and startTracking choose a
	 * branch even when tracking is off.
	 */
	public void initSession(boolean isWebView){
		webViewMode = isWebView;
		
		if(!AdLogger.iasEnabled || !adConfig.getSettings().iasTracking){
			AdLogger.log("IAS: disabled, skipping init");
			return;
		}
		
		f contentPartnerInfo = new f(AdLogger.getIasContext());
		
		if(webViewMode){
			AdLogger.log("IAS: init webview session");
			webViewSession = c.a(activity, contentPartnerInfo);
		} else {
			// Without a script, adSession stays null, and startTracking logs and skips.
			if(adConfig.getSettings().iasScript == null){
				AdLogger.log("IAS: null IAS js-script, skipping init");
				return;
			}
			
			AdLogger.log("IAS: init session");
			
			// This is the only place where adEvents is set: it is taken from the session that has
			// just been created.
			adSession = c.b(activity, contentPartnerInfo);		
			adEvents = adSession.c();
			adSession.a(adConfig.getSettings().iasScript);
		}
	}
	
	/**
	 * Runs on the calling thread, unlike startSession, and uses the session that matches
	 * webViewMode.
	 */
	public void updateView(View contentView){
		if(!AdLogger.iasEnabled || !adConfig.getSettings().iasTracking){
			return;
		}
		
		if(adSession != null && !webViewMode){
			adSession.a(contentView);
		} else if(webViewSession != null && webViewMode){
			webViewSession.a(contentView);
		}
	}
	
	/**
	 * The checks run in the order enabled, finished, started, so any event after a stop is logged
	 * as finished.
	 */
	public void dispatchEvent(IasEvent event){
		if(!AdLogger.iasEnabled || !adConfig.getSettings().iasTracking || adEvents == null){
			AdLogger.log("IAS: disabled, skip event: "+event.name());
			return;
		}
		
		if(trackingFinished == true){
			AdLogger.log("IAS: Tracking finished. Skipping: "+event.name());
			return;
		}
		
		if(!trackingStarted){
			AdLogger.log("IAS: Tracking not started. Skipping: "+event.name());
			return;
		}
		
		AdLogger.log("IAS: Fire IAS Event - "+event.name());
		
		// Read once for both throttles. Example: a Paused event at 10000 ms is sent, one at 10300
		// ms is dropped (300 < 500), and one at 10600 ms is sent and becomes the new reference.
		long curTime = System.currentTimeMillis();
		
		switch (event) {
		case Impression:
			adEvents.a_();							
			break;
		case Started:
			if(!startFired){
				adEvents.b_();
				startFired = true;
			} else {
				AdLogger.log("IAS: Start already fired, skipping");
			}
			break;
		case VideoStart:
			adEvents.b_();
			break;
		case Loaded:
			adEvents.c_();
			break;
		// Complete makes its own call and then the Stopped call, so tracking ends after both.
		case Complete:
			adEvents.e();
			AdLogger.log("IAS: Also firing Stop event");
			// falls through to Stopped
		case Stopped:
			adEvents.d_();
			trackingFinished = true;
			break;
		case Paused:
	    	// throttle dupes
	    	if (curTime - lastPauseTime < 500) // Don't fire events less than 1/2 second apart
	    		return;
	    	lastPauseTime = curTime;
			adEvents.j();
			break;
		case Playing:
			// throttle dupes
	    	if (curTime - lastPlayTime < 500) // Don't fire events less than 1/2 second apart
	    		return;
	    	lastPlayTime = curTime;
			adEvents.k();
			break;
		// Skipped ends tracking too, but without the Stopped call.
		case Skipped:
			adEvents.l();
			trackingFinished = true;
			break;
		case VideoFirstQuartile:
			adEvents.g();
			break;
		case VideoMidpoint:			
			adEvents.h();
			break;
		case VideoThirdQuartile:			
			adEvents.i();
			break;			
		case ClickThru:
			adEvents.f();
			break;
		default:
			AdLogger.log("IAS: Unknown event: "+event.name());
			break;
		}
	}
}
