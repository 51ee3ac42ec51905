/*
 * Stand-in for the Moat analytics SDK, which is not served from any registry here. It has only
 * the members MoatTracker calls; each call is logged through android.util.Log under the tag
 * "Moat-standin", so a run shows what reached it.
 */
package com.moat.analytics.mobile.trm;

public class ReactiveVideoTrackerPlugin {
    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
