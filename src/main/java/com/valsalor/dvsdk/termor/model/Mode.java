package com.valsalor.dvsdk.termor.model;

/**
 * The SDK's mode, as the bootstrap answer names it under "mod".
 */
public enum Mode {
    AgencyMode,
    AdvertiserMode,
    PublisherMode;

    /**
     * Matches a constant's name, ignoring case. Any other value gives null.
     */
    public static Mode fromValue(String value) {
        for (Mode mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return null;
    }
}
