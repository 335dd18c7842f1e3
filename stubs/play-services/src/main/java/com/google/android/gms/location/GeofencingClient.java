/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the registered geofences by request id. */
public class GeofencingClient {

	private final Map<String, Geofence> geofences = new LinkedHashMap<>();

	/**
	 * Only stores the fences; the pendingIntent never fires, unlike Play services.
	 */
	public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
		for (Geofence geofence : request.getGeofences())
			geofences.put(geofence.getRequestId(), geofence);
		return new Task<>(null);
	}

	public synchronized Task<Void> removeGeofences(List<String> requestIds) {
		geofences.keySet().removeAll(requestIds);
		return new Task<>(null);
	}
}
