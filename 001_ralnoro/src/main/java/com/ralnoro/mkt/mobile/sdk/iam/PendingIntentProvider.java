package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Creates the PendingIntent used when app relaunch is disabled on push open.
 */
public class PendingIntentProvider {
    /**
     * Fixed request code: a later call with the same code and an equal Intent may match the
     * existing PendingIntent instead of creating a distinct one.
     */
    private static final int REQUEST_CODE = 421;

    public PendingIntent getPendingIntent(Context context, Intent notificationIntent) {
        return PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
}
