/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

/** Locations delivered in an intent's extra EXTRA_LOCATION_RESULT (a Location). */
public class LocationResult {

	public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

	private final Location lastLocation;

	private LocationResult(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_LOCATION_RESULT);
	}

	public static LocationResult extractResult(Intent intent) {
		return hasResult(intent) ? new LocationResult(intent.getParcelableExtra(EXTRA_LOCATION_RESULT)) : null;
	}

	public Location getLastLocation() {
		return lastLocation;
	}
}
