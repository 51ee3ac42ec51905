/*
 * Connects one ad's playback to the ValsaLor DV SDK through static ValsaLorSdk calls, each keyed
 * by the ad id. init records the ad id and whether the response is VAST, starts SDK initialization
 * on the UI thread if needed, and in debug mode registers a local broadcast receiver that copies
 * SDK log entries into AdLogger. fireEvent throttles pauses and plays, turns the first adStarted
 * into adLoaded followed by adStarted and later ones into adPlaying, and maps each event to its
 * SDK calls. release closes the tag stream and unregisters the receiver.
 */
package com.mibeza.sdk.android.videoad.verification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valsalor.dvsdk.termor.SessionListener;
import com.valsalor.dvsdk.termor.ValsaLorSdk;
import com.valsalor.dvsdk.termor.InitListener;
import com.valsalor.dvsdk.termor.LogMode;
import com.valsalor.dvsdk.termor.model.LogEntry;
import com.mibeza.sdk.android.videoad.AdLogger;
import com.mibeza.sdk.android.videoad.AdResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Dictionary;

/**
 * Wraps ValsaLor calls for one ad. fireEvent drops every event until initFinished is set,
 * either by the callback below or directly in init when ValsaLorSdk.isInitialized() already returns true.
 */
public class ValsaLorTracker implements InitListener {
	/**
	 * Set once the first adStarted has sent adLoaded; from then on adStarted is handled as
	 * adPlaying.
	 */
	protected boolean loadedFired = false;
	protected boolean initFinished = false;
	
	/**
	 * Millisecond times of the last pause sent and of the last play or start sent; both throttle
	 * at 500 ms, and adStarted and adPlaying share lastPlayTime.
	 */
	private long lastPauseTime = 0;
	private long lastPlayTime = 0;
	
	/**
	 * Set by init for VAST responses; only then is globalTag passed to adLoaded.
	 */
	private boolean vastFormat = false;
	/**
	 * Set by init and passed to every SDK call.
	 */
	private String adId = "";
	/**
	 * Stream over globalTag, created at adLoaded and closed by release.
	 */
	private InputStream tagStream = null;
	
	/**
	 * Static, so every tracker shares it; it is read when adLoaded fires, not at init.
	 */
	public static String globalTag = null;
	
	/**
	 * Each value maps to one ValsaLorSdk call, except adStarted, adPlaying and adVideoComplete,
	 * which make two.
	 */
	public static enum AdEvent {
		adLoaded,
		adStarted,
		adStopped,
		adPaused,
		adResumed,
		adPlaying,
		adImpression,
		adVideoFirstQuartile,
		adVideoMidpoint,
		adVideoThirdQuartile,
		adVideoComplete,
		adVideoEvent,
		adLinearChange,
		adVolumeChange,
		adDurationChange,
		adMute
	}
	
	// called by the DV SDK when its initialization has finished
	@Override
	public void onInitFinished() {
		AdLogger.log("ValsaLor: DV SDK initFinished");
		initFinished = true;
	}
	
