/*
 * Runs action bar, view alpha and overview-mode calls only when android.app.ActionBar can be
 * loaded, routing them through one HoneycombProxy made when the class initialises.
 */
package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

public class Honeycomb {
    private static HoneycombProxy proxy = getNewProxy();

    /**
     * If the class lookup fails, the proxy stays null, every helper does nothing, and
     * showActionBar reports false.
     */
    private static HoneycombProxy getNewProxy() {
        try {
            Class.forName("android.app.ActionBar");
            return new HoneycombProxy();
        }
        catch(Exception e) {
            return null;
        }
    }

    protected static boolean running() {
        return proxy != null;
    }

    protected static boolean showActionBar(Activity activity, boolean show) {
        if (running()) return proxy.showActionBar(activity, show);
        else return false;
    }
    
    protected static void setViewAlpha(View view, float alpha) {
    	if (running()) proxy.setViewAlpha(view, alpha);
    }
    
    protected static void setLoadWithOverviewMode(WebView view) {
    	if (running()) proxy.setLoadWithOverviewMode(view);
    }
}
