package com.valsalor.dvsdk.termor.tracking2;

import android.view.View;

public interface ViewabilityChecker {
    boolean isHidden(View mainView);

    float visibleFraction(View mainView);
}
