package com.mibeza.sdk.android.videoad;

import java.util.Map;

/**
 * The video ad controller's types that the verification trackers read.
 */
public class AdController {

    /**
     * One ad's configuration.
     */
    public static class AdConfig {
        private final Settings settings;

        public AdConfig(Settings settings) {
            this.settings = settings;
        }

        public Settings getSettings() {
            return settings;
        }
    }

    /**
     * The ad's verification settings, as the ad request gave them.
     */
    public static class Settings {
        public boolean iasTracking;
        public String iasScript;
        public boolean moatTracking;
        public Map<String, String> moatAdIds;
        public String moatPartnerCode;
        private String moatMode;

        public void setMoatMode(String moatMode) {
            this.moatMode = moatMode;
        }
    }
}
