package com.ralnoro.ia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ad shown in place, inside the layout that holds it (see InterstitialAd for the full screen one).
 */
public class Ad extends AbstractAd {

    public Ad(Context context) {
        super(context);
    }

    /**
     * The (Context, AttributeSet) constructors are the ones Android calls when a view is inflated
     * from an XML layout.
     */
    public Ad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Ad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
