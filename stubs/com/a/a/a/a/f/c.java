/*
 * Stand-in for the IAS (Integral Ad Science) SDK, which is not served from any registry here.
 * It has only the members IasTracker calls; each call is logged through android.util.Log under
 * the tag "IAS-standin", so a run shows what reached it.
 */
package com.a.a.a.a.f;

import android.app.Activity;
import android.util.Log;

/** Makes the IAS sessions. */
public class c {
    /** A web view session. */
    public static e a(Activity activity, f partner) {
        Log.i("IAS-standin", "create web view session");
        return new e();
    }

    /** A native video session. */
    public static d b(Activity activity, f partner) {
        Log.i("IAS-standin", "create video session");
        return new d();
    }
}
