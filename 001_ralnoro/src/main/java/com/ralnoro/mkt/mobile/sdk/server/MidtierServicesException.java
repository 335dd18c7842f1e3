package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;

/**
 * This Exception signals that an issue occurred with the Mobile SDK's connection to the EPS Mobile Application.
 */
@SuppressWarnings("serial")
public class MidtierServicesException extends Exception {

	/** The data. */
	private ErrorData data;

	/**
	 * The url that caused the exception
	 */
	private String url;

	/**
	 * Instantiates a new Exception with an ErrorData object (inside EPS error handling)
	 * 
	 * @param data
	 *            the data
	 */
	public MidtierServicesException(ErrorData data) {
		super();
		this.data = data;
	}

	/**
	 * Instantiates a new exception with a plain Throwable (outside of EPS error handling)
	 * 
	 * @param throwable
	 *            the throwable that caused the exception
	 */
	public MidtierServicesException(Throwable throwable) {
		// Wraps a failure outside the server's own error handling, so getErrorData never returns
		// null for this constructor.
		super(throwable);
		this.data = new ErrorData();
		// Code -1 marks a local or transport failure, as opposed to an HTTP-style code sent by the
		// server.
		data.setCode(-1);
		data.setMessage(throwable.getLocalizedMessage());
	}

	/**
	 * Set after construction by whoever knows the request URL; stays null otherwise.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Gets the ErrorData.
	 * 
	 * @return the ErrorData
	 */
	public ErrorData getErrorData() {
		return data;
	}

}
