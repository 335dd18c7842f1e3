package com.ralnoro.mkt.mobile.sdk.util;

import android.os.Build;

/**
 * The device's system information, in one place so that it can be read the same way everywhere.
 */
public final class SystemInfoHelper {

    private SystemInfoHelper() {
    }

    public static int getAndroidSdkBuildVersion() {
        // The API level as a number, such as 33; RELEASE is the version string, such as "13".
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidReleaseBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidBuildModel() {
        return Build.MODEL;
    }

    public static String getAndroidBuildManufacturer() {
        return Build.MANUFACTURER;
    }
}
