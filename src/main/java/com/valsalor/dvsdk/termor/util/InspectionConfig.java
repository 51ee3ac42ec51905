package com.valsalor.dvsdk.termor.util;

/**
 * Settings of an ad's inspection. AdInspector keeps one; none is read yet.
 */
public class InspectionConfig {
}
