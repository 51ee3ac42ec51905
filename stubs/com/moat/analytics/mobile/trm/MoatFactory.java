/*
 * Stand-in for the Moat analytics SDK, which is not served from any registry here. It has only
 * the members MoatTracker calls; each call is logged through android.util.Log under the tag
 * "Moat-standin", so a run shows what reached it.
 */
package com.moat.analytics.mobile.trm;

import android.app.Activity;
import android.util.Log;

public class MoatFactory {
    public static MoatFactory create(Activity activity) {
        Log.i("Moat-standin", "create factory");
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        Log.i("Moat-standin", "create tracker for partner " + plugin.partnerCode);
        return new ReactiveVideoTracker();
    }
}
