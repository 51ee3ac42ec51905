/*
 * Queueing side of the request dispatcher: the bootstrap request, ordinary requests, direct sends,
 * and the listeners for visit answers and session events.
 */
package com.valsalor.dvsdk.termor.managers;

import com.valsalor.dvsdk.termor.SessionListener;
import com.valsalor.dvsdk.termor.request.BaseRequest;
import com.valsalor.dvsdk.termor.request.BootstrapRequestBuilder;
import com.valsalor.dvsdk.termor.request.TrackingEvent;

/**
 * Where tracking requests go to be queued and sent.
 */
public interface RequestSink {
    void onBootstrapped();

    void addBootstrapRequest(BootstrapRequestBuilder baseRequest);

    void sendRequest(TrackingEvent trackingEvent);

    void setRequestListener(RequestListener requestListener);

    void onVisitReceived(Integer requestId, String response);

    void setSessionListener(String sessionId, SessionListener sessionListener);

    /**
     * Returns whether the request was taken; EventReporter ignores the result.
     */
    boolean addRequest(BaseRequest request);
}
