package com.ralnoro.mkt.mobile.sdk;

import android.app.Application;
import android.content.res.Configuration;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * Subclass of Application which initializes the SDK on creation and forwards configuration changes to it.
 * 
 *
 */
public class MonitoredMultiDexApplication extends Application {

	private final String TAG = MonitoredMultiDexApplication.class.getSimpleName();
	
	@Override
	public void onCreate()
	{
		// The superclass must run first so the Application context is ready before the SDK is
		// handed this instance.
		super.onCreate();
		SLog.d(TAG, "Created " + Application.class.getSimpleName() + " " + getClass().getName());
		SASCollector.getInstance().initialize(this);
	}
	
	@Override
	/**
	 * Inform the SDK of configuration changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// The super call comes first so the platform applies the new configuration before the SDK
		// sees it.
		super.onConfigurationChanged(newConfig);
		
		SASCollector.getInstance().onConfigurationChanged(newConfig);
	}
	
}
