/*
 * Exercises EventUrlBuilder through its UrlBuilder interface, after setUp gives it a session whose
 * "a" host and "sessid" show up in visit and event URLs. Expected URLs are compared with the
 * cache-buster stripped, since its value changes with each call. The advertising-ID test shadows
 * AdvertisingIdClient and then polls, because the ID may reach the init URL only after register()
 * returns.
 */
package com.valsalor.dvsdk.termor.tracking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valsalor.dvsdk.termor.model.AdResponse;
import com.valsalor.dvsdk.termor.tracking.ViewabilityTracker;
import com.valsalor.dvsdk.termor.tracking.advertising.AdRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EventUrlBuilderTest {
    private UrlBuilder urls;

    @Before
    public void setUp() throws Exception {
        urls = new EventUrlBuilder(RuntimeEnvironment.getApplication());
        urls.setSession(new AdResponse(new JSONObject(
                "{\"js\":\"j\",\"a\":\"ads.example\",\"sessid\":\"s-1\",\"vi\":1,\"hi\":1,\"hir\":1,\"fb\":[],\"err\":0,\"mod\":\"PublisherMode\"}")));
    }

    private static String withoutCacheBuster(String url) {
        // Strips the cache-buster with an optional minus sign, so "...&dsv=1.58&cbust=-123"
        // becomes "...&dsv=1.58".
        return url.replaceAll("&cbust=-?\\d+", "");
    }

    @Test
    public void bootstrapAndVisitUrlsNameTheApp() {
        // The expected apikey=mykey shows that the space in "my key" is removed rather than
        // percent-encoded.
        assertEquals("https://tps.adtrack.example/mobinit.json?apikey=mykey&naid=com.velrinia.tv&nan=VelriniaTV"
                + "&abc=com.velrinia.tv&dsv=1.58", withoutCacheBuster(urls.buildInitUrl("my key")));
        // Arguments land as awvu=page, dwvs=300, jse=false, lo=2.5 and la=48.1. The null argument
        // adds nothing, and "cmp=7" is appended verbatim before origin=2.
        assertEquals("https://ads.example/mobVisit.json?apikey=k&nan=VelriniaTV&naid=com.velrinia.tv&abc=com.velrinia.tv"
                        + "&dsv=1.58&sessid=s-1&awvu=page&dwvs=300&vit=4&jse=false&lo=2.5&la=48.1&cmp=7&origin=2",
                withoutCacheBuster(urls.buildVisitUrl("k", "page", null, 300, false, 2.5, 48.1, "cmp=7")));
    }

    /**
     * Replaces the advertising-ID lookup with a fixed ID "ad-id-1" and the limit-tracking flag
     * false.
     */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void registeredBuilderSendsTheAdvertisingId() throws Exception {
        urls.register();
        // Polls every 10 ms for up to 5 s; after a timeout the assertions below still run and
        // fail.
        long end = System.currentTimeMillis() + 5000;
        while (!urls.buildInitUrl("k").contains("&idfa=") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(AdRegistry.isRegistered(RuntimeEnvironment.getApplication()));
        // The ID must sit right after dsv and before the cache-buster.
        assertTrue(urls.buildInitUrl("k").contains("&dsv=1.58&idfa=ad-id-1&cbust="));
    }

    @Test
    public void adSizeUrlGivesTheScreenInDp() {
        // 300f and 250f become adwdth=300.0 and adhgt=250.0, and 12 becomes ismms. The last four
        // ints map to vmsp, vmsl, tmsp and tmsl, while "", 0 and 48.1 add nothing to the expected
        // URL.
        String url = urls.buildAdSizeEventUrl("imp-1", 300f, 250f, "", 12, 0, 48.1, 1, 2, 3, 4);
        assertEquals("https://ads.example/event.gif?impid=imp-1&sessid=s-1&dsv=1.58&vpwdth=360.0&vphgt=640.0"
                + "&adwdth=300.0&adhgt=250.0&ismms=12&vmsp=1&vmsl=2&tmsp=3&tmsl=4&vit=4", withoutCacheBuster(url));
    }

    @Test
    public void intervalUrlsSkipOrSumTheirParts() {
        // With quartile 2 and {100, 0, 250, 40}, the zero b1 is skipped and isbxdms=350 is
        // 100+250. The last element goes to napt, not to a bucket.
        String quartile = urls.buildQuartileEventUrl("imp-1", 2, 5, new long[]{100, 0, 250, 40}, 9, null, 0, 0, 0, 0, 0, 0);
        assertTrue(quartile, quartile.contains("&q2b0=100&q2b2=250&q2ad=9&isbxdms=350&napt=40&"));
        // Bucket URLs keep zero entries (b1=0); isbxdms=5 sums 5+0, and the last element 7 again
        // becomes napt.
        String buckets = urls.buildBucketEventUrl("imp-1", 5, new long[]{5, 0, 7}, 0, 0, 0, 0, 0, 0);
        assertTrue(buckets, buckets.contains("&b0=5&b1=0&isbxdms=5&napt=7&"));
        String viewed = urls.buildQuartileVisibilityUrl("imp-1", System.currentTimeMillis(), 5, 0, 0, 0, 0, 0, 0, true,
                ViewabilityTracker.Quartile.ThirdQuartile);
        // The true flag must give ispvms=true, and ThirdQuartile must end the URL with q3iabvms
        // and digits.
        assertTrue(viewed, viewed.matches(".*&ispvms=true&.*&q3iabvms=\\d+$"));
    }

    @Test
    public void napUrlCarriesTheSessionInItsQuery() {
        // Parsing with Uri checks parameters by name, independent of their order.
        Uri nap = Uri.parse(urls.buildNapUrl("imp-1", 40, "7", 0, 0));
        assertEquals("/event.gif", nap.getPath());
        assertEquals("s-1", nap.getQueryParameter("sessid"));
        assertEquals("imp-1", nap.getQueryParameter("impid"));
    }
}
