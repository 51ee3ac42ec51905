/*
 * Stand-in for the Moat analytics SDK, which is not served from any registry here. It has only
 * the members MoatTracker calls; each call is logged through android.util.Log under the tag
 * "Moat-standin", so a run shows what reached it.
 */
package com.moat.analytics.mobile.trm;

public enum MoatAdEventType {
    AD_EVT_START,
    AD_EVT_PLAYING,
    AD_EVT_PAUSED,
    AD_EVT_COMPLETE,
    AD_EVT_SKIPPED,
    AD_EVT_STOPPED
}
