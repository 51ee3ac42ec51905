package com.valsalor.dvsdk.termor.tracking;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Told after each viewability check of the ad's view.
 */
public interface ViewabilityCallback {
    void onAdViewFound(WeakReference<View> adView);
}
