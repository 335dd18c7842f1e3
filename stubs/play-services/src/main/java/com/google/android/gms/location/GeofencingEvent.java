/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition, read from the intent's extras: EXTRA_TRANSITION (an int),
 * EXTRA_GEOFENCE_IDS (a string array), EXTRA_LOCATION (a Location) and EXTRA_ERROR_CODE (an int,
 * -1 for none).
 */
public class GeofencingEvent {

	public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
	public static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
	public static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";
	public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

	private final int transition;
	private final List<Geofence> geofences = new ArrayList<>();
	private final Location location;
	private final int errorCode;

	private GeofencingEvent(Intent intent) {
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		location = intent.getParcelableExtra(EXTRA_LOCATION);
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids != null)
			for (final String id : ids)
				geofences.add(() -> id);
	}

	/**
	 * A null intent throws here; Play services returns null for it.
	 */
	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return geofences;
	}

	public Location getTriggeringLocation() {
		return location;
	}
}
