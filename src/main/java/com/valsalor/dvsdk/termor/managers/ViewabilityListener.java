package com.valsalor.dvsdk.termor.managers;

import android.view.View;

public interface ViewabilityListener {
    /**
     * @param fraction the part of the view in view, from 0 to 1
     */
    void onViewabilityChanged(View view, float fraction);
}
