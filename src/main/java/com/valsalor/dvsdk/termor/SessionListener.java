package com.valsalor.dvsdk.termor;

/**
 * Hears what the SDK sent for an ad, each call with the bootstrap's session id.
 */
public interface SessionListener {
    void onMeasured(String sessionId);

    void onViewed(String sessionId);

    void onVisitSent(String sessionId);
}
