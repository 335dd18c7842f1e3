/*
 * Full-screen base layout with a translucent black backdrop that takes clicks and key focus, so
 * touches land on it instead of the views beneath.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class ShadeView extends RelativeLayout {
    private final String TAG = ShadeView.class.getSimpleName();

    public ShadeView(Context context) {
        super(context);

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // translucent black background
        setBackgroundColor(Color.argb(50, 0, 0, 0));
    }
}
