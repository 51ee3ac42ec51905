/*
 * Names the video progress buckets: midpoint, third quartile and complete.
 */
package com.valsalor.dvsdk.termor.managers;

public class BucketsManager {
    public enum BucketType {
        MidQuartileVideoBuckets,
        ThirdQuartileVideoBuckets,
        CompleteVideoBuckets
    }
}
