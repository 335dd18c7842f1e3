package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * A Runnable that requests an ad redirect URL for a spot.
 * 
 */
public class AdRequestRedirectTask extends BaseSASCollectorTask {

	/** The tag. */
	public static final String TAG = AdRequestRedirectTask.class
			.getSimpleName();

	/** The spot id. */
	private String spotId;

	/** The redirect url. */
	private String redirectUrl;

	/** The handler. */
	private ResultHandler handler;

	/** The exception. */
	private MidtierServicesException exception;

	/** The Constant SESSION_WAIT_SLEEP. */
	private final static long SESSION_WAIT_SLEEP = 500; // ms

	/** The Constant SESSION_WAIT_TIMEOUT. */
	private final static long SESSION_WAIT_TIMEOUT = 10000; // ms

	/**
	 * Instantiates a new ad request redirect task.
	 * 
	 * @param spotId
	 *            the spot id
	 * @param handler
	 *            the handler
	 */
	public AdRequestRedirectTask(String spotId, ResultHandler handler) {
		exception = null;
		redirectUrl = null;
		this.spotId = spotId;
		this.handler = handler;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		MidtierServices midtier = MidtierServicesFactory.newMidtierServices();
		try {

			String deviceId = SASCollector.getInstance().getDeviceID();
			String appId = SASCollector.getInstance().getApplicationID();
			String sessionId = InternalSingleton.get().getSessionData()
					.getCurrentSessionId();

			// A null session id is passed through as is; nothing here waits for a session.
			AdRequestRedirect resp = midtier.getAdRequestRedirect(spotId,
					deviceId, appId, sessionId);
			if (resp != null) {
				redirectUrl = resp.getUrl();
			} else {
				SLog.e(TAG, "Invalid response for ad redirect.");
			}

		} catch (MidtierServicesException mte) {
			// Assumes getErrorData is non-null; both constructors shown here set it.
			if (mte.getErrorData().getCode() == 404)
				SLog.e(TAG, "404 Spot ID %s not found.", spotId);
			else
				SLog.e(TAG,
						"Error getting Ad redirect: "
								+ mte.getLocalizedMessage());
			this.exception = mte;
		} catch (Throwable t) {
			// Any other failure is wrapped so the handler always receives a
			// MidtierServicesException.
			this.exception = new MidtierServicesException(t);
		} finally {
			// Runs on every path, so the handler gets exactly one call: the error if any, else the
			// URL, which is null when the response was null.
			if (handler != null) {
				if (exception != null)
					handler.handleError(exception);
				else
					handler.handleResult(this.redirectUrl);
			}
		}
	}

	/**
	 * The Interface ResultHandler.
	 * 
	 */
	public interface ResultHandler {

		/**
		 * Handle result.
		 * 
		 * @param redirectUrl
		 *            the redirect url
		 */
		public void handleResult(String redirectUrl);

		/**
		 * Handle error.
		 * 
		 * @param ex
		 *            the ex
		 */
		public void handleError(MidtierServicesException ex);
	}

}
