package com.ralnoro.ia.android.sdk;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Builds the request URL that toString() returns and that AbstractAd.load passes to the web view.
 */
public class AdRequest {

	/**
	 * Path segment of the hserver, appended after the customer id.
	 */
	private static final String hserverConstant = "hserver";
	
	// Global request parameters used by the tags-only constructor
	public static String domain = null;
	public static String customerId = null;

	private String requestURL;
	private String baseURL;

	/** Constructor of a AdRequest using the global domain and customer id.
	 * 
	 * @param tags tags to append to the request URL
	 */
	public AdRequest(Map<String, String> tags) {
		// Uses the static fields as they are at construction time; a null domain makes the next
		// constructor throw NullPointerException.
		this(domain, customerId, tags);
	}

	/** Constructor of a AdRequest with all parameters.
	 * Use a URL-based constructor instead.
	 * 
	 * @param domain host of the server, with or without scheme
	 * @param customerId customer id
	 * @param tags tags to append to the request URL
	 */
	@Deprecated
	public AdRequest(String domain, String customerId, Map<String, String> tags) {

		StringBuilder requestURLBuilder = new StringBuilder();
		
		if (domain.startsWith("http://") || domain.startsWith("https://")) {
			requestURLBuilder.append(domain);
		} else {
			requestURLBuilder.append("http://").append(domain);			
		}
		baseURL = requestURLBuilder.toString();
		requestURLBuilder.append("/").append(customerId).append("/");
		requestURLBuilder.append(hserverConstant);
		addTagsToBaseURL(requestURLBuilder, tags);
		requestURL = requestURLBuilder.toString();
	}

	/** Constructor of a AdRequest with url tags in the string.
	 * all tags are fixed and have values provided.
	 * 
	 * @param url address of the HServer with all the tags included
	 * @throws IOException 
	 */
	public AdRequest(String url) throws IOException {
		this(url, null);
	}

	/** Constructor of a AdRequest with url tags in the string.
	 * all tags are fixed and have values provided
	 * 
	 * @param url address of the HServer with all the tags included
	 * @param additionalTags Map of additional tags to be appended. 
	 * @throws IOException
	 */
	public AdRequest(String url, Map<String, String> additionalTags) throws IOException {
		// Parsed only to validate the URL and derive baseURL; a malformed one throws
		// MalformedURLException, an IOException.
		URL _url = new URL(url);

		baseURL = _url.getProtocol() + "://" + _url.getHost();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(url.toString());
		
		addTagsToBaseURL(urlBuilder, additionalTags);

		requestURL = urlBuilder.toString();

	}
	
	@Override
	public String toString() {
		return requestURL;
	}
	
	String baseURL() {
		return baseURL;
	}
	
	/**
	 * Each tag becomes "/key=value", or just "/key" when the value is null; order follows the
	 * map's iteration order.
	 */
	private void addTagsToBaseURL(StringBuilder builder, Map<String, String> tags) {
		if (tags != null) {
			for (Map.Entry<String, String> tag : tags.entrySet()) {
				builder.append("/").append(tag.getKey());
				if (tag.getValue() != null) {
					builder.append("=").append(tag.getValue());					
				}
			}
		}
	}
}
