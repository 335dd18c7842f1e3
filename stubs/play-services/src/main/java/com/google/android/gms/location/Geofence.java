/*
 * STAND-IN for Google Play services (stubs/play-services), not the real library: Play services
 * location talks to a service on a phone, which these machines lack. Only the classes and members
 * the Android SDK (001) calls; the geofencing client keeps the fences it is given in the process.
 */
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	class Builder {

		private String requestId;
		private int transitionTypes;
		private double latitude;
		private double longitude;
		private float radius;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		/**
		 * Ignored here, so build() accepts a fence without it; Play services' build() throws when
		 * no expiration was set.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Builder setNotificationResponsiveness(int responsivenessMillis) {
			return this;
		}

		public Geofence build() {
			if (requestId == null || transitionTypes == 0 || radius <= 0)
				throw new IllegalArgumentException("a geofence needs a request id, transition types and a region");
			final String id = requestId;
			return new Geofence() {
				@Override
				public String getRequestId() {
					return id;
				}

				@Override
				public String toString() {
					return "Geofence[" + id + " " + latitude + "," + longitude + " r=" + radius + "]";
				}
			};
		}
	}
}
