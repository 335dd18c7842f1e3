package com.ralnoro.mkt.mobile.sdk;

/**
 * Exceptions related to CDM integration.
 * 
 *
 */
public class SASCollectorException extends RuntimeException {
	
}
