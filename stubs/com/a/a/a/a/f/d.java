/*
 * Stand-in for the IAS (Integral Ad Science) SDK, which is not served from any registry here.
 * It has only the members IasTracker calls; each call is logged through android.util.Log under
 * the tag "IAS-standin", so a run shows what reached it.
 */
package com.a.a.a.a.f;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/** A native video session. */
public class d {
    private final com.a.a.a.a.h.a events = new com.a.a.a.a.h.a();

    /** Sets the verification script. */
    public void a(String script) {
        Log.i("IAS-standin", "video session script " + script);
    }

    /** Starts tracking the view. */
    public void a(View view, Activity activity) {
        Log.i("IAS-standin", "video session start on " + view);
    }

    /** Changes the tracked view. */
    public void a(View view) {
        Log.i("IAS-standin", "video session view " + view);
    }

    /** Ends the session. */
    public void b() {
        Log.i("IAS-standin", "video session end");
    }

    /** The session's video events. */
    public com.a.a.a.a.h.a c() {
        return events;
    }
}
