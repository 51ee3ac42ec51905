/*
 * Lays three 100x100 views in a FrameLayout and checks ViewVisibility's visibleFraction and
 * isHidden. A view fully on screen gives 1 and one shifted half below the bottom gives 0.5. A GONE
 * view gives 0 and is hidden, and a view never attached gives 0.
 */
package com.valsalor.dvsdk.termor.tracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewVisibilityTest {

    @Test
    public void fractionOfALaidOutViewOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View whole = new View(activity);
        root.addView(whole, new FrameLayout.LayoutParams(100, 100));
        View half = new View(activity);
        root.addView(half, new FrameLayout.LayoutParams(100, 100));
        View gone = new View(activity);
        gone.setVisibility(View.GONE);
        root.addView(gone, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        // Idling runs the layout pass, so root has a real height before the translation below uses
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // FrameLayout places the view at the top; shifting it by height minus 50 leaves 50 of its
        // 100 pixels inside root, hence 0.5.
        half.setTranslationY(root.getHeight() - 50);

        VisibilityChecker visibility = new ViewVisibility();
        assertEquals(1f, visibility.visibleFraction(whole), 0.001f);
        assertFalse(visibility.isHidden(whole));
        assertEquals(0.5f, visibility.visibleFraction(half), 0.001f);
        assertEquals(0f, visibility.visibleFraction(gone), 0f);
        assertTrue(visibility.isHidden(gone));
        // A new view that was never attached or laid out counts as not visible.
        assertEquals(0f, visibility.visibleFraction(new View(activity)), 0f);
    }
}
