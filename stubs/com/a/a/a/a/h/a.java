/*
 * Stand-in for the IAS (Integral Ad Science) SDK, which is not served from any registry here.
 * It has only the members IasTracker calls; each call is logged through android.util.Log under
 * the tag "IAS-standin", so a run shows what reached it.
 */
package com.a.a.a.a.h;

import android.util.Log;

/** A video session's events. */
public class a {
    private static void fire(String event) {
        Log.i("IAS-standin", "event " + event);
    }

    public void a(int volume) { fire("volumeChange " + volume); }
    public void a_() { fire("impression"); }
    public void b_() { fire("start"); }
    public void c_() { fire("loaded"); }
    public void d_() { fire("stop"); }
    public void e() { fire("complete"); }
    public void f() { fire("clickThru"); }
    public void g() { fire("firstQuartile"); }
    public void h() { fire("midpoint"); }
    public void i() { fire("thirdQuartile"); }
    public void j() { fire("pause"); }
    public void k() { fire("playing"); }
    public void l() { fire("skipped"); }
}
