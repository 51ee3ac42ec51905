/*
 * Receives impression info; EventReporter registers each loaded ad's inspector as this listener.
 */
package com.valsalor.dvsdk.termor.managers;

import com.valsalor.dvsdk.termor.model.ImpressionInfo;

public interface RequestListener {
    void onImpressionReceived(ImpressionInfo impressionInfo);
}
