package com.ralnoro.mkt.mobile.sdk;

import android.app.Application;
import android.content.res.Configuration;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * Sub-class of {@link android.app.Application} that initializes the SAS Collector when the
 * application is created and forwards configuration changes to it.
 */
public class MonitoredApplication extends Application {

    private final String TAG = MonitoredApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        SLog.d(TAG, "Created " + MonitoredApplication.class.getSimpleName() + " " + getClass().getName());

        SASCollector.getInstance().initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded after the superclass has handled the change.
        SASCollector.getInstance().onConfigurationChanged(newConfig);
    }
}
