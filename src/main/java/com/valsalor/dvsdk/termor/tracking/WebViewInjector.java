/*
 * Injects the measurement scripts into an ad WebView and reports their progress to an
 * InjectionCallback. Each call to run() makes one pass: it posts every step that is not yet done
 * to the main thread. evaluateJavascript callbacks later set the bootstrapDone and tagInfoReceived
 * flags, so run() must be called repeatedly until onInjectionCompleted fires. Bootstrap comes
 * first; tag-info and companion-id injection wait for its stored reply. The impression must be set
 * through setImpression before the rendered and companion steps can run. Below KitKat a single
 * combined script is loaded through loadUrl instead.
 */
package com.valsalor.dvsdk.termor.tracking;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.termor.tracking2.Broadcaster;
import com.valsalor.dvsdk.termor.managers.ExceptionHandler;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.model.ImpressionInfo;
import com.valsalor.dvsdk.termor.model.LogLevel;

import java.lang.ref.WeakReference;

public class WebViewInjector extends Thread {

    private final WeakReference<WebView> webView;
    private final InjectionCallback listener;
    private final ExceptionHandler errorHandler;
    private final AdResponse config;
    /**
     * Counts invalid bootstrap callbacks before bootstrapDone is set. It is reset to 0 on success,
     * and run() aborts when it reaches config.getHiddenRatio().
     */
    private int retryCount;
    /**
     * Four progress flags that only ever go from false to true. sdkRendered and companionInjected
     * are set when their script is posted, so later passes skip those steps. The other two are set
     * only by a valid JavaScript reply.
     */
    private boolean sdkRendered;
    private boolean bootstrapDone;
    private boolean companionInjected;
    private boolean tagInfoReceived;

    /**
     * Holds the bootstrap reply as received, quotes included; injectGetTagInfo strips them before
     * use.
     */
    private String tagInfo;

    private ImpressionInfo impression;
    private final Broadcaster logger;

    public WebViewInjector(AdResponse config, WeakReference<WebView> webView,  InjectionCallback listener, Broadcaster logger, ExceptionHandler errorHandler) {
        this.config = config;
        this.webView = webView;
        this.listener = listener;
        this.errorHandler = errorHandler;
        retryCount = 0;
        this.logger = logger;
    }

