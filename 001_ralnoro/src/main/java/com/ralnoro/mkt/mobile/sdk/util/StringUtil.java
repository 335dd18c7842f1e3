package com.ralnoro.mkt.mobile.sdk.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** @return true when the string has text other than white space */
    public static boolean isStringValid(String value) {
        // null, "" and " \t" all give false.
        return value != null && value.trim().length() > 0;
    }
}
