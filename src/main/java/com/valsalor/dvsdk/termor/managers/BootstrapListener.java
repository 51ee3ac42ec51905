/*
 * Receives the bootstrap answer: the session's AdResponse, or an error message.
 */
package com.valsalor.dvsdk.termor.managers;

import com.valsalor.dvsdk.termor.model.AdResponse;

public interface BootstrapListener {
    void onSuccess(AdResponse response);

    void onError(String message);
}
