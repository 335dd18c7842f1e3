/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

	public static final int INITIAL_TRIGGER_ENTER = 1;

	private final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public List<Geofence> getGeofences() {
		return geofences;
	}

	public static class Builder {

		private final List<Geofence> geofences = new ArrayList<>();

		public Builder addGeofence(Geofence geofence) {
			geofences.add(geofence);
			return this;
		}

		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		/**
		 * An empty list passes here; Play services' build() throws for it.
		 */
		public GeofencingRequest build() {
			return new GeofencingRequest(new ArrayList<>(geofences));
		}
	}
}
