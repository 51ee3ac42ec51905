/*
 * Stand-in for the Moat analytics SDK, which is not served from any registry here. It has only
 * the members MoatTracker calls; each call is logged through android.util.Log under the tag
 * "Moat-standin", so a run shows what reached it.
 */
package com.moat.analytics.mobile.trm;

public class MoatAdEvent {
    final MoatAdEventType eventType;
    final int value;

    public MoatAdEvent(MoatAdEventType eventType, int value) {
        this.eventType = eventType;
        this.value = value;
    }
}
