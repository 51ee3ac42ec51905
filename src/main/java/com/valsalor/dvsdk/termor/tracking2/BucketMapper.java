/*
 * Turns a visible percentage into the index of its bucket.
 */
package com.valsalor.dvsdk.termor.tracking2;

public interface BucketMapper {
    int toBucket(float percent);
}
