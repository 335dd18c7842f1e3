package com.ralnoro.mkt.mobile.sdk;

/**
 * Container for build specific information.
 */
public class BuildInfo {
    /**
     * SDK version reported with every device info map.
     */
    public static final String VERSION = "1.88.0";
}
