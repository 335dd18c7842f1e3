package com.ralnoro.mkt.mobile.sdk.server;

/**
 * A factory for creating MidtierServices objects.
 * 
 */
public class MidtierServicesFactory {

	/**
	 * New midtier services.
	 * 
	 * @return the midtier services
	 */
	public static MidtierServices newMidtierServices() {
		// Returns a fresh instance on every call; tasks never share one.
		return new MidtierServices();
	}

}
