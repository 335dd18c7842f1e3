package com.ralnoro.ia.android.sdk;

import android.content.Context;

/**
 * Ad shown full screen only: its view starts hidden and detached from this layout.
 */
public class InterstitialAd extends AbstractAd {

    public InterstitialAd(Context context) {
        super(context);
        if (mraidView != null) {
            mraidView.visible = false;
            mraidView.isInterstitial = true;
            // Detached so showInterstitially can place the view in the interstitial activity
            // instead.
            removeView(mraidView);
        }
    }

    public void show() {
        mraidView.showInterstitially(getParentActivity(), this);
    }

}
