package com.ralnoro.mkt.mobile.sdk;

/**
 * Exception thrown when the SAS Collector has not had its initialize() method called before use.
 * 
 *
 */
public class SASCollectorNotInitializedException extends SASCollectorException {

}
