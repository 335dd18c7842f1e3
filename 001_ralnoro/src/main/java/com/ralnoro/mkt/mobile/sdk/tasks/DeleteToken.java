package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

/**
 * A Runnable to delete a push token from remote storage.
 */
public class DeleteToken extends BaseSASCollectorTask {

	/** The tag. */
	private final String TAG = DeleteToken.class.getSimpleName();

	/** The deviceId. */
	private String deviceId;

	/** The callback. */
	private SASCollector.TokenDeletionCallback callback;

	/** The appId. */
	private String appId;

	/**
	 * Instantiates a new DeleteToken task.
	 * 
	 * @param appId
	 *            the application ID
	 * @param deviceId
	 *            the device ID
	 * @param callback
	 *            the callback
	 */
	public DeleteToken(String appId, String deviceId, SASCollector.TokenDeletionCallback callback) {
		super();
		this.appId = appId;
		this.deviceId = deviceId;
		this.callback = callback;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		MidtierServices midTierBridge = MidtierServicesFactory
				.newMidtierServices();
		try {

			// Throws on failure, which skips both the success callback and clearing the stored
			// token.
			midTierBridge.deleteToken(appId, deviceId);
			if (callback != null) {
				// The callback runs before the stored token is cleared, so it sees the old token
				// still set.
				callback.onComplete(true);
			}
			
			// clear the last remote token
			InternalSingleton.get().getSessionData().clearLastDeviceToken();
			
		} catch (Exception e) {
			Log.e(TAG, "Error sending token: " + e.getLocalizedMessage());
			if (callback != null) {
				callback.onComplete(false);
			}
		}
	}

}
