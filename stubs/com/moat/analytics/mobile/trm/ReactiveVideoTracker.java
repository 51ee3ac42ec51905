/*
 * Stand-in for the Moat analytics SDK, which is not served from any registry here. It has only
 * the members MoatTracker calls; each call is logged through android.util.Log under the tag
 * "Moat-standin", so a run shows what reached it.
 */
package com.moat.analytics.mobile.trm;

import android.util.Log;
import android.view.View;

import java.util.Map;

public class ReactiveVideoTracker {
    public void trackVideoAd(Map<String, String> adIds, int position, View view) {
        Log.i("Moat-standin", "track " + adIds + " from " + position);
    }

    public void changeTargetView(View view) {
        Log.i("Moat-standin", "change target view");
    }

    public void dispatchEvent(MoatAdEvent event) {
        Log.i("Moat-standin", "event " + event.eventType + " " + event.value);
    }
}