	/**
	 * eventType and data are read only for adVideoEvent; the nested adLoaded call passes null for
	 * both. Example: a first adStarted at 2000 ms passes the play throttle, fires adLoaded, which
	 * is not throttled, and then sends adStarted and adImpression; an adStarted at 2300 ms is
	 * dropped, and one at 3000 ms becomes adPlaying.
	 */
	public void fireEvent(AdEvent event, View contentView, String eventType, Dictionary data){
		if (!initFinished || !ValsaLorSdk.isInitialized()){
			AdLogger.log("ValsaLor: " + (initFinished ? "DV SDK not finished init" : "disabled") + ", skipping event call for: "+event.name());
			return;
		}
		
		if (event == AdEvent.adPaused) {
			// throttle dupes
	    	long curTime = System.currentTimeMillis();
	    	if (curTime - lastPauseTime < 500) // Don't fire events less than 1/2 second apart
	    		return;
	    	lastPauseTime = curTime;
		}
		if (event == AdEvent.adPlaying || event == AdEvent.adStarted) {
			// throttle dupes
	    	long curTime = System.currentTimeMillis();
	    	if (curTime - lastPlayTime < 500) // Don't fire events less than 1/2 second apart
	    		return;
	    	lastPlayTime = curTime;
		}
		
		// the first adStarted fires adLoaded before it
		if(event == AdEvent.adStarted){
			if(loadedFired == false){
				// The nested call is adLoaded, so it cannot reach this branch again before
				// loadedFired is set.
				fireEvent(AdEvent.adLoaded, contentView, null, null);
				loadedFired = true;
			} else {
				// later adStarted events are sent as adPlaying
				event = AdEvent.adPlaying;
			}
		}
		
		AdLogger.log("Firing valsaLor event: "+event.name());
		
		switch (event) {
		case adLoaded:
			// start tracking with the VAST tag, if any, and the measurement callbacks
			tagStream = null;
			if(vastFormat && globalTag != null){
				// getBytes encodes with the platform default charset.
				tagStream = new ByteArrayInputStream(globalTag.getBytes());
				AdLogger.log("Using Tag: "+ globalTag);
			}
			
			// The listener only logs the three session callbacks.
			ValsaLorSdk.adLoaded(new SessionListener() {
				@Override
				public void onMeasured(String sessionId) {
					AdLogger.log("ValsaLor: callback-onAdVideoMeasured: " + sessionId);
				}
				@Override
				public void onVisitSent(String sessionId) {
					AdLogger.log("ValsaLor: callback-onAdVideoImpression: " + sessionId);						
				}
				@Override
				public void onViewed(String sessionId) {
					AdLogger.log("ValsaLor: callback-onAdVideoViewed: " + sessionId);
				}
			}, contentView, tagStream, adId);
			break;
		
		case adStarted:
			ValsaLorSdk.adStarted(contentView, adId);
			AdLogger.log("Firing valsaLor event: adImpression");
			ValsaLorSdk.adImpression(adId);
			break;
			
		case adStopped:
			// fire ValsaLor stop call
			ValsaLorSdk.adStopped(adId);
			AdLogger.log("ValsaLor: DV SDK stopTracking");
			break;
			
		case adImpression:
			ValsaLorSdk.adImpression(adId);
			break;
			
		case adResumed:
			ValsaLorSdk.adResumed(contentView, adId);
			break;
			
		case adPaused:
			ValsaLorSdk.adPaused(adId);
			break;
			
		// Sends adResumed with the view, then adPlaying; repeated adStarted events end up here
		// too.
		case adPlaying:
			AdLogger.log("Firing valsaLor event: adResumed");
			ValsaLorSdk.adResumed(contentView, adId);
			ValsaLorSdk.adPlaying(adId);
			break;
			
		case adVideoFirstQuartile:
			ValsaLorSdk.adVideoFirstQuartile(adId);			
			break;
			
		case adVideoMidpoint:
			ValsaLorSdk.adVideoMidpoint(adId);
			break;
			
		case adVideoThirdQuartile:
			ValsaLorSdk.adVideoThirdQuartile(adId);			
			break;
			
		// Completion also makes the same ValsaLorSdk.adStopped(adId) call as adStopped.
		case adVideoComplete:
			ValsaLorSdk.adVideoComplete(adId);
			AdLogger.log("Firing valsaLor event: adStopped");
			// fire ValsaLor tracking stop call
			ValsaLorSdk.adStopped(adId);
			AdLogger.log("ValsaLor: DV SDK stopTracking");				
			break;
			
		case adVideoEvent:
			ValsaLorSdk.adVideoEvent(eventType, data, adId);			
			break;
		
		case adLinearChange:
			ValsaLorSdk.adLinearChange(adId);
			break;
			
		case adVolumeChange:
			ValsaLorSdk.adVolumeChange(adId);			
			break;
			
		case adDurationChange:
			ValsaLorSdk.adDurationChange(adId);			
			break;
			
		case adMute:
			ValsaLorSdk.adMute(adId);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * ok is false when ValsaLor is off in AdLogger or has no tag; initFinished then stays false,
	 * and fireEvent drops every event.
	 */
	public void init(AdResponse adResp){
		adId = adResp.getAdId();
		if(adResp.getFormat() == AdResponse.Format.VAST)
			vastFormat = true;
		
		boolean ok = true;
		if(!AdLogger.valsaLorEnabled || AdLogger.valsaLorTag == null)
			ok = false;
		
		if(ok){
			// AdLogger.appContext must be an Activity, because it is cast in order to run the task
			// on the UI thread. This tracker is passed as the listener, so onInitFinished can set
			// initFinished.
			if (!ValsaLorSdk.isInitialized()) {
				AdLogger.log("ValsaLor: initializing - "+ValsaLorSdk.getVersion());
				
				((Activity) AdLogger.appContext)
						.runOnUiThread(new ValsaLorInitTask(AdLogger.valsaLorTag, this, false));
			} else {				
				initFinished = true;
			}
		
			// The receiver is kept in logReceiver so that release can unregister it.
			if(AdLogger.isDebug()){
			    // Set the debug log filter and register for log updates.
				ValsaLorSdk.setLogMode(LogMode.DEBUG);
	
			    logReceiver = new BroadcastReceiver(){
			    	@Override
			    	public void onReceive(Context context, Intent intent) {
			    		Bundle bundle = intent.getExtras();
			    		// Expects a serializable LogEntry under the key log in the intent extras.
			    		AdLogger.log("ValsaLor: INFO - "+((LogEntry)bundle.getSerializable("log")).getMessage());
			    	}  	
			    };
			    
			    LocalBroadcastManager.getInstance(AdLogger.appContext).registerReceiver(logReceiver, new IntentFilter("MESSAGE_SENT_NOTIFICATION"));
			}		
		} else {
			AdLogger.log("ValsaLor: disabled, skipping init");
		}
	}
	
	/**
	 * Closes the stream from the last adLoaded; a close failure is logged, and finally still
	 * clears the field. initFinished and loadedFired are not reset.
	 */
	public void release(){
		if(tagStream != null){
			try {
				tagStream.close();
			} catch (Exception e){
				AdLogger.logError(e);
			} finally {
				tagStream = null;
			}
		}
		
		if(logReceiver != null){
			LocalBroadcastManager.getInstance(AdLogger.appContext).unregisterReceiver(logReceiver);
			logReceiver = null;
		}
	}
	
	/**
	 * Set only by init in debug mode and null otherwise, which release checks.
	 */
	BroadcastReceiver logReceiver;
	
	/**
	 * Not static, so it keeps a reference to the outer tracker. init always passes debug=false,
	 * which selects ValsaLorSdk.init.
	 */
	public class ValsaLorInitTask implements Runnable {

		String adTag;
		InitListener listener;
		boolean debug = false;
		
		public ValsaLorInitTask(String tag, InitListener listener, boolean debug) {
			adTag = tag;
			this.listener = listener;
			this.debug = debug;
		}
		
		@Override
		public void run() {
			if(debug == true){
				ValsaLorSdk.initDebug(AdLogger.appContext, adTag, listener);
			}else{
				ValsaLorSdk.init(AdLogger.appContext, adTag, listener);
			}
		}
	}	
}
