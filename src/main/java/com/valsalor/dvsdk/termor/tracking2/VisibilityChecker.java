/*
 * Reports whether a view is hidden and what fraction of it shows.
 */
package com.valsalor.dvsdk.termor.tracking2;

import android.view.View;

public interface VisibilityChecker {
    boolean isHidden(View mainView);

    float visibleFraction(View mainView);
}
