/*
 * Stand-in for the IAS (Integral Ad Science) SDK, which is not served from any registry here.
 * It has only the members IasTracker calls; each call is logged through android.util.Log under
 * the tag "IAS-standin", so a run shows what reached it.
 */
package com.a.a.a.a.f;

import android.content.Context;
import android.util.Log;

/** The content partner's info. */
public class f {
    final Context context;

    public f(Context context) {
        this.context = context;
        Log.i("IAS-standin", "partner info");
    }
}
