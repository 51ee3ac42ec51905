package com.valsalor.dvsdk.termor.managers;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.valsalor.dvsdk.termor.tracking2.VisibilityChecker;

import java.lang.ref.WeakReference;

/**
 * Measures how much of an ad view is in view, on the main thread, where views may be read.
 */
public class JsInspector {
    private final VisibilityChecker visibility;

    public JsInspector(VisibilityChecker visibility) {
        this.visibility = visibility;
    }

    /**
     * Hands the fraction of the view in view to the listener: 0 without focus or without the view.
     */
    public void inspect(final WeakReference<View> viewRef, final boolean hasFocus, final ViewabilityListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View view = viewRef.get();
                float fraction = (view == null || !hasFocus) ? 0f : visibility.visibleFraction(view);
                listener.onViewabilityChanged(view, fraction);
            }
        });
    }
}
