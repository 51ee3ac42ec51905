package com.valsalor.dvsdk.termor;

/**
 * Called once the SDK's initialisation has finished.
 */
public interface InitListener {
    void onInitFinished();
}
