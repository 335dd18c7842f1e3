package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.List;

/**
 * A Runnable that detaches the identity from the device on the server and can then send a focus
 * event that starts a new session.
 */
public class DetachIdentity extends BaseSASCollectorTask {

	/** The Constant TAG. */
	private final String TAG = DetachIdentity.class.getSimpleName();

	/** The deviceId. */
	private String deviceId;

	/** The callback. */
	private SASCollector.DetachIdentityCallback callback;

	/** The willSendNewFocusEvent. */
	private boolean willSendNewFocusEvent;
	
	private boolean crossChannel;

	/** The retry times. */
	private List<Integer> retryTimes;

	/**
	 * Instantiates a new detach identity event.
	 * 
	 * @param deviceId
	 *            the deviceId
	 */
	public DetachIdentity(String deviceId, boolean willSendNewFocusEvent, SASCollector.DetachIdentityCallback callback, boolean crossChannel) {
		super();
		this.callback = callback;
		this.deviceId = deviceId;
		this.willSendNewFocusEvent = willSendNewFocusEvent;
		this.crossChannel=crossChannel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		MidtierServices midTierBridge = MidtierServicesFactory.newMidtierServices();
		// Set once success is reported, so a callback that throws is not told of a failure too.
		boolean reported = false;
		
		try {
			// Must succeed before the focus event is sent; a failure skips the event and reports
			// false.
			midTierBridge.detachIdentity(deviceId, crossChannel);
			

			if (willSendNewFocusEvent && !InternalSingleton.get().isFocusTrackingDisabled()) {
				//if we are logging out we want to be sure that this focus has a new session so do this 
				InternalSingleton.get().getSessionData().setFirstSession(true);
				// FORCE_NEW_SESSION together with setFirstSession(true) makes the follow-up focus
				// event open a new session.
				InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("focus", null), MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
			}
			
			if (callback != null) {
				reported = true;
				callback.onComplete(true);
			}

		} catch (Throwable t) {
			Log.e(TAG, "Error detaching identity: " + t.getLocalizedMessage());
			if (callback != null && !reported) {
				callback.onComplete(false);
			}

		}
	}
}
