package com.ralnoro.mkt.mobile.sdk.util;

import android.util.Log;

import java.util.Arrays;

/**
 * The SDK's log. A message is formatted with String.format only when arguments follow it; a
 * Throwable as the last argument, or as the first parameter, is logged with its stack trace.
 * Logging never throws.
 */
public final class SLog {

    private static final String API_TAG = "SASCollectorAPI";

    private SLog() {
    }

    public static void d(String tag, String message, Object... args) {
        log(Log.DEBUG, null, tag, message, args);
    }

    public static void i(String tag, String message, Object... args) {
        log(Log.INFO, null, tag, message, args);
    }

    public static void w(String tag, String message, Object... args) {
        log(Log.WARN, null, tag, message, args);
    }

    public static void e(String tag, String message, Object... args) {
        log(Log.ERROR, null, tag, message, args);
    }

    public static void e(Throwable t, String tag, String message, Object... args) {
        log(Log.ERROR, t, tag, message, args);
    }

    /** A call of the SDK's public API, with its arguments. */
    public static void api(String method, Object... args) {
        // Example: api("addAppEvent", "start", null) logs "addAppEvent[start, null]".
        log(Log.INFO, null, API_TAG, "%s%s", method, Arrays.deepToString(args));
    }

    /** A call of the SDK's public API whose arguments are logged only at debug level. */
    public static void dapi(String method, Object... args) {
        // The name alone goes out at INFO, and the arguments only at DEBUG.
        log(Log.INFO, null, API_TAG, method);
        log(Log.DEBUG, null, API_TAG, "%s%s", method, Arrays.deepToString(args));
    }

    /** An exception with its full stack trace, causes included. */
    public static void fullException(String tag, String message, Throwable t) {
        log(Log.ERROR, t, tag, message);
    }

    private static void log(int priority, Throwable t, String tag, String message, Object... args) {
        try {
            // A trailing Throwable is taken out before formatting: w(TAG, "Failed %s", name, e)
            // logs "Failed " and the name, then the stack trace.
            if (t == null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
                args = Arrays.copyOf(args, args.length - 1);
            }
            String text = String.valueOf(message);
            // With no arguments the message is not formatted, so a '%' in it is logged as it is.
            if (args.length > 0) {
                try {
                    // When the format does not match the arguments, the raw message is logged with
                    // the arguments added after it.
                    text = String.format(text, args);
                } catch (RuntimeException badFormat) {
                    text = text + " " + Arrays.deepToString(args);
                }
            }
            if (t != null)
                text = text + '\n' + Log.getStackTraceString(t);
            Log.println(priority, tag, text);
        } catch (RuntimeException e) {
            // logging never throws
        }
    }
}
