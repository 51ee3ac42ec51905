/*
 * Four callbacks, each given the WebView only through a WeakReference, so an implementation must
 * expect get() to return null once the view is gone.
 */
package com.valsalor.dvsdk.termor.tracking;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * What WebViewInjector reports of its script injection.
 */
public interface InjectionCallback {
    void onTagInfoReceived(WeakReference<WebView> webView, String content);

    void onBootstrapReceived(WeakReference<WebView> webView, String content);

    void onInjectionCompleted(WeakReference<WebView> webView);

    void onInjectionAborted(WeakReference<WebView> webView);
}
