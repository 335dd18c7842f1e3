/*
 * Hosts the view of an Interstitial object that LaggingActivity hands over by id. The window is
 * set up as full screen or laid out in the screen area before the view is attached. Back presses,
 * start and stop visibility, configuration changes and destruction are all passed on to that
 * object.
 */
package com.ralnoro.ia.android.sdk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class InterstitialActivity extends LaggingActivity {
    protected Interstitial interstitial = null;

    @Override
    void onCreate(Bundle icicle, Object activityObject) {
        // The object is the one registered by LaggingActivity.start under this activity's id; any
        // other type fails here with a ClassCastException.
        interstitial = (Interstitial)activityObject;

        // requestFeature must run before setContentView, so window setup comes first.
        if (interstitial.isFullScreen()) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }

        interstitial.onOpen(this);
        setContentView(interstitial.getView(), interstitial.getView().getLayoutParams());
    }

    @Override
    public void onBackPressed() {
        // The interstitial decides how to close; the default finish is not called here.
        interstitial.close();
    }

    @Override
    protected void onStart() {
        interstitial.onVisibilityChange(true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        interstitial.onVisibilityChange(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The base onCreate finishes without calling this class's onCreate when no object is
        // found, leaving the field null while onDestroy still runs.
        if (interstitial != null) {
            interstitial.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        interstitial.onConfigurationChanged(newConfig);
    }
}
