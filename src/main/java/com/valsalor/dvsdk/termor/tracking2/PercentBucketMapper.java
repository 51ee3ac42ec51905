/*
 * Maps a visibility percentage to a bucket index: 0 for exactly 0, 1 to 10 for the ten-point
 * ranges in between, and 11 for exactly 100.
 */
package com.valsalor.dvsdk.termor.tracking2;

public class PercentBucketMapper implements BucketMapper {
    @Override
    public int toBucket(float percent) {
        if(percent == 0f) return 0;

        if(0f < percent && percent < 10f) {
            return 1;
        }

        if(10f < percent && percent < 20f) {
            return 2;
        }

        if(20f < percent && percent < 30f) {
            return 3;
        }

        if(30f < percent && percent < 40f) {
            return 4;
        }

        if(40f < percent && percent < 50f) {
            return 5;
        }

        if(50f < percent && percent < 60f) {
            return 6;
        }

        if(60f < percent && percent < 70f) {
            return 7;
        }

        if(70f < percent && percent < 80f) {
            return 8;
        }

        if(80f < percent && percent < 90f) {
            return 9;
        }

        if(90f < percent && percent < 100f) {
            return 10;
        }

        if(percent == 100f) {
            return 11;
        }

        // A value that matches none of the checks above, such as -5 or 120, returns 12.
        return 12;
    }
}