    private void injectInitScript(final WebView webView) {

        // Without an impression id there is nothing to substitute, so nothing is loaded.
        if(impression == null) return;

        final String renderedScript =
                config.getJsInfo().getRenderedScript().replace("{SDKImpId}", "'"+impression.getImpressionId()+"'");
        final String renderedScriptWithServer =
                renderedScript.replace("{tpsServerAddress}", "'"+config.getAdUrl()+"'");
        final String companionIdScript = config.getJsInfo().getCompanionIdScript().replace("{SDKImpId}", "'"+impression.getImpressionId()+"'");

        // Joins the script URL, the rendered script and the companion-id script with "; " into one
        // loadUrl call.
        final String initScript = config.getJsUrl().concat("; ").concat(renderedScriptWithServer).concat("; ").concat(companionIdScript);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(initScript);
            }
        });
    }

    @SuppressLint("NewApi")
    private void injectGetTagInfo(final WebView webView, String tagId) {
        // The raw bootstrap reply is JSON-quoted, so double quotes are removed before the value is
        // wrapped in single quotes for {TagImpId}.
        final String tag = tagId.replace("\"", "");
        final String tagInfoScript = config.getJsInfo().getTagInfoScript().replace("{TagImpId}", "'"+tag+"'");

        logger.log("injectGetTagInfo request: " + tagInfoScript + " " + tag, LogLevel.DEBUG);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(webView == null) return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !webView.isAttachedToWindow()) return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(tagInfoScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String response) {
                            String tagResult = response.replace("\"", "");
                            // A reply that is empty or "-1" is ignored, so a later pass of run()
                            // asks again. A valid one is delivered only once.
                            if(isValidTag(tagResult) && !tagInfoReceived) {
                                tagInfoReceived = true;
                                if(listener != null) {
                                    listener.onTagInfoReceived(WebViewInjector.this.webView, tagResult);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private boolean isValidTag(String tagResponse) {
        return tagResponse != null && !tagResponse.isEmpty() &&
                !tagResponse.equalsIgnoreCase("-1");
    }

    private void injectBootstrap(final WebView webView) {
        final String bootstrapScript = config.getJsInfo().getBootstrapScript();
        // The bootstrap script is appended after the script URL with a space and closed by a
        // semicolon.
        final String script = config.getJsUrl().concat(" ").concat(bootstrapScript + ";");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if(webView == null) return;
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String jsResponse) {
                            logger.log("Bootstrap response JS: " + jsResponse, LogLevel.DEBUG);
                            // The reply is JSON-encoded, so its quotes are removed for the check.
                            if(isValidTag(jsResponse.replace("\"", "")) && !bootstrapDone) {
                                retryCount = 0;
                                bootstrapDone = true;
                                // The unstripped reply is kept. It becomes the tagId argument of
                                // injectGetTagInfo on later passes.
                                tagInfo = jsResponse;
                                if(listener != null) {
                                    listener.onBootstrapReceived(WebViewInjector.this.webView, jsResponse);
                                }
                            } else if(!bootstrapDone) {
                                // Only invalid replies before success count. run() stops once this
                                // reaches getHiddenRatio.
                                retryCount++;
                            }
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void injectCompanionId(final WebView webView) {

        if(impression == null) return;

        if(companionInjected) return;
        // Marked before posting, so this step runs at most once per injector.
        companionInjected = true;

        final String companionIdScript = config.getJsInfo().getCompanionIdScript().replace("{SDKImpId}", "'"+impression.getImpressionId()+"'");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(webView == null) return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !webView.isAttachedToWindow()) return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(companionIdScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            logger.log("injectSDKCompanionIdToJs request: " + companionIdScript, LogLevel.DEBUG);
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void injectRendered(final WebView webView) {

        if(impression == null) return;

        if(sdkRendered) return;
        // Marked before posting, so the rendered script is sent at most once.
        sdkRendered = true;

        final String renderedScript = config.getJsInfo().getRenderedScript().replace("{SDKImpId}", "'"+impression.getImpressionId()+"'");
        final String renderedScriptWithServer = renderedScript.replace("{tpsServerAddress}", "'"+config.getAdUrl()+"'");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(webView == null) return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !webView.isAttachedToWindow()) return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(renderedScriptWithServer, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            logger.log("injectSDKRendered request: " + renderedScriptWithServer, LogLevel.DEBUG);
                        }
                    });
                }
            }
        });
    }

    public void setImpression(ImpressionInfo impression) {
        this.impression = impression;
    }

    @Override
    public void run() {
        try {
            if(webView == null || webView.get() == null) {
                listener.onInjectionAborted(webView);
                return;
            }
            // Checked before any step, so enough invalid bootstrap replies end the cycle with
            // onInjectionAborted.
            if(retryCount >= config.getHiddenRatio()) {
                listener.onInjectionAborted(webView);
                return;
            }
            // Without evaluateJavascript no replies come back and no flags change, so each pass
            // just loads the combined init script.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                injectInitScript(webView.get());
                return;
            }
            if(!sdkRendered) {
                injectRendered(webView.get());
            }
            if(!bootstrapDone) {
                injectBootstrap(webView.get());
            }
            // Tag info and companion id both depend on a successful bootstrap, so they start on
            // the pass after its reply arrives.
            if(bootstrapDone && !tagInfoReceived) {
                injectGetTagInfo(webView.get(), tagInfo);
            }
            if(bootstrapDone && !companionInjected) {
                injectCompanionId(webView.get());
            }
            // Completion is reported only when all four steps are marked done.
            if(sdkRendered && bootstrapDone && companionInjected && tagInfoReceived) {
                if (listener != null) {
                    listener.onInjectionCompleted(webView);
                }
            }
        } catch (Exception e) {
            errorHandler.handleException(e);
        }
    }
}
