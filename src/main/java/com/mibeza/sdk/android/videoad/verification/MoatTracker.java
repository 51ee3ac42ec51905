/*
 * Reports one video ad's playback to the Moat analytics SDK through a ReactiveVideoTracker. init
 * must run first to build the factory and tracker. startTracking then starts tracking on a view on
 * the UI thread, or on later calls moves tracking to a new view, and fireEvent sends each
 * MoatAdEvent to the tracker on the UI thread. Each step is skipped unless Moat is enabled both in
 * AdLogger and in the ad settings and moatAdIds is set. The started, finished and startFired flags
 * are never reset, so an instance serves a single playback.
 */
package com.mibeza.sdk.android.videoad.verification;

import android.app.Activity;
import android.view.View;

import com.moat.analytics.mobile.trm.MoatAdEvent;
import com.moat.analytics.mobile.trm.MoatAdEventType;
import com.moat.analytics.mobile.trm.MoatFactory;
import com.moat.analytics.mobile.trm.ReactiveVideoTracker;
import com.moat.analytics.mobile.trm.ReactiveVideoTrackerPlugin;
import com.mibeza.sdk.android.videoad.AdController;
import com.mibeza.sdk.android.videoad.AdLogger;

public class MoatTracker {
	protected Activity activity;
	protected AdController.AdConfig adConfig;
	
	private ReactiveVideoTracker videoTracker;
	private MoatFactory factory;
	
	private boolean trackingStarted = false;
	private boolean trackingFinished = false;
	private boolean startFired = false;
	/**
	 * Set once from the startPosition of startTracking and read only by fireEvent.
	 */
	private int videoPosition = 0;
	
	/**
	 * lastEventTime throttles only paused events (500 ms) and lastPlayTime only playing events
	 * (1000 ms), both in milliseconds.
	 */
	private long lastEventTime = 0;
	private long lastPlayTime = 0;
	
	public MoatTracker(Activity activity, AdController.AdConfig adConfig){
		this.activity = activity;
		this.adConfig = adConfig;
	}
	
	/**
	 * If init is skipped or disabled, videoTracker stays null and both startTracking and fireEvent
	 * return early; repeated calls build a new factory and tracker.
	 */
	public void init(){
		AdLogger.log("Moat: init :: Preconfig= "+AdLogger.moatEnabled+" :: AdRequest= "+(adConfig.getSettings().moatTracking && adConfig.getSettings().moatAdIds != null));
		
		if(!AdLogger.moatEnabled || !adConfig.getSettings().moatTracking || adConfig.getSettings().moatAdIds == null){
			AdLogger.log("Moat in Action: disabled, skipping init");
			return;
		}
		
		AdLogger.log("Moat: initializing");
		
		factory = MoatFactory.create(activity); 	
		
		videoTracker = factory.createCustomTracker(new ReactiveVideoTrackerPlugin(adConfig.getSettings().moatPartnerCode));
	}
	
	/**
	 * volume becomes the MoatAdEvent value; startTracking passes the duration here. The checks run
	 * as finished, started, enabled, throttle, single start, so a dropped event never sets
	 * trackingFinished. Example: a playing event at 5000 ms is sent, one at 5800 ms is dropped
	 * (800 < 1000), and one at 6100 ms is sent.
	 */
	public void fireEvent(int volume, final MoatAdEventType eventType){
		if(trackingFinished == true){
			AdLogger.log("Moat: Tracking finished. Skipping: "+eventType.name());
			return;
		}
		
		if(!trackingStarted){
			AdLogger.log("Moat: Tracking not started. Skipping: "+eventType.name());
			return;
		}
		
		if(!AdLogger.moatEnabled || !adConfig.getSettings().moatTracking || adConfig.getSettings().moatAdIds == null || videoTracker == null){
			AdLogger.log("Moat in Action: disabled, skipping event: "+eventType.name()+" :: "+volume);
			return;
		}
		
		if(eventType == MoatAdEventType.AD_EVT_PAUSED){
			// throttle dupes
	    	long curTime = System.currentTimeMillis();
	    	if (curTime - lastEventTime < 500) // Don't fire events less than 1/2 second apart
	    		return;
	    	lastEventTime = curTime;
		} else if(eventType == MoatAdEventType.AD_EVT_PLAYING){
			// throttle dupes
	    	long curTime = System.currentTimeMillis();
	    	if (curTime - lastPlayTime < 1000) // Don't fire events less than 1 seconds apart
	    		return;
	    	lastPlayTime = curTime;
		}
		
		// Only the first start event reaches the tracker; later ones return here.
		if(eventType == MoatAdEventType.AD_EVT_START){
			if(startFired){
				AdLogger.log("Moat start already fired skipping event: "+eventType.name()+" :: "+volume);
				return;
			}
			startFired = true;
		}
		
		// complete events report the value stored when tracking started
		if(eventType == MoatAdEventType.AD_EVT_COMPLETE){
			volume = videoPosition;
			trackingFinished = true;
		} else if(eventType == MoatAdEventType.AD_EVT_SKIPPED || eventType == MoatAdEventType.AD_EVT_STOPPED){
			trackingFinished = true;
		}
		
		AdLogger.log("Moat: Fire Tracking for: "+eventType.name()+" :: "+volume);
		// The event is built now with the final value and dispatched on the UI thread;
		// videoTracker is read when the task runs.
		activity.runOnUiThread(new Runnable() {
			MoatAdEvent event;
			
			public Runnable setArgs(MoatAdEventType eventType, int volume) {
				this.event = new MoatAdEvent(eventType, volume);
				return this;
			}

			@Override
			public void run(){
				videoTracker.dispatchEvent(event);
			}
		}.setArgs(eventType, volume));
	}
	
	/**
	 * startPosition goes to trackVideoAd on the first call only; duration is used only on later
	 * calls, as the value of the playing event.
	 */
	public void startTracking(View contentView, int startPosition, int duration){				
		AdLogger.log("Moat: TrackStart :: Preconfig= "+AdLogger.moatEnabled+" :: AdRequest= "+(adConfig.getSettings().moatTracking && adConfig.getSettings().moatAdIds != null));
		
		if(!AdLogger.moatEnabled || !adConfig.getSettings().moatTracking || adConfig.getSettings().moatAdIds == null || videoTracker == null){
			AdLogger.log("Moat in Action: disabled, skipping TrackStart");
			return;
		}
		
		if(trackingStarted == false){
			AdLogger.log("Moat:: start tracking on mediaPlayer/view with");
			
			// pass the Moat mode to the ad settings
			adConfig.getSettings().setMoatMode(AdLogger.moatAdMode);
			
			activity.runOnUiThread(new Runnable() {
				View view;
				int position;
				
				public Runnable setArgs(View contentView, int position) {
					this.view = contentView;
					this.position = position;
					return this;
				}

				@Override
				public void run(){
					videoTracker.trackVideoAd(adConfig.getSettings().moatAdIds, position, view);
				}
			}.setArgs(contentView, startPosition));
			
			// Set once the task has been handed to runOnUiThread, whether or not trackVideoAd has
			// already run.
			trackingStarted = true;
			videoPosition = startPosition;
		} else {
			AdLogger.log("Moat: switching target view");
			// changeTargetView runs on the calling thread, unlike trackVideoAd.
			videoTracker.changeTargetView(contentView);
			fireEvent(duration, MoatAdEventType.AD_EVT_PLAYING);
		}
	}
	
	/**
	 * Only drops the references; a later startTracking, or a fireEvent that gets past the started
	 * check, would throw NullPointerException on adConfig.
	 */
	public void release(){
		activity = null;
		adConfig = null;
	}
}
