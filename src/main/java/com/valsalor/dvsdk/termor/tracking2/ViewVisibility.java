/*
 * Answers whether a view shows on screen and what share of its area is visible, both based on
 * getGlobalVisibleRect.
 */
package com.valsalor.dvsdk.termor.tracking2;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public class ViewVisibility implements VisibilityChecker{

	@Override
	public boolean isHidden(View mainView) {
		Rect r = new Rect();

		// getGlobalVisibleRect returns false when no part of the view is visible on screen, which
		// this method reports as hidden.
		return !mainView.getGlobalVisibleRect(r);
	}

	@SuppressLint("NewApi")
	@Override
	public float visibleFraction(View mainView) {

		float visibleFraction = 0;

		// A null, non-VISIBLE or parentless view counts as fully hidden; on KitKat and later, a
		// view not attached to a window does too.
		if (mainView == null || mainView.getVisibility() != View.VISIBLE
				|| mainView.getParent() == null)
			return 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!mainView.isAttachedToWindow())
				return 0;
		}

		Rect globalVisibleRect = new Rect();
		if (!mainView.getGlobalVisibleRect(globalVisibleRect))
			return 0;

		Rect drawingRect = new Rect();
		mainView.getDrawingRect(drawingRect);

		int[] location = new int[2];
		mainView.getLocationOnScreen(location);
		// a view scrolled fully off the left or top edge counts as not visible
		if (location[0] > -drawingRect.width()
				&& location[1] > -drawingRect.height()) {

			// The fraction is the visible area over the view's own drawing area: 200x50 visible
			// out of a 200x100 view gives 0.5, and a zero-size view stays at 0.
			float viewVisibleArea = (globalVisibleRect.width() * globalVisibleRect
					.height());
			float mainViewArea = (drawingRect.width() * drawingRect.height());

			if (mainViewArea > 0) {
				visibleFraction = viewVisibleArea / mainViewArea;
			}
		}

		return visibleFraction;
	}

	
}
