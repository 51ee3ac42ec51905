/*
 * Maps integer codes 0 to 3 onto ad playback states in declaration order.
 */
package com.valsalor.dvsdk.termor.tracking2;

public enum  AdState {
    adLoadedDef, adStartedDef, adStoppedDef, adPausedDef;

    public static AdState fromCode(int code) {
        switch (code) {
            case 0:
                return AdState.adLoadedDef;
            case 1:
                return AdState.adStartedDef;
            case 2:
                return AdState.adStoppedDef;
            case 3:
                return AdState.adPausedDef;
        }

        // Any other code is treated as stopped.
        return AdState.adStoppedDef;
    }
}
