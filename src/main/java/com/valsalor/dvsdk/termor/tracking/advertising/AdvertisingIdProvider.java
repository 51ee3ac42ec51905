package com.valsalor.dvsdk.termor.tracking.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising id through Google Play services.
 */
public class AdvertisingIdProvider {
    private final Context context;

    private AdvertisingIdProvider(Context context) {
        this.context = context;
    }

    public static AdvertisingIdProvider getInstance(Context context) {
        return new AdvertisingIdProvider(context);
    }

    /**
     * Null when Play services cannot answer. Must not be called on the main thread.
     */
    public String getAdvertisingId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return null;
        }
    }
}
