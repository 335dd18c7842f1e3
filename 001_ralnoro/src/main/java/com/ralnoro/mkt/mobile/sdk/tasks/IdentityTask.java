package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.Map;

/**
 * A Runnable to send an identity event to the remote endpoint.
 */
public class IdentityTask extends BaseSASCollectorTask {

	/** The TAG. */
	private final String TAG = IdentityTask.class.getSimpleName();

	/** The context. */
	private Context context;

	/** The value. */
	private String value;

	/** The type. */
	private String type;

	/** The deviceId. */
	private String deviceId;

	/** The callback. */
	private SASCollector.IdentityCallback callback;

	/** The Message callback. */
	private SASCollector.IdentityCallbackWithMessage callbackWithMessage;

	/**
	 * Instantiates a new identity task.
	 * 
	 * @param context
	 *            the application context
	 * @param value
	 *            the identity value
	 * @param type
	 *            the identity type
	 * @param deviceId
	 *            the device ID to associate with the identity
	 */
	private IdentityTask(Context context, String value, String type,
			String deviceId) {
		super();
		this.context = context;
		this.value = value;
		this.type = type;
		this.deviceId = deviceId;
	}

	/**
	 * Instantiates a new identity task, with a callback to be invoked when the server request is complete..
	 *
	 * @param context the context
	 * @param value the value
	 * @param type the type
	 * @param deviceId the device id
	 * @param callback the callback
	 */
	public IdentityTask(Context context, String value, String type,
			String deviceId, SASCollector.IdentityCallback callback) {
		// Only one of the two callback kinds is ever set, depending on which constructor was used.
		this(context, value, type, deviceId);
		this.callback = callback;
		this.callbackWithMessage = null;
	}

	/**
	 * Instantiates a new identity task, with a callback to be invoked when the server request is complete.
	 * This constructor is to allow for a better indication of failure and status message
	 *
	 * @param context the context
	 * @param value the value
	 * @param type the type
	 * @param deviceId the device id
	 * @param callbackWithMessage the callback with message to invoke on completion
	 */
	public IdentityTask(Context context, String value, String type,
			String deviceId, SASCollector.IdentityCallbackWithMessage callbackWithMessage) {
		this(context, value, type, deviceId);
		this.callbackWithMessage = callbackWithMessage;
		this.callback = null;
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

			Map<String, String> variables = DeviceAndApplicationInfoHelper
					.buildDeviceInfo(context);

			IdentityData identity = new IdentityData();
			identity.setType(this.type);
			identity.setValue(this.value);
			identity.setAppId(SASCollector.getInstance().getApplicationID());
			identity.setLoadId(InternalSingleton.get().getSessionData().getCurrentLoadId());
			identity.setVariables(variables);
			
			midTierBridge.identity(deviceId, identity);
			
			// Exceptions thrown by the callbacks are caught here so they are not taken as a failed
			// request.
			try {
				// callback
				if (callback != null) {
					callback.onComplete(true);
				}
				if (callbackWithMessage != null) {
					callbackWithMessage.onComplete(true, "Remote request succeeded");
				}
			} catch (Exception e) {
				Log.e(TAG,
						"callback exception: " + e.getLocalizedMessage());
			}
			

		} catch (MidtierServicesException mte) {
			Log.e(TAG, "Error sending identity: " + mte.getLocalizedMessage());
			// note failure code and errors message 
			int code = mte.getErrorData().getCode();
			String msg = mte.getLocalizedMessage();

			// clear the last remote identity
			InternalSingleton.get().getSessionData().clearLastIdentity();
			
			try {
				// callback
				if (callback != null) {
					callback.onComplete(false);
				}
				// callback with status
				String statusMessage = "Remote request failed with error " + code;
				// With a null message the text ends at the code.
				if (msg != null)
				{
					statusMessage += ", ";
					statusMessage += msg;
				}			
				if (callbackWithMessage != null) {
					callbackWithMessage.onComplete(false, statusMessage);
				}
			} catch (Exception e) {
				Log.e(TAG,
						"callback exception: " + e.getLocalizedMessage());
			}
		} catch (Exception e) {
			// clear the last remote identity
			InternalSingleton.get().getSessionData().clearLastIdentity();
			
			// identity call() threw something other than a MidTierServicesException
			try {
				// do the pending callback
				if (callback != null) {
					callback.onComplete(false);
				}
				// callback with status
				String statusMessage = "Remote request failed with error " + e.getLocalizedMessage();			
				if (callbackWithMessage != null) {
					callbackWithMessage.onComplete(false, statusMessage);
				}
			} catch (Exception ex) {
				Log.e(TAG,
						"callback exception: " + ex.getLocalizedMessage());
			}
		}
	}
}
