/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/** The stand-in is always there. */
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
