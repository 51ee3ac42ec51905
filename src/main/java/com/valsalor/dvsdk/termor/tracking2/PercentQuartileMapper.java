/*
 * Maps a playback percentage to a bucket index: exactly 0 gives 0, values inside the four open
 * quarter ranges give 1 to 4 (30 gives 2), exactly 100 gives 5, and anything unmatched gives 12.
 */
package com.valsalor.dvsdk.termor.tracking2;

public class PercentQuartileMapper implements BucketMapper{

	@Override
	public int toBucket(float percent) {
		
		int res = 0;
		if (percent == 0) {
			res = 0;
		} else if (0 < percent && percent < 25) {
			res = 1;
		} else if (25 < percent && percent < 50) {
			res = 2;
		} else if (50 < percent
				&& percent < 75) {
			res = 3;
		} else if (75 < percent
				&& percent < 100) {
			res = 4;
		} else if (percent == 100) {
			res = 5;
		} else
			res = 12;
		
		return res;
	}

}
