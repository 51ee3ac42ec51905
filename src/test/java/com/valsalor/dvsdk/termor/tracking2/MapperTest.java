/*
 * Table tests pairing each input percent, by index, with the bucket each BucketMapper must return.
 */
package com.valsalor.dvsdk.termor.tracking2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapperTest {

    @Test
    public void percentBuckets() {
        BucketMapper buckets = new PercentBucketMapper();
        // 45 gives 5 and 99.9 gives 10, but exact 10 and 50 give 12, as do -1, 101 and NaN; only 0
        // and 100 among round values keep their own buckets 0 and 11.
        float[] percents = {0f, 5f, 45f, 99.9f, 100f, 10f, 50f, -1f, 101f, Float.NaN};
        int[] expected = {0, 1, 5, 10, 11, 12, 12, 12, 12, 12};
        for (int i = 0; i < percents.length; i++) {
            assertEquals("percent " + percents[i], expected[i], buckets.toBucket(percents[i]));
        }
    }

    @Test
    public void percentQuartiles() {
        BucketMapper quartiles = new PercentQuartileMapper();
        // Values between boundaries map to 1–4, while 0 and 100 give 0 and 5; the boundaries 25,
        // 50, 75 and the out-of-range 120 all give 12.
        float[] percents = {0f, 10f, 30f, 60f, 80f, 100f, 25f, 50f, 75f, 120f};
        int[] expected = {0, 1, 2, 3, 4, 5, 12, 12, 12, 12};
        for (int i = 0; i < percents.length; i++) {
            assertEquals("percent " + percents[i], expected[i], quartiles.toBucket(percents[i]));
        }
    }
}
