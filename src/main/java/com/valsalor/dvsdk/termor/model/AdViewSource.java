package com.valsalor.dvsdk.termor.model;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The view an ad shows in, and the name the ad goes by in reports.
 */
public class AdViewSource {
    private final WeakReference<View> viewRef;
    private final String adInfo;

    public AdViewSource(WeakReference<View> viewRef, String adInfo) {
        this.viewRef = viewRef;
        this.adInfo = adInfo;
    }

    public WeakReference<View> getViewRef() {
        return viewRef;
    }

    public String getAdInfo() {
        return adInfo;
    }
}
