/*
 * Stand-in for the IAS (Integral Ad Science) SDK, which is not served from any registry here.
 * It has only the members IasTracker calls; each call is logged through android.util.Log under
 * the tag "IAS-standin", so a run shows what reached it.
 */
package com.a.a.a.a.f;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

/** A web view session. */
public class e {
    /** Starts tracking the web view. */
    public void a(WebView webView, Activity activity) {
        Log.i("IAS-standin", "web view session start on " + webView);
    }

    /** Changes the tracked view. */
    public void a(View view) {
        Log.i("IAS-standin", "web view session view " + view);
    }
}
