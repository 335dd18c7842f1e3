/*
 * Makes the direct calls for action bar visibility, view alpha and web view overview mode, which
 * Honeycomb issues only when the action bar class is present.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

public class HoneycombProxy {
    /**
     * Returns whether the bar was showing before the change, or false when the activity has none,
     * so callers can restore the bar afterwards.
     */
    protected boolean showActionBar(Activity activity, boolean show) {
        boolean wasShowing = false;
        if (activity.getActionBar() != null) {
            wasShowing = activity.getActionBar().isShowing();
            if (show) activity.getActionBar().show();
            else activity.getActionBar().hide();
        }
        return wasShowing;
    }
    
    protected void setViewAlpha(View view, float alpha) {
    	view.setAlpha(alpha);
    }
    
    protected void setLoadWithOverviewMode(WebView view) {
    	view.getSettings().setLoadWithOverviewMode(true);
    }
}
