/*
 * Tests how M2mURI parses m2m links, how it rejects other schemes and unknown types, how it writes
 * a link back out, and what willIntentResolve answers against Robolectric's package manager.
 */
package com.nortafen.m2m.internal.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class M2mURITest {

    @Test
    public void parsesTypePathQueryAndFragment() {
        // The type matches ignoring case and prints lower-case, and the slash after "now" is
        // dropped. %20 in a value is decoded, a bare key returns itself, and a value keeps
        // everything after the first '='. toString keeps the query encoded and keeps the fragment.
        M2mURI uri = M2mURI.parse("m2m://Interstitial/show/now/?campaign=50%2063&flag&a=b=c#top");
        assertEquals(M2mURI.Type.INTERSTITIAL, uri.getType());
        assertEquals(Arrays.asList("show", "now"), uri.getPath());
        assertEquals("50 63", uri.getQueryValue("campaign"));
        assertEquals("flag", uri.getQueryValue("flag"));
        assertEquals("b=c", uri.getQueryValue("a"));
        assertEquals("m2m://interstitial/show/now?campaign=50%2063&flag&a=b=c#top", uri.toString());
    }

    @Test
    public void linkWithoutPathOrQueryHasNeither() {
        // A trailing '?' with nothing after it gives no query parameters, and an absent key reads
        // as null.
        M2mURI uri = M2mURI.parse("m2m://beacons?");
        assertEquals(M2mURI.Type.BEACONS, uri.getType());
        assertEquals(0, uri.getPath().size());
        assertFalse(uri.hasQueryParms());
        assertNull(uri.getQueryValue("campaign"));
    }

    @Test
    public void rejectsOtherSchemesAndUnknownTypes() {
        for (String link : new String[]{null, "http://interstitial/show", "m2m://video/play"}) {
            try {
                M2mURI.parse(link);
                // fail throws AssertionError, which the IllegalArgumentException catch does not
                // swallow, so any link that parses ends the test.
                fail(link);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void intentResolvesOnlyOnceAnActivityHandlesIt() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velrinia.tv"));
        // Robolectric's package manager knows no handler at first. Adding a ResolveInfo for this
        // exact intent makes it resolve.
        assertFalse(M2mURI.willIntentResolve(context, intent));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.store";
        info.activityInfo.name = "com.store.Details";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
        assertTrue(M2mURI.willIntentResolve(context, intent));
    }
}
