/*
 * Sends the push token with the device and app ids to the server and reports the outcome to the
 * optional callback. The callback gets true once the call returns, or false on any exception,
 * after the session data has forgotten its last device token.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

/**
 * A Runnable to register a push token with remote storage.
 */
public class UpdateToken extends BaseSASCollectorTask {

	private final String TAG = UpdateToken.class.getSimpleName();

	private final String token;
	private final String deviceId;
	private final String appId;
	private final SASCollector.TokenRegistrationCallback callback;

	public UpdateToken(String token, String deviceId, String appId, SASCollector.TokenRegistrationCallback callback) {
		super();
		this.token = token;
		this.deviceId = deviceId;
		this.appId = appId;
		this.callback = callback;
	}

	@Override
	public void run() {
		MidtierServices midTierBridge = MidtierServicesFactory.newMidtierServices();
		try {
			// The callback hears true only when this call returns without throwing.
			midTierBridge.updateToken(deviceId, token, appId);
			if (callback != null) {
				callback.onComplete(true);
			}
		} catch (Exception e) {
			// Only the exception's message is logged, not its stack trace.
			Log.e(TAG, "Error sending token: " + e.getLocalizedMessage());
			// forget the token so that registering it again is not taken for a duplicate
			InternalSingleton.get().getSessionData().clearLastDeviceToken();
			if (callback != null) {
				callback.onComplete(false);
			}
		}
	}
}
