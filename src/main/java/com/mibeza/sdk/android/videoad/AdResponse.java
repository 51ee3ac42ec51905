package com.mibeza.sdk.android.videoad;

/**
 * A served ad, as the verification trackers read it.
 */
public class AdResponse {
    public enum Format {
        VAST
    }

    private final String adId;
    private final Format format;

    public AdResponse(String adId, Format format) {
        this.adId = adId;
        this.format = format;
    }

    public String getAdId() {
        return adId;
    }

    public Format getFormat() {
        return format;
    }
}
