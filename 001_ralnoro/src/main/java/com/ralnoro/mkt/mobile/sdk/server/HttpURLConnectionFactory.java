package com.ralnoro.mkt.mobile.sdk.server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A factory for creating HttpURLConnection objects.
 * 
 */
public class HttpURLConnectionFactory {

	/** The tag. */
	private final String TAG = HttpURLConnectionFactory.class.getSimpleName();

	/** The instance. */
	private static HttpURLConnectionFactory instance;

	/**
	 * Gets the single instance of HttpURLConnectionFactory.
	 * 
	 * @return single instance of HttpURLConnectionFactory
	 */
	public static HttpURLConnectionFactory getInstance() {
		// Lazily creates the one instance on first call; there is no synchronization here, so two
		// threads racing the first call can each construct one.
		if (instance == null)
			instance = new HttpURLConnectionFactory();
		return instance;
	}

	/**
	 * Instantiates a new http url connection factory.
	 */
	private HttpURLConnectionFactory() {

	}

	/**
	 * Opens a connection to the given URL.
	 * 
	 * @param url
	 *            the url
	 * @return the http url connection
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public HttpURLConnection open(URL url) throws IOException {
		// The cast assumes an http or https URL; any other scheme gives a connection that makes
		// this throw ClassCastException.
		return (HttpURLConnection) url.openConnection();
	}

}
